/*
 * JSP tag that publishes layouts to a page variable. The setters evaluate their EL attributes into
 * fields. doEndTag then stores either a single layout or a collection selected by application,
 * theme and shared into var, and a matching count into varCount. The finally block restores every
 * field to its default, so a reused tag instance does not carry values from one use into the next.
 */
package com.velsanor.cms.layout.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.style.Theme;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * <p>Fetches layouts for an application, theme, or by other criteria and assigns them to a named variable.</p>
 */
public class LayoutTag extends TagSupport {
    private static final long serialVersionUID = 1914632188066696558L;
    /**
     * Stays true unless setLayoutId runs; after that, only the single layout (or nothing) is
     * published.
     */
    private boolean            all         = true;
    private Application        application = null;
    /**
     * Stays null when the layoutId expression evaluates to null, even though all has been cleared.
     */
    private Layout             layout      = null;
    private boolean            shared      = false;
    private Theme              theme       = null;
    private String             var         = null;
    private String             varCount    = null;
    
    public LayoutTag() {
        super();
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            Collection<Layout> list = null;
            
            if( var != null ) {
                if( layout != null ) {
                    // A specific layout takes precedence over all filter attributes.
                    pageContext.setAttribute(var, layout);   
                }
                else if(all ) {
                    if( application != null ) {
                        if( theme == null ) {
                            list = LayoutFactory.getInstance().getLayouts(application, shared);
                        }
                        else {
                            list = LayoutFactory.getInstance().getLayouts(application , shared, theme);
                        }
                    }
                    else if( theme != null ) {
                        list = LayoutFactory.getInstance().getLayouts(theme);
                    }
                    else {
                        list = LayoutFactory.getInstance().getLayouts();
                    }
                    pageContext.setAttribute(var, list);
                }
                else {
                    // Reached when layoutId was set but did not resolve; under JSP rules, a null
                    // value removes the attribute.
                    pageContext.setAttribute(var, null);
                }
            }
            if( varCount != null ) {
                if( layout != null ) {
                    // A single layout always counts as 1.
                    pageContext.setAttribute(varCount, 1);
                }
                else if(all ) {
                    // When var was filled, its collection size is reused; otherwise a count query
                    // is run that applies the same filter choice as the list branch.
                    if( list != null ) {
                        pageContext.setAttribute(varCount, list.size());   
                    }
                    else {
                        int count;
                        
                        if( application != null ) {
                            if( theme == null ) {
                                count = LayoutFactory.getInstance().getLayoutCount(application, shared);
                            }
                            else {
                                count = LayoutFactory.getInstance().getLayoutCount(application , shared, theme);
                            }
                        }
                        else if( theme != null ) {
                            count = LayoutFactory.getInstance().getLayoutCount(theme);
                        }
                        else {
                            count = LayoutFactory.getInstance().getLayoutCount();
                        }
                        pageContext.setAttribute(varCount, count);
                    }
                }
                else {
                    // A layoutId that did not resolve yields a count of 0.
                    pageContext.setAttribute(varCount, 0);
                }                
            }
        }
        catch( PersistenceException e ) {
            // Only the message of the persistence failure is carried into the JspException.
            throw new JspException(e.getMessage());
        }
        finally {
            all = true;
            application = null;
            layout = null;
            shared = false;
            theme = null;
            var = null;
            varCount = null;
        }
        return EVAL_PAGE;
    }
    
    public void setApplication(String app) throws JspException {
        application = (Application)new ELParser(app).getValue(pageContext);
    }
    
    /**
     * The layout is fetched as soon as the attribute is set, so a lookup failure surfaces from the
     * setter rather than from doEndTag.
     */
    public void setLayoutId(String id) throws PersistenceException, JspException {
        Number lid = new ELParser(id).getNumberValue(pageContext);
        
        all = false;
        if( lid != null ) {
            layout = LayoutFactory.getInstance().getLayout(lid.longValue());
        }
    }
    
    public void setShared(String value) throws JspException {       
        Boolean b = new ELParser(value).getBooleanValue(pageContext);
        
        // A null or non-boolean result falls back to false.
        shared = ( b == null ? false : b );
    }

    public void setTheme(String value) throws JspException {
        theme = (Theme)new ELParser(value).getValue(pageContext);
    }

    public void setVar(String name) {
        var = name;
    }
    
    public void setVarCount(String name) {
        varCount = name;
    }
}
