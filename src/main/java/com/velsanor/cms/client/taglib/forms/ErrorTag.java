/*
 * Prints the saved validation error for one field as escaped HTML, or the form-level error when no
 * field is given. doEndTag reads the error map from the CMS user form and picks the entry under
 * the field name or under the --form-- key. It writes nothing when the map or the entry is
 * missing, and field is reset afterwards.
 */
package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ErrorTag extends TagSupport {
	static private final long serialVersionUID = 3617853075491074872L;

	private String field = null;
	
	public int doEndTag() throws JspException {
		try {
			Exception err;
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			Map errors = cms.getUserForm().getErrors();
			
			if( errors == null ) {
				return EVAL_PAGE;
			}
			if( field == null ) {
				err = (Exception)errors.get("--form--");
			}
			else {
			    err = (Exception)errors.get(field);
			}
			if( err != null ) {
			    // Field errors are wrapped in a row div; the form-level error is written as a bare
			    // span.
			    if( field != null ) {
			        pageContext.getOut().print("<div class=\"row\">\n");
			    }
				pageContext.getOut().print("  <span class=\"error\">\n");
				pageContext.getOut().print(escapeHtml(err.getMessage()));
				pageContext.getOut().print("\n  </span>\n");
				if( field != null ) {
				    pageContext.getOut().print("</div>\n");
				}
			}
			return EVAL_PAGE;
		}
		catch( IOException e ) {
			throw new JspException(e.getMessage());
		}
	    finally {
	    	field = null;
	    }
	}
	
	/**
	 * Replaces the five HTML-significant characters with entities, so a message like a<b prints as
	 * a&lt;b; null passes through as null.
	 */
	private static String escapeHtml(String str) {
		if( str == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		
		for( int i=0; i<str.length(); i++ ) {
			char c = str.charAt(i);
			
			switch( c ) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	public void setField(String fld) throws JspException {
        TaglibAttribute attr = new TaglibAttribute(fld);
        Object ob = attr.getValue(pageContext);
        	
    	if( ob != null ) {
    		field = ob.toString();
    	}
	}
}
