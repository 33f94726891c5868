/*
 * Turns a submitted form into an e-mail sent through the EmailMessage that init builds. init reads
 * the action parameters once: it expands the comma-separated targets into addresses, where group
 * system ids and '--all--' become member e-mails, and it fixes which form fields make up the body.
 * execute depends on the email object and the targets and fields collections that init fills, so
 * init must run first. execute picks recipients, works out the sender from form fields or the
 * signed-in visitor's identity, handles an optional receipt, and then either sends directly or
 * queues in batches of ten. validate cleans the name and email fields, and validateAll checks a
 * captcha answer when it is enabled.
 */
package com.velsanor.cms.client.action.xtra;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.EmailException;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.client.action.ServletAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.captcha.CaptchaFactory;
import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;

@SuppressWarnings("unchecked")
public class SendEmail implements ServletAction {
    static private final Logger logger = Logger.getLogger(SendEmail.class);
    /**
     * Set from the 'bcc' init parameter and passed unchanged to every send and queue call.
     */
    private boolean                       bcc                   = false;
    /**
     * When true and execute has a visitor address, the visitor either gets confirmationTxt as a
     * separate mail or is added to the recipients of the main message.
     */
    private boolean                       receipt               = false;
    /**
     * These three confirmation values are read only when receipt is on; otherwise they keep their
     * earlier values.
     */
    private String                        confirmationTxt       = null;
    private String                        confirmationSub       = null;
    private String                        confirmSender         = null;
    private boolean                       captcha               = false;
    /**
     * Built in init from the 'smtp-host' parameter and null until init runs.
     */
    private EmailMessage                  email                 = null;
    /**
     * Form field names copied into the body in this order; init falls back to the single field
     * 'message'.
     */
    private Collection                    messageFields         = new ArrayList();
    /**
     * Forces queueing even for ten or fewer recipients.
     */
    private boolean                       queue                 = false;
    /**
     * Read from the 'redirect' init parameter, with '/' when it is absent.
     */
    private String                        redirect              = null;
    /**
     * Addresses resolved in init and shared by every request; execute replaces its local reference
     * instead of adding to this list.
     */
    private Collection                    targets               = new ArrayList();
    
    public SendEmail() { super(); }
    
    /**
     * Any visitor may run this action.
     */
    public boolean authorize(CMS cms) { return true; }

    /**
     * Builds the recipients, the attachment, the sender and the body in that order, because the
     * receipt step can extend the recipient list before the send or queue decision counts it.
     */
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws EmailException, PersistenceException {
        logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        try { 
            String confSender, sender, name, tmp;
            StringBuffer msg = new StringBuffer();
            Collection attachments;
            // Starts as the shared init list and is later replaced, never added to, so the
            // configured targets stay the same across requests.
            Collection targetAddresses = targets;
            
            if( cms.getFormData().containsKey("page") && cms.getFormData().containsKey("attribute") ) {
            	if( logger.isDebugEnabled() ) {
            		logger.debug("Using target list from page " + cms.getFormData().get("page") );
            	}
            	String pageId = (String)cms.getFormData().get("page");             	
            	Page page = PageFactory.getInstance().getPage(Long.valueOf(pageId).longValue());
            	String tg = (String)page.getMetaData().get(cms.getFormData().get("attribute"));
            	if( tg != null ) {
            		String[] tgs = tg.split(",");
            		Collection targs = new ArrayList();
            		
            		for( String t : tgs ) {
            			targs.add(t.trim());
            		}
            		targetAddresses = targs;
            	}
            }
            if( logger.isDebugEnabled() ) { logger.debug("Executing with values " + cms.getFormData()); }
            try {
                String fname;
                File f;
                
                // The upload arrives as a File in the form data. A missing or zero-length file
                // means no attachment; otherwise its canonical path becomes the data source, and
                // 'attachment-fname' becomes the shown file name.
                f = (File)cms.getFormData().get("attachment");
                if( f != null && f.length() > 0 ) {
                    fname = f.getCanonicalPath();
                    if( fname != null ) {
                        EmailMessage.Attachment att = new EmailMessage.Attachment();
                        
                        att.dataSource = fname;
                        att.fileName = (String)cms.getFormData().get("attachment-fname");
                        attachments = new ArrayList();
                        attachments.add(att);
                    }
                    else { attachments = null; }
                }
                else { attachments = null; }
            }
            catch( IOException e ) { throw new EmailException("Could not access requested file."); }
            // getSafe keeps each form value on a single line before it is used in the sender or
            // the subject.
            name = (String)cms.getFormData().get("name");
            name = getSafe(name);
            String eaddr = (String)cms.getFormData().get("email");
            
            // sender stays null unless the signed-in identity branch below builds it.
            sender = null;
            eaddr = getSafe(eaddr);
            // With no 'name', the name comes from firstName plus lastName, for example 'Ann' and
            // 'Lee' give 'Ann Lee'. It becomes an empty string if only an address was given, and
            // otherwise comes from the signed-in visitor.
            if( name == null ) {
                name = (String)cms.getFormData().get("firstName");
                name = getSafe(name);
                if( name != null ) {
                    tmp = (String)cms.getFormData().get("lastName");
                    tmp = getSafe(tmp);
                    if( tmp != null ) { name = name + " " + tmp; }
                }
                else if( eaddr != null ) { name = ""; }
                else if( cms.getVisitor().isAuthenticated() ) {
                    Identity ident = cms.getVisitor().getIdentity();
                    
                    name = ident.getFirstName();
                    if( name != null ) {
                        sender = name;
                        name = ident.getLastName();
                        if( name != null ) { sender = sender + " " + name; }
                    }
                    eaddr = ident.getEmail();
                    if( eaddr == null ) {
                        sender = null;
                        name = "Unknown";
                        eaddr = "user@localhost";
                    }
                    else if( sender == null ) {
                        sender = eaddr;
                    }
                    else {
                        sender = "\"" + sender + "\" <" + eaddr + ">";
                    }
                }
            }
            else {
                if( sender == null ) {  sender = "\"" + name + "\" <" + eaddr + ">"; }
                else { sender = "\"" + sender + "\" <" + eaddr + ">"; }
            }            
            // With confirmation text, the visitor gets a separate message from confirmationSender
            // or the Unknown placeholder. Without it, the visitor is copied on the main message
            // through a fresh copy of the recipient list.
            if( receipt && eaddr != null ) {
                Collection confirmTarget = new ArrayList();
                
                confirmTarget.add(eaddr);
                if( confirmSender != null ) { confSender = confirmSender; }
                else { confSender = "\"Unknown\" <user@localhost>"; }
                if( confirmationTxt != null ) {
                    // The default subject is stored in the field, so later requests reuse it.
                    if( confirmationSub == null ) { confirmationSub = "Confirmation E-mail"; }
                    email.send(cms, confSender, confirmationSub, confirmationTxt, null, confirmTarget); 
                }
                else {
                    targetAddresses = new ArrayList(targetAddresses);
                    targetAddresses.add(eaddr);
                }
            }
            // Covers every path that built no sender, such as a form that supplied only firstName.
            if( sender == null ) { sender = "\"" + name + "\" <" + eaddr + ">"; }

            // Each configured field adds its name, a colon, a newline, its value and a blank line,
            // for example 'message:\nHello\n\n'.
            Iterator it = messageFields.iterator();
            String fname;
            
            while( it.hasNext() ) {
                fname = (String)it.next();
                msg.append(fname);
                msg.append(":\n");
                msg.append((String)cms.getFormData().get(fname));
                msg.append("\n\n");
            }
            // More than ten recipients always go through the queue, even when queue is off.
            if( queue || targetAddresses.size() > 10 ) {
                String subject = getSafe((String)cms.getFormData().get("subject"));
                
                // Ten or fewer recipients go out as one queued message.
                if( targetAddresses.size() < 11 ) { 
                	email.queue(cms, sender, subject, msg.toString(), attachments, targetAddresses, bcc); 
                }
                else {
                    // queue in batches of at most ten recipients
                    Iterator targs = targetAddresses.iterator();
                    String targ;
                    // current fills up to ten, is queued and then cleared, so 23 addresses give
                    // batches of 10, 10 and 3; the last partial batch is queued after the loop.
                    ArrayList current = new ArrayList();

                    while( targs.hasNext() ) {
                        targ = (String)targs.next();
                        current.add(targ);
                        if( current.size() > 9 ) {
                        	email.queue(cms, sender, subject, msg.toString(), attachments, current, bcc);
                            current.clear();
                        }
                    }
                    if( !current.isEmpty() ) { 
                    	email.queue(cms, sender, subject, msg.toString(), attachments, current, bcc); 
                    }
                }
            }
            else { 
            	// Ten or fewer recipients with queue off are sent at once.
            	email.send(cms, sender, getSafe((String)cms.getFormData().get("subject")), msg.toString(), attachments, targetAddresses, bcc);
            }
        }
        finally { logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)"); }
    }
    
    /**
     * Runs execute and returns null as its result.
     */
    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        execute(cms, req, resp);
        return null;
    }

    /**
     * Null passes through, and each CR or LF becomes a space, so 'Hi\r\nBcc: x' becomes 'Hi  Bcc:
     * x' on one line.
     */
    private String getSafe(String str) {
        if( str == null ) {
            return null;
        }
        return str.replace('\r', ' ').replace('\n', ' ');
    }
    
    /**
     * Clears both collections first, so a repeated call replaces the earlier targets and fields
     * instead of adding to them.
     */
    public void init(ActionController ac) throws ServletException {
        String tstr;
        
        messageFields.clear();
        targets.clear();
        email = new EmailMessage(ac.getParameter("smtp-host"));
        tstr = ac.getParameter("queue");
        // Each flag is true only for the text 'true' in any case; any other value, or no value,
        // gives false.
        queue = ( tstr != null && tstr.equalsIgnoreCase("true") );
        tstr = ac.getParameter("bcc");
        bcc = ( tstr != null && tstr.equalsIgnoreCase("true") ); 
        tstr = ac.getParameter("receipt");
        receipt = ( tstr != null && tstr.equalsIgnoreCase("true") );
        if( receipt ) {
            confirmationTxt = ac.getParameter("confirmationTxt");
            confirmationSub = ac.getParameter("confirmationSubject");
            confirmSender = ac.getParameter("confirmationSender");
        }
        // A missing 'targets' parameter stops initialisation with a ServletException.
        String targs = ac.getParameter("targets");
        if( targs == null ) {
            throw new ServletException("You must identify at least one target recipient for this servlet (init param 'targets', comma separated).");
        }
        String[] toks = targs.split(",");

        for( int i=0; i<toks.length; i++ ) {
        	String addr = toks[i].trim();

        	// A token without '@' is a group system id, or '--all--' for every principal, and each
        	// member whose identity has an e-mail is added. An unknown group or a
        	// DirectoryException adds nobody, and the check after the loop rejects a list that
        	// ends up empty.
        	if( addr.indexOf("@") == -1  ) {
        		AuthenticationFactory factory = Simplicis.getInstance().getApplication().getAuthentication();
        		Collection users;
        		
        		try {
        			if( addr.equals("--all--") ) {
        				users = factory.getPrincipals();
        			}
        			else {
        				Group g = factory.getGroupBySystemId(addr);
        				
        				if( g != null ) {
        					users = factory.getPrincipals(g);
        				}
        				else {
        					users = new ArrayList();
        				}
        			}
        		}
        		catch( DirectoryException e ) {
        			users = new ArrayList();
        		}
        		Iterator it = users.iterator();
        		
        		while( it.hasNext() ) {
        			Principal p = (Principal)it.next();
        			Identity ident = p.getIdentity();
        			
        			if( ident != null && ident.getEmail() != null ) {
        				targets.add(ident.getEmail());
        			}
        		}
        	}
        	else {
        		// A token containing '@' is taken as a literal address after trimming.
        		targets.add(addr);
        	}
        }
        // Fails when no token produced an address, for example when a named group has no members
        // with e-mail.
        if( targets.size() < 1 ) { 
            throw new ServletException("You must identify at least one target recipient for this servlet (init param 'targets', comma separated).");
        }
        redirect = ac.getParameter("redirect");
        if( redirect == null ) { redirect = "/"; } 
        String fields = ac.getParameter("fields");
        
        // A value such as 'name, phone, message' gives three trimmed field names.
        if( fields == null ) { messageFields.add("message"); }
        else {
            toks = fields.split(",");
            for( int i=0; i<toks.length; i++ ) {
                messageFields.add(toks[i].trim());
            }
            // A value like ',' splits into no tokens, so 'message' is used.
            if( messageFields.size() < 1 ) { messageFields.add("message"); }
        }
        tstr = ac.getParameter("captcha");
        // Boolean.valueOf is true only for 'true' in any case; when the parameter is absent,
        // captcha keeps its current value.
        if( tstr != null ) { captcha = Boolean.valueOf(tstr); }
    }
    
    /**
     * The name keeps letters, spaces, apostrophes and hyphens, turns tabs into spaces and drops
     * everything else, so "O'Neil <b>" becomes "O'Neil b". Other fields except email come back
     * unchanged.
     */
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        logger.debug("enter - validate(CMS, ActionField, Object)");
        try {
            if( logger.isDebugEnabled() ) { logger.debug("Validating " + field + " with value " + val); }
            if( field.getName().equals("name") ) {
                StringBuffer nom = new StringBuffer();
                String tmp = (String)val;
                char c;
                
                for( int i=0; i<tmp.length(); i++ ) {
                    c = tmp.charAt(i);
                    if( Character.isLetter(c) ) { nom.append(c); }
                    else if( c == ' ' || c == '\'' || c == '-' ) { nom.append(c); }
                    else if( c == '\t' ) { nom.append(' '); }
                }
                if( logger.isDebugEnabled() ) { logger.debug("Validated name: " + nom); }
                return nom.toString();
            }
            else if( field.getName().equals("email") ) {
                String tmp = (String)val;
                // An '@' must follow at least one character, so both '@x.org' and 'x.org' fail;
                // nothing else about the address is checked.
                int i = tmp.indexOf("@");
                
                if( i < 1 ) { throw new ValidationException("The email address you specified is not a valid Internet email address."); }
                if( logger.isDebugEnabled() ) { logger.debug("Validated email: " + tmp); }
                return tmp;
            }
            else {
                return val;
            }
        }
        finally { logger.debug("exit - validate(CMS, ActionField, Object)"); }
    }
    
    /**
     * Runs only when captcha is on. It sends the form's tokenKey and answer to CaptchaFactory; a
     * wrong answer becomes a form error on 'answer', and a PersistenceException becomes a
     * form-wide error.
     */
    public void validateAll(CMS cms) throws ValidationException {
        if( captcha ) {
            ValidationException exception = new ValidationException();
            Map<String,Object> state = cms.getFormData();
            String tk = (String)state.get("tokenKey");
            String ans = (String)state.get("answer");
            
            try { if( !CaptchaFactory.getInstance().validateResponse(tk, ans) ) { exception.addFormError("answer", "Please answer the question correctly." ); } }
            catch( PersistenceException e ) { throw new ValidationException("--form--", e.getMessage()); }
            if( exception.hasErrors() ) { throw exception; }
        }
    }
}
