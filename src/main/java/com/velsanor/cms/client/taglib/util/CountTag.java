package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Stores the count of the number of objects contained within a collection.
 *
 */
public class CountTag extends TagSupport {

    /**
     * Tag handlers may be pooled and reused, so doEndTag clears every field it uses.
     */
    private static final long serialVersionUID = 3258411746468180025L;

    private Collection items = null;
    private String var = null;

    /**
     * Sets the collection whose items are to be counted.
     *
     * @param itm the attribute expression resolving to the collection
     */
    public void setItems(String itm) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(itm);

        items = (Collection)ta.getValue(pageContext);
    }

    /**
     * Sets the bean name to be provided to the JSP
     *
     * @param v the name of the bean
     */
    public void setVar(String v)
    {
        var = v;
    }

    /**
     * Stores the number of items in the collection under the bean name
     *
     * @return EVAL_PAGE
     *
     * @throws JspException an error occurred processing the tag call
     */
    @Override
    public int doEndTag() throws JspException {
        try {
            int x;

            // A missing or null collection counts as zero instead of failing.
            if( items == null ) {
                x = 0;
            }
            else {
                x = items.size();
            }
            pageContext.setAttribute(var, new Integer(x));
            return EVAL_PAGE;
        }
        finally {
            // Cleared for the next use of this handler, so a later call that omits items stores a
            // count of zero.
            items = null;
            var = null;
        }
    }
}
