package com.velsanor.cms.client.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.events.MailQueue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dasein.persist.PersistenceException;

/**
 * <p><code>EmailMessage</code> provides support for sending email from an
 * action. Emails may be sent with or without attachments, but an attachment
 * is limited to files on the server filesystem. There is no support for 
 * attaching URL-referenced files or other objects.</p>
 */
public class EmailMessage implements Serializable {
    /** The serial version ID for persistence */
    private static final long serialVersionUID = 3834024779467667257L;

    /**
     * An <code>Attachment</code> consists of a <code>dataSource</code> and a
     * <code>fileName</code>. The <code>dataSource</code> identifies a file on
     * the local filesystem while the <code>fileName</code> indicates to the
     * email recipient what the name of the file should be once written to the
     * client filesystem.
     */
    static public class Attachment {
        /**
         * Path on the local filesystem to the resource being identified.
         */
        public String dataSource = null;
        /**
         * Name of the file once written to the client.
         */
        public String fileName = null;
    }
    
    /**
     * Connection information for the SMTP server used to send the mail.
     */
    private Properties properties = new Properties();
    
    /**
     * Creates an email message using the specified SMTP server host.
     * @param host the SMTP server host
     */
    public EmailMessage(String host) {
        // Every mail Session built by this object uses only this host property. No port or
        // authentication is set here.
        this.properties.put("mail.smtp.host", host);
    }

    /**
     * Queues a message for later sending on behalf of the specified CMS client.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @throws PersistenceException an error occurred persisting the message to
     *                              the send queue
     * @throws EmailException an error occurred creating or sending the message
     */
    public void queue(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets) throws PersistenceException, EmailException {
        // No BCC list, so every target becomes a "to" recipient.
        queue(cms, sender, subject, message, attachments, targets, (Collection)null);
    }
    
    /**
     * Queues a message for sending to specified recipients.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @param bcc <code>true</code> if the <code>targets</code> array is to be
     *        processed as a BCC recipient list
     * @throws PersistenceException an error occurred persisting the message to
     *                              the send queue
     * @throws EmailException an error occurred creating or sending the message
     */
    public void queue(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets, boolean bcc) throws PersistenceException, EmailException {
        // When true, the targets go only to BCC and the "to" list stays empty.
        if( bcc ) {
            queue(cms, sender, subject, message, attachments, null, targets);
        }
        else {
            queue(cms, sender, subject, message, attachments, targets, (Collection)null);
        }
    }
    
    /**
     * Queues a message for sending to the specified "to" and "bcc" recipients.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @param bcc the email addresses of the BCC recipients
     * @throws PersistenceException an error occurred persisting the message to
     *                              the send queue
     * @throws EmailException an error occurred creating or sending the message
     */
    public void queue(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets, Collection bcc) throws PersistenceException, EmailException {
        // A null content type is later turned into "text/plain".
        queue(cms, sender, subject, message, attachments, targets, bcc, (String)null);
    }
    
    /**
     * Queues a message for later sending on behalf of the specified CMS client.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @param bcc BCC recipient list. If the bcc list is <code>null</code>,
     * 		  then all <code>targets</code> are "to" recipients. If the
     * 		  BCC list is specified, then the <code>targets</code> identify "to"
     * 		  recipients and the BCC list comprises the BCC recipient list.
     * @param contentType the MIME type of the message
     * @throws PersistenceException an error occurred persisting the message to
     *                              the send queue
     * @throws EmailException an error occurred creating or sending the message
     */
    public void queue(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets, Collection bcc, String contentType) throws PersistenceException, EmailException {
        try {
            // A fresh Session is built for each message from the same properties.
            Session session = Session.getInstance(properties, null);

            // Setting the system property mail.debug to "true" turns on JavaMail protocol output.
            if (System.getProperty("mail.debug") != null && System.getProperty("mail.debug").equals("true"))
              session.setDebug(true);
            
            MimeMessage msg = new MimeMessage(session);
            
            if( contentType == null ) {
                contentType = "text/plain";
            }
            
            // cms is used only when sender is null, so it may be null when a sender is given.
            if( sender == null ) {
                sender = cms.getVisitor().getEmail();
            }
            if( sender == null ) {
                throw new EmailException("No sender email address has been set.");
            }
            msg.setFrom(new InternetAddress(sender));
            
            if( targets != null ) {
                Iterator it = targets.iterator();
                while( it.hasNext() ) {
                    // Elements must be Strings. A malformed address throws an AddressException,
                    // which is a MessagingException and becomes an EmailException.
                    String addr = (String)it.next();
                    
                    msg.addRecipient(Message.RecipientType.TO, new InternetAddress(addr));
                }
            }
            
            if( bcc != null ) {      
                Iterator it = bcc.iterator();
                while( it.hasNext() ) {
                    String addr = (String)it.next();
                    
                    msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(addr));
                }
            }

            if( subject == null ) {
                msg.setSubject("[NO SUBJECT]");
            }
            else {
                msg.setSubject(subject);
            }
            
            // With attachments present, even an empty collection produces a multipart message
            // whose first part is the body. contentType then applies only to that body part.
            if( attachments != null ) {
                Multipart mp = new MimeMultipart();
                MimeBodyPart part = new MimeBodyPart();
                
                if( message == null ) {
                    part.setText("");
                }
                else {
                    part.setDataHandler(new DataHandler(message, contentType));
                }
                mp.addBodyPart(part);
                Iterator it = attachments.iterator();
                while( it.hasNext() ) {
                    // Elements must be Attachment instances; null entries are skipped.
                    Attachment att = (Attachment)it.next();
                    
                    if( att != null ) {
                        // The file is not read here; FileDataSource opens it only when the message
                        // content is written.
                        DataSource source = new FileDataSource(att.dataSource);
                    
                        part = new MimeBodyPart();
                        part.setDataHandler(new DataHandler(source));
                        part.setFileName(att.fileName);
                        mp.addBodyPart(part);
                    }
                }
                msg.setContent(mp);
            }
            else {
                if( message == null ) {
                    msg.setText("");
                }
                else {
                    msg.setText(message);
                }
                // setText sets "text/plain"; this header then replaces it. Any charset must be
                // part of contentType, e.g. "text/html; charset=UTF-8".
                msg.setHeader("Content-Type", contentType);
            }
            // Delivery is left to MailQueue. Only errors from building the message or from
            // MailQueue.send surface here.
            MailQueue.send(msg);
        }
        catch( SendFailedException e ) {
            // SendFailedException is a MessagingException, so both catches give the same
            // EmailException with only the message.
            throw new EmailException(e.getMessage());    
        }
        catch( MessagingException e ) {
            throw new EmailException(e.getMessage());    
        }
    }
    
    /**
     * Sends a message to the specified recipients.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @throws PersistenceException an error occurred while sending the message
     * @throws EmailException an error occurred creating or sending the message
     */
    public void send(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets) throws PersistenceException, EmailException {
        // No BCC list and the default "text/plain" content type.
        send(cms, sender, subject, message, attachments, targets, null, null);
    }
    
    /**
     * Sends a message to the specified recipients.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @param bcc <code>true</code> if the <code>targets</code> are to be
     *        treated as BCC recipients
     * @throws PersistenceException an error occurred while sending the message
     * @throws EmailException an error occurred creating or sending the message
     */
    public void send(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets, boolean bcc) throws PersistenceException, EmailException {
        if( bcc ) {
            // When bcc is true, all targets are blind copies and the "to" list stays empty.
            send(cms, sender, subject, message, attachments, null, targets, null);
        }
        else {
            send(cms, sender, subject, message, attachments, targets, null, null);
        }
    }
    
    /**
     * Sends a message to the specified recipients. The <code>targets</code>
     * are "to" recipients whose addresses are in plain view, while the
     * <code>bcc</code> recipients receive the message as blind copies.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @param bcc the email addresses of the BCC recipients
     * @throws PersistenceException an error occurred while sending the message
     * @throws EmailException an error occurred creating or sending the message
     */
    public void send(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets, Collection bcc) throws PersistenceException, EmailException {
        send(cms, sender, subject, message, attachments, targets, bcc, null);
    }
   
    /**
     * Sends a message to the specified recipients, where the message is identified
     * as a specifically typed MIME message.
     * @param cms the CMS client for which the message is being sent
     * @param sender the email address of the sender
     * @param subject the message subject
     * @param message the actual message
     * @param attachments file attachments sent with the message
     * @param targets the email addresses of the message recipients
     * @param bcc BCC recipient list. If the bcc list is <code>null</code>, then all <code>targets</code>
     * 	are "to" recipients. If the BCC list is specified, then the
     * 	<code>targets</code> identify "to" recipients and the BCC list comprises the BCC recipient
     *  list.
     * @param contentType the MIME type of the message
     * @throws PersistenceException an error occurred while sending the message
     * @throws EmailException an error occurred creating or sending the message
     */
    public void send(CMS cms, String sender, String subject, String message, Collection attachments, Collection targets, Collection bcc, String contentType) throws PersistenceException, EmailException {
        // Builds the same message as queue but delivers it synchronously, so SMTP failures reach
        // the caller.
        try {
            if( contentType == null ) {
                contentType = "text/plain";
            }
            Session session = Session.getInstance(properties, null);

            if (System.getProperty("mail.debug") != null && System.getProperty("mail.debug").equals("true"))
              session.setDebug(true);
            
            MimeMessage msg = new MimeMessage(session);
            
            if( sender == null ) {
                sender = cms.getVisitor().getEmail();
            }
            if( sender == null ) {
                throw new EmailException("No sender email address has been set.");
            }
            msg.setFrom(new InternetAddress(sender));
            
            if( targets != null ) {
                Iterator it = targets.iterator();
                
                while( it.hasNext() ) {
                    String addr = (String)it.next();
                    
                    msg.addRecipient(Message.RecipientType.TO, new InternetAddress(addr));
                }
            }
            if( subject == null ) {
                msg.setSubject("[NO SUBJECT]");
            }
            else {
                msg.setSubject(subject);
            }
	        if( bcc != null ) {                    
                Iterator it = bcc.iterator();
                
                while( it.hasNext() ) {
                    String addr = (String)it.next();
                    
                    msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(addr));
                }
	        
            }
            if( attachments != null ) {
                Multipart mp = new MimeMultipart();
                MimeBodyPart part = new MimeBodyPart();
                
                if( message == null ) {
                    part.setText("");
                }
                else {
                    part.setDataHandler(new DataHandler(message, contentType));
                }
                mp.addBodyPart(part);
                Iterator it = attachments.iterator();
                while( it.hasNext() ) {
                    Attachment att = (Attachment)it.next();
                    
                    if( att != null ) {
                        DataSource source = new FileDataSource(att.dataSource);
                    
                        part = new MimeBodyPart();
                        part.setDataHandler(new DataHandler(source));
                        part.setFileName(att.fileName);
                        mp.addBodyPart(part);
                    }
                }
                msg.setContent(mp);
            }
            else {
                if( message == null ) {
                    msg.setText("");
                }
                else {
                    msg.setText(message);
                }
                msg.setHeader("Content-Type", contentType);
            }
            // Connects to the configured SMTP host and blocks until the server accepts or rejects
            // the message.
            Transport.send(msg);
        }
        catch( SendFailedException e ) {
            // The stack trace goes to standard error before it is rethrown with only its message.
            e.printStackTrace();
            throw new EmailException(e.getMessage());    
        }
        catch( MessagingException e ) {
            e.printStackTrace();
            throw new EmailException(e.getMessage());    
        }
    }    
}
