package com.velsanor.cms.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GroupTagExtraInfo extends TagExtraInfo {

	public GroupTagExtraInfo() {
		super();
	}

	public VariableInfo[] getVariableInfo(TagData data) {
		// Declares var as a new scripting variable, available after the tag ends: one group with
		// groupId, a java.util.Collection of groups without.
		VariableInfo info = new VariableInfo((String)data.getAttribute("var"), "java.lang.Object", true, VariableInfo.AT_END);
		
		return new VariableInfo[] { info };
	}

}
