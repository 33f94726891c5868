/*
 * Resets a principal's password and optionally emails the new credentials to that principal.
 * validateAll turns an email-only request into a system ID and rejects configured demo accounts.
 * validate turns the submitted password into a char array, and execute then applies it, or a
 * generated token when none was given. init reads the SMTP host, sender, subject and feature
 * switches that authorize and execute consult. A failed or impossible notification is reported
 * through an EmailException whose text depends on whether the visitor is an administrator.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.EmailException;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.auth.CredentialException;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;

public class ResetPassword extends GenericAction {
    static private final Logger logger = Logger.getLogger(ResetPassword.class);
    
    /**
     * System IDs of demo accounts that validateAll refuses to reset; filled from the
     * comma-separated "demos" parameter.
     */
    private Collection<String> demos = new ArrayList<String>();
    private String             host  = null;
    /**
     * When true, authorize admits any visitor, not just administrators of the current application.
     */
    private boolean            openReset = false;
    /**
     * Null or "user@localhost" means the visitor's own address is used as the email sender.
     */
    private String             sender = null;
    private String             subject = null;
    /**
     * When true, the email shows the identity's email address as the user ID instead of the
     * principal's user ID.
     */
    private boolean            emailNickname = false;
    /**
     * Default for sending notifications; a "notify" form value overrides it per request.
     */
    private boolean            notifications = true;
    
    public ResetPassword() { super("systemId", Principal.class); }
    
    public Action getAction(CMS cms) { return Action.MODIFY; }
    
    /**
     * Open reset short-circuits the admin check; a PersistenceException while checking admin
     * status denies access.
     */
    public boolean authorize(CMS cms) {
        if( openReset ) {
            return true;
        }
        try {
            if( cms.getVisitor().isAdmin(cms.getApplication()) ) {
                return true;
            }
            else {
                return false;
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Looks up the target principal, sets the password and then notifies. Email problems are
     * raised only after the password has already changed, so an EmailException here means the
     * reset succeeded.
     */
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws EmailException, PersistenceException {
        char[] tmp = null;
        
        logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        try {
            // A null password here means the form supplied none, since validate keeps null as
            // null.
            char[] pw = (char[])cms.getFormData().get("password");
            String pid = (String)cms.getFormData().get("systemId");
            String nt = (String)cms.getFormData().get("notify");
            Exception exception = null;

            Principal p = SecurityFactory.getInstance().getPrincipalBySystemId(pid);

            if( p == null ) {
                logger.error("No principal found for " + pid + ".");
                // Unknown IDs are reported as PersistenceException so callers see one failure type
                // for lookup and credential errors.
                throw new PersistenceException("No principal with ID: " + pid);
            }
            Identity ident = p.getIdentity();
            // no password supplied: generate a temporary one
            if( pw == null ) {
                pw = Token.getInstance().toString().toCharArray();
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("Identity is " + ident);
            }
            // keep a copy of the password for the notification message
            tmp = new char[pw.length];
            // The copy is what the email and error messages print, and the finally block zeroes it
            // whatever happens.
            System.arraycopy(pw, 0, tmp, 0, pw.length);
            try {
                SecurityFactory.getInstance().changePassword(cms.getVisitor().getPrincipal(), p, pw, true);
            }
            catch( CredentialException e ) {
                // The credential error's type name is preferred as the message, falling back to
                // the exception text when the type is null.
                throw new PersistenceException(e.getType() != null ? e.getType().name() : e.getMessage());
            }
            logger.debug("Password set");
            boolean notify = notifications;
            
            if( nt != null ) {
                // Boolean.valueOf gives true only for "true" in any letter case, so any other
                // value, e.g. "yes", turns notifications off.
                notify = Boolean.valueOf(nt);
            }
            if( notify ) {
                logger.debug("Sending notifications.");
                if( ident.getEmail() != null ) {
                    String changer;
                    
                    if( sender == null || sender.equals("user@localhost") ) {
                        changer = cms.getVisitor().getEmail();
                    }
                    else {
                        changer = sender;
                    }
                    try {
                        ArrayList<String> who = new ArrayList<String>();
                        
                        who.add(ident.getEmail());
                        
                        // host is never null here because init defaults it to "localhost".
                        EmailMessage email = new EmailMessage(host);
                        
                        email.send(cms, changer, subject, "Your temporary login information:\nUser ID: " + (!emailNickname ? p.getUserId() : ident.getEmail()) + "\n" + "Password: " + String.valueOf(tmp) + "\n\n", null, who);
                        
                    }
                    catch( Exception e ) {
                        if( logger.isDebugEnabled() ) {
                            e.printStackTrace();
                        }
                        // The failure is kept rather than thrown so the checks below can choose a
                        // message fitting the visitor's role.
                        exception = e;
                    }
                }
                if( ident.getEmail() == null ) {
                    if( cms.getVisitor().isAdmin() ) {
                        // Administrators get the temporary password in the message so they can
                        // pass it on by hand; other visitors do not.
                        throw new EmailException("The password was successfully reset, however, no email address is set for that user. Write down the following temporary password: " + String.valueOf(tmp));
                    }
                    else {
                        throw new EmailException("Your password was successfully reset, however, there is no email address on record for you.");
                    }
                }
                else if( exception != null ) {
                    if( cms.getVisitor().isAdmin() ) {
                        throw new EmailException("The password was successfully reset, however, the system failed to send the password out to the user. Write down the following temporary password: " + String.valueOf(tmp));
                    }
                    else {
                        throw new EmailException("Your password was successfully reset, however, the system encountered an error sending the new password to your email account.");
                    }
                }
            }
            // Reached only when no EmailException was thrown above.
            cms.getFormData().remove("password");
        }
        finally {
            // wipe the password copy from memory
            if( tmp != null ) {
                for( int i=0; i<tmp.length; i++ ) {
                    tmp[i] = 0;
                }
            }
            logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)");
        }
    }
    
    public void init(ActionController ac) throws ServletException {
        // Missing parameters fall back to fixed defaults; parameters absent from the configuration
        // leave the field initializers in effect.
        String host = ac.getParameter("smtp-host");
        
        if( host == null ) {
            host = "localhost";
        }
        this.host = host;
        subject = ac.getParameter("email-subject");
        sender = ac.getParameter("email-sender");
        if( sender != null && sender.trim().length() < 1 ) {
            sender = null;
        }
        String tmp = ac.getParameter("open-reset");
        
        // Trimmed and case-insensitive, so " TRUE " enables open reset, whereas email-nickname
        // below needs exactly "true".
        if( tmp != null && tmp.trim().equalsIgnoreCase("true") ) {
            openReset = true;
        }
        tmp = ac.getParameter("demos");
        if( tmp != null ) {
            // Entries are not trimmed: "a, b" stores "a" and " b". Input with only commas, e.g.
            // ",", splits to zero entries, so the whole string is stored instead.
            String[] ids = tmp.split(",");
            
            if( ids.length < 1 ) {
                demos.add(tmp);
            }
            else {
                int i;
                
                for( i=0; i<ids.length; i++ ) {
                    demos.add(ids[i]);
                }
            }
        }
        tmp = ac.getParameter("email-nickname");
        if( tmp != null && tmp.equals("true") ) {
            emailNickname = true;
        }
        tmp = ac.getParameter("notifications");
        if( tmp != null ) {
            notifications = Boolean.valueOf(tmp);
        }
    }
    
    /**
     * Only the password field is converted, from String to char array so execute can zero its
     * copy; null stays null so execute generates a token.
     */
    public Object validate(CMS cms, ActionField field, Object val) {
        if( field.getName().equals("password") ) {
            if( val == null ) {
                return null;
            }
            return ((String)val).toCharArray();
        }
        return val;
    }
    
    public void validateAll(CMS cms) throws ValidationException {
        Map<String,Object> state = cms.getUserForm().getData();
        
        // An email given without a system ID is resolved to the matching principal, and that
        // principal's system ID is written back into the form data for execute.
        if( state.containsKey("email") && !state.containsKey("systemId") ) {
            String addr = (String)state.get("email");

            try {
                Principal p = SecurityFactory.getInstance().getPrincipalByEmail(addr);
                
                if( p == null ) {
                    throw new ValidationException("email", "No user exists with this email address.");
                }
                state.put("systemId", p.getSystemId());
            }
            catch( DirectoryException e ) {
                throw new ValidationException("email", e.getMessage());
            }
        }
        if( !state.containsKey("email") && !state.containsKey("systemId") ) {
            throw new ValidationException("--form--", "You must specify either a principal ID or email address.");
        }
        if( !demos.isEmpty() ) {
            String sid = (String)state.get("systemId");
            
            // Matching is exact, so IDs must appear in "demos" exactly as they are stored.
            if( demos.contains(sid) ) {
                throw new ValidationException("--form--", "You may not reset the password of a demo account.");
            }
        }
    }
}
