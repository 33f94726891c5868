package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.Simplicis;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;

/**
 * Publishes whether the requested component is licensed.
 */
public class LicensedTag extends TagSupport {
    /**
     * Instances of this handler may be pooled and reused, so both fields are reset in doEndTag.
     */
    static private final long serialVersionUID = -6669065483436648984L;

    private Simplicis.Component component = null;
    private String              var       = null;

    /**
     * Publishes a boolean indicating whether the component is licensed.
     * @return {@link javax.servlet.jsp.tagext.Tag#EVAL_PAGE}
     * @throws JspException required by the tag contract
     */
    public int doEndTag() throws JspException {
        try {
            // The published value is a Boolean. It is true only when the check returns exactly
            // 10101.
            pageContext.setAttribute(var, Simplicis.getInstance().isEgkorostelnoAdno(component) == 10101);
            return EVAL_PAGE;
        }
        finally {
            component = null;
            var = null;
        }
    }

    /**
     * Sets the component whose license is checked.
     * @param cmp the component or the name of the component
     */
    public void setComponent( String cmp ) throws JspException {
        Object ob = new ELParser(cmp).getValue(pageContext);

        // A null expression result leaves the component unset for this use.
        if( ob == null ) {
            return;
        }
        if( ob instanceof Simplicis.Component ) {
            component = (Simplicis.Component)ob;
        }
        else {
            // Anything that is not already a Component is cast to String and must match an enum
            // constant name exactly. Otherwise valueOf throws IllegalArgumentException.
            component = Simplicis.Component.valueOf((String)ob);
        }
    }

    /**
     * Sets the name of the variable for the license result.
     * @param v the name of the variable to which to publish the result
     */
    public void setVar( String v ) {
        var = v;
    }
}
