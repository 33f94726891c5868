/*
 * Writes image markup for a media item taken from page attributes named after base, choosing at
 * random among numbered variants. doEndTag starts at the CMS's current page and, when inherit is
 * set, walks up through parent pages until a match is found. At each level it checks that page's
 * attributes, then the metadata of the current page's content. A found item becomes HTML only when
 * it is ACTIVE, with its description as the default alt text. All fields are reset in finally.
 */
package com.velsanor.cms.media.taglib;

import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

public class RandomImageTag extends TagSupport {
    private static final long serialVersionUID = 3833469513361666358L;

    private String base  = null;
    private boolean inherit = false;
    private String alt = null;
    private int height = -1;
    private int width  = -1;
    private String tname = null;

    public RandomImageTag() { }
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        Page page = cms.getPage();
        
        try {
            StringBuffer buffer = new StringBuffer();
            Map attributes;
            Media image = null;
            
            while( page != null ) {
                // base is checked inside the loop, so a missing base raises a JspException only
                // when there is a page to search.
                if( base == null ) {
                    throw new JspException("Need an attribute base.");
                }
                attributes = page.getAttributes();
                // An exact key such as "hero" takes precedence over the numbered keys "hero1",
                // "hero2" and so on.
                if( attributes.containsKey(base) ) {
                    image = getImage(cms, attributes.get(base));
                    break;
                }
                else if( attributes.containsKey(base + 1) ) {
                    int count = 1, choice;
                    
                    // Counts consecutive numbered keys starting from 1. With hero1 to hero3
                    // present, the loop stops at 4 and count becomes 3. A gap, such as a missing
                    // hero2, ends the run at hero1.
                    while( attributes.containsKey(base + count) ) {
                        count++;
                    }
                    count--;
                    // Math.random()*100 lies in [0,100); taking it modulo count and casting gives
                    // 0 to count-1, and adding one gives 1 to count. For example, 57.3 % 3 = 0.3,
                    // which casts to 0, giving choice 1.
                    choice = (int)(Math.random()*100%count)+1;
                    image = getImage(cms, attributes.get(base + choice));
                    break;
                }
                else if( cms.getPage().getContent() != null ) {
                    // Falls back to the metadata of the CMS's current page content, when it has
                    // one, not of the page reached while walking up.
                    attributes = cms.getPage().getContent().getMetaData();
                    if( attributes.containsKey(base) ) {
                        image = getImage(cms, attributes.get(base));
                        break;
                    }
                    else if( attributes.containsKey(base + 1) ) {
                        int count = 1, choice;
                        
                        while( attributes.containsKey(base + count) ) {
                            count++;
                        }
                        count--;
                        choice = (int)(Math.random()*100%count)+1;
                        image = getImage(cms, attributes.get(base + choice));
                        break;
                    }
                }
                // Without inherit, the loop runs once, for the current page only.
                if( inherit ) {
                    page = page.getParent();
                }
                else {
                    page = null;
                }
            }
            if( image == null ) {
                return EVAL_PAGE;
            }
            // An item that is not ACTIVE produces no output at all, the same as when nothing was
            // found.
            if (!image.getState().equals(ManagedContent.ContentState.ACTIVE)) {
                return EVAL_PAGE;
            }
            // The description default is stored in alt, which finally clears, so it does not carry
            // into the next use.
            if (alt == null) {
                alt = image.getDescription();
            }
            buffer.append(cms.getImageTag(image, alt, tname, width, height));
            pageContext.getOut().print(buffer.toString());
            return EVAL_PAGE;
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            alt    = null;
            base   = null;
            height = -1;
            width  = -1;
            tname = null;
            inherit = false;
        }
    }
    
    /**
     * Resolves a stored attribute value: a Translator yields the data of its translation for the
     * CMS locale, and any other non-null value is cast to Media.
     */
    private Media getImage(CMS cms, Object value) {
        Media image;
        
        if( value == null ) {
            image = null;
        }
        else if( value instanceof Translator ) {
            Translation translation = ((Translator)value).getTranslation(cms.getLocale());
            
            value = translation.getData();
            image = (Media)translation.getData();
        }
        else {
            image = (Media)value;
        }
        return image;
    }
    
    public void setAlt(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        alt = parser.getStringValue(pageContext);
    }
    
    public void setBase(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        base = parser.getStringValue(pageContext);
    }
    
    public void setHeight(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Number num = parser.getNumberValue(pageContext);
        
        height = num.intValue();
    }
    
    public void setInherit(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Object value = parser.getValue(pageContext);
        
        // Accepts null (meaning false), a Boolean, or a string in which only "true", in any case,
        // means true. Other types raise a JspException.
        if( value == null ) {
            inherit = false;
        }
        else if( (value instanceof Boolean) ) {
            inherit = ((Boolean)value).booleanValue();
        }
        else if( value instanceof String ) {
            String str = (String)value;
            
            inherit = str.equalsIgnoreCase("true");
        }
        else {
            throw new JspException("Invalid boolean value: " + value);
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
}
