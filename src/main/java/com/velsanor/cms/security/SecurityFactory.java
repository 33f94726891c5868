/*
 * Central singleton for security. It loads the access-control and authentication implementations
 * listed in two classpath config files, and forwards most directory calls (login, principal and
 * group lookup, password change) to the application's AuthenticationFactory, which it fetches
 * lazily. Login paths drop missing or inactive principals and then run the OnLogin handlers
 * against the session's CMS object. Group and user profiles live in two persistent stores keyed by
 * group id and principal id, and writes to them go through a Transaction. Methods that take
 * password arrays zero them once the call ends, and registration, logout and removal notify their
 * handler lists.
 */
package com.velsanor.cms.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.events.Handler;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Authentication;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.AuthenticationMethodException;
import com.velsanor.cms.security.auth.CredentialException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.GroupProfile;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.UserProfile;
import com.velsanor.cms.security.handler.OnLogin;
import com.velsanor.cms.security.handler.OnLogout;
import com.velsanor.cms.security.handler.OnRegister;
import com.velsanor.cms.security.handler.OnRemove;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;

public class SecurityFactory {
    static private final Logger logger = Logger.getLogger(SecurityFactory.class);
	/**
	 * Built eagerly when the class loads, so the constructor's config-file reading happens once
	 * per class loader.
	 */
	static private final SecurityFactory factory = new SecurityFactory();
	
	static public SecurityFactory getInstance() { return factory; }
	
	/**
	 * Filled only by the constructor; the two option getters return these same list objects.
	 */
	private Collection<AccessControlFactory> accessControlOptions = new ArrayList<AccessControlFactory>();
	private Collection<AuthenticationFactory> authenticationOptions = new ArrayList<AuthenticationFactory>();
	/**
	 * Group profile rows are looked up by their groupId field, and user profiles on the next line
	 * by principalId.
	 */
	private PersistentFactory<GroupProfile> groupProfiles = new PersistentFactory<GroupProfile>(GroupProfile.class, "groupId");
	private PersistentFactory<UserProfile> userProfiles = new PersistentFactory<UserProfile>(UserProfile.class, "principalId");
	
	/**
	 * Each config line names a class that is built through its no-arg constructor. A line is
	 * skipped as a comment only when # is its very first character, since the check runs before
	 * trim. A class that fails to load, build or cast, including a blank line, is reported and
	 * skipped so the rest still register. If a resource is absent, building the reader throws, the
	 * outer catch prints it, and options loaded so far remain.
	 */
	private SecurityFactory() {
		try {
			InputStream in = SecurityFactory.class.getResourceAsStream("/cms/access.cfg");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			
			try {
			while( (line = reader.readLine()) != null ) {
				if( line.startsWith("#") ) continue;
				try {
					AccessControlFactory access = (AccessControlFactory)Class.forName(line.trim()).newInstance();
					
					accessControlOptions.add(access);
				}
				catch( Throwable t ) {
					System.err.println("An error occurred loading " + line + ". This may be acceptable if you are not using this class for your access control.");
				}
			}
			}
			finally {
				reader.close();
			}
			in = SecurityFactory.class.getResourceAsStream("/cms/authentication.cfg");
			reader = new BufferedReader(new InputStreamReader(in));
			try {
			while( (line = reader.readLine()) != null ) {
				if( line.startsWith("#") )continue;
				try {
					AuthenticationFactory auth = (AuthenticationFactory)Class.forName(line.trim()).newInstance();

					authenticationOptions.add(auth);
				}
				catch( Throwable t ) {
					System.err.println("An error occurred loading " + line + ". This may be acceptable if you are not using this class for your authentication.");									
				}
			}
			}
			finally {
				reader.close();
			}
		}
		catch( Throwable t ) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Asks the authentication factory to recognise the request by itself, with null in place of
	 * credentials. An unknown principal and an inactive one both yield null, so callers cannot
	 * tell them apart; only an active principal reaches the login handlers.
	 */
	public Principal authenticate(HttpServletRequest req, HttpServletResponse resp) throws AuthenticationMethodException, DirectoryException {
		logger.debug("enter - authenticate(HttpServletRequest,HttpServletResponse)");
		try {
		Principal principal = getAuthentication().authenticate( req, resp, null );
		
		if( logger.isDebugEnabled() ) {
			logger.debug("Found principal: " + principal);
		}
		if( principal == null ) {
			return null;
		}
		if( !principal.isActive() ) {
			return null;
		}
		login(req, principal);
		return principal;
		}
		finally {
			logger.debug("exit - authenticate(HttpServletRequest,HttpServletResponse)");
		}
	}
	
	/**
	 * Same as the five-argument form with convertUid set to true.
	 */
	public Principal authenticate(HttpServletRequest req, HttpServletResponse resp, String uid, char[] pw) throws AuthenticationMethodException, DirectoryException {
		return authenticate(req, resp, uid, pw, true);
	}
	
    /**
     * convertUid is passed unchanged into the Authentication object. The inner finally wipes the
     * caller's password array whether authentication succeeds, returns null or throws, so the
     * caller must not reuse pw afterwards.
     */
    public Principal authenticate(HttpServletRequest req, HttpServletResponse resp, String uid, char[] pw, boolean convertUid) throws AuthenticationMethodException, DirectoryException {
        logger.debug("enter - authenticate(HttpServletRequest,HttpServletResponse,String,char[],boolean)");
        try {		
		    try {
			    Principal principal = getAuthentication().authenticate( req, resp, new Authentication(uid, pw, convertUid, Authentication.Type.PASSWORD) );
			    
			    if( logger.isDebugEnabled() ) {
                    logger.debug("Found principal: " + principal);
                }
			    if( principal == null ) {
				    return null;
			    }
			    if( !principal.isActive() ) {
                    logger.info("Attempt to login with an inactive principal.");
				    return null;
			    }
			    login(req, principal);
			    return principal;
		    }
            finally {
                if( pw != null ) {
                    for( int i=0; i<pw.length; i++ ) {
                        pw[i] = (char)0;
                    }
                }
            }
        }
        finally {
            logger.debug("exit - authenticate(HttpServletRequest,HttpServletResponse,String,char[],boolean)");
        }
	}
	
	public Principal authenticate(HttpServletRequest req, HttpServletResponse resp, Authentication auth) throws AuthenticationMethodException, DirectoryException {
		logger.debug("enter - authenticate(HttpServletRequest,HttpServletResponse,auth)");
        try {		
		    Principal principal = getAuthentication().authenticate( req, resp, auth );
		
		    if( logger.isDebugEnabled() ) {
                logger.debug("Found principal: " + principal);
            }
		    if( principal == null ) {
			    return null;
		    }
		    if( !principal.isActive() ) {
                logger.info("Attempt to login with an inactive principal.");
			    return null;
		    }
		    login(req, principal);
		    return principal;
		}
		finally {
            logger.debug("exit - authenticate(HttpServletRequest,HttpServletResponse,auth)");
		}
	}
	
	/**
	 * Unlike the authenticate variants, the factory's result is returned as is: no active check is
	 * made and no login handlers run here.
	 */
	public String authenticateWithRedirect(HttpServletRequest req, HttpServletResponse resp, Authentication auth) throws AuthenticationMethodException, DirectoryException {
        logger.debug("enter - authenticateWithRedirect(HttpServletRequest,HttpServletResponse,auth)");
        try {
            return getAuthentication().authenticateWithRedirect(req, resp, auth);
        }
        finally {
            logger.debug("exit - authenticateWithRedirect(HttpServletRequest,HttpServletResponse,auth)");
        }
	}
	
    /**
     * Builds a verification request from the register flag, group names and type, then applies the
     * same null and inactive filtering and login handlers as authenticate.
     */
    public Principal verifyAuthentication(HttpServletRequest req, HttpServletResponse resp, boolean register, Collection<String> groups, Authentication.Type type) throws AuthenticationMethodException, DirectoryException {
        Principal p = getAuthentication().verifyAuthentication(req, resp, new Authentication(register, groups, type));
        
        if( logger.isDebugEnabled() ) {
            logger.debug("Found principal: " + p);
        }
        if( p == null ) {
            return null;
        }
        if( !p.isActive() ) {
            return null;
        }
        login(req, p);
        return p;
    }
	
	/**
	 * The supplied password array is zeroed after the factory call, including when that call
	 * throws.
	 */
	public void changePassword(Principal agent, Principal target, char[] password, boolean change) throws CredentialException, DirectoryException {
	    try {
	        getAuthentication().changePassword(agent, target, password, change);
	    }
	    finally {
	        if( password != null ) {
	            for( int i=0; i<password.length; i++ ) {
	                password[i] = (char)0;
	            }
	        }
	    }
	}

	/**
	 * The old and new password arrays are each zeroed when non-null, even if the factory call
	 * throws.
	 */
	public void changePassword(Principal agent, Principal target, char[] opw, char[] npw, boolean change) throws CredentialException, DirectoryException {
	    try {
	        getAuthentication().changePassword(agent, target, opw, npw, change);
	    }
	    finally {
	        if( opw != null ) {
	            for( int i=0; i<opw.length; i++ ) {
	                opw[i] = (char)0;
	            }
	        }
	        if( npw != null ) {
                for( int i=0; i<npw.length; i++ ) {
                    npw[i] = (char)0;
                }
	        }
	    }
	}
	
	/**
	 * The three flags are read from the map before the group is created, and a missing or null
	 * flag counts as false. A null agent skips the active check. For a new group getGroupProfile
	 * returns an unsaved profile, and update decides between insert and update by checking the
	 * store.
	 */
	public Group createGroup(Principal agent, Map<String,Object> state) throws DirectoryException, DataIntegrityException {
		Boolean admin = (Boolean)state.get("admin");
		Boolean notes = (Boolean)state.get("notifications");
		Boolean shared = (Boolean)state.get("shared");
		
		if( agent != null && !(agent.isActive()) ) {
			throw new DirectoryException("Illegal attempt to create a group by an inactive user.");
		}
		Group group = getAuthentication().createGroup(agent, state);
		GroupProfile prof = getGroupProfile(group);

		getInstance().update(agent, prof, admin != null && admin.booleanValue(), notes != null && notes.booleanValue(), shared != null && shared.booleanValue());
		return group;
	}
	
	/**
	 * The caller's map goes to the authentication factory and is then cleared and reused as the
	 * profile record, so callers lose its contents. rawData, a shallow copy taken first, keeps the
	 * original values for the OnRegister handlers, including the same password array reference;
	 * the handlers run before the finally block zeroes that array.
	 */
	public Principal createPrincipal(Principal agent, Map<String,Object> state) throws DirectoryException {
		String tags = (String)state.get("tags");
		
        char[] pw = (char[])state.get("password");
        
        try {
		    if( agent != null && !(agent.isActive()) ) {
			    throw new DirectoryException("Illegal attempt to create a principal by an inactive user.");
		    }
			
		    HashMap<String,Object> rawData = new HashMap<String,Object>();
			
		    rawData.putAll(state);
		    Principal user = getAuthentication().createPrincipal(agent, state);
	        UserProfile profile = getUserProfile(user);
			
	        // From here the map carries only profile fields: principalId and the comma-wrapped
	        // tags.
	        state.clear();
	        state.put("principalId", user.getSystemId());
	        if( tags == null ) {
	            tags = "";
	        }
	        else {
	            // Wraps tags in commas: "news,Sports" becomes ",news,Sports,", and saveProfile
	            // later trims and lowercases it to ",news,sports,". A null value becomes the empty
	            // string.
	            if( !tags.startsWith(",") ) {
	                tags = ("," + tags);
	            }
	            if( !tags.endsWith(",") ) {
	                tags = (tags + ",");
	            }
	        }
	        state.put("tags", tags);
			rawData.put("tags", tags);
			
			// The application id is read from "application" or, failing that, "applicationId",
			// either one as a Number; when neither is set the default application is used.
			Number aid = (Number)rawData.get("application");
			Application application = null;
			boolean shared = false;
			
			if( aid == null ) {
				aid = (Number)rawData.get("applicationId");
			}
			if( aid != null ) {
				application = ApplicationFactory.getInstance().getApplication(aid.longValue());
			}
			else {
				application = Simplicis.getInstance().getDefaultApplication();
			}
			// shared stays false unless the key is present with a true Boolean.
			if( rawData.containsKey("shared") ) {
				Boolean b = (Boolean)rawData.get("shared");
				
				shared = (b != null && b.booleanValue());
			}
	        // The profile is saved before the handlers run. A handler that throws is printed and
	        // skipped without ending registration or the loop.
	        saveProfile(agent, profile, state);	
			for( Handler h : HandlerFactory.getInstance().getHandlers(OnRegister.class.getName()) ) {
				OnRegister handler = (OnRegister)h;
				
				try {
					handler.onRegister(agent, user, application, shared, rawData);
				}
				catch( Throwable t ) {
					t.printStackTrace();
				}
			}
	        return user;
        }
        finally {
            if( pw != null ) {
                for( int i=0; i<pw.length; i++ ) {
                    pw[i] = (char)0;
                }
            }
            
        }
	}
	/**
	 * Fetched from the current application on first use and then kept for the life of this
	 * singleton; while the lookup yields null it is retried on every call.
	 */
	private transient AccessControlFactory accessControl = null;
	
	public AccessControlFactory getAccessControl() {
		if( accessControl == null ) {
			accessControl = Simplicis.getInstance().getApplication().getAccessControl();
		}
		return accessControl;
	}
	
	public Collection<AccessControlFactory> getAccessControlOptions() {
		return accessControlOptions;
	}
	
	public long getActivePrincipalCount() throws DirectoryException {
	    return getAuthentication().getActivePrincipalCount();
	}
	
	public long getActivePrincipalCount(Group group) throws DirectoryException {
	    return getAuthentication().getActivePrincipalCount(group);
	}
	
	public Collection<? extends Principal> getActivePrincipals() throws DirectoryException {
	    return getAuthentication().getActivePrincipals();
	}

    public Collection<? extends Principal> getActivePrincipals(Group group) throws DirectoryException {
        return getAuthentication().getActivePrincipals(group);
    }
    
	/**
	 * Collects the Group of every profile stored with the admin flag set.
	 */
	public Collection<? extends Group> getAdminGroups() throws DirectoryException {
		try {
            ArrayList<Group> list = new ArrayList<Group>();
    
            for( GroupProfile profile : groupProfiles.find("admin", Boolean.TRUE) ) {
                list.add(profile.getGroup());
            }
            return list;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e);
		}
	}
	
	/**
	 * Cached the same way as accessControl: looked up on first use, retried only while null.
	 */
	private transient AuthenticationFactory authentication = null;
	
	public AuthenticationFactory getAuthentication() {
		if( authentication == null ) {
			authentication = Simplicis.getInstance().getApplication().getAuthentication();
		}
		return authentication;
	}
	
	public Collection<AuthenticationFactory> getAuthenticationOptions() {
		return authenticationOptions;
	}
	
	public Group getGroupByName(String name) throws DirectoryException {
	    return getAuthentication().getGroupByName(name);
	}
	
	public Group getGroupBySystemId(String id) throws DirectoryException {
	    return getAuthentication().getGroupBySystemId(id);
	}
	
	/**
	 * Never returns null. When no row exists for the group, a fresh unsaved GroupProfile holding
	 * only the id is returned, and the caller must persist it, as update does.
	 */
	public GroupProfile getGroupProfile(Group group) throws DirectoryException {
	    try {
	        GroupProfile prof = groupProfiles.get("groupId", group.getGroupId());

	        if( prof == null ) {
	            prof = new GroupProfile(group.getGroupId());
	        }
	        return prof;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e);
		}
	}
	
	public Collection<? extends Group> getGroups() throws DirectoryException {
	    return getAuthentication().getGroups();
	}
	
	public Collection<? extends Group> getGroups(Principal who) throws DirectoryException {
	    return getAuthentication().getGroups(who);
	}
	
	public Principal getPrincipal(HttpServletRequest req, HttpServletResponse resp) throws DirectoryException {
	    return getAuthentication().getPrincipal(req, resp);
	}

	public long getPrincipalCount() throws DirectoryException {
	    return getAuthentication().getPrincipalCount();
	}
    
    public long getPrincipalCount(Group group) throws DirectoryException {
        return getAuthentication().getPrincipalCount(group);
    }
	
	public Principal getPrincipalByEmail(String email) throws DirectoryException {
	    return getAuthentication().getPrincipalByEmail(email);
	}
	
	public Principal getPrincipalBySystemId(String id) throws DirectoryException {
	    return getAuthentication().getPrincipalBySystemId(id);
	}
	
	public Principal getPrincipalByUserId(String id) throws DirectoryException {
	    return getAuthentication().getPrincipalByUserId(id);
	}
	
	public Collection<? extends Principal> getPrincipals() throws DirectoryException {
	    return getAuthentication().getPrincipals();
	}
	
	public Collection<? extends Principal> getPrincipals(Group group) throws DirectoryException {
	    return getAuthentication().getPrincipals(group);
	}
		
	/**
	 * The group filter is the union of the application's groups and the single group, either of
	 * which may be null.
	 */
	public Collection<? extends Principal> getPrincipals(Application app, Group group, String userId, String firstName, String lastName, String email, boolean activeOnly) throws DirectoryException {
		try {
            ArrayList<Group> groups = new ArrayList<Group>();

            if( app != null ) {
                groups.addAll(app.getGroups());
            }
            if( group != null ) {
                groups.add(group);
            }
            return getAuthentication().searchPrincipals(groups, userId, firstName, lastName, email, activeOnly);
		}
		catch( PersistenceException e ) {
			throw new DirectoryException(e);
		}
	}
	
	public Collection<? extends Principal> getPrincipals(String userId, String firstName, String lastName, String email) throws DirectoryException {
	    return getAuthentication().searchPrincipals(userId, firstName, lastName, email);
	}	
	/**
	 * Profiles whose group resolves to null are left out; getSharedGroups does the same for the
	 * shared flag.
	 */
	public Collection<? extends Group> getNotifiedGroups() throws DirectoryException {
		try {
            ArrayList<Group> list = new ArrayList<Group>();
    
            for( GroupProfile profile : groupProfiles.find("notifications", Boolean.TRUE) ) {
        		Group g = profile.getGroup();
    			if( g != null ) {
    				list.add(g);
    			}
            }
            return list;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e);
		}
	}
	
    public Role getRole(String id) throws DirectoryException {
        return getAccessControl().getRole(id);
    }
    
	public Collection<? extends Group> getSharedGroups() throws DirectoryException {
		try {
            ArrayList<Group> list = new ArrayList<Group>();
    
            for( GroupProfile profile : groupProfiles.find("shared", Boolean.TRUE) ) {
        		Group g = profile.getGroup();
    			if( g != null ) {
    				list.add(g);
    			}
            }
            return list;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e);
		}
	}
	
	/**
	 * Like getGroupProfile, this returns an unsaved profile holding only the principal's system id
	 * when no row is stored.
	 */
	public UserProfile getUserProfile(Principal user) throws DirectoryException {
	    UserProfile profile;
	    
		try {
            profile = userProfiles.get("principalId", user.getSystemId());
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e.getMessage());
		}
		if( profile == null ) {
		    profile = new UserProfile(user.getSystemId());
		}
		return profile;
	}
	
	/**
	 * Loads the full admin group list on every call and relies on Group equality for contains.
	 */
	public boolean isAdmin(Group group) throws DirectoryException {
		return (getAdminGroups().contains(group));
	}
	/**
	 * A global admin counts as admin for any application; otherwise one of the member's groups
	 * must be an admin group of app. A persistence error is printed and counted as not admin.
	 */
	public boolean isAdmin(Membership mbr, Application app) throws DirectoryException {
	    logger.debug("isAdmin(mbr,app) - enter");
		try {
			if( mbr.isGlobalAdmin() ) {
			    return true;
			}
			logger.debug("not global admin - checking application");
			Collection<? extends Group> mbrGroups = mbr.getGroups();
			for( Group group : mbrGroups ) {
				if( app.isAdmin(group) ) {
				    return true;
				}
			}
			return false;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			return false;
		}
        finally {
            logger.debug("isAdmin(mbr,app) - exit");
        }
	}
	
	/**
	 * An inactive principal is refused before the authentication factory is asked.
	 */
	public boolean isAuthenticated(Principal p, HttpServletRequest req) throws DirectoryException {
        if( !p.isActive() ) {
            return false;
        }
		return getAuthentication().isAuthenticated(p, req);
	}
	
	/**
	 * Does nothing unless the session holds a CMS object under the key below, and req.getSession()
	 * creates a session if there is none. Each OnLogin handler receives the CMS session and the
	 * principal, and a failure in one handler does not stop the rest.
	 */
	private void login(HttpServletRequest req, Principal agent) {
        Collection<Handler> handlers = HandlerFactory.getInstance().getHandlers(OnLogin.class.getName());
        CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");

        if( cms == null ) {
            return;
        }
        if( handlers == null ) {
            return;
        }
        for( Handler h : handlers ) {
            OnLogin handler = (OnLogin)h;

            try {
                handler.onLogin(cms.getSession(), agent);
            }
            catch( Throwable t ) {
                t.printStackTrace();
            }
        }
	}
	
	/**
	 * The factory logout runs first. The OnLogout handlers follow, each in its own try, so an
	 * exception is printed and the loop continues.
	 */
	public void logout(Principal target) throws DirectoryException {
	    getAuthentication().logout(target);
	    for( Handler handler : HandlerFactory.getInstance().getHandlers(OnLogout.class.getName()) ) {
	        try {
	            OnLogout lo = (OnLogout)handler;
	            
	            lo.onLogout(target);
	        }
	        catch( Throwable t ) {
	            t.printStackTrace();
	        }
	    }
	}
	
	/**
	 * This request-based form only delegates to the factory; no OnLogout handlers run.
	 */
	public void logout(HttpServletRequest request, HttpServletResponse response) throws DirectoryException {
	    getAuthentication().logout(request, response);
	}
	
	public void remove(Principal agent, Group target) throws DirectoryException, DataIntegrityException {
	    target.remove(agent);
	}
	
	/**
	 * OnRemove handlers are notified after the principal is removed, each isolated in its own try.
	 */
	public void remove(Principal agent, Principal target) throws DirectoryException {
	    target.remove(agent);
	    for( Handler h : HandlerFactory.getInstance().getHandlers(OnRemove.class.getName()) ) {
	    	try {
	    		OnRemove handler = (OnRemove)h;
	    		
	    		handler.onRemove(agent, target);
	    	}
	    	catch( Throwable t ) {
	    		t.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Whether to create or update is decided by reading the stored row for the principal id, not
	 * by the profile object, because getUserProfile can return an unsaved profile. Tags are
	 * trimmed, lowercased and comma-wrapped, so " A,b" becomes ",a,b,"; null becomes "" and an
	 * empty string becomes ",". The caller's state map is modified in place.
	 */
	public void saveProfile(Principal agent, UserProfile profile, Map<String,Object> state) throws DirectoryException {
	    Transaction xaction = Transaction.getInstance();
	    
	    try {
	    	UserProfile tmp = userProfiles.get("principalId", profile.getPrincipalId());
	        String tags = (String)state.get("tags");
	    	
	        state.put("principalId", profile.getPrincipalId());
	        if( tags == null ) {
	            tags = "";
	        }
	        else {
                tags = tags.trim().toLowerCase();
                if( !tags.startsWith(",") ) {
                    tags = ("," + tags);
                }
                if( !tags.endsWith(",") ) {
                    tags = (tags + ",");
                }
	        }
	        state.put("tags", tags);
	        if( tmp == null ) {
	    		userProfiles.create(xaction, state);
	    	}
	    	else {
				// For an existing row the values pass through a Memento of the profile. Its
				// resulting state is what update writes, and that state is loaded back into the
				// profile before the profile is invalidated.
				Memento<UserProfile> memento = new Memento<UserProfile>(profile);
				
				memento.save(state);
				state = memento.getState();
	    		userProfiles.update(xaction, profile, state);
				memento.load(state);
				profile.invalidate();
	    	}
	        xaction.commit();
	    }
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e.getMessage());
		}
	    finally {
	    	xaction.rollback();
	    }
	}
	
	public void update(Principal agent,Group target, Map<String,Object> state) throws DirectoryException, DataIntegrityException {
	    target.update(agent, state);
	}
	
    /**
     * All three flags are written every time, so any flag not passed as true is stored as false.
     * The row is created when the store has none for the group id and updated otherwise; the
     * created profile replaces prof only within this method.
     */
    public void update(Principal agent, GroupProfile prof, boolean admin, boolean notifications, boolean shared) throws DirectoryException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();
   
        state.put("groupId", prof.getGroupId());
        state.put("admin", Boolean.valueOf(admin));
        state.put("notifications", Boolean.valueOf(notifications));
        state.put("shared", Boolean.valueOf(shared));
        try {
	        if( groupProfiles.get("groupId", prof.getGroupId()) == null ) {
	            prof = groupProfiles.create(xaction, state);
	        }
	        else {
	            groupProfiles.update(xaction, prof, state);
	        }
            xaction.commit();
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			throw new DirectoryException(e);
		}
        finally {
            xaction.rollback();
        }
    }
	
	/**
	 * When state has no tags, the profile's current tags are kept. The principal is updated first,
	 * and then the profile is saved with only tags and principalId, which saveProfile normalises
	 * again.
	 */
	public void update(Principal agent, Principal target, Map<String,Object> state) throws DirectoryException {
	    HashMap<String,Object> ps = new HashMap<String,Object>();
	    String tags = (String)state.get("tags");
	    UserProfile profile = getUserProfile(target);
	    
	    if( tags == null ) {
	        tags = profile.getTags();
	    }
	    else {
	        if( !tags.startsWith(",") ) {
	            tags = ("," + tags);
	        }
	        if( !tags.endsWith(",") ) {
	            tags = (tags + ",");
	        }
	    }
	    target.update(agent, state);
	    ps.put("tags", tags);
	    ps.put("principalId", target.getSystemId());
	    saveProfile(agent, profile, ps);
	}
}
