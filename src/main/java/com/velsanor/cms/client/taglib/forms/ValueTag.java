/*
 * Finds a form field's default value and stores it as a string under var. doEndTag tries, in
 * order, the request parameter named by field, then the saved user form data under the same key,
 * then the property of item named by attribute, which defaults to field. getValue then turns the
 * result into text. All four settings are cleared after each use, including an attribute filled in
 * from field.
 */
package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.auth.Principal;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.util.Translator;

/**
 * <p>Tag for extracting a default value from a user submitted form. You can specify
 * at least a field or an attribute in the field (or a back-up item). You must specify a
 * field var in which to put the result.</p>
 */
public class ValueTag extends TagSupport {
	static private final long serialVersionUID = 3256437027896441137L;

	private String attribute = null;
	private String field     = null;
	private Object item      = null;
	private String var       = null;
	
	public int doEndTag() throws JspException {
		try {
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			Object value = pageContext.getRequest().getParameter(field);
			
			// A parameter that is present but empty is a non-null string, so it wins over saved
			// data and the item.
			if( value == null ) {
				if( cms.getUserForm() != null && cms.getUserForm().getData() != null ) {
					value = cms.getUserForm().getData().get(field);
				}
				if( value == null && item != null ) {
					ELParser parser = new ELParser();
					
					if( attribute == null ) {
						attribute = field;
					}
					value = parser.getValue(item, attribute);
				}
			}
			pageContext.setAttribute(var, getValue(cms, value));
			return EVAL_PAGE;
		}
	    
		finally {
	    	attribute = null;
	    	field     = null;
	    	item      = null;
	    	var       = null;
	    }
	}
	
	/**
	 * Converts a value to the text a form field would carry. A Translator is first replaced by its
	 * data for the CMS locale, and null becomes an empty string. Domain objects become their IDs,
	 * so a Media with content ID 42 yields 42, a Date yields its epoch milliseconds, and an enum
	 * yields its constant name.
	 */
	private String getValue(CMS cms, Object ob) {
		String text;
		
		if( ob != null && ob instanceof Translator ) {
			Translator trans = (Translator)ob;
			
			ob = trans.getTranslation(cms.getLocale()).getData();
		}
		if( ob == null ) {
			text = "";
		}
		else if( ob instanceof String ) {
			text = (String)ob;
		}
		else if( ob instanceof Number ) {
			text = ((Number)ob).toString();
		}
		else if( ob instanceof Date ) {
			text = String.valueOf(((Date)ob).getTime());
		}
		else if( ob instanceof Media ) {
			text = String.valueOf(((Media)ob).getContentId());
		}
		else if( ob instanceof MediaGroup ) {
			text = String.valueOf(((MediaGroup)ob).getMediaGroupId());
		}
		else if( ob instanceof Layout ) {
		    text = String.valueOf(((Layout)ob).getLayoutId());
		}
		else if( ob instanceof Principal ) {
		    text = ((Principal)ob).getSystemId();
		}
		else if( ob instanceof Class ) {
		    text = ((Class)ob).getName();
		}
		else if( ob instanceof Enum ) {
		    text = ((Enum)ob).name();
		}
		else {
			text = ob.toString();
		}
		return text;
	}
	
	public void setAttribute(String attr) throws JspException {
		attribute = (new ELParser(attr)).getStringValue(pageContext);
	}
	
	public void setField(String f) throws JspException {
		field = (new ELParser(f)).getStringValue(pageContext);
	}
	
	public void setItem(String it) throws JspException {
		item = (new ELParser(it)).getValue(pageContext);
	}
	
	public void setVar(String v) throws JspException {
		var = v;
	}
}
