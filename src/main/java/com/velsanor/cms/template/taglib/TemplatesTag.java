/*
 * Puts every template, or only those of one application, into a page attribute, optionally sorted
 * by a property. doEndTag collects into a TreeSet ordered by GenericSorter when sort is set, and
 * into an ArrayList in factory order otherwise. The setters evaluate their EL attributes, and
 * doEndTag resets all fields afterwards.
 */
package com.velsanor.cms.template.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.GenericSorter;

public class TemplatesTag extends TagSupport  {
    static private final long serialVersionUID = 3257570611466417465L;

    private Application application = null;
    private boolean descending = false;
    private String sort = null;
    private String var = null;

    public TemplatesTag() { super(); }

    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            Collection<Template> list;

            // A TreeSet keeps one element for each group of templates its comparator ranks equal,
            // so templates that tie on the sort property can collapse into one.
            if( sort != null ) {
                list = new TreeSet<Template>(new GenericSorter(sort, cms.getLocale(),descending));
            }
            else {
                list = new ArrayList<Template>();
            }
            if( application == null ) {
                list.addAll(TemplateFactory.getInstance().getTemplates());
            }
            else {
                // Templates are matched by comparing application IDs, not Application objects.
                Iterator it = TemplateFactory.getInstance().getTemplates().iterator();
                Template tpl;
                long aid;
                long id = application.getApplicationId();

                while( it.hasNext() ) {
                    tpl = (Template)it.next();
                    aid = tpl.getApplication().getApplicationId();
                    if( aid == id ) {
                        list.add(tpl);
                    }
                }
            }
            pageContext.setAttribute(var, list);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            descending = false;
            sort=  null;
            application = null;
            var = null;
        }
    }

    public void setApplication(String app) throws JspException {
        ELParser ta = new ELParser(app);

        application = (Application)ta.getValue(pageContext);
    }

    /**
     * A null result leaves any application set earlier in place.
     */
    public void setApplicationId(String aid) throws JspException {
        ELParser ta = new ELParser(aid);

        Number num = ta.getNumberValue(pageContext);
        if (num != null) {
            application = ApplicationFactory.getInstance().getApplication(num.longValue());
        }
    }

    /**
     * A Boolean is used as is; any other value counts as true only when its text is "true" in any
     * letter case, and null leaves the previous setting.
     */
    public void setDesc(String desc) throws JspException {
        ELParser ta = new ELParser(desc);
        Object ob = ta.getValue(pageContext);

        if (ob != null) {
            if (ob instanceof Boolean) {
                descending = (Boolean)ob;
            }
            else {
                descending = ob.toString().equalsIgnoreCase("true");
            }
        }
    }

    /**
     * The sort property name is the value's string form; null keeps the previous setting.
     */
    public void setSort(String s) throws JspException {
        ELParser ta = new ELParser(s);
        Object ob = ta.getValue(pageContext);

        if (ob != null) {
            sort = ob.toString();
        }
    }

    public void setVar(String str) {
        var = str;
    }
}
