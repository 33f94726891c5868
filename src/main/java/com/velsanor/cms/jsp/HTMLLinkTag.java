/*
 * JSP body tag that writes an HTML anchor to a CMS page, a media asset or both. Setters record the
 * target as a page id, a page name, or the names of page-context attributes holding Long ids.
 * doStartTag resolves these, writes the opening anchor with an optional image, and keeps the page
 * and an empty flag in fields. The container buffers the body, then doEndTag writes the label
 * text, the body and the closing tag. Finally, release clears all state, so the target must be set
 * again before each use.
 */
package com.velsanor.cms.jsp;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Renders an HTML link to a page and/or a media asset.
 */
public class HTMLLinkTag extends BodyTagSupport {
    private static final long serialVersionUID = 3617857494995973177L;

    /**
     * Name of a page-context attribute whose Long value supplies assetId when no assetId was set.
     */
    private String asset = null;
    private Long assetId = null;
    private String name = null;
    /**
     * Name of a page-context attribute whose Long value supplies pageId when neither pageId nor
     * name was set.
     */
    private String link = null;
    private Long pageId = null;
    private String title = null;

    /**
     * Set when neither a page nor media was resolved; then no anchor is opened and doEndTag skips
     * the closing tag.
     */
    private boolean empty = false;
    /**
     * Page resolved in doStartTag and read again in doEndTag for the fallback label text.
     */
    private Page tpage = null;


    /**
     * Text order is an explicit title, or else the page's short title (used only when there is no
     * body), followed by any body. The anchor is then closed unless doStartTag opened none, and
     * every field is cleared for the next use of this instance.
     */
    public int doEndTag() throws JspException {
        // Used only for the locale of the short title; it is found in any scope under this
        // attribute name.
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            if( title != null ) {
                pageContext.getOut().print(title);
            } else if( getBodyContent() == null && tpage != null ) {
                String text = escapeHtml(tpage.getShortTitle().getTranslation(cms.getLocale()).getString());
                
                pageContext.getOut().print(text);
            }
            if( getBodyContent() != null ) {
                getBodyContent().writeOut(pageContext.getOut());
            }
            if( !empty ) {
                pageContext.getOut().print("</a>");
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
            // Runs even when writing fails, so a reused instance never keeps the previous target
            // or empty flag.
            release();
        }
    }

    public int doStartTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            StringBuffer html = new StringBuffer();

            // For example, link="pid" with attribute pid holding 42L gives pageId 42, while a
            // missing attribute leaves pageId null. The attribute must hold a Long or the cast
            // fails.
            if( pageId == null && name == null && link != null ) {
                pageId = (Long)pageContext.findAttribute(link);
            }
            if( assetId == null && asset != null ) {
                assetId = (Long)pageContext.findAttribute(asset);
            }
            // An attribute that is missing counts as no target, so this also fires when link or
            // asset names an absent attribute.
            if( pageId == null && name == null && assetId == null ) {
                throw new JspException("Need some target.");
            }

            // A pageId, whether set directly or read from an attribute, wins over name when both
            // are present.
            if( pageId != null ) {
                tpage = PageFactory.getInstance().getPage(pageId.longValue());
            }
            else if(name != null) {
                tpage = PageFactory.getInstance().getPage(name);
            }
            else {
                tpage = null;
            }
            Media media;
            if (assetId != null) {
                media = MediaFactory.getInstance().getMedia(assetId.longValue());
            } else {
                media = null;
            }
            // When both lookups return null, no anchor is written; the body is still buffered and
            // printed by doEndTag.
            if( tpage == null && media == null ) {
                empty = true;
                return EVAL_BODY_BUFFERED;
            }
            html.append("<a href=\"");
            // The href points at the page whenever there is one, so in a page-plus-asset link the
            // image only decorates.
            if( tpage != null ) {
                html.append(tpage.getLocalUrl());
            }
            else {
                html.append(media.getLocalUrl());
            }
            html.append("\" ");
            html.append("title=\"");
            // The link title comes from the page's long title. A media-only link, or a page
            // without a long title, gets an empty title attribute.
            String tmp = (tpage != null && tpage.getLongTitle() != null) ? tpage.getLongTitle().getTranslation(cms.getLocale()).getString() : "";
            tmp = escapeHtml(tmp);
            html.append(tmp);
            html.append("\">");
            if( media != null ) {
                html.append("<img src=\"");
                html.append(media.getLocalUrl());
                html.append("\" ");
                // An image-only link takes its alt text from the media description; next to a
                // page, alt is empty since the page text labels the link.
                if( tpage == null ) {
                    html.append("alt=\"");
                    html.append(escapeHtml(media.getDescription()));
                    html.append("\" ");
                }
                else {
                    html.append("alt=\"\" ");
                }
                html.append("height=\""+media.getHeight()+"\" ");
                html.append("width=\""+media.getWidth()+"\"/>");    
            }
            // Separates the image from label text that doEndTag prints; with no page and no title
            // it is omitted.
            if( media != null && (tpage != null || title != null) ) {
                html.append("&nbsp;");
            }
            pageContext.getOut().print(html.toString());
            // Buffering the body lets doEndTag choose between the short title and the body text.
            return EVAL_BODY_BUFFERED;
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }

    /**
     * Escapes the five characters significant in HTML text and attribute values. null stays null.
     * For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String value) {
        if( value == null ) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt(i);
            switch( c ) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Clears every attribute and resolved value; doEndTag calls it from its finally block, and the
     * container may call it too.
     */
    public void release() {
        this.asset = null;
        this.assetId = null;
        this.empty = false;
        this.tpage = null;
        this.name = null;
        this.link = null;
        this.pageId = null;
        this.title = null;
    }

    public void setAsset(String value) {
        this.asset = value;
    }

    public void setAssetId(String id) {
        // Non-numeric or null input makes Long.valueOf throw NumberFormatException.
        this.assetId = Long.valueOf(id);
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setLink(String value) {
        this.link = value;
    }

    public void setPageId(String id) {
    	this.pageId = Long.valueOf(id);
    }

    public void setTitle(String value) {
        this.title = value;
    }
}
