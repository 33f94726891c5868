/*
 * Picks one or more random elements from a collection and stores them in the page attribute named
 * by var. The setters evaluate attribute expressions into count, items and exclude. doEndTag
 * copies the items, removes the excluded ones and draws without repetition from one shared Random.
 * It then resets every field to its default so the handler can be reused.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class RandomItemTag extends TagSupport {
	static private final long serialVersionUID = 3689069556052276275L;
	
	private int count = 1;
	private Collection exclude = null;
	private Collection items = null;
	private String var = null;
	
	public int doEndTag() throws JspException {
		try { 
			pageContext.setAttribute(var, getRandom());
			return EVAL_PAGE;
		}
		finally {
			count = 1;
			exclude = null;
			items = null;
			var = null;
		}
	}
	
	/**
	 * Shared by all instances of the tag and created once when the class loads.
	 */
	private static Random random = new Random();
	
	private Object getRandom() {
		if( items == null ) {
			return null;
		}
		List list = new ArrayList(items);

		if( exclude != null ) {
			list.removeAll(exclude);
		}
		int sz = list.size();
		
		if( sz < 1 ) {
			return null;
		}
		Object item;
		
		// When no more items remain than were asked for, no random draw happens: count 1 returns
		// the single item, and a larger count returns the filtered list itself in its original
		// order.
		if( sz <= count ) {
			if( count == 1 ) {
				item = list.get(0);
			}
			else {
				item = list;
			}
		}
		else {
			ArrayList tmp = new ArrayList();
			
			for( int i=0; i<count && sz > 0; i++ ) {
				Object rnd = null;
				
				while( rnd == null ) {
					int x;
					
					do {
						// nextInt() may be negative, so the remainder can fall between -sz and 0;
						// such draws are retried until x is a valid index.
						x = random.nextInt() % sz;
					} while( x < 0 || x >= sz );
					rnd = list.get(x);
					if( tmp.contains(rnd) ) {
						rnd = null;
					}	
				}
				tmp.add(rnd);
				// Every copy equal to the chosen element is removed so later draws cannot repeat
				// it, and sz shrinks with the list.
				list.removeAll(Collections.singleton(rnd));
				sz = list.size();
			}
			// A count of 1 yields the bare element rather than a one-element list.
			if( count == 1 ) {
				item = tmp.get(0);
			}
			else {
				item = tmp;
			}
		}
		return item;
	}
	
	public void setCount(String cnt) throws JspException {
		Number c = new TaglibAttribute(cnt).getNumberValue((pageContext));
		
		if( c == null ) {
			count = 1;
		}
		else {
			count = c.intValue();
		}
		if( count < 1 ) {
			throw new JspException("Invalid random list count.");
		}
	}
	
	/**
	 * A value that is not a collection, including null, is wrapped as a one-element exclusion
	 * list.
	 */
	public void setExclude(String exc) throws JspException {
		Object val = new TaglibAttribute(exc).getValue(pageContext);
		
		if( val instanceof Collection ) {
			exclude = (Collection)val;
		}
		else {
			exclude = new ArrayList();
			exclude.add(val);
		}
	}
	
	public void setItems(String itms) throws JspException {
		Object tmp = new TaglibAttribute(itms).getValue(pageContext);
		
		if( tmp instanceof Collection ) {
			items = (Collection)tmp;
		}
		else if( tmp instanceof String ) {
			// A comma-separated string of two or more parts becomes the item array; for example
			// "a,b,c" gives three items.
			String[] elements = ((String)tmp).split(",");

			if( elements.length > 1 ) {
				tmp = elements;
			}
		}
		if( tmp instanceof Object[] ) {
			Object[] list = (Object[])tmp;
			
			items = new ArrayList();
			for( int i=0; i<list.length; i++ ) {
				items.add(list[i]);
			}			
		}
	}
	
	public void setVar(String v) {
		var = v;
	}
}
