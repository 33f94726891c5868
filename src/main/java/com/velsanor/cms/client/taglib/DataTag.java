/*
 * Builds, when the tag closes, a map of field values for an action form and puts it in the page
 * attribute named by var. Submitted values come from the action's read of the request and go
 * through its field validation. Fields missing there come from the user's form state in the CMS,
 * and failing that from a getter on a target object. getDefault loads that target object once, by
 * reflection, from the id request parameter and caches it in targetObject so later fields reuse
 * it. The setters must run before doEndTag, whose finally block clears every attribute so a reused
 * tag instance starts empty.
 */
package com.velsanor.cms.client.taglib;

import com.velsanor.cms.Content;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.template.Template;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

public class DataTag extends TagSupport {
	static private final long serialVersionUID = 3257006549116138036L;
	static private Logger logger = Logger.getLogger(DataTag.class);
	
	/**
	 * Resolved by setAction; supplies the submitted values, the field names and per-field
	 * validation.
	 */
	private ActionController action = null;
	/**
	 * Class whose static getInstance result provides get<Name>(long); when null, getDefault calls
	 * a static method on targetClass instead.
	 */
	private Class factory = null;
	private String idField = null;
	private Class targetClass = null;
	/**
	 * Source of default values; either found by setTargetObject or loaded and cached by the first
	 * getDefault call that has an id.
	 */
	private Object targetObject = null;
	private String var = null;
	
	public DataTag()  {
		super();
	}
	public int doEndTag() throws JspException  {
		
		logger.debug("enter - doEndTag()");
		try {
			HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse resp = (HttpServletResponse)pageContext.getResponse();
			// The CMS is looked up in every scope under this key and supplies the user's form
			// state and the locale.
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			// Null when the request lacks the parameter; then getDefault can only give values if
			// targetObject was already set.
			String id = req.getParameter(idField);
			
			if( logger.isDebugEnabled() ) {
				logger.debug("Reading values for: " + action + " (" + idField + ")");
			}
			Map<String,Object> values;
			// An IOException from reading the request becomes a JspException that carries only its
			// message.
			try {
				values = action.read(req, resp);
			}
			catch( IOException e ) {
				throw new JspException(e.getMessage());
			}			
			logger.debug("Getting action fields.");
			Iterator it = action.getFields().iterator();

			logger.debug("Checking last modified.");
			// The map always gets a lastModified key: a submitted value is kept, otherwise the
			// target's getter supplies it, possibly null.
			if( !values.containsKey("lastModified") ) {
				values.put("lastModified", getDefault(cms, id, "lastModified") );
			}
			logger.debug("Parsing default field values.");
			while( it.hasNext() ) {
				String fname = (String)it.next();
				ActionField field = action.getField(fname);
				
				// For a field not submitted, the saved form state wins over the target's default.
				// Example: if "title" is missing from the request and the state holds title, that
				// value, passed through getValue, is used; if the state is null or lacks title,
				// getDefault(cms, id, "title") is used.
				if( !values.containsKey(fname) ) {
					Map state = cms.getUserForm().getData();
					
					if( state == null ) {
						values.put(fname, getDefault(cms, id, fname));
					}
					else {
						Object value = state.get(fname);
						
						if( value != null) {
							values.put(fname, getValue(cms, value));
						}
						else {
							values.put(fname, getDefault(cms, id, fname));							
						}
					}
				}
				else {
					// Submitted values are replaced by what validateField returns; when validation
					// throws, the raw submitted value stays in the map.
					try {
						Object val = values.get(fname);

						values.put(fname, action.validateField(cms, null, field, fname, val));
					}
					catch( ValidationException ignore ) { }
				}
			}
			// setAttribute without a scope stores the map in page scope.
			pageContext.setAttribute(var, values);
		}
		finally {
			logger.debug("exit - doEndTag()");
			// Clearing here keeps a reused tag instance from carrying the action or the cached
			// target object into its next use.
			action = null;
			var = null;
			idField = null;
			targetClass = null;
			targetObject = null;
			factory = null;
		}
		return EVAL_PAGE;
	}
	
	// Loads the target object (through the factory's get<Name>(long) if needed) and reads the field's getter.
	public Object getDefault(CMS cms, String id, String fname) {
		// Capitalizes the first letter to form the getter name, e.g. "lastModified" leads to
		// getLastModified or isLastModified.
		String attr = fname.substring(0,1).toUpperCase() + fname.substring(1);
		Class[] params = { long.class };
		
		// Only a call made while no target is cached loads one; later calls go straight to the
		// getter lookup.
		if( targetObject == null ) {
			// Without an id there is nothing to load, so every field gets a null default.
			if( id == null ) {
				return null;
			}
			Method method;
			Class cls;
			Object receiver = null;
			String cname;
									
			if( factory != null ) {
				cls = factory;
				// When both factory and targetClass are set, the name comes from targetClass:
				// factory com.x.ContentFactory with target class com.x.ContentType yields
				// getContentType(long), called on the factory instance.
				if( targetClass == null ) {
					cname = cls.getName();
				}
				else {
					cname = targetClass.getName();
				}
				// Keeps the simple name and cuts it at its last "Factory", e.g.
				// "com.x.PageFactory" becomes "Page", so the lookup is getPage(long).
				String[] parts = cname.split("\\.");
				cname = parts[parts.length-1];
				int idx = cname.lastIndexOf("Factory");
					
				if( idx > -1 ) {
					cname = cname.substring(0, idx);
				}
				try {
					Class[] tp = new Class[0];
					// The factory class must declare a static no-argument getInstance. Its result
					// is the receiver for get<Name>(long).
					method = cls.getDeclaredMethod("getInstance", tp);
				}
				catch( NoSuchMethodException e ) {
					// Each reflective failure ends the lookup with a null default rather than an
					// exception.
					return null;
				}
				try {
					Object[] args = new Object[0];
					receiver = method.invoke(null, args);
				}
				catch( IllegalAccessException e ) {
					return null;
				}
				catch( InvocationTargetException e ) {
					return null;
				}
				if( receiver == null ) {
					return null;
				}
			}
			else {
				// Without a factory, get<Name>(long) is looked up on targetClass and invoked with
				// a null receiver, so it must be static.
				cls = targetClass;
				cname = cls.getName();
				String[] parts = cname.split("\\.");
				cname = parts[parts.length-1];
			}
			try {
				method = cls.getDeclaredMethod("get" + cname, params);
			}
			catch( NoSuchMethodException e ) {
				return null;
			}
			Object[] args = new Object[1];
			
			try {
				// A non-numeric id, e.g. "abc", gives a null default.
				args[0] = Long.valueOf(id);
			}
			catch( NumberFormatException e ) {
				return null;
			}
			try {
				targetObject = method.invoke(receiver, args);
			}
			catch( IllegalAccessException e ) {
				return null;
			}
			catch( InvocationTargetException e ) {
				return null;
			}
			// A null result leaves targetObject null, so the next field repeats the whole lookup.
			if( targetObject == null ) {
				return null;
			}
			method = null;
		}
		// From here targetClass is the runtime class of the loaded object, so the getter is found
		// on its actual type.
		targetClass = targetObject.getClass();
		params = new Class[0];
		
		Method method;
		
		try {
			// getMethod sees public methods, including inherited ones.
			method = targetClass.getMethod("get" + attr, params);
		}
		catch( NoSuchMethodException e ) {
			// Falls back to the is<Attr> form used by boolean properties; with neither getter the
			// field's default is null.
			try {
				method = targetClass.getMethod("is" + attr, params);
			}
			catch( NoSuchMethodException ex ) {
				return null;
			}
		}
		if( method != null ) {
			Object[] args = new Object[0];
			
			try {
				Object res = method.invoke(targetObject, args);
				// Getter results go through getValue, so a Page property, for example, becomes its
				// content id.
				return getValue(cms, res);
			}
			catch( IllegalAccessException e ) {
				return null;
			}
			catch( InvocationTargetException e ) {
				return null;
			}
		}
		return null;
	}
	// Replaces translations by their data and CMS objects by their ids.
	private Object getValue(CMS cms, Object res) {
		// A Translator is checked first and yields the data of its translation for the CMS locale.
		// The other checks run in order, so an object matching several of them gets the first
		// match's id. Values of any other type, and null, are returned unchanged.
		if( res instanceof Translator ) {
			res = ((Translator)res).getTranslation(cms.getLocale()).getData();
		}
		else {
			if( res instanceof Stylesheet ) {
				res = new Long(((Stylesheet)res).getContentId());
			}
			else {
				if( res instanceof Theme ) {
					res = new Long(((Theme)res).getThemeId());
				}
				else {
					if( res instanceof Page ) {
						res = new Long(((Page)res).getContentId());
					}
					else {
						if( res instanceof Layout ) {
							res = new Long(((Layout)res).getLayoutId());
						}
						else {
							if( res instanceof Template ) {
								res = new Long(((Template)res).getContentId());
							}
							else {
								if( res instanceof Content ) {
									res = new Long(((Content)res).getContentId());
								}
								else {
									if( res instanceof ContentType ) {
										res = new Long(((ContentType)res).getContentTypeId());
									}
									else {
										if( res instanceof Media ) {
											res = new Long(((Media)res).getContentId());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return res;
	}
	/**
	 * The attribute value is tried as a numeric id first, then as a name: "42" looks up action 42
	 * and, only if that returns null, the action named "42"; "editPage" fails to parse and goes
	 * straight to the name lookup.
	 */
	public void setAction(String act) throws PersistenceException, JspException {
		TaglibAttribute attr = new TaglibAttribute(act);
		String value = attr.getStringValue(pageContext);
		
		try {
			Number id = Long.valueOf(value);
			
			action = ActionFactory.getInstance().getAction(id);
			if( action != null ) {
				return;
			}
		}
		catch( NumberFormatException ignore ) { }
		action = ActionFactory.getInstance().getAction(value);
	}
	/**
	 * Exceptions from Class.forName propagate out of this setter, as they do in setTargetClass.
	 */
	public void setFactory(String cname) throws Exception {
		factory = Class.forName(cname);
	}
	public void setIdField(String id) {
		idField = id;
	}
	public void setTargetClass(String cname) throws Exception {
		targetClass = Class.forName(cname);
	}
	public void setTargetObject(String name) {
		// The attribute must exist in some scope, because getClass is called on it; targetClass
		// becomes the object's runtime class.
		targetObject = pageContext.findAttribute(name);
		targetClass = targetObject.getClass();
	}	
	public void setVar(String name) {
		var = name;
	}
}
