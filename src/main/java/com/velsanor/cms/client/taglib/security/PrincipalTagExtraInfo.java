package com.velsanor.cms.client.taglib.security;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variable named by var, available only after the end tag (AT_END): a
 * Principal for a nickname or system ID, a collection of principals for a search.
 */
public class PrincipalTagExtraInfo extends TagExtraInfo {
    public PrincipalTagExtraInfo() {
        super();
    }
    
    public VariableInfo[] getVariableInfo(TagData attrs) {
        VariableInfo[] infos = new VariableInfo[1];    
        String var = (String)attrs.getAttribute("var");
        if( var == null ) {
            return new VariableInfo[0];
        }
        
        infos[0] = new VariableInfo(var, "java.lang.Object", true, VariableInfo.AT_END);
        return infos;
    }
}
