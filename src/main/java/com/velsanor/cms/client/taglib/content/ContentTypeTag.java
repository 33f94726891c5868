/*
 * Resolves a content type and stores it in the page attribute named by var. setContentType accepts
 * a ContentType, a numeric id, an id as a string, or the name of an attribute holding an id
 * string; setContentTypeId takes a number. doEndTag clears both fields afterwards.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class ContentTypeTag extends TagSupport {
	static private final long serialVersionUID = 3256719598056519474L;
	
	private ContentType contentType = null;
	private String var              = null;
	
	public ContentTypeTag() {
	}
	public int doEndTag() throws JspException  {
		try {
			pageContext.setAttribute(var, contentType);
			return EVAL_PAGE;
		}
		finally {
			var = null;
			contentType = null;
		}
	}
	/**
	 * Values of other types leave contentType as it was.
	 */
	public void setContentType(String ct) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(ct);
		Object value = ta.getValue(pageContext);	
		
		if( value instanceof ContentType ) {
			contentType = (ContentType)value;
		}
		else if( value instanceof Number ) {
			Number id = (Number)value;
			
			try {				
				contentType = ContentFactory.getInstance().getContentType(id.longValue());
			}
			catch( PersistenceException e ) {
				throw new JspException(e.getMessage());
			}
		}
		else if( value instanceof String ) {
			Long id;
			
			try {
				// Example: "12" loads content type 12; "ctid" fails to parse, so the attribute
				// ctid is looked up and its value, say "12", is parsed instead; a missing
				// attribute leaves contentType unchanged.
				id = Long.valueOf((String)value);
				contentType = ContentFactory.getInstance().getContentType(id);
			}
			catch( NumberFormatException e ) {
				// not an id, so treat the string as the name of a page attribute
				String str = (String)value;
				
				value = pageContext.findAttribute(str);
				if( value == null ) {
					return;
				}
				else {
					id = Long.valueOf((String)value);
					try {
						contentType = ContentFactory.getInstance().getContentType(id);
					}
					catch( PersistenceException e1 ) {
						throw new JspException(e1.getMessage());
					}
				}
			}
			catch( PersistenceException e ) {
				throw new JspException(e.getMessage());
			}
		}
	}
	public void setContentTypeId(String ctid) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(ctid);
		
		try {
			Number id = ta.getNumberValue(pageContext);
			
			contentType = ContentFactory.getInstance().getContentType(id.longValue());
		}
		catch( PersistenceException e ) {
			throw new JspException(e.getMessage());
		}
	}
	public void setVar(String name) {
		var = name;
	}
}
