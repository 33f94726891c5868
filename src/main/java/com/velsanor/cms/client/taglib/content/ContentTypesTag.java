/*
 * Lists content types and stores the collection in the page attribute named by var. doEndTag takes
 * the categories from ContentFactory for the application and keeps only those whose application id
 * equals the chosen application's. When sort names a property, it orders them with GenericSorter
 * in the CMS locale, reversed if desc is true. The application comes from setApplication as an
 * object or from setApplicationId as an id.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import org.dasein.util.GenericSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class ContentTypesTag extends TagSupport {
	static private final long serialVersionUID = 3905527115939328055L;
	private Application application = null;	
	private boolean descending = false;
	private String sort = null;
	private String var = null;

	public ContentTypesTag() {
	}
	public int doEndTag() throws JspException {
		try {
			Collection list = ContentFactory.getInstance().getCategories(application, true, true);
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			
			// Without an application the whole list from the factory is kept.
			if( application != null ) {
				long id = application.getApplicationId();
				Collection tmp = new ArrayList();
				Iterator it = list.iterator();
				
				while( it.hasNext() ) {
					ContentType ct = (ContentType)it.next();
					long aid = ct.getApplication().getApplicationId();
					
					if( aid == id ) {
						tmp.add(ct);
					}
				}
				list = tmp;
			}
			if( sort != null ) {
				// A TreeSet drops any element its comparator ranks equal to one already added, so
				// two types with the same sort value end up as one entry.
				TreeSet set = new TreeSet(new GenericSorter(sort, cms.getLocale(), descending));
				
				set.addAll(list);
				list = set;
			}
			pageContext.setAttribute(var, list);
		}
		catch( PersistenceException e ) {
			throw new JspException(e.getMessage());
		}
		finally {
			application = null;
			var = null;
		}
		return EVAL_PAGE;
	}
	public void setApplication(String app) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(app);
		
		application = (Application)ta.getValue(pageContext);
	}
	public void setApplicationId(String aid) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(aid);
		Number num = ta.getNumberValue(pageContext);
		
		// A null number leaves application unchanged.
		if( num != null ) {
			application = ApplicationFactory.getInstance().getApplication(num.longValue());
		}
	}
	public void setDesc(String d) throws JspException {
		descending = (new TaglibAttribute(d)).getBooleanValue(pageContext);
	}
	public void setSort(String s) throws JspException {
		sort = (new TaglibAttribute(s)).getStringValue(pageContext);
	}
	public void setVar(String name) {
		var = name;
	}
}
