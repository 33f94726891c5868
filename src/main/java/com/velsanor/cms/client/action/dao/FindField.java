/*
 * Reads every field row of one action, given as a Number under "actionId", and turns each row into
 * an ActionField. The column values are first copied into a map per row. After the result loop
 * ends, each map also gets its localized "choices", loaded from string translations keyed by
 * action id and field name. A Memento then loads each map into a new ActionField. The returned map
 * holds a single entry, LISTING, with the collection of fields in result order.
 */
package com.velsanor.cms.client.action.dao;

import com.velsanor.cms.client.action.ActionField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 * Lists all the fields associated with an action.
 */
public class FindField extends Execution {
    /**
     * Key of the only entry in the map returned by run.
     */
    public static final String LISTING = "listing";
	/**
	 * SQL text, built once on the first getStatement call and reused after that.
	 */
	private String sql = null;
	
	/**
	 * 1-based column positions, in the order getStatement lists the columns in its SELECT clause.
	 */
	public static final int NAME = 1;
	public static final int FIELD_TYPE = 2;
	public static final int REQUIRED = 3;
	public static final int MINIMUM = 4;
	public static final int MAXIMUM = 5;
	public static final int NULL_VALUE = 6;
	public static final int IS_LIST = 7;
	public static final int IS_MULTI_VALUED = 8;

	/**
	 * Index of the single ? placeholder, which takes the action id.
	 */
	public static final int W_ACTION_ID = 1;

    /**
     * Quotes each table and column name through getIdentifier and builds one query with a single
     * action_id parameter.
     */
    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT ");
			sql.append(getIdentifier("cms_action_field", "name"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "field_type"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "required"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "minimum"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "maximum"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "null_value"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "is_list"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_field", "is_multi_valued"));			
			sql.append(" FROM ");
			sql.append(getIdentifier("cms_action_field"));
			sql.append(" WHERE ");
			sql.append(getIdentifier("cms_action_field", "action_id"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        Collection<Map<String,Object>> set = new ArrayList<Map<String,Object>>();
        Collection<ActionField> listing = new ArrayList<ActionField>();
        HashMap<String,Object> tmp = new HashMap<String, Object>();
        Long num;
        
        // The caller must supply actionId; if it is missing, the call to longValue below throws a
        // NullPointerException.
        Number id = (Number)state.get("actionId");
        // The empty listing goes into the result now and is filled by reference in the second
        // loop.
        tmp.put(LISTING, listing);
        statement.setLong(W_ACTION_ID, id.longValue());
        results = statement.executeQuery();
        while( results.next() ) {
        	HashMap<String,Object> record = new HashMap<String,Object>();
        	
        	String str = results.getString(NAME).trim();
        	record.put("name", str);
        	// The type is upper-cased so it matches an ActionField.FieldType constant name; for
        	// example "text" becomes "TEXT". An unknown name makes valueOf throw
        	// IllegalArgumentException.
        	str = results.getString(FIELD_TYPE).trim().toUpperCase();
        	record.put("type", ActionField.FieldType.valueOf(str));
        	// A required value of "Y", in any case, makes the field non-nullable. "N", any other
        	// value or NULL leaves it nullable.
        	str = results.getString(REQUIRED);
        	if( str != null && !results.wasNull() ) {
        		record.put("nullable", !str.trim().equalsIgnoreCase("Y"));
        	}
        	else {
        		record.put("nullable", true);
        	}
        	// getLong returns 0 for SQL NULL, so wasNull tells a stored 0 from a missing minimum,
        	// and a missing one is recorded as null.
        	num = results.getLong(MINIMUM);
        	if( results.wasNull() ) {
        		record.put("minimum", (Long)null);
        	}
        	else {
        		record.put("minimum", num);
        	}
        	// Unlike the minimum, a NULL maximum is recorded as 0.
        	num = results.getLong(MAXIMUM);
        	if( results.wasNull() ) {
        		record.put("maximum", 0L);
        	}
        	else {
        		record.put("maximum", num);
        	}
        	str = results.getString(NULL_VALUE);
        	if( str != null && !results.wasNull() ) {
        		record.put("nullValue", str.trim());
        	}
        	else {
        		record.put("nullValue", null);
        	}
            // Only "Y", trimmed and in any case, sets the flag; NULL and every other value give
            // false.
            str = results.getString(IS_LIST);
            if( str != null && !results.wasNull() && str.trim().equalsIgnoreCase("Y") ) {
                record.put("list", true);
            }
            else {
                record.put("list", false);
            }
            str = results.getString(IS_MULTI_VALUED);
            if( str != null && !results.wasNull() && str.trim().equalsIgnoreCase("Y") ) {
                record.put("multiValued", true);
            }
            else {
                record.put("multiValued", false);
            }
        	set.add(record);
        }
        // The second pass runs only after every row has been read.
        for( Map<String,Object> record : set ) {
            HashMap<Locale,Collection<String>> data = new HashMap<Locale, Collection<String>>();

            // The translation key joins the action id and field name, so action 42 with field
            // "color" uses "42:color". RemoveFieldChoices removes entries under the same key.
            String fid = id + ":" + (String)record.get("name");
            Map<String,Translator<String>> translators = loadStringTranslations(xaction, ActionField.class, fid);
            Translator<String> trans = translators.get("choices");

            if( trans != null ) {
                for( Map.Entry<Locale,Translation<String>> entry : trans.entrySet() ) {
                    Translation<String> t = entry.getValue();
                    if( t == null ) {
                        continue;
                    }
                    ArrayList<String> choices = new ArrayList<String>();
                    // Each locale's text is split on commas, so "red,green,blue" yields three
                    // choices. The parts are not trimmed.
                    String[] things = t.getData().split(",");

                    if( things.length < 1 ) {
                        choices.add(t.getData());
                    }
                    else {
                        for( String thing : things ) {
                            choices.add(thing);
                        }
                    }
                    data.put(entry.getKey(), choices);
                }
            }

            // Fields without translated choices still get a Translator, built from an empty locale
            // map.
            record.put("choices", new Translator(data));
            ActionField field = new ActionField();
            Memento<ActionField> memento = new Memento<ActionField>(field);

            // Copies the record's values into the new field before it is added to the listing.
            memento.load(record);
            listing.add(field);
        }
        return tmp;
    }
}
