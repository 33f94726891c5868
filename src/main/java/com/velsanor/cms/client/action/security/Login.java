/*
 * Logs a visitor in according to the form's "type", falling back to a configured default. OpenID
 * hands off to the security factory and returns its redirect. PASSWORD first tries authentication
 * from the request alone, then falls back to nickname and password. TWITTER passes the credentials
 * in an Authentication. init reads the controller's parameters to set the default type, groups,
 * the registration flag and the verification URL given to OpenID.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.ServletAction;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Authentication;
import com.velsanor.cms.security.auth.AuthenticationMethodException;
import com.velsanor.cms.usage.Preferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * Token management for logging people into the CMS system.
 */
public class Login implements ServletAction {
    static private Logger logger = Logger.getLogger(Login.class);
    
    private Authentication.Type defaultType = Authentication.Type.PASSWORD;
    private Collection<String> groups = null;
    private boolean register = false;
    /**
     * Names the controller whose local URL builds verifyUrl when no "verifyUrl" parameter is
     * given.
     */
    private String verifyAction = "login_verify";
    private String verifyUrl = null;
    
    
    public boolean authorize(CMS cms) {
        // Any visitor may attempt a login.
        return true;
    }

    /**
     * Left empty; the login work happens in executeWithRedirect.
     */
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {

    }
    
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        if( logger.isDebugEnabled() ) {
            logger.debug("enter - execute(cms, req, resp)");
        }
        try  {
            String nn = (String)cms.getFormData().get("nickname");
            // The password arrives as a char array because validate converted it.
            char[] pw = (char[])cms.getFormData().get("password");
            String tp = (String)cms.getFormData().get("type");
            Authentication.Type type = defaultType;
        
            // An explicit type must match an Authentication.Type constant name exactly; otherwise
            // the attempt is rejected with a message.
            if( tp != null ) {
                try {
                    type = Authentication.Type.valueOf(tp);
                }
                catch( IllegalArgumentException e ) {
                    throw new ActionException("Your login attempt failed. The login type you specified is not supported.");
                }
            }
            if( type.equals(Authentication.Type.OPEN_ID) ) {
                Map<String,Object> data = cms.getFormData();
                String openId = (String)data.get("openId");
                
                if( logger.isDebugEnabled() ) {
                    logger.debug("Authenticating OpenID: " + openId);
                }
                // OpenID returns straight away, so the remember-me preference below is not stored
                // on this path.
                return SecurityFactory.getInstance().authenticateWithRedirect(req, resp, new Authentication(openId, register, verifyUrl, Authentication.Type.OPEN_ID));
            }
            boolean auth = false;
            
            if( type.equals(Authentication.Type.PASSWORD) ) {
                try {
                    // The first attempt passes no credentials. An AuthenticationMethodException
                    // here switches to nickname and password.
                    auth = cms.getVisitor().authenticate(req, resp);
                }
                catch( AuthenticationMethodException e ) {
                    try {
                        if( logger.isDebugEnabled() ) {
                            logger.debug("Authenticating Password: " + nn);
                        }
                        auth = cms.getVisitor().authenticate(req, resp, nn, pw);
                    }
                    catch( AuthenticationMethodException e2 ) {
                        // A second failure is wrapped as a PersistenceException, so it bypasses
                        // the outer catch that turns method errors into ActionException.
                        throw new PersistenceException(e2);
                    }
                }
            }
            else if( type.equals(Authentication.Type.TWITTER) ) {
                if( logger.isDebugEnabled() ) {
                    logger.debug("Authenticating Twitter: " + nn);
                }
                auth = cms.getVisitor().authenticate(req, resp, new Authentication(nn, pw, register, groups, type));
            }
            // Any other type leaves auth false and ends in the failure message below.
            String rememberMe = (String)cms.getFormData().get("rememberMe");
            Preferences prefs = cms.getVisitor().getPreferences();
            
            // The preference is stored before the outcome is checked, so it is recorded even for a
            // failed login. Only the exact string "true" sets it to true.
            prefs.setPreference("rememberMe", Boolean.toString(rememberMe != null && rememberMe.equals("true")));
            if( !auth) {
                throw new ActionException("Your login attempt failed. Either the nickname you specified or the password you provided were incorrect.");
            }
        }
        catch( AuthenticationMethodException e ) {
            logger.warn(e.getMessage(), e);
            throw new ActionException(e.getMessage());
        }
        finally {
            if( logger.isDebugEnabled() ) {
                logger.debug("exit - execute(cms, req, resp)");
            }
        }
        // A successful password or Twitter login returns null.
        return null;
    }

    public void init(ActionController ac) {
        if( ac.getParameter("defaultType") != null ) {
            // A value that names no Authentication.Type throws during init.
            defaultType = Authentication.Type.valueOf(ac.getParameter("defaultType"));
        }
        if( ac.getParameter("groups") != null ) {
            String grps = ac.getParameter("groups");
            
            // Group names are split on commas without trimming, so "a, b" gives "a" and " b".
            groups = Arrays.asList(grps.split(","));
        }
        if( ac.getParameter("register") != null ) {
            register = Boolean.valueOf(ac.getParameter("register"));
        }
        if( ac.getParameter("verifyUrl") != null ) {
            // An explicit URL wins. Otherwise it is built from the default application's base URL
            // plus the verify controller's local URL. If that lookup fails, the error is logged
            // and verifyUrl stays null.
            verifyUrl = ac.getParameter("verifyUrl");
        }
        else {
            if( ac.getParameter("verifyAction") != null ) {
                verifyAction = ac.getParameter("verifyAction");
            }
            try {
                ActionController va = ActionFactory.getInstance().getAction(verifyAction);
                
                verifyUrl = Simplicis.getInstance().getDefaultApplication().getBaseUrl() + va.getLocalUrl();
            }
            catch( PersistenceException e ) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    
    public Object validate(CMS cms, ActionField field, Object val) {
        if( field.getName().equals("password") ) {
            // The password string is turned into a char array for the authenticate call above.
            return ((String)val).toCharArray();
        }
        return val;
    }

    public void validateAll(CMS cms) {
        
        
    }
}
