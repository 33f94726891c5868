package com.velsanor.cms.style.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Looks up themes in the CMS.
 */
public class ThemeTag extends TagSupport {
    static private final long      serialVersionUID = 3258129141814474547L;

    /**
     * When true, the tag looks up a list of themes. It is cleared when a specific theme
     * is requested, in which case a single theme will be returned.
     */
    private boolean all         = true;
    /**
     * When searching for all themes, this component can restrict the search to those related to an
     * application.
     */
    private Application application = null;
    /**
     * When set, the tag restricts attention to a specific theme.
     */
    private Theme      theme       = null;
    /**
     * If set, this is the name of the EL variable for the result output
     */
    private String     var         = null;
    /**
     * If set, this is the name of the EL variable in which to store the count result.
     */
    private String     varCount    = null;
    
    public ThemeTag() { super(); }

    /**
     * This works like StyleTag. With var set, it binds the chosen theme or a list of the
     * application's themes or all themes. With varCount set, it binds the matching count.
     */
    public int doEndTag() throws JspException {
        try {
            Collection<Theme> themes = null;

            if( var != null ) {
                if( theme == null ) {
                    if( all ) {
                        if( application != null ) {
    	                	themes = ThemeFactory.getInstance().getThemes(application);
                        }
                        else {
                        	themes = ThemeFactory.getInstance().getThemes();
                        }
                        pageContext.setAttribute(var, themes);
                    }
                    else {
                        // Only setThemeId clears all, so reaching here means the requested id
                        // matched no theme. The count is then 0.
                        pageContext.setAttribute(var, null);
                    }
                }
                else {
                    pageContext.setAttribute(var, theme);
                }
            }
            if( varCount != null ) {
                int count;

                if( theme == null ) {
                    // This reuses the list loaded for var and avoids a second query. Without var,
                    // a count query runs instead.
                    if( themes != null ) {
                        count = themes.size();
                    }
                    else if( all ) {
                        if( application != null ) {
                            count = ThemeFactory.getInstance().getThemeCount(application);
                    	}
                    	else {
                    		count = ThemeFactory.getInstance().getThemeCount();
                    	}
	                }
	                else {
	                    count = 0;
	                }
                }
                else {
                    // A theme was found by id.
                    count = 1;
                }
                pageContext.setAttribute(varCount, count);
            }
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            // Only the message is passed on, so this stack trace is the only record of the cause.
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            // Fields are reset for pooled handler reuse, since setters run only for the attributes
            // present on the next use.
            all             = true;
            theme           = null;
            var             = null;
            varCount        = null;
        }
    }
    /**
     * If the intention is to search for all themes, this parameter controls
     * whether or not the search is for all themes in an application. If this
     * parameter is set, the tag will only return themes in the specified
     * application.
     * @param expression container-specific expression that evaluates to an application object
     * @throws JspException an error occurred processing the EL expression
     */
    public void setApplication(String expression) throws JspException {
        application = (Application)(new ELParser(expression)).getValue(pageContext);
    }

    /**
     * Sets the unique identifier of a specific theme to retrieve.
     * @param expression EL expression resulting in a number
     * @throws JspException an error occurred processing the EL expression
     * @throws PersistenceException an error occurred while retrieving the theme
     */
    public void setThemeId(String expression) throws JspException, PersistenceException {
        // The number is read before all is cleared, so a failure evaluating the EL leaves list
        // mode in effect. The lookup itself runs when the attribute is set.
        Number n = (new ELParser(expression)).getNumberValue(pageContext);
        all = false;

        theme = ThemeFactory.getInstance().getTheme(n.longValue());
    }
    /**
     * Sets the name of the EL variable to which to bind the output of this tag.
     * The variable will get bound to a theme or collection of themes
     * depending on the action.
     * @param name the name of the variable in which to store tag output.
     */
    public void setVar(String name) {
        var = name;
    }
    /**
     * The name of a variable in which to store a result count. If you did a get operation,
     * then this result will be 1 if your theme was found and 0 if it was not found.
     * If you are getting multiple themes (e.g. getting them for an application), the
     * value will either be 0 or the number of themes found.
     * @param name the name of the variable in which to store a result count
     */
    public void setVarCount(String name) {
        varCount = name;
    }
}
