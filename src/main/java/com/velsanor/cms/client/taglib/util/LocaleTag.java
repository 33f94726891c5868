/*
 * Stores a locale-related value under the var page attribute. When a Locale object was given, the
 * value is its display name in the visitor's locale, such as "French (France)" for Locale.FRANCE
 * shown to an English visitor. Otherwise it is the result of Translator.parseLocale on the lang
 * text. The Locale attribute wins when both are set, and all fields are cleared after each use.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.util.Translator;

public class LocaleTag extends TagSupport {

    private static final long serialVersionUID = 3689069556052276275L;

    private String language = null;
    private String var = null;
    private Locale locale = null;

    @Override
    public int doEndTag() throws JspException {
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            Object loc;

            if( locale == null ) {
                loc = Translator.parseLocale(language);
            } else {
                loc = locale.getDisplayName(cms.getLocale());
            }
            pageContext.setAttribute(var, loc);
            return EVAL_PAGE;
        }
        finally {
            language = null;
            locale = null;
            var = null;
        }
    }

    public void setLang(String lang) throws JspException {
        language = new TaglibAttribute(lang).getStringValue(pageContext);
    }

    public void setLocale(String loc) throws JspException {
        locale = (Locale)new TaglibAttribute(loc).getValue(pageContext);
    }

    public void setVar(String v) {
        var = v;
    }
}
