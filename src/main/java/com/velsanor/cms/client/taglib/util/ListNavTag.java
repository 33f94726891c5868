/*
 * Prints page navigation for a multi-page browse list: Start and Previous controls, a window of up
 * to ten page numbers, a Show All link, then Next and Last controls, all inside one span. Each
 * control is drawn as an icon or as text, chosen by getIcon from the value its setter produced
 * through getIconValue and from the icons loaded once at class load. Every link shares one base
 * URL that carries the list id, so each control only appends its own pnum or size parameter.
 * doEndTag resets the fields afterwards so the next use starts from the text defaults.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;
import org.dasein.util.BrowseIterator;

public class ListNavTag extends TagSupport {
    private static final long serialVersionUID = 3904674990166063414L;
    /**
     * With no icon here, the Show All control is drawn from the text held in the all field.
     */
    private static final Media ALL_ICON = null;
    private static final String ALL_TEXT = "*";
    private static final Media END_ICON;
    private static final String END_TEXT = ">|";
    private static final Media JUMP_BACKWARD_ICON;
    private static final String JUMP_BACKWARD_TEXT = "<<";
    private static final Media JUMP_FORWARD_ICON;
    private static final String JUMP_FORWARD_TEXT = ">>";
    private static final Media NEXT_ICON;
    private static final String NEXT_TEXT = ">";
    private static final Media PREVIOUS_ICON;
    private static final String PREVIOUS_TEXT = "<";
    private static final Media START_ICON;
    private static final String START_TEXT = "|<";

    static {
        Media tmp;

        try {
            tmp = MediaFactory.getInstance().getMedia(1100000000000331L);
        }
        catch( PersistenceException e ) {
            tmp = null;
        }
        START_ICON = tmp;
        try {
            tmp = MediaFactory.getInstance().getMedia(1100000000000332L);
        }
        catch( PersistenceException e ) {
            tmp = null;
        }
        JUMP_BACKWARD_ICON = tmp;
        try {
            tmp = MediaFactory.getInstance().getMedia(1100000000000333L);
        }
        catch( PersistenceException e ) {
            tmp = null;
        }
        PREVIOUS_ICON = tmp;
        try {
            tmp = MediaFactory.getInstance().getMedia(1100000000000334L);
        }
        catch( PersistenceException e ) {
            tmp = null;
        }
        NEXT_ICON = tmp;
        try {
            tmp = MediaFactory.getInstance().getMedia(1100000000000335L);
        }
        catch( PersistenceException e ) {
            tmp = null;
        }
        JUMP_FORWARD_ICON = tmp;
        try {
            tmp = MediaFactory.getInstance().getMedia(1100000000000336L);
        }
        catch( PersistenceException e ) {
            tmp = null;
        }
        END_ICON = tmp;
    }

    /**
     * Each control field holds a Media, a String label, or null for "none", as produced by
     * getIconValue; all start at the text defaults.
     */
    private Object all = ALL_TEXT;
    private Object end = END_TEXT;
    private Object jumpBackward = JUMP_BACKWARD_TEXT;
    private Object jumpForward = JUMP_FORWARD_TEXT;
    private BrowseIterator list = null;
    private Object next = NEXT_TEXT;
    private Object previous = PREVIOUS_TEXT;
    private String spanClass = null;
    private Object start = START_TEXT;
    private String url = null;
    private boolean useImages = true;

    @Override
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            StringBuffer str = new StringBuffer();
            int first = 1, last = list.getPageCount();

            // A list with fewer than two pages prints nothing at all.
            if( list.getPageCount() < 2 ) {
                return EVAL_PAGE;
            }
            str.append("<span");
            if( spanClass != null ) {
                str.append(" class=\"");
                str.append(spanClass);
                str.append("\"");
            }
            str.append(">");
            // "/news" becomes "/news?" and "/news?a=1" becomes "/news?a=1&"; then "list=42&" is
            // added, so a page link reads "/news?list=42&pnum=3".
            if( url == null ) {
                url = cms.getPage().getLocalUrl() + "?";
            }
            else if( !url.endsWith("?") ) {
                if( url.indexOf("?") != -1 ) {
                    if( !url.endsWith("&") ) {
                        url = url + "&";
                    }
                } else {
                    url = url + "?";
                }
            }
            url = url + "list=" + list.getListId() + "&";
            // Beyond ten pages only a ten-page window of numbers is shown. With 20 pages, page 3
            // gives 1-10 and page 8 gives 4-13 (p-4 to p+5). Page 16, being at least 20-5, gives
            // 11-20, with last left at the page count.
            if( last > 10 ) {
                int p = list.getPage();

                if( p <= 5 ) {
                    first = 1;
                    last = 10;
                }
                else if( p >= last-5 ) {
                    first = last-9;
                }
                else {
                    first = p-4;
                    last = p+5;
                }
            }
            // Start and Previous appear only past page one; Start also needs the window to begin
            // after page 1, since otherwise page 1's number is already on screen.
            if( list.getPage() > 1 ) {
                if( first > 1 ) {
                    Media icon = getIcon(start, START_ICON);
                    String tmp = url + "pnum=first";

                    if( icon != null ) {
                        str.append(getLink(tmp, "First Page", icon));
                    }
                    else {
                        str.append(getLink(tmp, "First Page", (String)start));
                    }
                    str.append("&nbsp;&nbsp;");
                }
                Media icon = getIcon(previous, PREVIOUS_ICON);
                String tmp = url + "pnum=previous";

                if( icon != null ) {
                    str.append(getLink(tmp, "Previous", icon));
                }
                else {
                    str.append(getLink(tmp, "Previous", (String)previous));
                }
                str.append("&nbsp;&nbsp;&nbsp;");
            }
            // The current page is printed as plain text; every other page in the window becomes a
            // link with pnum set to its number.
            for( int i=first; i<=last; i++ ) {
                if( i == list.getPage() ) {
                    str.append(i + "");
                }
                else {
                    String tmp = url + "pnum=" + i;

                    str.append(getLink(tmp, i + "", i + ""));
                }
                str.append("&nbsp;");
            }
            Media icon = getIcon(all, ALL_ICON);
            if( icon != null ) {
                str.append(getLink(url + "size=all", "Show All", icon));
            }
            else {
                str.append(getLink(url + "size=all", "Show All", (String)all));
            }
            str.append("&nbsp;");
            // Next and Last mirror Previous and Start: Next appears only before the final page,
            // and Last only when the window stops short of it.
            if( list.getPage() < list.getPageCount() ) {
                String tmp = url + "pnum=next";

                icon = getIcon(next, NEXT_ICON);
                str.append("&nbsp;&nbsp;");
                if( icon != null ) {
                    str.append(getLink(tmp, "Next", icon));
                }
                else {
                    str.append(getLink(tmp, "Next", (String)next));
                }
                if( last < list.getPageCount() ) {
                    str.append("&nbsp;&nbsp;");
                    tmp = url + "pnum=last";
                    icon = getIcon(end, END_ICON);
                    if( icon != null ) {
                        str.append(getLink(tmp, "Last Page", icon));
                    }
                    else {
                        str.append(getLink(tmp, "Last Page", (String)end));
                    }
                }
            }
            str.append("</span>");
            pageContext.getOut().print(str.toString());
            return EVAL_PAGE;
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // Resetting to defaults keeps a reused handler instance from carrying attributes into
            // its next use.
            list = null;
            url = null;
            spanClass = null;
            start = START_TEXT;
            jumpBackward = JUMP_BACKWARD_TEXT;
            previous = PREVIOUS_TEXT;
            next = NEXT_TEXT;
            jumpForward = JUMP_FORWARD_TEXT;
            end = END_TEXT;
            useImages = true;
        }
    }

    /**
     * An explicit Media always wins. Otherwise the class default icon is used only when it exists
     * and useImages is true, and null tells the caller to draw the text value instead. A control
     * set to "none" therefore still shows the default icon while useImages is on.
     */
    private Media getIcon(Object value, Media defaultIcon) {
        if( value instanceof Media ) {
            return (Media)value;
        }
        if( defaultIcon == null ) {
            return null;
        }
        if( useImages ) {
            return defaultIcon;
        }
        return null;
    }

    /**
     * A Media is kept as is, and a Number must name existing media or a JspException is thrown.
     * Text that parses as an id and finds media becomes that media. "none" in any case yields
     * null, so the control is left out when no icon applies. Any other text, including a numeric
     * id with no media, becomes the label itself.
     */
    private Object getIconValue(String raw) throws JspException, PersistenceException {
        TaglibAttribute ta = new TaglibAttribute(raw);
        Object ob = ta.getValue(pageContext);

        if( ob instanceof Media ) {
            return ob;
        }
        if( ob instanceof Number ) {
            long id = ((Number)ob).longValue();
            Media media = MediaFactory.getInstance().getMedia(id);

            if( media != null ) {
                return media;
            }
            throw new JspException("No such digital asset: " + ob);
        }
        String str = ob.toString();
        try {
            long id = Long.parseLong(str);
            Media media = MediaFactory.getInstance().getMedia(id);

            if( media != null ) {
                return media;
            }
        }
        catch( NumberFormatException ignore ) { /* ignore */ }
        if( str.equalsIgnoreCase("none") ) {
            return null;
        }
        return str;
    }

    private String getLink(String url, String ttl, String targ) {
        StringBuffer str = new StringBuffer();

        // A control set to "none" that has no icon to show is left out.
        if( targ == null ) {
            return "";
        }
        str.append("<a href=\"");
        str.append(url);
        str.append("\" title=\"");
        str.append(ttl);
        str.append("\">");
        str.append(targ);
        str.append("</a>");
        return str.toString();
    }

    /**
     * The title is passed to getImageTag as well, and the image tag is then wrapped in a link like
     * a text label.
     */
    private String getLink(String url, String ttl, Media media) {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        return getLink(url, ttl, cms.getImageTag(media, ttl));
    }

    public void setEnd(String str) throws JspException, PersistenceException {
        end = getIconValue(str);
    }

    public void setJumpBackward(String jb) throws JspException, PersistenceException {
        jumpBackward = getIconValue(jb);
    }

    public void setJumpForward(String jf) throws JspException, PersistenceException {
        jumpForward = getIconValue(jf);
    }

    public void setList(String v) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(v);

        list = (BrowseIterator)ta.getValue(pageContext);
    }

    /**
     * Accepts a number or numeric text and replaces it with the browse list the CMS holds under
     * that id; non-numeric text throws NumberFormatException.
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

    public void setNext(String n) throws JspException, PersistenceException {
        next = getIconValue(n);
    }

    public void setPrevious(String p) throws JspException, PersistenceException {
        previous = getIconValue(p);
    }

    /**
     * A null value leaves spanClass unset, so the span gets no class attribute.
     */
    public void setSpanClass(String sc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(sc);
        Object ob = ta.getValue(pageContext);

        if( ob != null ) {
            spanClass = ob.toString();
        }
    }

    public void setStart(String st) throws JspException, PersistenceException {
        start = getIconValue(st);
    }

    public void setUrl(String u) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(u);
        Object ob = ta.getValue(pageContext);

        if( ob != null ) {
            url = ob.toString();
        }
    }

    /**
     * A Boolean is used directly; otherwise only the text "true", in any case, turns images on.
     */
    public void setUseImages(String ui) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(ui);
        Object ob = ta.getValue(pageContext);

        if( ob instanceof Boolean ) {
            useImages = ((Boolean)ob).booleanValue();
        }
        else {
            ui = ob.toString();
            useImages = ui.equalsIgnoreCase("true");
        }
    }

}
