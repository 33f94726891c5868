/*
 * Publishes every application from the ApplicationFactory into the page context under var,
 * optionally ordered. The setters record the sort criteria, direction and variable name. doEndTag
 * builds a GenericSorter from the locale of the CMS stored under com.velsanor.cms.cms, then resets
 * all three fields so a reused tag instance starts clean.
 */
package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import org.dasein.util.GenericSorter;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ApplicationsTag extends TagSupport {
    static private final long serialVersionUID = 3258408447916388400L;

    private boolean descending = false;
    private String  sort       = null;
    private String  var        = null;

    public int doEndTag() throws JspException {
        CMS cms = (CMS)this.pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            Collection apps = ApplicationFactory.getInstance().getApplications();

            // Without sort criteria the factory's collection is published as returned, and the
            // descending flag on its own changes nothing.
            if( sort != null ) {
                Comparator sorter = new GenericSorter(sort, cms.getLocale(), descending);
                // A TreeSet keeps only one of any applications that the sorter ranks equal.
                TreeSet set = new TreeSet(sorter);

                set.addAll(apps);
                apps = set;
            }
            pageContext.setAttribute(var, apps);
            return EVAL_PAGE;
        }
        finally {
            descending = false;
            sort = null;
            var = null;
        }
    }

    public void setDesc(String d) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(d);

        descending = ta.getBooleanValue(pageContext);
    }

    public void setSort(String s) throws JspException {
        sort = new TaglibAttribute(s).getStringValue(pageContext);
    }

    public void setVar(String v) {
        var = v;
    }
}
