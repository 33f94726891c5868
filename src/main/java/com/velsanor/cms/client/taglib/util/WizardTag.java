/*
 * Exposes a wizard's state and id to the page under the names given by var and varId. The id comes
 * from the wizardId attribute or, failing that, from the request parameter of the same name. With
 * neither, a new wizard is created from an empty map and no state is loaded.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class WizardTag extends TagSupport {
	private static final long serialVersionUID = 3690198762949851445L;
	
	private String var = null;
	private String varId = null;
	private Map wizard = null;
	private Number wizardId = null;
	
	public WizardTag() { }
	
	public int doEndTag() throws JspException {
		try {
			// Skipped when setWizardId produced an id, even if no state was found for it.
			if( wizard == null && wizardId == null ) {
				CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
				String wid = pageContext.getRequest().getParameter("wizardId");
				 
				if( wid != null && wid.trim().length() > 0 ) {
					// Example: a request with wizardId=42 loads the state of wizard 42.
					wizardId = Long.valueOf(wid);
				    wizard = cms.getWizardState(wizardId.longValue());
				}
				else {
					wizardId = new Long(cms.createWizard(new HashMap<String,Object>()));
				}
			}
			pageContext.setAttribute(var, wizard);
			pageContext.setAttribute(varId, wizardId);
			return EVAL_PAGE;
		}
		finally {
			// Cleared so a reused handler does not carry this wizard into the next tag.
			var = null;
			varId = null;
			wizard = null;
			wizardId = null;
		}
	}
	
	public void setVar(String v) {
	    var = v;
	}
	public void setVarId(String v) {
	    varId = v;
	}
	public void setWizardId(String wid) throws JspException {
		CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

		wizardId = new TaglibAttribute(wid).getNumberValue(pageContext);
		if( wizardId != null ) {
			wizard = cms.getWizardState(wizardId.longValue());
		}
	}
}
