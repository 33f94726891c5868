package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.dasein.net.jsp.ELParser;

/**
 * <p>Semantic tag to close off saved form data for an action. In other words, if your form has error
 * data you can put this tag around the entire UI for your action to ensure that any error-based
 * form data is only displayed for the correct form.</p>
 */
public class FormTag extends BodyTagSupport {
	static private final long serialVersionUID = -9091503537321131672L;

	private ActionController action = null;
	
	public int doEndTag() throws JspException {
		CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
		
		try {
			String nom;
			
			if( cms.getUserForm() != null && cms.getUserForm().getData() != null ) {
				nom = (String)cms.getUserForm().getData().get("--action--");
				if( nom == null || !nom.equals(action.getName()) ) {
					cms.clear();
				}
			}
			if( getBodyContent() != null ) {
				try {
					getBodyContent().writeOut(getPreviousOut());
				}
				catch( IOException e ) {
					throw new JspException(e.getMessage());
				}
			}
			return EVAL_PAGE;
		}
		finally {
			this.action = null;
		}
	}
	
	public void setAction(String act) throws JspException {
		action = (ActionController)(new ELParser(act)).getValue(pageContext);
	}
}
