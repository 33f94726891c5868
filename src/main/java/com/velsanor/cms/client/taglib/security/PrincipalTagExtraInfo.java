package com.velsanor.cms.client.taglib.security;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variable named by var as a Principal, available only after the end tag
 * (AT_END).
 */
public class PrincipalTagExtraInfo extends TagExtraInfo {
    public PrincipalTagExtraInfo() {
        super();
    }
    
    public VariableInfo[] getVariableInfo(TagData attrs) {
        VariableInfo[] infos = new VariableInfo[1];    
        String var = (String)attrs.getAttribute("var");
        
        infos[0] = new VariableInfo(var, "com.velsanor.cms.security.auth.Principal", true, VariableInfo.AT_END);
        return infos;
    }
}
