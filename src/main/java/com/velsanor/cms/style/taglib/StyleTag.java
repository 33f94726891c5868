package com.velsanor.cms.style.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Looks up stylesheets in the CMS.
 */
public class StyleTag extends TagSupport {
    static private final long      serialVersionUID = -2219364543941373421L;

    /**
     * When searching the style sheets of an application, this flag controls whether or not
     * the search is limited to active style sheets.
     */
    private boolean activeOnly   = true;
    /**
     * When true, the tag looks up a list of style sheets. It is cleared when a specific
     * style sheet is requested, in which case a single style sheet is returned.
     */
    private boolean all          = true;
    /**
     * When looking for all stylesheets, this component controls whether or not the list will be restricted
     * to a given application. If set, the list will contain all style sheets in the application.
     */
    private Application application = null;
    /**
     * When searching by application, this flag controls whether
     * or not to include shared style sheets.
     */
    private boolean shared       = false;
    /**
     * When set, the tag restricts attention to a specific style sheet.
     */
    private Stylesheet style       = null;
    /**
     * When looking for all stylesheets, this component controls whether or not the list will be restricted
     * to a given theme. If set, the list will contain all style sheets in the theme.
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
    
    public StyleTag() { super(); }

    /**
     * Runs after every attribute setter. With var set, it binds the chosen style sheet or a list:
     * a theme's style sheets, an application's, or all of them, in that order of precedence. With
     * varCount set, it binds the matching count. If neither is set, nothing is bound, though
     * setStyleId may already have queried.
     */
    public int doEndTag() throws JspException {
        try {
            Collection<Stylesheet> styles = null;

            if( var != null ) {
                if( style == null ) {
                    if( all ) {
                        if( theme != null ) {
    	                    styles = StylesheetFactory.getInstance().getStylesheets(theme);
                        }
                        else if( application != null ) {
                            styles = StylesheetFactory.getInstance().getStylesheets(application, activeOnly, shared);
                        }
                        else {
                            styles = StylesheetFactory.getInstance().getStylesheets();
                        }
                        pageContext.setAttribute(var, styles);
                    }
                    else {
                        // Only setStyleId clears all, so reaching here means the requested id
                        // matched no style sheet and the value bound is null.
                        pageContext.setAttribute(var, style);
                    }
                }
                else {
                    pageContext.setAttribute(var, style);
                }
            }
            // The count is worked out separately from var, so varCount can be used on its own.
            if( varCount != null ) {
                int count;

                if( style == null ) {
                    if( all ) {
                        // This reuses the list already loaded for var and avoids a second query.
                        // For example, var and varCount on a theme with 3 sheets gives one query
                        // and a count of 3. Without var, the count queries below run instead and
                        // no style sheets are loaded.
                        if( styles != null ) {
                            count = styles.size();
                        }
	                    else if( theme != null ) {
	                        count = StylesheetFactory.getInstance().getStylesheetCount(theme);
	                    }
                        else if( application != null ) {
                            count = StylesheetFactory.getInstance().getStylesheetCount(application, activeOnly, shared);
                        }
                        else {
                            count = StylesheetFactory.getInstance().getStylesheetCount();
                        }
	                }
	                else {
	                    // All is cleared but no style sheet was found, so the requested id matched
	                    // nothing.
	                    count = 0;
	                }
                }
                else {
                    count = 1;
                }
                pageContext.setAttribute(varCount, count);
            }
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            // Only the message is passed to the JspException and the cause is not attached, so
            // this stack trace is the only record of where it failed.
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            // Containers may pool and reuse tag handler instances and call setters only for the
            // attributes present on the next use. Restoring every field to its declared default
            // keeps one use's attributes from leaking into the next, on success or failure.
            activeOnly      = true;
            all             = true;
            application     = null;
            shared          = false;
            style           = null;
            theme           = null;
            var             = null;
            varCount        = null;
        }
    }
    /**
     * Sets the flag controlling whether only active style sheets are included when
     * searching the style sheets of an application.
     * @param expression the value of the parameter (this will get processed in the EL context)
     * @throws JspException an error occurred processing the EL expression
     */
    public void setActiveOnly(String expression) throws JspException {
        // The EL is evaluated against the page context when the attribute is set, not in doEndTag.
        activeOnly = ( new ELParser(expression) ).getBooleanValue(pageContext);
    }
    /**
     * If the intention is to search for all style sheets, this parameter controls
     * whether or not the search is for all style sheets in an application. If this
     * parameter is set, the tag will only return style sheets in the specified
     * application.
     * @param expression container-specific expression that evaluates to an application object
     * @throws JspException an error occurred processing the EL expression
     */
    public void setApplication(String expression) throws JspException {
        application = (Application)( new ELParser(expression)).getValue(pageContext);
    }
    /**
     * When searching for all style sheets, this property indicates whether or not shared style
     * sheets should be included in the results. Same as "shared".
     * @param expression the value of the parameter (this will get processed in the EL context)
     * @throws JspException an error occurred processing the EL expression
     */
    public void setIncludeShared(String expression) throws JspException {
        // This is an alias of shared. If both are given, the one set last wins.
        setShared(expression);
    }
    /**
     * When searching for all style sheets, this property indicates whether or not shared style
     * sheets should be included in the results.
     * @param expression the value of the parameter (this will get processed in the EL context)
     * @throws JspException an error occurred processing the EL expression
     */
    public void setShared(String expression) throws JspException {
        Boolean b = ( new ELParser(expression) ).getBooleanValue(pageContext);

        // A null result from the EL counts as false.
        shared = ( b != null && b );
    }
    /**
     * Sets the unique identifier of a specific style sheet to retrieve.
     * @param expression EL expression resulting in a number
     * @throws JspException an error occurred processing the EL expression
     * @throws PersistenceException an error occurred while retrieving the stylesheet
     */
    public void setStyleId(String expression) throws JspException, PersistenceException {
        // All is cleared before the lookup, so an id that matches nothing still gives single-sheet
        // mode, with var null and count 0, rather than a list of everything.
        all = false;

        Number n = ( new ELParser(expression) ).getNumberValue(pageContext);

        // The lookup happens when the attribute is set. A PersistenceException from it propagates
        // as is rather than wrapped in a JspException.
        style = StylesheetFactory.getInstance().getStylesheet(n.longValue());
    }
    /**
     * If the intention is to search for all style sheets, this parameter controls
     * whether or not the search is for all style sheets in an theme. If this parameter
     * is set, the tag will ignore the "application" parameter and it will only return
     * style sheets in the specified theme.
     * @param expression container-specific expression that evaluates to a theme object
     * @throws JspException an error occurred processing the EL expression
     */
    public void setTheme(String expression) throws JspException {
        theme = (Theme)( new ELParser(expression)).getValue(pageContext);
    }
    /**
     * Sets the name of the EL variable to which to bind the output of this tag.
     * The variable will get bound to a stylesheet or collection of stylesheets
     * depending on the action.
     * @param name the name of the variable in which to store tag output.
     */
    public void setVar(String name) {
        var = name;
    }
    /**
     * The name of a variable in which to store a result count. If you did a get operation,
     * then this result will be 1 if your stylesheet was found and 0 if it was not found.
     * If you are getting multiple stylesheets (e.g. getting them for an application), the
     * value will either be 0 or the number of stylesheets found.
     * @param name the name of the variable in which to store a result count
     */
    public void setVarCount(String name) {
        varCount = name;
    }
}
