package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Looks up principals and exposes either the collection of matching principals or a
 * single principal. This is a singleton tag not an iterating tag. The attributes
 * accepted by this tag are as follows:
 * <ul>
 *   <li><b>activeOnly</b>: Optional. Either "true" or "false" indicating whether or not you want to only list active users.</li>
 *   <li><b>application</b>: Required. The application to search for users under.</li>
 *   <li><b>group</b>: Optional. If provided, an EL resolving to a specific group reference 
 *       you want to list principals for.</li>
 *   <li><b>email</b>: Optional. If provided, an EL resolving to an email address you would like to match user email addresses against.</li>
 *   <li><b>firstName</b>: Optional. If provided, an EL resolving to a first name you would like to match user first names against.</li>
 *   <li><b>lastName</b>: Optional. If provided, an EL resolving to a last name you would like to match user last names against.</li>
 *   <li><b>nickname</b>: Optional. If provided, this EL is assumed instead to resolve to a specific nickname
 *       (you cannot choose to search by nickname instead of group).</li>
 *   <li><b>userId</b>: Optional. If provided, an EL resolving to a user ID you would like to match user IDs against.</li>
 *   <li><b>systemId</b>: Optional. If provided, an EL resolving to the system ID of a specific principal.</li>
 *   <li><b>var</b>: Optional. If provided, the name of an attribute containing either 
 *      the one Principal record if a nickname or system ID was provided or a collection
 *      of Principals matching the search parameters.</li>
 *   <li><b>varCount</b>: Optional. If provided, the name of an attribute containing
 *      the number of matches found.</li>
 * </ul>
 */
public class PrincipalTag extends TagSupport {    
	private static final long serialVersionUID = 6638516304157532615L;
	/**
	 * Defaults to true, so only active principals are returned unless activeOnly is set to false.
	 */
	private boolean activeOnly = true;
	/**
	 * Set to false by setNickname and setSystemId. It then means a single lookup was asked for,
	 * even if that lookup found nothing.
	 */
	private boolean all = true;
	private Application application = null;
	private String email = null;
	private String firstName = null;
	private Group group = null;
	private String lastName = null;
	private Principal principal = null;
	private String userId = null;
	private String var = null;
	private String varCount = null;
	
    public PrincipalTag() { 
    	super();
    }
    
    public int doEndTag() throws JspException {
        try {
            Collection<? extends Principal> matches = null;
            
            // short-circuit logic:
            //   if an active-only search is able to disqualify a principal, then there
            //   was a match, but because the user wanted an active match, there is
            //   not a principal to return.
            if( principal != null && (activeOnly && !principal.isActive()) ) {
            	principal = null;
            }
            if( var != null ) {
                // A search runs only when no single principal was requested. A failed single
                // lookup stores null rather than falling back to a search.
                if( principal == null && all ) {
                    matches = search();
                    pageContext.setAttribute(var, matches);
                }
                else {
                    pageContext.setAttribute(var, principal);
                }
            }
            // The count is 1 for a single hit and 0 for a single lookup that missed. Otherwise it
            // is the size of the search, which is reused from the var branch so a search runs at
            // most once.
            if( varCount != null ) {
                if( principal != null ) {
                    pageContext.setAttribute(varCount, 1);
                }
                else {
                    if( !all ) {
                        pageContext.setAttribute(varCount, 0);
                    }
                    else {
                        if( matches != null ) {
                            pageContext.setAttribute(varCount, matches.size());
                        }
                        else {
                            matches = search();
                            pageContext.setAttribute(varCount, matches.size());
                        }
                    }
                }
            }
        }
        catch( PersistenceException e ) {
        	throw new JspException(e.getMessage());
        }
        finally {
            // activeOnly and all go back to their true defaults, and the other fields go back to
            // null, before the handler is reused.
            activeOnly = true;
            all = true;
        	application = null;
        	email = null;
        	firstName = null;
        	group = null;
        	lastName = null;
        	principal = null;
        	userId = null;
        	var = null;
        	varCount = null;
        }
        return EVAL_PAGE;
    }
    
    /**
     * Null criteria are passed through as is. The blank-to-null handling in the setters keeps
     * empty inputs from acting as filters.
     */
    private Collection<? extends Principal> search() throws PersistenceException {
        return SecurityFactory.getInstance().getPrincipals(application, group, userId, firstName, lastName, email, activeOnly);
    }
    
    public void setActiveOnly(String ao) throws JspException {
    	activeOnly = new ELParser(ao).getBooleanValue(pageContext);
    }
    
    public void setApplication(String app) throws JspException {
    	application = (Application)new ELParser(app).getValue(pageContext);
    }

    public void setEmail(String em) throws JspException {
        email = new ELParser(em).getStringValue(pageContext);
        // A value that trims to empty becomes null, so a blank form field does not restrict the
        // search.
        if( email != null ) {
            email = email.trim();
            if( email.length() < 1 ) {
                email = null;
            }
        }
    }
    
    public void setFirstName(String name) throws JspException {
        firstName = new ELParser(name).getStringValue(pageContext);
        if( firstName != null ) {
            firstName = firstName.trim();
            if( firstName.length() < 1 ) {
                firstName = null;
            }
        }
    }
    
    public void setGroup(String g) throws JspException {
    	group = (Group)new ELParser(g).getValue(pageContext);
    }
    
    public void setLastName(String name) throws JspException {
        lastName = new ELParser(name).getStringValue(pageContext);
        if( lastName != null ) {
            lastName = lastName.trim();
            if( lastName.length() < 1 ) {
                lastName = null;
            }
        }
    }
    
    /**
     * The nickname value is resolved through getPrincipalByUserId at the moment the attribute is
     * set.
     */
    public void setNickname(String nn) throws JspException, DirectoryException {
        all = false;
        if( nn != null ) {
            nn = new ELParser(nn).getStringValue(pageContext);
            if( nn != null ) {
                principal = SecurityFactory.getInstance().getPrincipalByUserId(nn);
            }
        }
    }
    
    public void setUserId(String uid) throws JspException {
        userId = new ELParser(uid).getStringValue(pageContext);
        if( userId != null ) {
            userId = userId.trim();
            if( userId.length() < 1 ) {
                userId = null;
            }
        }
    }
    
    /**
     * A null ID or an EL that resolves to null still sets all to false, so the tag returns no
     * principal and a count of 0.
     */
    public void setSystemId(String id) throws JspException, DirectoryException {
        all = false;
        if( id != null ) {
            id = new ELParser(id).getStringValue(pageContext);
            if( id != null ) {
                principal = SecurityFactory.getInstance().getPrincipalBySystemId(id);
            }
        }
    }
    
    public void setVar(String name) {
    	var = name;
    }
    
    public void setVarCount(String name) {
    	varCount = name;
    }
}
