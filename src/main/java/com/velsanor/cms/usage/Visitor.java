/*
 * Tracks one person across requests: the system id of the recognised principal, whether that
 * principal is authenticated, a sliding one-hour timeout and lazily loaded preferences. The
 * principal object is not held; getPrincipal resolves the id through SecurityFactory on every call
 * and falls back to a per-visitor guest. On success, each authenticate variant switches the id,
 * tells the UserSession once, restarts the timeout, reloads preferences for the new id and merges
 * in those held before login. visit is the per-request step that expires, re-detects and
 * periodically re-checks the principal, writes the id cookie and forwards the visit to the
 * principal.
 */
package com.velsanor.cms.usage;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Authentication;
import com.velsanor.cms.security.auth.AuthenticationMethodException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.GuestPrincipal;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.UserSession;
import com.velsanor.cms.style.Theme;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;

/**
 * <p>Represents a remote person browsing the site. In some cases, this
 * may also be a logged in CMS user. A visitor's authenticated
 * status is tracked throughout a session, so that a visitor is automatically
 * re-authenticated for their duration in the session.</p>
 */
public class Visitor implements Serializable {
    static private final long serialVersionUID = 4548866801685266870L;
    
    static private final Logger logger = Logger.getLogger(Visitor.class);
    
    static public Visitor getInstance(HttpServletRequest req, HttpServletResponse resp) {
        return new Visitor(req, resp);
    }
    
    /**
     * One hour in milliseconds (1000 × 60 × 60 = 3,600,000); each qualifying request pushes
     * timeout this far ahead.
     */
    public final static long TIMEOUT = 1000L*60L*60L;
    
    private boolean authenticated = false;
    private Number clipboard = null;
    /**
     * Fallback principal returned whenever no active principal can be resolved; its membership is
     * used for every unauthenticated check.
     */
    private Principal guest = null;
    private Preferences preferences = null;
    /**
     * System id of the recognised principal. It can be set while authenticated is false, for
     * example when the request identifies a user who is not logged in.
     */
    private String     principal = null;
    /**
     * Absolute expiry time in milliseconds; isStale and visit compare the current time against it.
     */
    private long       timeout = 0L;
    /**
     * Time after which visit must look the principal up again. Because the field is transient, it
     * is 0 after deserialization, which forces that lookup on the next visit.
     */
    private transient long recheck = 0L;
    
    private Visitor(HttpServletRequest req, HttpServletResponse resp) {
        logger.debug("enter - Visitor(HttpServletRequest,HttpServletResponse)");
        try {
            // The timeout is set first, so a visitor built from a request is not stale at once.
            timeout = System.currentTimeMillis() + TIMEOUT;
            guest = new GuestPrincipal();
        
            try {
                Principal p = SecurityFactory.getInstance().getPrincipal(req, resp);

                if( logger.isDebugEnabled() ) {
                    logger.debug("Found: " + p);
                }
                // A recognised principal is remembered by id even when not authenticated;
                // authenticated is set only if SecurityFactory confirms the principal for this
                // request.
                if( p != null ) {
                    principal = p.getSystemId();
                    if( SecurityFactory.getInstance().isAuthenticated(p, req) ) {
                        logger.debug("Principal is pre-authenticated.");
                        authenticated = true;
                    }
                }
            }
            catch( DirectoryException e ) {
                e.printStackTrace();
            }
        }
        finally {
            logger.debug("exit - Visitor(HttpServletRequest,HttpServletResponse)");
        }
    }
    
    public synchronized boolean authenticate(HttpServletRequest req, HttpServletResponse resp) throws PersistenceException, AuthenticationMethodException {
        logger.debug("enter - authenticate(HttpServletRequest, HttpServletResponse)");
        try {
            // Preferences are captured before login, so the settings chosen while anonymous can be
            // merged into the logged-in user's set afterwards.
            Preferences start = getPreferences();
            Principal current = getPrincipal();
        
            Principal auth = SecurityFactory.getInstance().authenticate(req, resp);
        
            if( auth != null && logger.isInfoEnabled() ) {
                logger.info("LOGIN - " + auth);
            }
            else if( auth == null && logger.isEnabledFor(Priority.WARN) ) {
                logger.warn("LOGIN FAILURE - " + current);
            }
            if( auth != null ) {
                CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");

                principal = auth.getSystemId();
                // Clearing the cache makes getPreferences reload the preferences for the new
                // principal id.
                preferences = null;
                // An already authenticated visitor skips the session notification and keeps its
                // timeout. If no UserSession is found, authenticated stays false, so the reload
                // below takes the guest path of PreferencesFactory and returns an empty in-memory
                // set.
                if( !authenticated ) {
                    UserSession us = SessionFactory.getInstance().getSession(cms, req, resp);

                    if( us != null ) {
                        us.login(auth);
                        authenticated = true;
                        timeout = System.currentTimeMillis() + TIMEOUT;
                    }
                }
                getPreferences().learn(start);
            }
            return (auth != null);
        }
        finally {
            logger.debug("exit - authenticate(HttpServletRequest, HttpServletResponse)");
        }
    }
    
    /**
     * Password login with uid conversion enabled.
     */
    public synchronized boolean authenticate(HttpServletRequest req, HttpServletResponse resp, String uid, char[] pw) throws PersistenceException, AuthenticationMethodException {
        return authenticate(req, resp, uid, pw, true);
    }
    
    public synchronized boolean authenticate(HttpServletRequest req, HttpServletResponse resp, String uid, char[] pw, boolean convertUid) throws PersistenceException, AuthenticationMethodException {
        return authenticate(req, resp, new Authentication(uid, pw, convertUid, Authentication.Type.PASSWORD));
    }
    
    public synchronized boolean authenticate(HttpServletRequest req, HttpServletResponse resp, Authentication auth) throws PersistenceException, AuthenticationMethodException {
        logger.debug("enter - authenticate(req, resp, auth)");
        try {
            Preferences start = getPreferences();
            // Captured before the state is cleared, so a failure can still be logged against the
            // earlier principal.
            Principal current = getPrincipal();
        
            // Unlike the request-only overload, an existing login is dropped first. A successful
            // attempt therefore always reaches the session notification, and a failed one leaves
            // the visitor unauthenticated, with preferences reloaded lazily.
            if( authenticated ) {
                principal = null;
                authenticated = false;
            }
            preferences = null;
        
            if( logger.isDebugEnabled() ) {
                logger.debug("Authenticating: " + current);
            }
            Principal ath = SecurityFactory.getInstance().authenticate(req, resp, auth);
        
            if( ath != null && logger.isInfoEnabled() ) {
                logger.info("LOGIN - " + ath);
            }
            if( ath == null && logger.isEnabledFor(Priority.WARN) ) {
                logger.warn("LOGIN FAILURE - " + current);
            }
            if( ath != null ) {
                CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");

                principal = ath.getSystemId();
                if( !authenticated ) {
                    UserSession us = SessionFactory.getInstance().getSession(cms, req, resp);
                    
                    if( us != null ) {
                        us.login(ath);
                        authenticated = true;
                        timeout = System.currentTimeMillis() + TIMEOUT;
                    }
                }
                getPreferences().learn(start);
            }
            return (ath != null);
        }
        finally {
            logger.debug("exit - authenticate(HttpServletRequest, HttpServletResponse, String, String)");            
        }
    }
    
    public synchronized boolean verifyAuthentication(HttpServletRequest req, HttpServletResponse resp, boolean register, Collection<String> groups, Authentication.Type type) throws PersistenceException, AuthenticationMethodException {
        logger.debug("enter - verifyAuthentication(req, resp, register, groups)");
        try {
            Principal p = SecurityFactory.getInstance().verifyAuthentication(req, resp, register, groups, type);
            // Read after verification but before principal changes, so these still belong to the
            // pre-login identity.
            Preferences start = getPreferences();

            // On failure, nothing about the visitor changes.
            if( p == null ) {
                logger.warn("VERIFY OPENID - failure");
                return false;
            }
            if( logger.isInfoEnabled() ) {
                logger.info("VERIFY OPENID - success");
            }
            CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");

            principal = p.getSystemId();
            preferences = null;
            if( !authenticated ) {
                UserSession us = SessionFactory.getInstance().getSession(cms, req, resp);

                if( us != null ) {
                    us.login(p);
                    authenticated = true;
                    timeout = System.currentTimeMillis() + TIMEOUT;
                }
            }
            getPreferences().learn(start);
            return true;
        }
        finally {
            logger.debug("exit - verifyAuthentication(req, resp, register, groups)");
        }
    }
    
    /**
     * A null resource is always allowed, and an administrator of the resource's application
     * bypasses the access-control check. isAllowed performs the same check without that bypass and
     * without logging.
     */
    public synchronized boolean authorize(Action act, Resource rsc) throws PersistenceException {
        logger.debug("enter - authorize(Action, Resource)");
        try {
            if( logger.isDebugEnabled() ) {
                logger.debug("Authorizing [" + act + "] access to " + rsc + " for " + principal + ".");
            }
            if( rsc == null ) {
                return true;
            }
            Application app = rsc.getResourceApplication();
            Membership mbr = getMembership();
        
            if( isAdmin(app, mbr) ) {
                return true;
            }
        
            boolean auth = app.getAccessControl().isAllowed(mbr, act, rsc);

            if( auth ) {
                logger.debug("Access ALLOWED.");
            }
            else if( !act.equals(Action.MENU) ) {
                logger.warn("Access (" + act + ") DENIED.");
            }
            else {
                logger.debug("Access (" + act + ") DENIED.");
            }
            return auth;
        }
        finally {
            logger.debug("exit - authorize(Action, Resource)");
        }
    }
    
    public Number getClipboard() { 
        return clipboard; 
    }
    
    public String getEmail() { 
        return getIdentity().getEmail(); 
    }
    
    public String getFirstName() { 
        return getIdentity().getFirstName(); 
    }
    
    public synchronized Identity getIdentity() { 
        return getPrincipal().getIdentity(); 
    }
    
    public String getLastName() { 
        return getIdentity().getLastName(); 
    }
    
    public Locale getLocale() {
        return getPreferences().getLocale();
    }
    
    /**
     * An id that is recognised but not authenticated still gets the guest membership.
     */
    public Membership getMembership() {
        logger.debug("enter - getMembership()");
        try {
            if( !isAuthenticated() ) {
                return guest.getMembership();
            }
            return getPrincipal().getMembership();
        }
        finally {
            logger.debug("exit - getMembership()");
        }
    }
    
    public String getNickname() throws PersistenceException { 
        return getPrincipal().getUserId(); 
    }
    
    /**
     * Loaded once and cached; the authenticate methods and verifyAuthentication clear it, so the
     * next call loads the set for the current identity. Whether a persistent set is loaded depends
     * on isGuest at that moment.
     */
    public Preferences getPreferences() {
        if( preferences == null ) {
            preferences = PreferencesFactory.getInstance().getPreferences(this);
        }
        return preferences;
    }
    
    /**
     * Resolved from the stored id on every call. A missing id, an unknown or inactive principal,
     * or a PersistenceException all yield the guest.
     */
    public Principal getPrincipal() {
        logger.debug("enter - getPrincipal()");
        try {
            if( principal == null ) {
                return guest;
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("Getting " + principal + " from security factory.");
            }
            Principal p = SecurityFactory.getInstance().getPrincipalBySystemId(principal);

            if( logger.isDebugEnabled() ) {
                logger.debug("Got: " + p);
            }
            if( p == null || !p.isActive() ) {
                return guest;
            }
            return p;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return guest;
        }
        finally {
            logger.debug("exit - getPrincipal()");
        }
    }
    
    /**
     * Unlike isAuthenticated, this returns a recognised id even for a visitor who is not logged
     * in.
     */
    public String getSystemId() {
        if( principal == null ) {
            return guest.getSystemId();
        }
        return principal;
    }
    
    /**
     * Value of the last VLTTAG cookie seen by visit, used by getTags for unauthenticated visitors.
     * Because the field is transient, it is null after deserialization until visit reads that
     * cookie again.
     */
    private transient String lastCookieTag = "";
        
    /**
     * Name of the cookie that setCookies writes with the principal's system id.
     */
    public final static String CMS_USER_ID = "VLTCMSNN";
    
    /**
     * Authenticated visitors get tags from their stored user profile; others get the cookie value.
     */
    public String getTags() throws PersistenceException {
        if( isAuthenticated() ) {
            return SecurityFactory.getInstance().getUserProfile(getPrincipal()).getTags();
        }
        return lastCookieTag;
    }
    
    public Theme getTheme() {
        return null;
    }
    
    public String getWebSite() throws PersistenceException { 
        return getIdentity().getWebSite(); 
    }
    
    public synchronized boolean isAllowed(Action act, Resource rsc) throws PersistenceException {
        if( rsc == null ) {
            return true;
        }
        Application app = rsc.getResourceApplication();
        
        return app.getAccessControl().isAllowed(getMembership(), act, rsc);
    }
    
    /**
     * True when any group in the current membership is an admin group according to
     * SecurityFactory; a PersistenceException is printed and answers false.
     */
    public synchronized boolean isAdmin() {
        try {
            Membership mbr = getMembership();
            Iterator groups = mbr.getGroups().iterator();
            Group group;
        
            while( groups.hasNext() ) {
                group = (Group)groups.next();
                if( SecurityFactory.getInstance().isAdmin(group) ) {
                    return true;
                }
            }
            return false;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    public synchronized boolean isAdmin(Application app) throws PersistenceException {
        return SecurityFactory.getInstance().isAdmin(getMembership(), app);
    }
    
    /**
     * Checks the given membership, not the visitor's own.
     */
    public synchronized boolean isAdmin(Application app, Membership mbr) throws PersistenceException {
        return SecurityFactory.getInstance().isAdmin(mbr, app);
    }
    
    public synchronized boolean isAuthenticated() {
        return authenticated;
    }
    
    public synchronized boolean isGuest() {
        return !isAuthenticated();
    }
    
    public synchronized boolean isPasswordChangeRequired() throws PersistenceException {
        return (isAuthenticated() && getPrincipal().isPasswordChangeRequired());
    }
    
    /**
     * Depends on the recognised id rather than the authenticated flag, so a user who is recognised
     * but not logged in can count as registered.
     */
    public synchronized boolean isRegistered() throws PersistenceException {
        return (principal != null && getPrincipal().isRegistered());
    }
    
    public boolean isRepresenting(String sid) {
        return (principal != null && sid.equals(principal));
    }
    
    /**
     * Logout sets timeout to 0, which makes this true immediately.
     */
    public boolean isStale() {
        return (System.currentTimeMillis() >= timeout);
    }
    
    /**
     * Does nothing unless authenticated. Resetting recheck to 0 forces visit to look the principal
     * up again on the next request, and timeout 0 marks the visitor stale.
     */
    public synchronized void logout(HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        logger.debug("enter - logout()");
        try {
            CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");
        
            if( !authenticated ) {
                return;
            }
            recheck = 0L;
            SecurityFactory.getInstance().logout(req, resp);
            authenticated = false;
            if( logger.isInfoEnabled() ) {
                logger.info("LOGOUT - " + principal);
            }
            principal = null;
        
            UserSession us = SessionFactory.getInstance().getSession(cms, req, resp);
        
            if( us != null ) {
                us.logout();
            }
            timeout = 0L;
        }
        finally {
            logger.debug("exit - logout()");
        }
    }
        
    public void setClipboard(Number id) { 
        clipboard = id; 
    }
    
    /**
     * Writes nothing for an unrecognised visitor. The cookie lasts for the configured cookie age
     * and applies to the whole site path.
     */
    public void setCookies(HttpServletRequest req, HttpServletResponse resp) {
        logger.debug("enter - setCookies(req, resp)");
        try {
            if( principal != null ) {
                int age = Simplicis.getInstance().getCookieAge();
                Cookie cookie = new Cookie(CMS_USER_ID, principal);

                cookie.setMaxAge(age);
                cookie.setPath("/");
                resp.addCookie(cookie);
            }
        }
        finally {
            logger.debug("exit - setCookies(req, resp)");
        }
    }
    
    public synchronized void setLocale(Locale loc) throws DirectoryException {
        getPreferences().setLocale(loc);
    }

    public synchronized void visit(HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        visit(req, resp, null);
    }
    
    /**
     * Runs on each request in five stages: expire or extend the login, re-detect a login for an
     * unauthenticated visitor, honour a reauth request parameter, re-check the principal at most
     * once a minute, and read the tag cookie.
     */
    public synchronized void visit(HttpServletRequest req, HttpServletResponse resp, Page page) throws PersistenceException {
        if( logger.isDebugEnabled() ) {
            logger.debug("enter - visit(req, resp, page)");
            logger.debug(req.getRequestURI() + " = " + (page != null ? page.getContentId() : " no page"));
        }
        try {
            long now = System.currentTimeMillis();
            boolean wasAuth = authenticated;
        
            // Once expired, an authenticated visitor is logged out of SecurityFactory (if it still
            // reports the login) and cleared. An expired guest keeps the old timeout, so this
            // branch repeats on each request until a login is detected.
            if( now >= timeout ) {
                logger.debug("Session timed out, making sure this visitor is no longer authenticated.");
                if( authenticated ) {
                    logger.debug("Authenticated, logging out.");
                    if( principal != null && SecurityFactory.getInstance().isAuthenticated(getPrincipal(), req) ) {
                        SecurityFactory.getInstance().logout(req, resp);
                    }
                    authenticated = false;
                    principal = null;
                }
            }
            else {
                // Sliding window: any request before expiry extends the login by another hour.
                timeout = now + TIMEOUT;
            }
            // A principal that SecurityFactory reports as authenticated for this request is
            // adopted here, but the session is not notified. wasAuth still holds the state on
            // entry, so the recheck stage below sends that notification when it runs.
            if( !authenticated ) {
                logger.debug("Looking up principal for unauthenticated visitor.");
                Principal p = SecurityFactory.getInstance().getPrincipal(req, resp);
            
                if( logger.isDebugEnabled() ) {
                    logger.debug("Found: " + p);
                }
                if( p != null && SecurityFactory.getInstance().isAuthenticated(p, req) ) {
                    logger.debug("Principal is actually authenticated.");
                    authenticated = true;
                    principal = p.getSystemId();
                    timeout = System.currentTimeMillis() + TIMEOUT;
                }
            }
            // Within the one-minute window, a reauth=true parameter (case-insensitive) resets
            // recheck to 0, which forces the lookup below on this request.
            if( now < recheck ) {
                logger.debug("Checking for re-auth.");
                String tmp = req.getParameter("reauth");
            
                if( tmp != null && tmp.equalsIgnoreCase("true") ) {
                    logger.debug("Re-auth required.");
                    recheck = 0L;
                }
            }
            // Runs when no id is known or the window has passed. With recheck 0, as after logout,
            // deserialization or a reauth request, any current time qualifies. Each run sets the
            // next check one minute ahead (now + 60,000 ms).
            if( principal == null || now >= recheck ) {
                recheck = now + 1000L*60L;
                logger.debug("Looking up principal (2).");
                Principal p = SecurityFactory.getInstance().getPrincipal(req, resp);
                            
                if( logger.isDebugEnabled() ) {
                    logger.debug("Found principal (2): " + p);
                }
                if( p != null ) {
                    logger.debug("Checking if authenticated.");
                    if( SecurityFactory.getInstance().isAuthenticated(p, req) ) {
                        logger.debug("Is authenticated, checking if session needs notification.");
                        // The session is told about the login only when the visitor was not
                        // authenticated on entry to this call.
                        if( !wasAuth ) {
                            CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");
                            UserSession us = SessionFactory.getInstance().getSession(cms, page, req, resp);

                            if( us != null ) {
                                logger.debug("Re-notifying session of login.");
                                us.login(p);
                            }
                        }
                    }
                    // The id is kept even when SecurityFactory does not confirm authentication; in
                    // that case the authenticated flag is left as it is.
                    principal = p.getSystemId();
                }
                else {
                    // The request no longer identifies anyone, so the visitor reverts to a guest.
                    principal = null;
                    authenticated = false;
                }
            
                logger.debug("Setting cookies.");
                setCookies(req, resp);
                logger.debug("Cookies set.");
            }
            if (logger.isDebugEnabled())
            logger.debug("Checking tags...");
            if( req != null ) {
                Cookie[] cookies = req.getCookies();
                if( cookies != null ) {
                    // If several VLTTAG cookies are present, the last one in the array wins.
                    for( Cookie cookie : cookies ) {
                        if( cookie != null ) {
                            String nom = cookie.getName();
                            if( nom != null && nom.equals("VLTTAG") ) { 
                                lastCookieTag = cookie.getValue();
                            }
                        }
                }
            }
        }
            if( logger.isDebugEnabled() ) {
                logger.debug("Visiting principal: " + principal);
            }
        
            // Forwards to the resolved principal, which is the guest when the id cannot be
            // resolved.
            getPrincipal().visit(req, resp);
        }
        finally {
            if( logger.isDebugEnabled() ) {
                logger.debug("exit - visit(HttpServletRequest, HttpServletResponse)");
            }
        }
    }
}
