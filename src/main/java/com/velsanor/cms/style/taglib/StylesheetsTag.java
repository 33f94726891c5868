package com.velsanor.cms.style.taglib;

import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

/**
 * An action class for retrieving stylesheets from the CMS.
 */
public class StylesheetsTag extends TagSupport {
    static private final long      serialVersionUID = 3906932265945413433L;
    
    /**
     * If set, this is the theme for which stylesheets will be searched.
     */
    private Theme                  theme       = null;
    /**
     * The name of the EL variable in which to store the output of the tag.
     */
    private String                 var         = null;
    
    public StylesheetsTag() { super(); }

    @Override
    public int doEndTag() throws JspException {
        try {
            if( theme == null ) {
                StylesheetFactory sFactory = StylesheetFactory.getInstance();
            
                pageContext.setAttribute(var, sFactory.getStylesheets());
            }
            else {
                pageContext.setAttribute(var, theme.getStylesheets());
            }
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            // Fields are reset for pooled handler reuse, whether or not the lookup failed.
            theme = null;
            var = null;
        }
        return EVAL_PAGE;
    }
    /**
     * Sets the name of the EL variable in which to store the output of this tag.
     * @param var the name of the variable in which to store tag output.
     */
    public void setVar(String var) {
        this.var = var;
    }
    /**
     * If set, the tag will search for stylesheets related to this theme.
     * @param expression either a name or EL expression specifying the theme
     * @throws JspException an error occurred processing the tag.
     */
    public void setTheme(String expression) throws JspException {
        TaglibAttribute attribute = new TaglibAttribute(expression);
        Object obj = attribute.getValue(pageContext);

        // A null result leaves theme unset, which means all style sheets.
        if( obj != null ) {
            if( obj instanceof Theme ) {
                theme = (Theme)obj;
            }
            else {
                // Any non-Theme value is read as an id through toString. For example, Integer 7 or
                // "7" both load theme 7, and non-numeric text throws NumberFormatException.
                try {
                    ThemeFactory cFactory = ThemeFactory.getInstance();
            
                    theme = cFactory.getTheme(Long.valueOf(obj.toString()));
                }
	            catch( PersistenceException e ) {
	                throw new JspException(e.getMessage());
	            }
            }
	    }
    }    
}
