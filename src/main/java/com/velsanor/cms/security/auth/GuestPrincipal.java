/*
 * Represents an anonymous visitor as a Principal with a generated system id, a fixed "Guest
 * Visitor" identity and an empty membership. The constructor draws sequence numbers until
 * SecurityFactory finds no principal with the candidate id. The getters return constants or the
 * creation time. Group, modify and remove calls throw DirectoryException, and password resets are
 * ignored. visit makes sure the client holds a session Token, and when none is found it adds a
 * VLTSID cookie scoped to the cookie domain of the resolved web address.
 */
package com.velsanor.cms.security.auth;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Sequencer;

public class GuestPrincipal implements Principal {
    static private final Logger logger = Logger.getLogger(GuestPrincipal.class);

    static private final long serialVersionUID = 1240889366772083418L;

    /**
     * Set once at construction and also reported as the last-modified time, since a guest never
     * changes.
     */
    private long       created    = System.currentTimeMillis();    
    private Identity   identity   = null;
    private Membership membership = null;
    private String     userId     = null;
    
    /**
     * An anonymous user of the CMS.
     */
    public GuestPrincipal() {
        identity = new Identity();
        identity.setFirstName("Guest");
        identity.setLastName("Visitor");
        // A null group collection gives an empty membership, and because isRegistered returns
        // false, Membership.update never persists it.
        membership = new Membership(this, null);
        Principal p = null;
        try {
            // Redraws until the lookup returns null, so the id never matches an existing
            // principal; if "--gp--42" is taken, the next sequence value is tried.
            do {
                long id = Sequencer.getInstance(GuestPrincipal.class.getName() + ".systemId").next();
                
                userId = "--gp--" + id;
                p = SecurityFactory.getInstance().getPrincipalBySystemId(userId);
            } while( p != null );
        } catch( PersistenceException e ) {
            e.printStackTrace();
            // This fallback uses the current millisecond time and is not checked for uniqueness;
            // any other exception leaves userId as last assigned, or null if no id was drawn.
            userId = "--gp--" + System.currentTimeMillis();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Requires the exact same runtime class name, so a subclass instance never equals a
        // GuestPrincipal.
        if( !ob.getClass().getName().equals(this.getClass().getName()) ) {
            return false;
        }
        GuestPrincipal other = (GuestPrincipal)ob;
            
        // Equality rests only on the generated id, matching hashCode.
        return other.userId.equals(userId);
    }

    public long getCreated() {
        return created;
    }

    public Principal getCreatedBy() {
        return null;
    }

    public Date getCreatedDate() {
        return new Date(getCreated());
    }
    
    public Identity getIdentity() {
        return identity;
    }
    
    public long getLastLogin() throws DirectoryException {
        return 0L;
    }

    public Date getLastLoginDate() throws DirectoryException {
        return null;
    }
    
    public long getLastModified() {
        return created;
    }
    
    public Principal getLastModifiedBy() {
        return null;
    }
    
    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }
    
    public Membership getMembership() {
        return membership;
    }    

    /**
     * Nickname, system id and user id are all the same generated "--gp--" id.
     */
    public String getNickname() {
        return userId;
    }

    public String getSystemId() {
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    public int hashCode() {
        return userId.hashCode();
    }
    
    public boolean isActive() {
        return true;
    }

    public boolean isPasswordChangeRequired() {
        return false;
    }
    
    public boolean isRegistered() {
        return false;
    }

    public boolean isRemoveable() throws DirectoryException {
        return false;
    }
    
    public void join(Group g) throws DirectoryException {
        throw new DirectoryException("Guests cannot join groups.");
    }
    
    public void remove(Principal agent) throws DirectoryException {
        throw new DirectoryException("Illegal attempt to remove a guest principal.");
    }
    
    /**
     * Passes a null agent to update, which always throws.
     */
    public void modify(Map<String,Object> state) throws DirectoryException {
        update(null, state);
    }
    
    public void update(Principal agent, Map<String,Object> state) throws DirectoryException {
        throw new DirectoryException("Illegal attempt to modify a guest principal.");
    }
    
    /**
     * Ignored, so callers get no error and nothing changes.
     */
    public void resetPassword(char[] newpass, boolean pwcr) throws DirectoryException {
        // NO-OP
    }
    
    public boolean visit(HttpServletRequest req, HttpServletResponse resp) throws DirectoryException {
        if( logger.isDebugEnabled() ) {
            logger.debug("visit(req,resp) - enter");
        }
        try {
            Token token = Token.getToken(req, resp);
            
            // A cookie is issued only when the request carries no token; otherwise the method just
            // returns true.
            if( token == null ) {
                CMS cms = (CMS)req.getAttribute("com.velsanor.cms.cms");
                WebAddress address = null;
                Cookie cookie;
                
                token = Token.getInstance();
                if( cms != null ) {
                    address = cms.getAddress();
                }
                // The address comes first from the CMS request attribute, then from a lookup of
                // the Host header, and finally from the default application's main address.
                if(  address == null ) {
                    String host = req.getHeader("Host");
                    
                    if( host == null ) {
                        address = Simplicis.getInstance().getDefaultApplication().getMainAddress();
                    }
                    else {
                        // Strips a port, so "example.org:8080" becomes "example.org"; idx > 0
                        // leaves a header that starts with ":" unchanged.
                        int idx = host.indexOf(":");
                        
                        if( idx > 0 ) {
                            host = host.substring(0, idx);
                        }
                        try {
                        	address = ApplicationFactory.getInstance().getAddress(host);
                            if( address == null ) {
                                address = Simplicis.getInstance().getDefaultApplication().getMainAddress();
                            }
                        } catch ( PersistenceException e ) {
                            // A failed lookup falls back to the default address instead of failing
                            // the visit.
                            address = Simplicis.getInstance().getDefaultApplication().getMainAddress();
                        }
                    }
                }
                
                token = Token.getInstance();
                cookie = new Cookie("VLTSID", token.toString());
                // Lifetime comes from the global configuration, and path "/" sends the cookie with
                // every path on that domain.
                cookie.setMaxAge(Simplicis.getInstance().getCookieAge());
                cookie.setDomain(address.getCookieDomain());
                cookie.setPath("/");
                resp.addCookie(cookie);
            }
            return true;
            
        }
        finally {
            if( logger.isDebugEnabled() ) {
                logger.debug("visit(req,resp) - exit");
            }
        }
    }

    public String toString() {
        return getSystemId();
    }
}
