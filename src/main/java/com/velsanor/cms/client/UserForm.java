package com.velsanor.cms.client;

import com.velsanor.cms.client.action.ValidationException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds submitted field values and per-field errors for redisplaying a form.
 */
public class UserForm implements Serializable {

	private static final long serialVersionUID = 3258408447933756985L;
	private Map<String,Object> data = null;	
	private Map<String,Exception> errors = null;
	
	
	/**
	 * Adds a single form error, 
	 * 
	 * @param field the name of the field in the form (or a global identifier)
	 * @param e including the cause of the error 
	 */
	synchronized public void addError(String field,Exception e) {
		if( errors == null ) errors = new HashMap<String,Exception>();
		// One error per field; a later error for the same field replaces the earlier one.
		errors.put(field,e);
	}
	
	
	/**
	 * Adds multiple form errors, 
	 * 
	 * @param e the validation exception holding the form errors
	 */
	synchronized public void addErrors(ValidationException e) {
		if( errors == null ) errors = new HashMap<String,Exception>();
		errors.putAll(e.getFormErrors());
	}

	
	/**
	 * Adds field values to the form
	 * 
	 * @param name the name of the action to be performed when this form is submitted
	 * @param fields the form fields to be added
	 */
	synchronized public void addFields(String name,Map<String,Object> fields) {
		if( data == null ) {
			data = new HashMap<String,Object>();
			// The action name is recorded only when the map is first created. Later names are
			// ignored, and a field named "--action--" overwrites it.
			if( name != null ) data.put("--action--",name);
		}
		data.putAll(fields);
	}
	
	
	synchronized public void clear() {
		// After clearing, the next addFields records its action name again.
		data = null;
		errors = null;
	}


	/**
	 * Gets the data fields for this form
	 *
	 * @return the data map
	 */
	public Map<String,Object> getData() {
		// null until addFields is first called, and again after clear().
		return data;
	}


	/**
	 * Gets the errors for this form
	 *
	 * @return the error map, or null if no errors were added
	 */
	public Map<String,Exception> getErrors() {
		return errors;
	}
	
	
	/**
	 * Test to see whether the form is in an error state
	 * 
	 * @return whether form is in an error state
	 */
	public boolean isInError() {
		// No errors recorded and an empty error map both mean not in error.
		if( errors == null ) return false;
		return (errors.size() > 0);
	}

}
