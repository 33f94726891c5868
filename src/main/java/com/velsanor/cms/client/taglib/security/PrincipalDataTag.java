package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.Principal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;

/**
 * Loads data about a specific principal. Use the following attributes to use this tag:
 * <ul>
 *   <li><b>application</b>: Optional and if specified is an EL for an application whose authentication factory is used.</li>
 *   <li><b>nickname</b>: Optional and if specified is an EL for a nickname</li>
 *   <li><b>principal</b>: Optional and if specified is an EL for a specific principal. May be a principal reference or a system ID</li>
 *   <li><b>systemId</b>: Optional and if specified is an EL for a principal system ID</li>
 *   <li><b>var</b>: Required. The name of the attribute you want to make the associated data available in.</li>
 * </ul>
 * If you come to this tag without providing an application, it will use the
 * authentication factory of the current web site's application. The data is
 * merged with the data of the user form. The data scheme of the var is a map
 * with the following named entries:
 * <ol>
 *   <li>systemId: The associated principal's system ID</li>
 *   <li>nickname: The nickname of the principal</li>
 *   <li>firstName: The first name associated with the user</li>
 *   <li>lastName: The last name associated with the user</li>
 *   <li>email: The email address associated with the user</li>
 *   <li>webSite: The web site associated with the user</li>
 * </ol>
 */
public class PrincipalDataTag extends TagSupport {
	private static final long serialVersionUID = 3258689897073488177L;
	private AuthenticationFactory factory = null;
    private Principal principal = null;
	private String nickname = null;
	private String systemId = null;
	private String var = null;
	
    public PrincipalDataTag() { 
    	super();
    }
    
    public int doEndTag() throws JspException {
    	// 1. retrieve the authentication scheme
    	// 2. identify if the principal is static or dynamic
    	//    a. find all of the accessible data for the principal
    	//    b. coalesce data in the edit form
    	// 3. shove data to model
    	// 4. clear
    	
        try {
        	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        	Map<String, Object> state;
        	
        	// An explicit principal wins over a system ID, and a system ID wins over a nickname.
        	// The factory defaults to the current site's application only when no application was
        	// given.
        	if( principal == null ) {
        		if( factory == null ) {
        			factory = cms.getWebSite().getApplication().getAuthentication();
        		}
        		if( systemId != null ) {
        			principal = factory.getPrincipalBySystemId(systemId);
        		}
        		else if( nickname != null ) {
    				principal = factory.getPrincipalByNickname(nickname);
        		}
        	}
            HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
            HttpServletResponse resp = (HttpServletResponse)pageContext.getResponse();
            ActionController controller = ActionFactory.getInstance().getAction("save_user");
            
            try {
                // Validation runs only to fill the user form's fields. IO and validation failures
                // are ignored, so a form that fails validation still renders.
                cms.getUserForm().addFields(controller.getName(), controller.validate(null, req, resp));
            }
            catch( IOException ignore ) {
                // ignored
            }
            catch( ValidationException ignore ) {
                // ignored
            }
            // The state map comes from the user form after the save_user validation added its
            // fields to that form.
            state = cms.getUserForm().getData();
            // With no principal and no form data, state stays null, and per the JSP API storing
            // null removes the var attribute.
            if( principal != null ) {
	    		Identity ident = principal.getIdentity();
	    		
	    		if( state == null ) {
	    			state = new HashMap<String, Object>();
	    		}    		
	    		// The system ID always comes from the principal, while the remaining entries are
	    		// filled only where the form has left them null, so edited values survive a
	    		// redisplay.
	    		state.put("systemId", principal.getSystemId());
	    		if( state.get("nickname") == null ) {
	    			state.put("nickname", principal.getNickname());
	    		}
	    		if( state.get("firstName") == null ) {
	    			state.put("firstName", ident.getFirstName());
	    		}
	    		if( state.get("lastName") == null ) {
	    			state.put("lastName", ident.getLastName());
	    		}
	    		if( state.get("email") == null ) {
	    			state.put("email", ident.getEmail());
	    		}
	    		if( state.get("webSite") == null ) {
	    			state.put("webSite", ident.getWebSite());
	    		}
            }
            pageContext.setAttribute(var, state);
        }
        catch( PersistenceException e ) {
        	throw new JspException(e.getMessage());
        }
        finally {
        	// Every input is cleared for the next pooled reuse, including a factory that
        	// setApplication supplied.
        	factory = null;
        	nickname = null;
        	principal = null;
        	systemId = null;
        	var = null;
        }
        return EVAL_PAGE;        
    }
    
    public void setApplication(String app) throws JspException {
    	Application application = (Application)new TaglibAttribute(app).getValue(pageContext);
    	
    	// A null application leaves the factory unset, so doEndTag falls back to the current
    	// site's application.
    	if( application != null ) {
    		factory = application.getAuthentication();
    	}
    }
    
    public void setNickname(String nn) throws JspException {
    	nickname = new TaglibAttribute(nn).getStringValue(pageContext);
    }
    
    public void setPrincipal(String p) throws JspException {
    	Object value = new TaglibAttribute(p).getValue(pageContext);
    	
    	if( value == null ) {
    		return;
    	}
    	// A Number or a String is taken as a system ID and resolved later in doEndTag. Any other
    	// type is rejected at once.
    	if( value instanceof Principal ) {
    		this.principal = (Principal)value;
    	}
    	else if( value instanceof Number ) {
    		systemId = value.toString();
    	}
    	else if( value instanceof String ) {
    		systemId = (String)value;
    	}
    	else {
    		throw new JspException("Invalid principal type: " + value.getClass().getName());
    	}
    }
    
    public void setSystemId(String id) throws JspException {
    	systemId = new TaglibAttribute(id).getStringValue(pageContext);
    }
    
    public void setVar(String var) {
    	this.var = var;
    }
}
