/*
 * Sorts a collection into a TreeSet and stores it in the page attribute named by var. The
 * comparator is either supplied through setSorter or built at end time as a GenericSorter from the
 * sort attribute, the CMS locale and the descending flag. All fields are reset afterwards.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import org.dasein.util.GenericSorter;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class SortTag extends TagSupport {
	static private final long serialVersionUID = 3258125869049786423L;
	
	private boolean descending = false;
	private String sort = null;
	private Comparator sorter = null;
	private Collection items = null;
	private String var = null;
	
	public int doEndTag() throws JspException {
		CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
		
		try { 
			if( items != null ) {
				// Null, empty and single-element collections are stored as given, without a copy.
				if( items.size() < 2 ) {
					pageContext.setAttribute(var, items);
				}
				else {
					items.iterator().next();

					if( sorter == null ) {
						sorter = new GenericSorter(sort, cms.getLocale(), descending);
					}
					// A TreeSet keeps only one of any elements the comparator ranks equal, so the
					// result can be smaller than items.
					TreeSet list = new TreeSet(sorter);
					
					list.addAll(items);
					pageContext.setAttribute(var, list);
				}
			}
			else {
				pageContext.setAttribute(var, items);
			}
			return EVAL_PAGE;
		}
		finally {
			sort = null;
			items = null;
			var = null;
			sorter = null;
			descending = false;
		}
	}
	
	public void setDesc(String desc) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(desc);
		Object ob = ta.getValue(pageContext);
		
		if( ob instanceof Boolean ) {
			descending = ((Boolean)ob).booleanValue();
		}
		// A Boolean sets the flag either way; any other value turns it on only when its text is
		// true, ignoring case.
		if( ob != null && ob.toString().equalsIgnoreCase("true") ) {
			descending = true;
		}
	}
	
	public void setItems(String itms) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(itms);
		Object ob = ta.getValue(pageContext);
		
		items = (Collection)ob;
	}
	
	public void setSort(String s) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(s);
		Object ob = ta.getValue(pageContext);
		
		if( ob != null ) {
			sort = ob.toString();
		}
	}
	
	public void setSorter(String s) throws JspException {
		TaglibAttribute ta = new TaglibAttribute(s);
		Object ob = ta.getValue(pageContext);

		if( ob instanceof Comparator ) {
			sorter = (Comparator)ob;
		}
		else {
			// A value that is not a Comparator is taken as a Class or a class name and
			// instantiated through its no-argument constructor; any failure becomes a JspException
			// that carries only the message.
			try {
				Class cls;
				
				if( ob instanceof Class ) {
					cls = (Class)ob;
				}
				else {
					cls = Class.forName(ob.toString());
				}
				sorter = (Comparator)cls.newInstance();
			}
			catch( Exception e ) {
				throw new JspException(e.getMessage());
			}
		}
	}

	public void setVar(String str) {
		var = str;
	}
}
