/*
 * Decides whether an item is shown and stores the answer as a Boolean page attribute, using a
 * visitor preference that holds a comma-separated set of item names. With default hide, the stored
 * names are the shown items; with any other default they are the hidden ones. The hide and show
 * lists can flip the item's state, and when they do the preference is rewritten. Hide is checked
 * before show.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.usage.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ShowTag extends TagSupport {
	static private final long serialVersionUID = 3256718477003011893L;
	
	private String def = "hide";
	private Collection hide = new ArrayList();
	private String item = null;
	private String key = null;
	private Collection show = new ArrayList();
	private String var = null;
	
	public int doEndTag() throws JspException {
		try {
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			Preferences prefs = cms.getVisitor().getPreferences();
			String vals = prefs.getPreference(key);
			// A TreeSet drops duplicates and keeps names sorted, so a rewritten preference is in
			// sorted order.
			Collection list = new TreeSet();
			boolean b, save = false;
			String[] tmp;
			
			if( vals != null ) {
				tmp = vals.split(",");
				if( tmp.length < 1 ) {
					vals = vals.trim();
					if( vals.length() > 0 ) {
						list.add(vals);
					}
				}
				else {
					for( int i=0; i<tmp.length; i++ ) {
						list.add(tmp[i].trim());
					}
				}
			}
			b = list.contains(item);
			// For example, with default hide, preference "a,b" and item c in the show list, b
			// starts false and becomes true, c is added and "a,b,c" is saved.
			if( def.equals("hide") ) {
				if( b && hide.contains(item) ) {
					b = false;
					save = true;
					list.remove(item);
				}
				else if( !b && show.contains(item) ) {
					b = true;
					save = true;
					list.add(item);
				}
			}
			else {
				// Here membership means hidden, so the result is inverted before the overrides are
				// applied.
				b = !b;
				if( b && hide.contains(item) ) {
					b = false;
					save = true;
					list.add(item);
				}
				else if( !b && show.contains(item) ) {
					b = true;
					save = true;
					list.remove(item);
				}				
			}
			if( save ) {
				StringBuffer str = new StringBuffer();
				Iterator it = list.iterator();
		
				while( it.hasNext() ) {
					str.append((String)it.next());
					if( it.hasNext() ) {
						str.append(",");
					}
				}
				prefs.setPreference(key, str.toString());
			}
			pageContext.setAttribute(var, new Boolean(b));
			return EVAL_PAGE;
		}
		finally {
			// Resets for a reused handler; hide and show are cleared in place because setList adds
			// into them.
			def = "hide";
			hide.clear();
			item = null;
			key = null;
			show.clear();
			var = null;		
		}
	}
	
	public void setDefault(String d) throws JspException {
		def = new TaglibAttribute(d).getStringValue(pageContext);
	}
	
	public void setHide(String h) throws JspException {
		setList(h, hide);
	}
	
	public void setItem(String it) throws JspException {
		item = new TaglibAttribute(it).getValue(pageContext).toString();
	}
	
	public void setKey(String k) throws JspException {
		key = new TaglibAttribute(k).getStringValue(pageContext);
	}

	/**
	 * Appends to the given list rather than replacing it: a collection is added whole, and any
	 * other value is split on commas without trimming.
	 */
	private void setList(String str, Collection list) throws JspException {
		Object ob = new TaglibAttribute(str).getValue(pageContext);
		
		if( ob == null ) {
			return;
		}
		if( ob instanceof Collection ) {
			list.addAll((Collection)ob);
		}
		else {
			String[] tmp = ob.toString().split(",");
			
			if( tmp.length < 1 ) {
				str = (String)ob;
				if( str.trim().length() < 1 ) {
					return;
				}
				list.add(str.trim());
			}
			else {
	    		for( int i=0; i<tmp.length; i++ ) {
	    			list.add(tmp[i]);
	    		}
			}
		}
		
	}
	
	public void setShow(String s) throws JspException {
		setList(s, show);
	}
	
	public void setVar(String v) {
		var = v;
	}
}
