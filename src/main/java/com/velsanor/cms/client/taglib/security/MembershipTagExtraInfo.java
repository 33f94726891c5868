/*
 * Declares to the JSP container the single scripting variable this tag exposes, named by the tag's
 * var attribute and typed as a Membership.
 */
package com.velsanor.cms.client.taglib.security;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MembershipTagExtraInfo extends TagExtraInfo {
    public MembershipTagExtraInfo() {
        super();
    }
    
    public VariableInfo[] getVariableInfo(TagData attrs) {
        VariableInfo[] infos = new VariableInfo[1];    
        String var = (String)attrs.getAttribute("var");
        
        // The true flag declares a new variable, and AT_END makes it visible only after the end
        // tag.
        infos[0] = new VariableInfo(var, "com.velsanor.cms.security.auth.Membership", true, VariableInfo.AT_END);
        return infos;
    }
}
