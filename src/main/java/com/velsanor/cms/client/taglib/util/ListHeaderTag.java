/*
 * Renders a sortable column header for a browse list as a link that asks for the list to be sorted
 * by one field. The setters resolve each attribute through TaglibAttribute against the page
 * context and keep the result in fields. doEndTag builds the anchor from those fields, supplying a
 * default label and URL where none was given. Its finally block clears every field so a reused
 * handler starts from defaults. When the column is already the sort key, the link flips the
 * direction and an arrow icon is added.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.form.FormHelp;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;
import org.dasein.util.BrowseIterator;

public class ListHeaderTag extends TagSupport {
    private static final long serialVersionUID = 3256719597989279536L;

    /**
     * Media ids passed to MediaFactory to fetch the arrow shown beside the currently sorted
     * column; DESCENDING is used when desc is true.
     */
    public static final long ASCENDING   = 1100000000000353L;
    public static final long DESCENDING  = 1100000000000354L;

    private boolean desc = false;
    private String field = null;
    private String label = null;
    private BrowseIterator list = null;
    private String sort = null;
    private String url = null;

    @Override
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            // Without a list there is nothing to sort, so only the label, if any, is printed and no
            // link is built.
            if( list == null ) {
                if( label != null ) {
                    pageContext.getOut().print(label);
                }
                return EVAL_PAGE;
            }
            // With no explicit label, the form help text for the current page id and the visitor's
            // locale supplies one, falling back to the raw field name.
            if( label == null ) {
                long pid = cms.getPage().getPageId();
                FormHelp help = FormHelp.getInstance(Long.valueOf(pid), cms.getLocale());

                label = help.getLabel(field);
                if( label == null ) {
                    label = field;
                }
            }
            StringBuffer str = new StringBuffer();

            str.append("<a href=\"");
            // The URL is normalised so the sort parameters can be appended directly: "/items"
            // becomes "/items?", "/items?a=1" becomes "/items?a=1&", and a URL already ending in
            // "?" or "&" is kept; with field "name" and list id 7 the link then reads
            // "/items?sort=name&list=7".
            if( url == null ) {
                url = cms.getPage().getLocalUrl();
            }
            if( url.indexOf("?") == -1 ) {
                url = url + "?";
            }
            else if( !url.endsWith("?") && !url.endsWith("&") ) {
                url = url + "&";
            }
            str.append(url);
            str.append("sort=");
            str.append(field);
            str.append("&list=" + list.getListId());
            // Clicking the current sort column asks for the opposite direction, so desc true
            // yields desc=false; other columns carry no desc parameter.
            if( sort != null && sort.equals(field) ) {
                if( desc ) {
                    str.append("&desc=false");
                }
                else {
                    str.append("&desc=true");
                }
            }
            str.append("\" title=\"");
            if( sort != null && sort.equals(field) ) {
                str.append("Reverse Sort Order");
            }
            else {
                str.append("Sort by ");
                str.append(label);
            }
            str.append("\">");
            str.append(label);
            // Only the first entry of a comma-separated sort, such as "name" from "name, date", is
            // compared when choosing the icon; the link and title above compare the whole value.
            if( sort != null && sort.indexOf(",") != -1 ) {
                sort = sort.substring(0, sort.indexOf(",")).trim();
            }
            if( sort != null && sort.equals(field) ) {
                Media icon;

                try {
                    if( desc ) {
                        icon = MediaFactory.getInstance().getMedia(DESCENDING);
                    }
                    else {
                        icon = MediaFactory.getInstance().getMedia(ASCENDING);
                    }
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                    icon = null;
                }
                if( icon != null ) {
                    str.append(cms.getImageTag(icon, null));
                }
            }
            str.append("</a>");
            pageContext.getOut().print(str.toString());
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            desc = false;
            field = null;
            list = null;
            url = null;
            sort = null;
            label = null;
        }
    }

    /**
     * A null value means ascending; a Boolean is used as is, and any other object counts as true
     * only when its text is "true" in any case.
     */
    public void setDesc(String d) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(d);
        Object ob = ta.getValue(pageContext);

        if( ob == null ) {
            desc = false;
        }
        else if( ob instanceof Boolean ) {
            desc = ((Boolean)ob).booleanValue();
        }
        else if( ob.toString().equalsIgnoreCase("true") ) {
            desc = true;
        }
        else {
            desc = false;
        }
    }

    public void setField(String fld) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(fld);

        field = (String)ta.getValue(pageContext);
    }

    public void setLabel(String lbl) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(lbl);

        label = (String)ta.getValue(pageContext);
    }

    public void setList(String v) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(v);

        list = (BrowseIterator)ta.getValue(pageContext);
    }

    /**
     * Accepts a number or numeric text and replaces it with the browse list the CMS holds under
     * that id; text that is not a long throws NumberFormatException.
     */
    public void setListId(String lid) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(lid);
        Object ob = ta.getValue(pageContext);
        long id;

        if( ob instanceof Number ) {
            id = ((Number)ob).longValue();
        }
        else {
            id = Long.parseLong(ob.toString());
        }
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        list = cms.getBrowseList(id);
    }

    public void setSort(String s) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(s);

        sort = (String)ta.getValue(pageContext);
    }

    /**
     * A null value leaves url unset, so doEndTag falls back to the page's local URL.
     */
    public void setUrl(String u) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(u);
        Object ob = ta.getValue(pageContext);

        if( ob != null ) {
            url = ob.toString();
        }
    }

}
