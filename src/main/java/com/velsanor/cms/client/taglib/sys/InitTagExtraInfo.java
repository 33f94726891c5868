package com.velsanor.cms.client.taglib.sys;

import com.velsanor.cms.client.CMS;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Indicates to the JSP compiler what variable is being exported as the CMS
 * at compile time.
 */
public class InitTagExtraInfo extends TagExtraInfo {
    /**
     * Identifies the context variables published by a tag using this class as
     * its {@link TagExtraInfo}.
     * @param data the data on which the tag evaluation is based
     * @return a list of the variables the tag will publish into the context
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        // At translation time, a var given as an expression is not a literal. It arrives here as a
        // request-time value rather than a String.
        String v = (String)data.getAttribute("var");

        if( v == null ) {
            // Must stay in step with the default in InitTag, or the declared scripting variable
            // names a different attribute.
            v = "cms";
        }
        // Declared as a new variable visible after the end tag, because InitTag publishes it in
        // doEndTag.
        return new VariableInfo[] { new VariableInfo(v, CMS.class.getName(), true, VariableInfo.AT_END ) };
    }
}
