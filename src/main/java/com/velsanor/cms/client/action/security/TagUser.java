/*
 * Records comma-separated interest tags for a visitor: guests keep them in a cookie and signed-in
 * users keep them in their stored profile. execute chooses the branch by whether the visitor is
 * authenticated. Both branches pass the existing tags and the submitted "tags" value through
 * getTags, which merges, lowercases, deduplicates and sorts them into a form such as ",a,b,c,".
 * authorize decides separately whose profile tagUser may change, through the optional "systemId"
 * form value.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.UserProfile;

import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class TagUser extends GenericAction {
    static private final Logger logger = Logger.getLogger(TagUser.class);
	
	public TagUser() {
		super("systemId", Principal.class);
	}
	
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }

	/**
	 * Admins may tag anyone. With no systemId, tagUser falls back to the visitor's own account, so
	 * the request is allowed. Otherwise the visitor must be representing the named principal.
	 */
	public boolean authorize(CMS cms) {
		if( cms.getVisitor().isAdmin() ) {
			return true;
		}
		String id = (String)cms.getFormData().get("systemId");
		
		if( id == null ) {
			return true;
		}
		if( cms.getVisitor().isRepresenting(id) ) {
			return true;
		}
		return false;
	}
	
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        try {
            if( !cms.getVisitor().isAuthenticated() ) {
                tagGuest(cms, req, resp);
            }
            else {
                tagUser(cms);
            }
        }
        finally {
            logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)");
        }
    }
    
    /**
     * Merges old with new tags. A null new value keeps old, a value that is just "," returns old
     * untouched, and a leading comma is dropped before appending. Example: old ",a,c," and tags
     * "B, a" give ",a,c,B, a", then a trailing comma is added. The result is split, trimmed and
     * lowercased into {a,b,c}, giving ",a,b,c,". Input with no non-blank tags becomes ",".
     */
    private String getTags(String old, String tags) {
        if( tags == null ) {
            tags = old;
        }
        else if( tags.startsWith(",") ) {
            if( tags.length() < 2 ) {
                return old;
            }
            tags = old + tags.substring(1);
        }
        else {
            tags = old + tags;
        }
        // An empty string, for example old "" with null tags, is returned as is.
        if( tags.length() > 0 ) {
            if( !tags.endsWith(",") ) {
                tags = tags + ",";
            }
            String[] elements = tags.split(",");
            
            if( elements.length > 0 ) {
                StringBuffer tmp = new StringBuffer();
                // The TreeSet removes duplicates and keeps the output sorted, so the same set of
                // tags always produces the same string.
                TreeSet<String> set = new TreeSet<String>();
                
                for( String tag : elements ) {
                    tag = tag.trim().toLowerCase();
                    if( tag.length() < 1 ) {
                        continue;
                    }
                    set.add(tag);
                }
                tmp.append(",");
                for( String tag : set ) {
                    tmp.append(tag);
                    tmp.append(",");
                }
                tags = tmp.toString();
            }
        }
        return tags;
    }
    
    private void tagGuest(CMS cms, HttpServletRequest request, HttpServletResponse response) throws PersistenceException {
        String tags = (String)cms.getUserForm().getData().get("tags");
        Cookie tagCookie = null;
        Cookie[] cookies = request.getCookies();
        
        // request.getCookies() returns null when the request carries no cookies. Every cookie
        // named VLTTAG is merged, and the last one found is the one sent back.
        if( cookies != null ) {
            for( Cookie cookie : cookies ) {
                if( cookie.getName().equals("VLTTAG") ) {
                    tagCookie = cookie;
                    tagCookie.setValue(getTags(tagCookie.getValue(), tags));
                }
            }
        }
        if( tagCookie == null ) {
            tagCookie = new Cookie("VLTTAG", getTags("", tags));
        }

        // The attributes are set again on each send, because a cookie read from the request does
        // not carry its age, path or domain.
        tagCookie.setMaxAge(Simplicis.getInstance().getCookieAge());
        tagCookie.setPath("/");
        tagCookie.setDomain(cms.getWebSite().getCookieDomain());
        response.addCookie(tagCookie);
    }
	
	private void tagUser(CMS cms) throws PersistenceException {
        logger.debug("enter - tagUser(CMS)");
	    try {
    		Map<String,Object> state = cms.getFormData();
    		String id = (String)state.get("systemId");
    		String tags = (String)state.get("tags");
    		
    		if( id == null ) {
    		    id = cms.getVisitor().getPrincipal().getSystemId();
    		}
    		
            if( logger.isDebugEnabled() ) {
                logger.debug("Adding new tags to user: " + id);
            }
    		Principal principal = SecurityFactory.getInstance().getPrincipalBySystemId(id);
    		UserProfile profile = SecurityFactory.getInstance().getUserProfile(principal);
    		String old = profile.getTags();
    		
    		tags = getTags(old, tags);
    		// The state passed to saveProfile carries the tagged principal's id. The visitor's own
    		// principal is passed separately as the acting principal.
    		state.put("principalId", id);
    		state.put("tags", tags);
    		SecurityFactory.getInstance().saveProfile(cms.getVisitor().getPrincipal(), profile, state);
	    }
	    finally {
	        logger.debug("exit - tagUser(CMS)");
	    }
	}

}
