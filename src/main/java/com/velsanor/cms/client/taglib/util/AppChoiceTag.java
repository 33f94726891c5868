/*
 * Renders a GET form holding a select of applications, and changing the select submits the chosen
 * applicationId to a URL. doEndTag picks the current application from a request parameter or the
 * context. Unless all is set, or the visitor administers the current application, it keeps only
 * the shared applications and those of the local vendor. Markup is written only when more than one
 * application remains. The finally block resets every field, so a reused instance falls back to
 * the appform name and to the page's own URL.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import org.dasein.util.GenericSorter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Offers a drop-down form displaying choices for customer applications.
 */
public class AppChoiceTag extends TagSupport {
    static private final long serialVersionUID = 3258126942791610418L;

    /**
     * Null means the choice is made from the visitor's admin rights on the current application;
     * setAll sets it explicitly.
     */
    private Boolean all      = null;
    private String  formName = "appform";
    private String  param    = null;
    private String  url      = null;

    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            Collection apps = ApplicationFactory.getInstance().getApplications();
            long id;
            Application current;

            // With an appParam, a missing request parameter falls back to the default web site's
            // application, and a non-numeric value makes Long.valueOf throw a
            // NumberFormatException out of the tag.
            if( param != null ) {
                String ap = pageContext.getRequest().getParameter(param);

                if( ap == null ) {
                    current = Simplicis.getInstance().getDefaultWebSite().getApplication();
                }
                else {
                    Long l = Long.valueOf(ap);

                    id = l.longValue();
                    current = ApplicationFactory.getInstance().getApplication(id);
                }
            }
            else {
                // Without an appParam, the lookup order is the velsanorApplication attribute, then
                // the applicationId request parameter, then ID 1.
                Object aid = pageContext.findAttribute("velsanorApplication");

                if( aid == null ) {
                    aid = pageContext.getRequest().getParameter("applicationId");
                    if( aid == null ) {
                        aid = "1";
                    }
                }
                // A Number attribute is used directly and text such as "42" is parsed, while text
                // like "abc" becomes a JspException.
                if( aid instanceof Number ) {
                    id = ((Number)aid).longValue();
                }
                else {
                    try {
                        id = Long.parseLong(aid.toString());
                    }
                    catch( NumberFormatException e ) {
                        throw new JspException(e.getMessage());
                    }
                }
                if( aid != null ) {
                    current = ApplicationFactory.getInstance().getApplication(id);
                }
                else {
                    current = Simplicis.getInstance().getDefaultWebSite().getApplication();
                }
            }
            // The decision is stored in the field, and the finally block sets it back to null.
            if( all == null ) {
                if( cms.getVisitor().isAdmin(current) ) {
                    all = true;
                }
                else {
                    all = false;
                }
            }
            // Keeps applications with vendor 0 plus those whose vendor equals the installation's
            // vendor prefix; for example, with prefix 7, vendors 0 and 7 stay and vendor 3 is
            // dropped.
            if( !all ) {
                Collection tmp = new ArrayList();
                Iterator it = apps.iterator();

                while( it.hasNext() ) {
                    int v = Simplicis.getInstance().getVendorPrefix();
                    Application app = (Application)it.next();

                    if( app.getVendor() == 0 ) {
                    	tmp.add(app);
                    }
                    else if( app.getVendor() == v ) {
                        tmp.add(app);
                    }
                }
                apps = tmp;
            }
            // One application or none produces no output at all.
            if( apps.size() > 1 ) {
                // Options are sorted by name in the visitor's locale, and the TreeSet keeps only
                // one of any applications whose names compare equal.
                TreeSet set = new TreeSet(new GenericSorter("name", cms.getLocale(), false));
                StringBuffer str = new StringBuffer();
                Iterator it;
                Application app;

                id = current.getApplicationId();
                set.addAll(apps);
                it = set.iterator();
                // Without a url attribute, the form submits back to the current page.
                if(url==null)url=cms.getPage().getLocalUrl();
                str.append("<form name=\"");
                str.append(escapeHtml(formName));
                str.append("\" id=\"");
                str.append(escapeHtml(formName));
                str.append("\" action=\"");
				str.append(escapeHtml(url));
				str.append("\" method=\"get\">\n");
                // The select is always named applicationId, the parameter that the branch without
                // an appParam reads on the next request.
                str.append("<select name=\"applicationId\" ");
                str.append("onChange=\"");
                str.append("document.getElementById('" + escapeHtml(escapeScript(formName)) + "').submit()\">\n");
                while( it.hasNext() ) {
                    app = (Application)it.next();
                    str.append("<option value=\"" + app.getApplicationId());
                    str.append("\"");
                    // Marks the current application's option so the select opens on it.
                    if( app.getApplicationId() == id ) {
                        str.append(" selected=\"selected\"");
                    }
                    str.append(">\n");
                    str.append(escapeHtml(app.getName()));
                    str.append("\n</option>\n");
                }
                str.append("</select>\n</form>\n");
                pageContext.getOut().print(str.toString());
            }
            return EVAL_PAGE;
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            all = null;
            formName = "appform";
            param = null;
            url = null;
        }
    }

    /**
     * Escapes the five HTML-significant characters. For example, <a & "b"> becomes &lt;a &amp;
     * &quot;b&quot;&gt;. Null is returned unchanged.
     */
    static private String escapeHtml(String s) {
        if( s == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());

        for( char c : s.toCharArray() ) {
            switch( c ) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe is escaped too, so the output also fits inside single-quoted
                // attributes.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static private String escapeScript(String s) {
        if( s == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());

        for( char c : s.toCharArray() ) {
            if( Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ' ' ) {
                sb.append(c);
            }
            else {
                sb.append(String.format("\\u%04x", (int)c));
            }
        }
        return sb.toString();
    }

    public void setAll(String a) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(a);
        Object ob = ta.getValue(pageContext);

        if( ob != null ) {
            if( ob instanceof Boolean ) {
                all = (Boolean)ob;
            }
            else {
                // A non-Boolean value counts as true only when its text equals true ignoring case,
                // so yes means false.
                all = new Boolean(ob.toString().equalsIgnoreCase("true"));
            }
        }
    }

    public void setAppParam(String app) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(app);

        // Names the request parameter that holds the selected application ID.
        param = ta.getStringValue(pageContext);
    }

    public void setFormName(String fn) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(fn);

        formName = ta.getStringValue(pageContext);
    }

    public void setUrl(String u) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(u);

        url = ta.getStringValue(pageContext);
    }
}
