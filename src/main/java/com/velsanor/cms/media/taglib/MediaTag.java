/*
 * Looks up media for a page variable in one of three modes chosen when the tag closes: tag
 * matching, a single item, or a filtered collection. A match string sends control to findMatch,
 * which can also fill a count variable. Otherwise, an item from setMediaId, or a name together
 * with a type, yields one item adjusted to the requested version. Otherwise, assets fetched by
 * type, by group or, while all is true, all assets are filtered by state and application.
 * setMediaId, setName and setType clear all, and every field returns to its default in finally.
 */
package com.velsanor.cms.media.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.media.MediaType;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class MediaTag extends TagSupport {
    private static final long serialVersionUID = 3257286928809275954L;
        
    /**
     * Cleared by the id, name and type setters, so that a lone name or id never widens to the full
     * asset list.
     */
    private boolean   all     = true;
    private Application application = null;
    private MediaGroup group = null;
    private String match = null;
    private Media     media   = null;
    private String    name    = null;
    /**
     * ACTIVE by default; calling setState with a null expression drops the state filter entirely.
     */
    private ManagedContent.ContentState state = ManagedContent.ContentState.ACTIVE;
    private MediaType type    = null;
    private String    var     = null;
    /**
     * Only findMatch writes this variable; the other modes ignore it.
     */
    private String    varCount = null;
    private Number    version = null;
    
    public MediaTag() { }
    
    public int doEndTag() throws JspException {
        try {
            Collection<Media> results;
            Media value;
            
            // Match mode returns before any version handling, so version has no effect on its
            // results.
            if (match != null) {
                findMatch();
                return EVAL_PAGE;
            }
            
            if( media == null ) {
                // A name alone is not enough for a single lookup; without a type, control falls
                // through to the collection branch.
                if( name != null && type != null ) {
                    value = MediaFactory.getInstance().getMedia(type, name);
                }
                else {
                    if( type != null ) {
                        results = MediaFactory.getInstance().getMediaAssets(type);
                    }
                    else if( group != null ) {
                        results = MediaFactory.getInstance().getMediaAssets(group);
                    }
                    else if( all ) {
                        results = MediaFactory.getInstance().getMediaAssets();
                    }
                    else {
                        // Reached when all is false and no type or group is set, for example when
                        // a name is given without a type. var then receives null, which removes
                        // the attribute.
                        results = null;
                    }
                    if (results != null) {
                        ArrayList<Media> tmp = new ArrayList<Media>();
                        
                        for( Media m : results ) {
                            // A pending version in the state asked for replaces the item
                            // before the filters run; otherwise the item itself is checked.
                            if (state != null) {
                                Media pending = (Media)m.getPendingVersion();
                                if (pending != null && state.equals(pending.getState())) {
                                    m = pending;
                                }
                            }
                            if( (state == null || m.getState().equals(state)) && (application == null || application.equals(m.getApplication())) ) {
                                tmp.add(m);
                            }
                        }
                        results = tmp;
                    }
                    pageContext.setAttribute(var, results);
                    return EVAL_PAGE;
                }
            }
            else {
                value = media;
            }
            // Only single-item results are switched to another version, looked up by the item's
            // content id.
            if( value != null && version != null && value.getVersionNumber() != version.intValue() ) {
                value = MediaFactory.getInstance().getMediaByVersion(value.getContentId(), version.intValue());
            }
            
            pageContext.setAttribute(var, value);
            return EVAL_PAGE;
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            all    = true;
            application  = null;
            group = null;
            media  = null;
            name   = null;
            state = ManagedContent.ContentState.ACTIVE;
            match = null;
            type   = null;
            var    = null;
            varCount = null;
            version = null;
        }
    }

    private void findMatch() throws JspException, PersistenceException {
        ArrayList<Media> list = new ArrayList<Media>();
        // Tags are comma-separated and are not trimmed, so "a, b" yields "a" and " b".
        String[] tags = match.split(",");
        Collection<Media> assets;
        
        // split returns an empty array only when match holds nothing but commas, such as ",,". The
        // raw string is then used as the single tag.
        if( tags.length < 1 ) {
            tags = new String[1];
            tags[0] = match;
        }
        if( type == null ) {
            assets = MediaFactory.getInstance().getMediaAssets(tags);
        }
        else {
            assets = MediaFactory.getInstance().getMediaAssets(type, tags);
        }
        for( Media asset : assets ) {
            // The factory call narrows only by tags and type, so application, group and state are
            // filtered here in memory.
            if( (application == null || application.equals(asset.getApplication())) && (group == null || group.equals(asset.getMediaGroup())) && (state == null || state.equals(asset.getState())) ) {
                list.add(asset);
            }
        }
        // Either variable may be omitted; the count is the size of the list after filtering.
        if( var != null ) {
            pageContext.setAttribute(var, list);
        }
        if( varCount != null ) {
            pageContext.setAttribute(varCount, list.size());
        }
    }
    
    public void setApplication(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        application = (Application)parser.getValue(pageContext);
    }
    
    public void setGroup(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        group = (MediaGroup)parser.getValue(pageContext);
    }
    
    public void setMatch(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        match = parser.getStringValue(pageContext);
    }
    
    public void setMediaId(String expr) throws JspException, PersistenceException {
        ELParser parser = new ELParser(expr);
        Number num;
        
        num = parser.getNumberValue(pageContext);
        all = false;
        // A null number leaves media null. Combined with all being false, this makes the
        // collection branch produce null unless a type or group is also set.
        media = (num == null ? null : MediaFactory.getInstance().getMedia(num.longValue()));
    }
    
    public void setName(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        all = false;
        name = parser.getStringValue(pageContext);
    }
    
    public void setState(String expr) throws JspException {
        if( expr != null ) {
            ELParser parser = new ELParser(expr);
            Object value = parser.getValue(pageContext);
            
            if( value instanceof String ) {
                // A string is converted with ContentState.valueOf as given, without changing its
                // case, unlike the type setters.
                value = ManagedContent.ContentState.valueOf((String)value);
            }
            state = (ManagedContent.ContentState)value;
        }
        else {
            state = null;
        }
    }
    
    public void setType(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        Object val = parser.getValue(pageContext);
        
        all = false;
        if( val instanceof String ) {
            type = MediaType.valueOf(((String)val).toUpperCase());
        }
        else {
            type = (MediaType)val;
        }
    }
    
    public void setVar(String name) {
        var = name;
    }
    
    public void setVarCount(String name) {
        varCount = name;
    }
    
    public void setVersion(String expr) throws JspException {
        ELParser parser = new ELParser(expr);
        
        version = parser.getNumberValue(pageContext);
    }
}
