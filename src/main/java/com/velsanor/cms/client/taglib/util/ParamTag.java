/*
 * Hands a name and an evaluated value to the enclosing UrlTag when the tag closes, then clears
 * both fields so a reused handler starts empty.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.taglib.TaglibAttribute;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Adds a parameter to the enclosing UrlTag.
 */
public class ParamTag extends TagSupport {
	static private final long serialVersionUID = 3257846567410284592L;
	
	private String name = null;
	private String value = null;
	
	public int doEndTag() throws JspException {
		try { 
			UrlTag tag = (UrlTag)getParent();
			
			tag.addParameter(name, value);
			return EVAL_PAGE;
		}
		finally {
			name = null;
			value = null;
		}		
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The attribute is evaluated against the page context, and a null result is stored as the
	 * four-letter text "null" rather than as a null reference.
	 */
	public void setValue(String val) throws JspException {
		TaglibAttribute attr = new TaglibAttribute(val);
		Object ob = attr.getValue(pageContext);
		
		if( ob == null ) {
			value = "null";
		}
		else {
			value = ob.toString();
		}	
	}
}
