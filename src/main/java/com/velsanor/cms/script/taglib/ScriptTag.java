/*
 * A JSP tag that publishes scripts to the page context when the tag ends: a single script chosen
 * by id, or a collection of scripts that can be filtered by application. The setters evaluate
 * their EL expressions against the current page context as each attribute is set, and store the
 * results in fields. doEndTag reads those fields and writes the collection or script under var and
 * a count under varCount. It then resets every field to its default.
 */
package com.velsanor.cms.script.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.script.Script;
import com.velsanor.cms.script.ScriptFactory;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Locates scripts for use in templates and JSP pages.
 */
public class ScriptTag extends TagSupport {
    private static final long serialVersionUID = -1184560249279900797L;

    /**
     * Used only when an application is set: passed to the factory together with the shared flag to
     * limit the collection to active scripts.
     */
    private boolean activeOnly = true;
    /**
     * True means collection mode; setScriptId clears it, switching the tag to single-script mode
     * even when no script id resolves.
     */
    private boolean all        = true;
    private Application application = null;
    private boolean shared = false;
    private Script script      = null;
    private String var         = null;
    private String varCount    = null;
    
    public ScriptTag() { }
    
    /**
     * Both outputs are optional and independent: with neither var nor varCount set, nothing is
     * looked up. The collection lookup happens at most once, because the count branch reuses it.
     */
    public int doEndTag() throws JspException {
        try {
            Collection<Script> scripts = null;

            if( var != null ) {
                if( script == null ) {
                    // In collection mode, a set application narrows the lookup with the activeOnly
                    // and shared flags; without one, the factory's unfiltered getScripts is used.
                    if( all ) {
                        if( application != null )
                            scripts = ScriptFactory.getInstance().getScripts(application, activeOnly, shared);
                        else
                            scripts = ScriptFactory.getInstance().getScripts();
                        pageContext.setAttribute(var, scripts);
                    }
                    else {
                        // Reached when a script id was given but resolved to no script, so var is
                        // set to that null script.
                        pageContext.setAttribute(var, script);
                    }
                }
                else {
                    // The resolved script is compiled before it is exposed, so the page receives
                    // it in compiled form.
                    script.compile();
                    pageContext.setAttribute(var, script);
                }
            }
            if( varCount != null ) {
                int count;

                // Count rules: an id that resolved gives 1, an id that resolved to nothing gives
                // 0, and collection mode gives the size of the collection. For example, a tag with
                // varCount but no var and application 7 makes one getScriptCount query instead of
                // loading the scripts.
                if( script == null ) {
                    if( all ) {
                        // scripts is non-null only if the var branch above loaded it, which avoids
                        // a second query.
                        if( scripts != null )
                            count = scripts.size();
                        else {
                            if( application != null )
	                            count = ScriptFactory.getInstance().getScriptCount(application, activeOnly, shared);
                            else
                                count = ScriptFactory.getInstance().getScriptCount();                                
                        }
                    }
                    else {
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
        catch ( PersistenceException e)    {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            // A container can reuse a tag handler, so every field returns to its initializer value
            // here, even after an exception. Otherwise settings from one use would carry into the
            // next.
            activeOnly = true;
            all        = true;
            application = null;
            shared = false;
            script     = null;
            var        = null;
            varCount   = null;
        }
    }
    
    /**
     * The expression is evaluated immediately against pageContext, so it must resolve to a
     * boolean.
     */
    public void setActiveOnly(String expression) throws JspException {
        activeOnly = new ELParser(expression).getBooleanValue(pageContext);       
    }

    /**
     * Only return scripts for this application
     * @param expression EL to select an application
     * @throws JspException on error, such as an invalid expression
     */
    public void setApplication(String expression) throws JspException {
        // The EL result is cast directly, so the expression must yield an Application or null.
        application = (Application)new ELParser(expression).getValue(pageContext);               
    }

    /**
     * Whether or not to return any shared scripts
     * @param expression EL that selects true or false
     * @throws JspException on error, such as an invalid expression
     */
    public void setIncludeShared(String expression) throws JspException {
        Boolean b = new ELParser(expression).getBooleanValue(pageContext);
        // A null EL result counts as false.
        shared = (b == null ? false : b);
    }

    /**
     * Runs the script lookup at attribute-set time, so a PersistenceException surfaces here, not
     * in doEndTag.
     */
    public void setScriptId( String id ) throws JspException, PersistenceException {
        all = false;
        // A null number leaves script unset while all is already false, giving a null var and a
        // count of 0.
        Number sid = new ELParser(id).getNumberValue(pageContext);

        if( sid != null ) {
            script = ScriptFactory.getInstance().getScript(sid.longValue());
        }

    }
    
    public void setVar( String name ) {
        var = name;
    }
    
    public void setVarCount( String name ) {
        varCount = name;
    }
}
