/*
 * Renders one media item as image markup into the JSP output. The setters resolve the item from an
 * object, an id or a name, and doEndTag can switch it to a stored version. doEndTag needs the CMS
 * object to be present in some scope; it chooses between a size-based and a scale-based call on
 * that object and prints the returned HTML. The image, imageId and name setters all write the same
 * field, so whichever runs last decides the item. Every field is reset in finally for the
 * handler's next use.
 */
package com.velsanor.cms.media.taglib;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.media.MediaType;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Writes an image element for one Media item through the CMS object found under
 * "com.velsanor.cms.cms".
 */
public class ImageTag extends TagSupport {
    private static final long serialVersionUID = 3258410621052727600L;

    private String alt     = null;
    /**
     * -1 is the default passed through to the CMS call when no height or width attribute is given.
     */
    private int    height  = -1;
    private String imgClass = null;
    private String imgId   = null;
    private Media  image   = null;
    private int    width   = -1;
    /**
     * A percentage; 100 selects the width/height overload in doEndTag.
     */
    private int    scale   = 100;
    private String tname   = null;
    private Number version = null;

    public ImageTag() { }
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            // When no image was resolved, nothing is written and no error is raised.
            if( image == null ) {
                return EVAL_PAGE;
            }
            // A version that differs from the loaded one reloads the item by its content id. For
            // example, an item at version 3 with version="1" fetches version 1.
            if( version != null && image.getVersionNumber() != version.intValue() ) {
                image = MediaFactory.getInstance().getMediaByVersion(image.getContentId(), version.intValue());
            }
            String html;
            // At scale 100 the explicit width and height are used. Any other scale, such as 50,
            // calls the scale overload, and width and height are not passed.
            if (scale == 100) {
                html = cms.getImageTag(image, alt, imgId, imgClass, tname, width, height);
            } else {
                html = cms.getImageTag(image, alt, imgId, imgClass, tname, scale);
            }
            pageContext.getOut().print(html);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            alt    = null;
            height = -1;
            imgClass = null;
            imgId = null;
            width  = -1;
            image  = null;
            scale  = 100;
            tname = null;
            version = null;
        }
    }
    
    public void setAlt(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        alt = parser.getStringValue(pageContext);
    }
    
    public void setHeight(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Number num = parser.getNumberValue(pageContext);
        
        height = num.intValue();
    }
    
    public void setImage(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        image = (Media)parser.getValue(pageContext);
    }
    
    /**
     * Takes null, a Media object, a numeric id or a string of digits. A non-numeric string fails
     * in Long.parseLong with a NumberFormatException rather than a JspException.
     */
    public void setImageId(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Object value = parser.getValue(pageContext);
        
        if( value == null ) {
            image = null;
        }
        else if( value instanceof Number) {
            long id = ((Number)value).longValue();
            
            try {
                image = MediaFactory.getInstance().getMedia(id);
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
        else if( value instanceof String ) {
            String str = (String)value;
            
            expr = str;
            long id = Long.parseLong(expr);
            try {
                image = MediaFactory.getInstance().getMedia(id);
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
        else if( value instanceof Media ) {
            image = (Media)value;
        }
        else {
            throw new JspException("Invalid attribute value: " + value);
        }
    }

    public void setImgClass(String expr) throws JspException {
        imgClass = (String)(new ELParser(expr)).getValue(pageContext);
    }
    
    public void setImgId(String expr) throws JspException {
        imgId = (String)(new ELParser(expr)).getValue(pageContext);
    }

    /**
     * Looks the item up by name among media of type IMAGE.
     */
    public void setName(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        expr = parser.getStringValue(pageContext);
        try {
            image = MediaFactory.getInstance().getMedia(MediaType.IMAGE, expr);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }

    public void setScale(String expr) throws JspException {
        Number tmp = (new ELParser(expr)).getNumberValue(pageContext);
        // A null value leaves the current scale, which is 100 by default.
        if (tmp != null) {
            scale = tmp.intValue();
        }
    }
    
    public void setWidth(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Number num = parser.getNumberValue(pageContext);
        
        width = num.intValue();
    }
    
    public void setTname(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        tname = parser.getStringValue(pageContext);
    }
    
    public void setVersion(String expr) throws JspException {
        // A null result clears the version, so the item's loaded version is kept.
        version = new ELParser(expr).getNumberValue(pageContext);
    }
}
