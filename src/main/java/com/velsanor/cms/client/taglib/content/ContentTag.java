/*
 * Fetches the content at a given position on a page through PageFactory and stores it in the page
 * attribute named by var, or null when that position has no entry. position must be set before
 * doEndTag, since its int value is read. A PersistenceException becomes a JspException, and the
 * finally block clears all three attributes.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageContent;
import com.velsanor.cms.PageFactory;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class ContentTag extends TagSupport {
	private Page page        = null;
	private Number position  = null;
	private String var       = null;
	
	public ContentTag() { }
	public int doEndTag() throws JspException {
		try {
			PageContent pc = PageFactory.getInstance().getPageContentByPosition(page, position.intValue());
			
			pageContext.setAttribute(var, ((pc == null ? null : pc.getContent())));
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new JspException(e);
		}
		finally {
			page = null;
			position = null;
			var = null;
		}
		return EVAL_PAGE;
	}
	public void setPage(String str) throws JspException {
		page = (Page)(new ELParser(str)).getValue(pageContext);
	}
	public void setPosition(String str) throws JspException {
		position = (new ELParser(str)).getNumberValue(pageContext);
	}
	public void setVar(String str) throws JspException {
		var = str;
	}
}
