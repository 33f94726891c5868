/*
 * Looks up templates for a JSP page and stores the result, plus an optional count, in page
 * attributes. With templateId set, it resolves one template, optionally switches it to a given
 * version number, filters it by active state and compiles it before exposing it. Without
 * templateId, it asks the factory for all templates of a type, narrowed by application, shared
 * flag and MIME type where given, and optionally by active state. Attributes are evaluated as EL
 * when they are set, and every field is reset once doEndTag finishes.
 */
package com.velsanor.cms.template.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.Template.TemplateType;
import com.velsanor.cms.template.TemplateFactory;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.dasein.media.MimeType;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class TemplateTag extends TagSupport {
    static private final long serialVersionUID = 3256999977715709752L;

    static private final Logger logger = Logger.getLogger(TemplateTag.class);

    private boolean all = true;
    private Boolean active = null;
    private Application application = null;
    private MimeType mimeType = null;
    private boolean shared = false;
    private Template target = null;
    private TemplateType type = null;
    private String var = null;
    private String varCount = null;
    private Number version = null;

    public TemplateTag() { super(); }

    public int doEndTag() throws JspException {
        logger.debug("enter - doEndTag()");
        try {
            Collection<Template> list = null;
            Object value = null;

            if( target != null ) {
                if( version != null ) {
                    Template match = null;

                    // A version is looked up only when activeOnly is unset or false, or the base
                    // template is active; the first version whose number equals the requested one
                    // replaces target, and no match leaves target null.
                    if( active == null || !active || target.isActive() ) {
                        for( Template v : target.getVersions() ) {
                            if( v.getVersionNumber() == version.intValue() ) {
                                match = v;
                                break;
                            }
                        }
                        target = match;
                        active = null;
                    }
                    else {
                        target = null;
                    }
                }
                else if( active != null && active && !target.isActive() ) {
                    // With no version requested, activeOnly true hides an inactive template by
                    // clearing target.
                    target = null;
                }
                if( target != null ) {
                    target.compile();
                }
                value = target;
            }
            else if( !all ) {
                // all is false only after setTemplateId, so reaching here means a template ID was
                // given but no template survived the lookup and filters.
                value = null;
            }
            else {
                // The factory method is chosen by which filters are set; type is null when no type
                // attribute was given.
                if( application == null ) {
                    if( mimeType == null ) {
                        list = TemplateFactory.getInstance().getTemplates(type);
                    }
                    else {
                        list = TemplateFactory.getInstance().getTemplates(type, mimeType);
                    }
                }
                else {
                    if( mimeType == null ) {
                        list = TemplateFactory.getInstance().getTemplates(type, application, shared);
                    }
                    else {
                        list = TemplateFactory.getInstance().getTemplates(type, application, shared, mimeType);
                    }
                }
                // activeOnly keeps templates whose active state equals the flag, so
                // activeOnly="false" yields only inactive templates rather than all of them.
                if( active != null ) {
                    ArrayList<Template> tmp = new ArrayList<Template>();

                    for( Template t : list ) {
                        if( active.booleanValue() == t.isActive() ) {
                            tmp.add(t);
                        }
                    }
                    list = tmp;
                }
                value = list;
            }
            if( var != null ) {
                pageContext.setAttribute(var, value);
            }
            if( varCount != null ) {
                // The count is 1 for a found template, 0 when a requested template was not found,
                // and otherwise the list size.
                if( target != null ) {
                    pageContext.setAttribute(varCount, 1);
                }
                else if( !all ) {
                    pageContext.setAttribute(varCount, 0);
                }
                else if( list != null ) {
                    pageContext.setAttribute(varCount, list.size());
                }
                else {
                    pageContext.setAttribute(varCount, 0);
                }
            }
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            active = null;
            all = true;
            application = null;
            mimeType = null;
            type = null;
            shared = false;
            var = null;
            varCount = null;
            target = null;
            version = null;
            logger.debug("exit - doEndTag()");
        }
    }

    public void setActiveOnly(String ao) throws JspException {
        active = new ELParser(ao).getBooleanValue(pageContext);
    }

    public void setApplication(String app) throws JspException {
        application = (Application)new ELParser(app).getValue(pageContext);
    }

    public void setIncludeShared(String s) throws JspException {
        setShared(s);
    }

    public void setMimeType(String mt) throws JspException {
        Object val = new ELParser(mt).getValue(pageContext);

        if( val instanceof String ) {
            mimeType = MimeType.valueOf((String)val);
        }
        else {
            mimeType = (MimeType)val;
        }
    }

    public void setShared(String s) throws JspException {
        Boolean b = new ELParser(s).getBooleanValue(pageContext);

        shared = (b != null && b);
    }

    /**
     * Loads the template as soon as the attribute is set and switches the tag from list mode to
     * single-template mode.
     */
    public void setTemplateId(String id) throws JspException, PersistenceException {
        all = false;
        Number tid = new ELParser(id).getNumberValue(pageContext);
        target = TemplateFactory.getInstance().getTemplate(tid.longValue());
    }

    public void setType(String t) throws JspException {
        Object val = new ELParser(t).getValue(pageContext);

        if( val instanceof String ) {
            // A string is upper-cased before Enum.valueOf, so a name that matches no constant
            // throws IllegalArgumentException.
            type = TemplateType.valueOf(((String)val).toUpperCase());
        }
        else {
            type = (TemplateType)val;
        }
    }

    public void setVar(String str) {
        var = str;
    }

    public void setVarCount(String str) {
        varCount = str;
    }

    public void setVersion(String v) throws JspException {
        version = new ELParser(v).getNumberValue(pageContext);
    }
}
