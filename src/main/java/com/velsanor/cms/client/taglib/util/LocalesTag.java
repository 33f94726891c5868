/*
 * Publishes the locales available in the JVM under the var page attribute. Without a sort key they
 * go into an ArrayList in the order Locale.getAvailableLocales returns them. With a key they go
 * into a TreeSet ordered by a GenericSorter built from that key, the visitor's locale and the desc
 * flag. The fields are reset after each use.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import org.dasein.util.GenericSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Extracts the list of available locales, optionally sorted.
 *
 */
public class LocalesTag extends TagSupport {
    private static final long serialVersionUID = 3257844394106368055L;

    private boolean descending = false;
    private String sort = null;
    private String var = null;

    @Override
    public int doEndTag() throws JspException {
        try {
            Locale[] locales = Locale.getAvailableLocales();
            Collection list;
            int i;

            if( sort == null ) {
                list = new ArrayList(locales.length);
            } else {
                CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

                // Because this is a TreeSet, the sorted result keeps only one of any locales the
                // sorter ranks as equal.
                list = new TreeSet(new GenericSorter(sort, cms.getLocale(), descending));
            }
            for( i=0; i<locales.length; i++ ) {
                if( locales[i].getVariant() != null ) {
                    list.add(locales[i]);
                }
            }
            pageContext.setAttribute(var, list);
            return EVAL_PAGE;
        }
        finally {
            descending = false;
            sort = null;
            var = null;
        }
    }

    public void setDesc(String d) throws JspException {
        descending = new TaglibAttribute(d).getBooleanValue(pageContext);
    }

    public void setSort(String s) throws JspException {
        sort = new TaglibAttribute(s).getStringValue(pageContext);
    }

    public void setVar(String v) {
        var = v;
    }
}
