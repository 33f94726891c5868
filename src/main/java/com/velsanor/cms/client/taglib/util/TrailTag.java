/*
 * Prints a breadcrumb trail for the current CMS page: ancestor links joined by the spacer, ending
 * with the current page's escaped short title as plain text. The walk climbs parent pages until it
 * reaches the application's console page, which is included, or a page with no parent.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class TrailTag extends TagSupport {
	static private final long serialVersionUID = 3257562914901733433L;
	
	private Page parent = null;
	private String spacer = null;
	
	public int doEndTag() throws JspException {
		CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

		try {
			Page p = cms.getPage();
			
			if( spacer == null ) {
				spacer = ">>";
			}
			Application app = p.getApplication();
			String st, lt;
			String str = escapeHtml(p.getShortTitle().getTranslation(cms.getLocale()).toString());
			
			// A trail parent replaces the current page's own parent as the first ancestor; when
			// the current page is the console, no ancestors are shown.
			if( parent != null ) {
				p = parent;
			}
			else if( p.equals(app.getConsole()) ) {
				p = null;
			}
			else {
				p = p.getParent();
			}
			while( p != null ) {
				st = escapeHtml(p.getShortTitle().getTranslation(cms.getLocale()).toString());
				// A missing long title gives an empty title attribute.
				lt = (p.getLongTitle() == null ? "" : escapeHtml(p.getLongTitle().getTranslation(cms.getLocale()).toString()));
				// Each step prepends, so the nearest ancestor ends up last; for example, C under B
				// under console A yields the A link, >>, the B link, >>, then C.
				str = " " + spacer + " " + str;
				str = "<a href=\"" + p.getLocalUrl() + "\" " +
				      "title=\"" + lt + "\">" + st + "</a>" + str;
				if( p.equals(app.getConsole()) ) {
					p = null;
				}
				else {
					p = p.getParent();
				}
			}
			pageContext.getOut().print(str);
			return EVAL_PAGE;
		}
		catch( IOException e ) {
			throw new JspException(e.getMessage());
		}
		catch( PersistenceException e ) {
			throw new JspException(e.getMessage());
		}
		finally {
			// Spacer and parent are reset so a reused handler starts from its defaults.
			spacer = ">>";
			parent = null;
		}
	}
	
	public void setTrailParent(String p) throws JspException {
		parent = (Page)new TaglibAttribute(p).getValue(pageContext);
	}
	
	public void setSpacer(String sp) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(sp);
		
		spacer = (String)ta.getValue(pageContext);
	}
	
	static private String escapeHtml(String s) {
		if( s == null ) {
			return null;
		}
		StringBuffer out = new StringBuffer(s.length());
		
		for( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			
			switch( c ) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
