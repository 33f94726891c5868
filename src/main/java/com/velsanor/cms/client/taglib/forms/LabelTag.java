package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.form.FormHelp;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * <p>Renders an HTML label tag or span tag with the correct class and javascript for displaying context-specific
 * help information for the named CMS field. The content of the tag will be the content of the form help
 * acquired through the form. If there is no help file for the form, it will display the name of the named
 * field instead. The tag accepts the following attributes:</p>
 * <ul>
 *   <li>alt - displays this value as the label value</li>
 *   <li>field - REQUIRED - the value of the field for which the label is being displayed</li>
 *   <li>form - the ID of the form being displayed; by default the tag will work with the ID of the currently displayed page</li>
 *   <li>helpKey - the key in the formhelp bundles - by default, this will be the same as the field name</li>
 *   <li>locale - the locale from which to display the help information</li>
 *   <li>type - the tag type (span or label) to render in the generated HTML</li>
 * </ul>
 */
public class LabelTag extends TagSupport {
    static private final long serialVersionUID = 4049360811808272944L;

    private String alt     = null;
    private String field   = null;
    private Long   form    = null;
    private String helpKey = null;
    private Locale locale  = null;
    private String type    = "label";
    
    public int doEndTag() throws JspException {
        try {
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            StringBuffer tag = new StringBuffer();
            boolean helpful = false;
            
            if( form == null ) {
                form = new Long(cms.getPage().getContentId());
            }
            if( locale == null ) {
                locale = cms.getLocale();
            }
            if( helpKey == null ) {
                helpKey = field;
            }
            FormHelp help = FormHelp.getInstance(form, locale);
            if( alt == null ) {
                if( help != null ) {
                    alt = help.getLabel(helpKey);
                }
                if( alt == null ) {
                    alt = helpKey;
                }
                alt += ":";
            }
            else {
                alt += ":";
            }
            if( help != null ) {
                helpful = (help.getHelp(helpKey) != null);
            }
            tag.append("<");
            tag.append(type);
            if( type.equals("label") ) {
                tag.append(" for=\"");
                tag.append(field);
                tag.append("\"");
            }
            if( helpful ) {
                tag.append(" style=\"cursor: pointer; font-weight: bold");
                tag.append("\" onClick=\"openContextHelp(this, '");
                tag.append(helpKey);
                tag.append("'); return false\"");
            }
            tag.append(" class=\"label\">");
            tag.append(alt);
            tag.append("</");
            tag.append(type);
            tag.append(">");
            pageContext.getOut().print(tag.toString());
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        catch( IOException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            locale      = null;
            alt         = null;
            field       = null;
            helpKey     = null;
            form        = null;
            type        = "label";
        }
    }
    
    public void setAlt(String altExpr) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(altExpr);
        Object ob = ta.getValue(pageContext);
            
        if( ob != null ) {
            alt = ob.toString();
        }
    }
    
    public void setField(String fld) throws JspException {
        TaglibAttribute attr = new TaglibAttribute(fld);
        Object ob = attr.getValue(pageContext);
        	
    	if( ob != null ) {
    		field = ob.toString();
    	}
    }

    public void setForm(String f) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(f);
        Object ob = ta.getValue(pageContext);
            
        if( ob != null ) {
            if( ob instanceof Long ) {
                form = (Long)ob;
            }
            else if( ob instanceof Number ) {
                form = new Long(((Number)ob).longValue());
            }
            else {
                form = new Long(ob.toString());
            }
        }
    }

    public void setHelpKey(String h) throws JspException {
        helpKey = (new ELParser(h)).getStringValue(pageContext);
    }
    
    public void setLocale(String loc) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(loc);
        Object ob = ta.getValue(pageContext);
            
        if( ob != null ) {
            if( ob instanceof Locale ) {
                locale = (Locale)ob;
            }
            else {
                locale = Translator.parseLocale(ob.toString());
            }
        }    
    }
    
    public void setType(String lbl) throws JspException {
        if( lbl == null ) {
            return;
        }
        if( lbl.equalsIgnoreCase("span") ) {
            type = "span";
        }
        else if( lbl.equalsIgnoreCase("label") ) {
            type = "label";
        }
        else {
            throw new JspException("Invalid value for type: " + lbl);
        }
    }
}
