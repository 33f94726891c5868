/*
 * Creates or updates a user principal from a submitted form, sets its group memberships, and
 * emails login details or a new-registration notice. init reads controller parameters into fields
 * that execute uses later: SMTP host, subject, sender, the registration switch, default groups,
 * notification recipients and how %N is filled. validate converts single fields: passwords become
 * char arrays, a userInfo id becomes Media, and tags become a sorted comma-wrapped list.
 * validateAll then checks the password, old password and nickname together, normalises groups and
 * stores a filled Identity under "identity". authorize decides who may run the action, and execute
 * acts on the prepared form data.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.EmailException;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.CredentialException;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.security.auth.Token;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;

public class SavePrincipal extends GenericAction {
    static private final Logger logger = Logger.getLogger(SavePrincipal.class);

    /**
     * Default mail body, used when the form supplies no emailText; %N is replaced by the user id
     * (or the email address when emailNickname is set) and %P by the password.
     */
    static public final String EMAIL_TEXT = "Your temporary login information:\nNickname: %N\nPassword: %P\n";
    /**
     * Form field name of the repeated password; validate turns it into a char array, and
     * validateAll reads the same key when calling confirm.
     */
    static public final String CONFIRM    = "confirm";

    /**
     * True only when init read "allow-registration" as exactly "true"; it is the one way an
     * unauthenticated visitor passes authorize.
     */
    private boolean               allowRegistration = false;

    /**
     * Default groups from "default-group", which every newly created principal joins in execute;
     * execute iterates it without a null check, so init must run before execute.
     */
    private Collection<String>    groups        = null;
    private String                host          = null;
    /**
     * Recipients of the new-registration notice; the notice is skipped when this list is empty.
     */
    private Collection<String>    notifications = null;
    private String                sender        = null;
    private String                subject       = null;
    /**
     * When true, %N in the mail body receives the user's email address instead of the user id.
     */
    private boolean               emailNickname = false;

    public SavePrincipal() { super("systemId", Principal.class); }

    /**
     * Administrators of the chosen application always pass. Otherwise, an existing principal
     * (systemId present) may be edited only by an authenticated visitor representing it. A new
     * principal may be created only by an unauthenticated visitor, and only when registration is
     * enabled.
     */
    @Override
    public boolean authorize(CMS cms) {
        try {
            Number applicationId = (Number)cms.getFormData().get("application");
            // The application comes from the "application" form id, falling back to the Simplicis
            // default application when none is given.
            Application application = (applicationId == null ? Simplicis.getInstance().getApplication() : ApplicationFactory.getInstance().getApplication(applicationId.longValue()));

            if( cms.getVisitor().isAdmin(application) ) {
                return true;
            }
        }
        catch( PersistenceException e ) {
            // A lookup failure denies access outright instead of falling through to the systemId
            // checks.
            e.printStackTrace();
            return false;
        }

        String id = (String)cms.getFormData().get("systemId");

        if( id != null ) {
            if( !cms.getVisitor().isAuthenticated() ) {
                return false;
            }
            if( cms.getVisitor().isRepresenting(id) ) {
                return true;
            }
            return false;
        }
        // An authenticated non-admin submitting no systemId ends up here and is refused, so
        // logged-in users cannot create accounts through this path.
        if( !cms.getVisitor().isAuthenticated() && allowRegistration ) {
            return true;
        }
        return false;
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        try {
            Map<String,Object> state = cms.getUserForm().getData();
            Collection<String> grps = (Collection<String>)state.get("groups");
            String id = (String)state.get("systemId");
            // Starts true; cleared for self-registration (unauthenticated visitor) and when
            // visitors edit their own principal.
            boolean emailme = true;
            String emailText = (String)state.get("emailText");
            Boolean def = (Boolean)state.get("makeDefault");
            String password = null;
            char[] pw = null;

            Number applicationId = (Number)cms.getFormData().get("application");
            Application application = (applicationId == null ? Simplicis.getInstance().getApplication() : ApplicationFactory.getInstance().getApplication(applicationId.longValue()));
            // Computed once; only admins' submitted groups are applied further down.
            boolean admin = cms.getVisitor().isAdmin(application);
            Principal p;

            if( id == null ) {
                char[] tmp = (char[])state.get("password");
                String uid = (String)state.get("nickname");

                // An empty password array counts as none, so a random password is generated for
                // it.
                if( tmp != null && tmp.length < 1 ) {
                    tmp = null;
                }
                if( !cms.getVisitor().isAuthenticated() ) {
                    emailme = false;
                }
                // The form data goes to createPrincipal below, so this flag reaches the new
                // principal; it is cleared only when the typed password is accepted.
                cms.getFormData().put("passwordChangeRequired", Boolean.TRUE);
                logger.debug("Determining password for new user.");
                if( tmp != null ) {
                    // A typed password is adopted only for self-registering visitors and
                    // administrators; for an authenticated non-admin the change-required flag
                    // stays true.
                    if( !cms.getVisitor().isAuthenticated() || cms.getVisitor().isAdmin(application) ) {
                        cms.getFormData().put("passwordChangeRequired", Boolean.FALSE);
                        logger.debug("Using user-specified password.");
                        pw = tmp;
                        password = new String(pw);
                    }
                    if( !cms.getVisitor().isAuthenticated() ) {
                        String current = (String)state.get("tags");
                        String tags = cms.getVisitor().getTags();

                        // merge the submitted tags with the visitor's tags, keeping a single comma between them
                        if( current != null ) {
                            if( current.endsWith(",") ) {
                                if( tags.startsWith(",") ) {
                                    if( tags.length() == 1 ) {
                                        tags = current;
                                    }
                                    else {
                                        tags = current + tags.substring(1);
                                    }
                                }
                                else {
                                    tags = current + tags;
                                }
                            }
                            else {
                                if( tags.startsWith(",") ) {
                                    tags = current + tags;
                                }
                                else {
                                    tags = current + "," + tags;
                                }
                            }
                        }
                        state.put("tags", tags);
                    }
                }
                else {
                    Token token = Token.getInstance();

                    logger.debug("Assigning random password.");
                    // The random password comes from Token.toString() and is written back into the
                    // state under "password" as a char array.
                    pw = token.toString().toCharArray();
                    password = new String(pw);
                    state.put("password", pw);
                }
                if( logger.isDebugEnabled() ) {
                    logger.debug("Creating new user: " + cms.getFormData());
                }
                // The acting visitor's principal and the whole form data, including
                // passwordChangeRequired and identity, drive creation.
                p = SecurityFactory.getInstance().createPrincipal(cms.getVisitor().getPrincipal(), cms.getFormData());

                if( logger.isInfoEnabled() ) {
                    logger.info("NEW USER: " + p);
                }

                // Default group ids that resolve to no group are skipped silently.
                for( String g : groups ) {
                    Group group = SecurityFactory.getInstance().getGroupBySystemId(g);
                    if( group != null ) {
                        p.join(group);
                    }
                }
                // Self-registration with a typed password logs the visitor straight in with the
                // nickname; a login failure is only printed, and the account remains.
                if( !cms.getVisitor().isAuthenticated() && tmp != null ) {
                    try {
                        cms.getVisitor().authenticate(req, resp, uid, password.toCharArray());
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }                   
                }
                // Dropping the typed password here means it never goes into any mail.
                if( tmp != null ) {
                    password = null;
                }
            }
            else {
                char[] npw = null;

                // Key presence, not a non-null value, decides whether a new password was
                // submitted.
                if( cms.getFormData().containsKey("password") ) {
                    npw = (char[])cms.getFormData().get("password");
                    if( !cms.getVisitor().isRepresenting(id) ) { // only send the password when someone else changed it
                        pw = npw;
                        password = new String(pw);
                    }
                }
                p = SecurityFactory.getInstance().getPrincipalBySystemId(id);
                // Editing one's own principal never mails the password.
                if( p.equals(cms.getVisitor().getPrincipal()) ) {
                    emailme = false;
                }
                logger.debug("Modifying existing user.");
                // Profile fields are updated before any password change, so a rejected password
                // change still leaves the profile update applied.
                p.update(cms.getVisitor().getPrincipal(), cms.getFormData());

                if( npw != null ) {
                    char[] opw = (char[])cms.getFormData().get("opw");

                    // The change runs only with a non-empty old password; the last argument is
                    // true exactly when the visitor is not the owner (pw was set above).
                    if( opw != null && opw.length > 0 ) {
                        try {
                            SecurityFactory.getInstance().changePassword(cms.getVisitor().getPrincipal(), p, opw, npw, (pw != null));
                        }
                        catch( CredentialException e ) {
                            // Reports the credential failure type name when present, matching the
                            // names validateAll uses for password errors.
                            throw new ActionException(e.getType() != null ? e.getType().name() : e.getMessage());
                        }
                    }
                }
                // For admins, submitted groups replace the existing membership: it is cleared here
                // and refilled below; non-admin group submissions are ignored.
                if( grps != null && admin ) {
                    p.getMembership().clear();
                }
            }
            logger.debug("Adding groups: " + grps);
            if( grps != null && admin ) {
                for( String group : grps ) {
                    Group g = SecurityFactory.getInstance().getGroupBySystemId(group);

                    logger.debug("Adding: " + g);
                    if( g != null ) {
                        // The membership check prevents joining a group twice, for example a
                        // default group already joined during creation.
                        if( !p.getMembership().isMember(g) ) {
                            p.join(g);
                            logger.debug("Joined...");
                        }
                    }
                }
            }
            // With id null, emailme is false only for an unauthenticated visitor, so this notice
            // goes out only for self-registrations and to every configured recipient.
            if( id == null && !emailme && !notifications.isEmpty() ) {
                EmailMessage email = new EmailMessage(host);
                Identity ident = p.getIdentity();
                String txt = "A new user has registered:\n\tUser ID: " + p.getUserId() + "\n" +
                "\tFirst Name: " + ident.getFirstName() + "\n" +
                "\tLast Name: " + ident.getLastName() + "\n" +
                "\tCompany: " + ident.getCompany();
                
                email.send(cms, sender, "New Registration", txt, null, notifications);
            }
            if( password != null && emailme ) {
                EmailMessage email = new EmailMessage(host);
                Identity ident = p.getIdentity();                
                String addr = ident.getEmail();

                // The principal is already saved; the exception carries the temporary password so
                // the operator can pass it on.
                if( addr == null ) {
                    logger.debug("No email to send new user info to.");
                    throw new EmailException("The user was successfully created, however, no email address was provided for sending out the password to the user. Write down the following temporary password: " + password);
                }
                try {
                    ArrayList<String> who = new ArrayList<String>();
                    Collection<EmailMessage.Attachment> attachments = null;
                    String txt = emailText;
                    
                    if( txt == null ) {
                        txt = EMAIL_TEXT;
                    }
                    else if( def != null && def ) {
                        try {
                            String fname = Simplicis.getInstance().getDocumentRoot() + "/user.txt";
                            File file = new File(fname);
                            FileOutputStream out = new FileOutputStream(file);
                            OutputStreamWriter writer = new OutputStreamWriter(out);
                            
                            writer.write(txt, 0, txt.length());
                            writer.flush();
                            writer.close();
                        }
                        catch( IOException e ) {
                            e.printStackTrace();
                        }
                    }
                    // Example: "Nickname: %N" for user id u1 becomes "Nickname: u1", or the email
                    // address when emailNickname is set.
                    if( !emailNickname ) {
                        txt = txt.replace("%N", p.getUserId());
                    } else {
                        txt = txt.replace("%N", addr);
                    }
                    txt = txt.replace("%P", password);
                    // validate has already turned userInfo into Media; it is cached to a file, and
                    // that file is attached under the name plus its extension.
                    Media attachment = (Media)cms.getFormData().get("userInfo");
                    if( attachment != null ) {
                        attachment.cacheFile(false, false, 100);
                        EmailMessage.Attachment att = new EmailMessage.Attachment();
                        
                        att.dataSource = attachment.getFileName();
                        att.fileName = attachment.getName() + "." + attachment.getExtension();
                        attachments = new ArrayList<EmailMessage.Attachment>();
                        attachments.add(att);
                    }
                    logger.debug("Sending new user information.");
                    who.add(addr);
                    email.send(cms, sender, subject, txt, attachments, who);
                }
                catch( Exception e ) {
                    logger.debug(e);
                    e.printStackTrace();
                    throw new EmailException("The user was successfully created, however, the system failed to send the password out to the user. Write down the following temporary password: " + password);
                }
            }
        }
        finally {
            logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)");
        }
    }

    @Override
    public void init(ActionController ac) throws ServletException {
        // The SMTP host falls back to "localhost" when the parameter is absent.
        host = ac.getParameter("smtp-host");
        if( host == null ) {
            host = "localhost";
        }
        subject = ac.getParameter("email-subject");
        sender = ac.getParameter("email-sender");
        
        String tmp = ac.getParameter("allow-registration");

        allowRegistration = (tmp != null && tmp.equals("true"));
        groups = new ArrayList<String>();
        tmp = ac.getParameter("default-group");
        if( tmp != null ) {
            // Values are split on commas and trimmed; when the split yields no parts (a value made
            // only of commas) the whole trimmed value is added instead.
            String[] parts = tmp.split(",");
            
            if( parts.length < 1 ) {
                groups.add(tmp.trim());
            }
            else {
                for( String group : parts ) {
                    groups.add(group.trim());
                }
            }
        }
        // Always created, even with no parameter, so execute's isEmpty check finds an empty list
        // rather than null.
        notifications = new ArrayList<String>();
        tmp = ac.getParameter("notifications");
        if( tmp != null ) {
            String[] parts = tmp.split(",");
            
            if( parts.length < 1 ) {
                notifications.add(tmp.trim());
            }
            else {
                for( String e : parts ) {
                    notifications.add(e.trim());
                }
            }
        }
        tmp = ac.getParameter("email-nickname");
        if( tmp != null && tmp.equals("true") ) {
            emailNickname = true;
        }
    }

    @Override
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        String nom = field.getName();

        if( (nom.equals("password") || nom.equals("opw") || nom.equals(CONFIRM)) && val != null ) {
            return ((String)val).toCharArray();
        }
        else if( nom.equals("userInfo") && val != null ) {
            try {
                return MediaFactory.getInstance().getMedia(((Long)val).longValue());
            }
            catch( PersistenceException e ) {
                throw new ValidationException(e.getMessage());
            }            
        }
        else if( field.getName().equals("tags") ) {
            // Tag example: " B, a ,b," becomes ",a,b,": tags are trimmed and lowercased,
            // duplicates and blanks are dropped, and the TreeSet sorts them. A value with no
            // usable tag gives "".
            TreeSet<String> tokens = new TreeSet<String>();

            if( val == null ) {
                return "";
            }
            String[] tags = ((String)val).split(",");

            if( tags == null || tags.length < 1 ) {
                tags = new String[1];
                tags[0] = ((String)val); 
            }
            for( String tag : tags ) {
                tag = tag.trim().toLowerCase();
                if( tag.length() >= 1 ) {
                    tokens.add(tag);
                }
            }
            if( tokens.size() < 1 ) {
                return "";
            }
            StringBuffer tmp = new StringBuffer();
            
            tmp.append(",");
            for( String token : tokens ) {
                tmp.append(token);
                tmp.append(",");
            }
            return tmp.toString();
        }
        return val;
    }

    /**
     * Passes when both arrays are null; otherwise the lengths and every character must match, and
     * any difference, including just one side null, throws a password form error.
     */
    private void confirm(char[] first, char[] second) throws ValidationException {
        if( first == null && second == null ) {
            return;
        }
        if( first != null && second != null && (first.length == second.length) ) {
            boolean equal = true;

            for( int i=0; i<first.length; i++ ) {
                if( first[i] != second[i] ) {
                    equal = false;
                    break;
                }
            }
            if( equal ) {
                return;
            }
        }
        ValidationException e = new ValidationException();

        e.addFormError("password", "Passwords do not match.");
        throw e;
    }

    @Override
    public void validateAll(CMS cms) throws ValidationException {
        logger.debug("enter - validateAll(CMS)");
        try {
            char[] pw = (char[])cms.getFormData().get("password");
            char[] opw = (char[])cms.getFormData().get("opw");
            char[] tpw = (char[])cms.getFormData().get("confirm");
            ValidationException exception = new ValidationException();
            Identity ident = new Identity();
            Number applicationId = (Number)cms.getFormData().get("application");
    
            // Uses the default application id when the form names no application.
            if( applicationId == null ) {
                applicationId = Simplicis.getInstance().getApplication().getApplicationId();
            }
            Application application = ApplicationFactory.getInstance().getApplication(applicationId.longValue());
            String nn = (String)cms.getFormData().get("nickname");
            Principal p;

            // The checks below apply to the principal owning the submitted nickname, or to the
            // visitor's own principal when no nickname is given.
            if( nn == null ) {
                p = cms.getVisitor().getPrincipal();
            }
            else {
                p = SecurityFactory.getInstance().getPrincipalByUserId(nn);
            }
            if( pw != null ) {
                try {
                    // A copy is handed to the validator, so the array kept in the form data for
                    // execute is not the one the validator receives.
                    char[] pw2 = new char[pw.length];

                    System.arraycopy(pw, 0, pw2, 0, pw.length);
                    application.getAuthentication().validatePassword(p, pw2);
                }
                catch( DirectoryException e ) {
                    exception.addFormError("password", e.getMessage());                
                }
                catch( CredentialException e ) {
                    exception.addFormError("password", e.getType().name());                
                }
                // The match is checked only when a confirm value exists; a mismatch adds its own
                // message in place of confirm's.
                if( tpw != null ) {
                    try {
                        logger.debug("Confirming password match.");
                        confirm(pw, tpw);
                    }
                    catch( ValidationException e ) {
                        exception.addFormError("password", "Your password and confirm password entries do not match."); 
                    }
                }
            }
            // Changing the password of an existing record (systemId present) requires the old
            // password; a new record needs none.
            if( opw == null && pw != null && cms.getFormData().containsKey("systemId") ) {
                exception.addFormError("opw", "You must specify an old password when changing your password.");                
            }
            else if( opw != null && pw != null ) {
                try {
                    char[] opw2 = new char[opw.length];

                    System.arraycopy(opw, 0, opw2, 0, opw.length);
                    application.getAuthentication().validateOldPassword(p, opw2);
                }
                catch( DirectoryException e ) {
                    exception.addFormError("opw", e.getMessage());                
                }
            }
            // Example: a new user choosing a taken nickname fails because systemId is null;
            // editing record X with X's own nickname passes because the found principal is X.
            if( cms.getFormData().containsKey("nickname") ) {
                logger.debug("Verifying uniqueness of nickname."); 
                if( p != null ) {
                    String id = (String)cms.getFormData().get("systemId");

                    if( id == null || !id.equals(p.getSystemId()) ) {
                        exception.addFormError("nickname", "Someone has already chosen " + nn + " as their nickname.");
                    }
                }
            }
            // For a new record, an authenticated non-admin gets their own systemId, which turns
            // the request into an edit of their own principal; everyone else must supply a
            // nickname.
            if( !cms.getFormData().containsKey("systemId") ) {
                if( !cms.getVisitor().isAdmin(application) ) {
                    if( cms.getVisitor().isAuthenticated() ) {
                        logger.debug("User is not an admin of this application but is authenticated, setting the new user's ID to the current user's id."); 
                        cms.getFormData().put("systemId", cms.getVisitor().getSystemId());
                    }
                    else {
                        if( !cms.getFormData().containsKey("nickname") ) {
                            exception.addFormError("nickname", "You must specify a unique nickname.");
                        } 
                    }
                }
                else {
                    if( !cms.getFormData().containsKey("nickname") ) {
                        exception.addFormError("nickname", "You must specify a unique nickname.");
                    }
                }
            }
            logger.debug("Checking groups.");
            // A single group string becomes a one-element list and null becomes an empty list, so
            // execute can always cast groups to a Collection.
            if( cms.getFormData().containsKey("groups") ) {
                Object val = cms.getFormData().get("groups");

                logger.debug("Has Groups: " + val);
                if( val != null ) {
                    Collection<String> grps;

                    if( val instanceof Collection ) {
                        grps = (Collection<String>)val;
                    }
                    else {
                        grps = new ArrayList<String>();
                        grps.add((String)val);
                    }
                    cms.getFormData().put("groups", grps);
                }
                else {
                    cms.getFormData().put("groups", new ArrayList<String>());
                }
            }
            logger.debug("Populating identity object.");
            // The Identity is stored before it is filled; being the same object, it carries every
            // field set below, and only keys present in the form are copied.
            cms.getFormData().put("identity", ident); 
            if( cms.getFormData().containsKey("firstName") ) {
                ident.setFirstName((String)cms.getFormData().get("firstName"));
            }
            if( cms.getFormData().containsKey("lastName") ) {
                ident.setLastName((String)cms.getFormData().get("lastName"));
            }
            if( cms.getFormData().containsKey("email") ) {
                ident.setEmail((String)cms.getFormData().get("email"));
            }
            if( cms.getFormData().containsKey("webSite") ) {
                ident.setWebSite((String)cms.getFormData().get("webSite"));
            }
            if( cms.getFormData().containsKey("company") ) {
                ident.setCompany((String)cms.getFormData().get("company"));
            }
            if( cms.getFormData().containsKey("middleName") ) {
                ident.setMiddleName((String)cms.getFormData().get("middleName"));
            }
            if( cms.getFormData().containsKey("position") ) {
                ident.setPosition((String)cms.getFormData().get("position"));
            }
            if( cms.getFormData().containsKey("suffix") ) {
                ident.setSuffix((String)cms.getFormData().get("suffix"));
            }
            if( cms.getFormData().containsKey("title") ) {
                ident.setTitle((String)cms.getFormData().get("title"));
            }
            if( cms.getFormData().containsKey("locale") ) {
                ident.setLocale((Locale)cms.getFormData().get("locale"));
            }
            // An absent "active" field is stored as false.
            if( !cms.getFormData().containsKey("active") ) {
                cms.getFormData().put("active", false);
            }
            if( exception.hasErrors() ) {
                logger.debug(exception.getMessage());
                throw exception;
            }
        }
        catch( PersistenceException e ) {
            throw new ValidationException("--form--", e.getMessage());
        }
        finally {
            logger.debug("exit - validateAll(CMS)");
        }
    }
}
