package com.velsanor.cms.style.taglib;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * Finds the stylesheet for a page, either given directly or taken from the layout
 * of the page (optionally for a specific theme), and stores it in a page attribute.
 */
public class StylesheetTag extends TagSupport {
    static private final long      serialVersionUID = 3833744391251769397L;
    
    /**
     * The page whose stylesheet is sought.
     */
    private Page        page        = null;
    /**
     * If set, this is the style sheet for which the tag will search.
     */
    private Stylesheet  stylesheet  = null;
    /**
     * If set, the tag will search for a style sheet based on this theme.
     */
    private Theme       theme       = null;
    /**
     * The name of the EL variable in which to store the output of the tag.
     */
    private String      var         = null;
    
    public StylesheetTag() { super(); }

    @Override
    public int doEndTag() throws JspException {
        // findAttribute searches page, request, session and application scope, in that order.
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

        try {
            if( stylesheet == null ) {
                try {
                    if( page == null ) {
                        // The current page is filled in here, which is why page is reset as well
                        // in the finally block.
                        page = cms.getPage();                    
                    }
                    Layout layout = page.getLayout();

                    if( theme != null ) {
                        stylesheet = layout.getStylesheet(theme);
                    }
                    // The fallback also covers a theme whose sheet the layout does not supply.
                    if( stylesheet == null ) {
                        stylesheet = layout.getStylesheet(cms);
                    }
                }
                catch( PersistenceException e ) {
                    throw new JspException(e.getMessage());
                }
            }
            pageContext.setAttribute(var, stylesheet);
        }
        finally {
            // Fields are reset for pooled handler reuse, since setters run only for attributes
            // present on the next use.
            var = null;
            stylesheet = null;
            theme = null;
            page = null;
        }
        return EVAL_PAGE;
    }
    
    /**
     * Provides the page identifier from which the tag will pull a stylesheet.
     * @param id the identifier for the page from which a stylesheet will be pulled
     * @throws JspException an error occurred processing the tag
     */
    public void setPageId(String id) throws JspException {
        try {
            PageFactory factory = PageFactory.getInstance();
    
            // A non-numeric id throws NumberFormatException, which is not wrapped in a
            // JspException.
            page = factory.getPage(Long.valueOf(id));
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    /**
     * Provides the name of an attribute (holding a page object or a numeric identifier) which
     * tells the tag from which page to get a stylesheet.
     * @param var the attribute name for the page whose stylesheet is sought
     * @throws JspException an error occurred processing the tag
     */
    public void setPageVar(String var) throws JspException {
        Object value = pageContext.findAttribute(var);
        
        // A String is turned into a Long so that "42" and 42 both look up page 42. A non-numeric
        // string throws NumberFormatException.
        if( value instanceof String ) {
            value = Long.valueOf((String)value);
        }
        // A value of any other type, or a missing attribute, leaves page unchanged.
        if( value instanceof Page ) {
            page = (Page)value;
        }
        else if( value instanceof Number ) {
            Long id = ((Number)value).longValue();
            
            try {
                PageFactory factory = PageFactory.getInstance();
        
                page = factory.getPage(id);
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }
    }
    /**
     * An attribute name that specifies the stylesheet to retrieve. The
     * attribute can hold a Stylesheet object or its identifier.
     * @param var the attribute name for the stylesheet to retrieve.
     * @throws JspException an error occurred processing the tag
     */
    public void setStylesheet(String var) throws JspException {
        Object value = pageContext.findAttribute(var);
        
        // As with pages, a String is parsed as an id. A Stylesheet object is used directly and a
        // number is looked up.
        if( value instanceof String ) {
            value = Long.valueOf((String)value);
        }
        if( value instanceof Stylesheet ) {
            stylesheet = (Stylesheet)value;
        }
        else if( value instanceof Number ) {
            try {
   	            stylesheet = StylesheetFactory.getInstance().getStylesheet(((Number)value).longValue());
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }        
    }
    /**
     * Provides the identifier for the stylesheet that will be pulled from this tag.
     * @param id the technical identifier for the stylesheet sought
     * @throws JspException either a technical or persistence error occurred processing the tag
     */
    public void setStylesheetId(String id) throws JspException {
        try {
            StylesheetFactory factory = StylesheetFactory.getInstance();
    
            stylesheet = factory.getStylesheet(Long.valueOf(id));
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    /**
     * Restricts the search for the stylesheet to a particular theme.
     * @param var the attribute name of the theme for which a style sheet is sought
     * @throws JspException an error occurred processing the tag
     */
    public void setTheme(String var) throws JspException {
        Object value = pageContext.findAttribute(var);
        
        // As with pages, a String is parsed as an id. A missing attribute or unknown type leaves
        // theme unchanged.
        if( value instanceof String ) {
            value = Long.valueOf((String)value);
        }
        if( value instanceof Theme ) {
            theme = (Theme)value;
        }
        else if( value instanceof Number ) {
            try {
                ThemeFactory factory = ThemeFactory.getInstance();
        
                theme = factory.getTheme(((Number)value).longValue());
            }
            catch( PersistenceException e ) {
                throw new JspException(e.getMessage());
            }
        }        
    }
    /**
     * Provides an identifier for the theme to help restrict the search for the page stylesheet
     * @param id the technical identifier of the theme to use
     * @throws JspException an error occurred processing the tag
     */
    public void setThemeId(String id) throws JspException {
        try {
            ThemeFactory factory = ThemeFactory.getInstance();
    
            theme = factory.getTheme(Long.valueOf(id));
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }
    /**
     * Sets the name of the attribute in the page in which to cache the result.
     * @param var the name of the attribute containing the result
     */
    public void setVar(String var) {
        this.var = var;
    }
}
