/*
 * Finds which tags in a comma-separated wish list also appear among a target's tags, comparing
 * case-insensitively after trimming. The matches go into a sorted set of lower-case strings stored
 * under var, and their count goes under varCount, each only if that name was given. A missing tags
 * or target value yields an empty set. setTarget reduces a String, String array, Collection or
 * object with a getTags method to one comma-separated string, which doEndTag then splits.
 */
package com.velsanor.cms.client.taglib.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;

public class MatchTagTag extends TagSupport {
    private static final long serialVersionUID = 4877568319279274758L;

    private String tags = null;
    private String target = null;
    private String var = null;
    private String varCount = null;

    @Override
    public int doEndTag() throws JspException {
        try {
            TreeSet<String> matches = new TreeSet<String>();

            if( target != null && tags != null ) {
                String[] obTags = target.split(",");
                String[] wishTags = tags.split(",");

                // Text made only of commas splits into an empty array, so the whole string is
                // treated as one tag instead.
                if( obTags.length < 1 ) {
                    obTags = new String[1];
                    obTags[0] = target;
                }
                if( wishTags.length < 1 ) {
                    wishTags = new String[1];
                    wishTags[0] = tags;
                }
                for( String tag: wishTags ) {
                    // Example: tags "News, Sports" against target "sports,Weather" gives the set
                    // {"sports"} and a count of 1.
                    tag = tag.trim().toLowerCase();
                    if( tag.length() < 1 ) {
                        continue;
                    }
                    for( String option : obTags ) {
                        option = option.trim();
                        if( tag.equalsIgnoreCase(option) ) {
                            matches.add(tag);
                        }
                    }
                }
            }
            if( var != null ) {
                pageContext.setAttribute(var, matches);
            }
            if( varCount != null ) {
                pageContext.setAttribute(varCount,  matches.size());
            }
            return EVAL_PAGE;
        }
        finally {
            target = null;
            tags = null;
            var = null;
            varCount = null;
        }
    }

    public void setTags(String t) throws JspException {
        tags = new ELParser(t).getStringValue(pageContext);
    }

    public void setTarget(String t) throws JspException {
        Object ob = new ELParser(t).getValue(pageContext);

        if( ob == null ) {
            target = null;
        }
        else if( ob instanceof String ) {
            target = (String)ob;
        }
        else if( ob instanceof String[] ) {
            // Each element is followed by a comma; String.split drops the trailing empty piece
            // this leaves.
            StringBuffer tmp = new StringBuffer();

            for( String str : (String[])ob ) {
                tmp.append(str);
                tmp.append(",");
            }
            target = tmp.toString();
        }
        else if( ob instanceof Collection ) {
            StringBuffer tmp = new StringBuffer();

            for( String str : (Collection<String>)ob ) {
                tmp.append(str);
                tmp.append(",");
            }
            target = tmp.toString();
        }
        else {
            // Any other object must have a no-argument getTags method declared on its own class,
            // since getDeclaredMethod skips inherited methods. Its result is cast to String, and
            // any failure becomes a JspException.
            Class[] args = new Class[0];
            Method m;

            try {
                Object[] params = new Object[0];

                m = ob.getClass().getDeclaredMethod("getTags", args);
                target = (String)m.invoke(ob, params);
            }
            catch( Exception e ) {
                e.printStackTrace();
                throw new JspException(e.getMessage());
            }
        }

    }

    public void setVar(String v) throws JspException {
        var = v;
    }

    public void setVarCount(String vc) throws JspException {
        varCount = vc;
    }
}
