/*
 * Uploads a file into a forum, optionally inside a folder, then e-mails a notice to the addresses
 * listed in the forum's metadata. init builds the mail sender once. validate swaps the forumId for
 * the loaded Page. validateAll derives the stored name and extension, plus a default expiration,
 * from the uploaded file name. authorize requires READ on the forum and a parent folder from that
 * same forum. executeWithRedirect uploads in one transaction and sends notices only after the
 * commit.
 */
package com.velsanor.cms.share.action;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.share.ExtranetFactory;
import com.velsanor.cms.share.SharedFile;
import com.velsanor.cms.share.SharedFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>Uploads a file into the extranet.</p>
 */
public class UploadFile extends GenericAction {
    /**
     * Mail sender built by init from the configured SMTP host and shared by every upload this
     * action handles.
     */
    private EmailMessage email = null;
    /**
     * Optional subject taken from the "email-subject" parameter; when it is null, each upload
     * builds its subject from the forum title.
     */
    private String       subject = null;

    /**
     * Constructs a new file upload action.
     */
    public UploadFile() { super("fileId", SharedFile.class); }

    public boolean authorize(CMS cms) {
        Map state = cms.getUserForm().getData();

        if( cms.getVisitor().isGuest() ) {
            return false;
        }
        // validate returns the loaded Page in place of the numeric id, and executeWithRedirect
        // reads a Page from this key, so the value here may be either type.
        Object ob = state.get("forumId");
        try {
            Page forum;

            if( ob instanceof Page ) {
                forum = (Page)ob;
            }
            else {
                Number num = (Number)ob;
                forum = PageFactory.getInstance().getPage(num.longValue());
            }
            // Uploading needs only READ on the forum, not MODIFY.
            if( !cms.getVisitor().authorize(Action.READ, forum) ) {
                return false;
            }
            return isFolderInForum((Number) state.get("parentFolder"), forum);
        }
        catch( PersistenceException e ) {
            return false;
        }
    }

    /**
     * A null folderId is accepted. Otherwise the folder must exist and belong to this same forum.
     */
    private boolean isFolderInForum(Number folderId, Page forum) throws PersistenceException {
        if( folderId == null ) {
            return true;
        }
        SharedFolder folder = ExtranetFactory.getInstance().getFolder(folderId.longValue());

        return (folder != null && forum != null && forum.equals(folder.getForum()));
    }

    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();

        try {
            ExtranetFactory factory = ExtranetFactory.getInstance();
            Map state = cms.getUserForm().getData();
            // Holds the Page returned by validate. Name and extension were set by validateAll,
            // which also filled in a missing expiration.
            Page forum = (Page) state.get("forumId");
            SharedFolder parent = null;
            File f = (File) state.get("file"); 
            String nom = (String) state.get("name");
            String ext = (String) state.get("extension");
            long exp = ((Number) state.get("expiration")).longValue();
            Number id = (Number) state.get("parentFolder");

            if( id != null ) {
                parent = ExtranetFactory.getInstance().getFolder(id.longValue());
            }

            factory.upload(xaction, cms.getVisitor().getPrincipal(), forum, parent, f, nom, ext, exp);
            xaction.commit();
            // Notification runs after the commit, and its errors are only printed. A mail failure
            // therefore neither undoes the upload nor blocks the redirect.
            try { sendNotifications(cms, forum); } catch( Exception e ) { e.printStackTrace(); }

            return cms.getApplication().getUrl(forum.isEncrypted(), cms.getAddress(), forum);
        }
        finally { xaction.rollback(); }
    }

    /**
     * <p>Override of the parent class to init the e-mail notifications.</p>
     * @param ac the action controller hosting this action
     * @throws ServletException an error occurs during initialization
     */
    public void init(ActionController ac) throws ServletException {
        // The host is looked up in order: the controller's "smtp-host" parameter, then the
        // application property "smtpHost", then "localhost".
        String host = ac.getParameter("smtp-host");

        if( host == null ) {
            host = (String)Simplicis.getInstance().getApplication().getProperty("smtpHost");
            if( host == null ) {
                host = "localhost";
            }
        }
        email = new EmailMessage(host);
        subject = ac.getParameter("email-subject");
    }

    /**
     * <p>If notifications are set in the forum's meta data, this method sends out notifications on the uploaded file.</p>
     * @param cms the CMS controlling this thread
     * @param forum the forum the file was uploaded to
     */
    private void sendNotifications(CMS cms, Page forum) {
        try {
            String tstr = (String) forum.getContent().getMetaData().get("notifications");
            ArrayList<String> who = new ArrayList<String>();

            if( tstr == null ) {
                return;
            }
            String sender = cms.getVisitor().getEmail();

            if( sender == null ) {
                sender = "unknown@" + Simplicis.getInstance().getDefaultApplication().getAddress();
            }
            tstr = tstr.trim();
            // Nothing is sent when the metadata is blank or has no '@' anywhere. This check looks
            // at the whole string, not at each address.
            if( tstr.length() < 1 || tstr.indexOf("@") == -1 ) {
                return;
            }

            if( tstr.indexOf(",") != -1 ) {
                String[] targets = tstr.split(",");

                for( int i=0; i<targets.length; i++ ) {
                    who.add(targets[i]);
                }
            }
            else {
                who.add(tstr);
            }

            // The subject set in init wins. Otherwise the subject names the forum's long title in
            // the visitor's locale.
            String tmp = subject;

            if( tmp == null ) {
                tmp = "File Upload: " + forum.getLongTitle().getTranslation(cms.getLocale()).getString();
            }
            email.send(cms, sender, tmp, "A new file was uploaded to the extranet: \"" + forum.getLongTitle().getTranslation(cms.getLocale()).getString() + "\"", null, who);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * For forumId the loaded Page is returned instead of the number, so later steps get the Page
     * itself. A missing page or a database error becomes a forumId form error.
     */
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        if( field.getName().equals("forumId") ) {
            Number id = (Number) val;

            try {
                Page p = PageFactory.getInstance().getPage(id.longValue());

                if( p == null ) {
                    throw new ValidationException("forumId", "No such forum: " + id);
                }
                return p;
            }
            catch( PersistenceException e ) {
                throw new ValidationException("forumId", e.getMessage());
            }
        }
        return val;
    }

    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Number exp = (Number)cms.getUserForm().getData().get("expiration");
        String nom = (String)cms.getUserForm().getData().get("name");

        // A missing expiration defaults to now plus 86400000 ms, which is one day ahead.
        if( exp == null ) {
            cms.getUserForm().getData().put("expiration", new Long(System.currentTimeMillis()+86400000L));
        }
        String ext = (String)cms.getUserForm().getData().get("file-fname");
        // Example: file-fname "C:\docs\report.final.pdf" has its last dot before "pdf", so with no
        // submitted name nom becomes "C:\docs\report.final" and ext becomes "pdf". With no dot,
        // the whole file name becomes the name and ext is null.
        int dot = ext.lastIndexOf(".");

        if( dot == -1 ) {
            if( nom == null ) {
                nom = ext;
            }
            ext = null;
        }
        else {
            if( nom == null ) {
                nom = ext.substring(0,dot);
            }
            ext = ext.substring(dot+1);
        }
        if( nom != null ) {
            // Path parts are stripped from the name, whether it was submitted or derived. The name
            // is split on "/" first and, if that finds no separator, on a backslash, so
            // "C:\docs\report.final" becomes "report.final".
            String[] parts = nom.split("/");

            if( parts.length < 2 ) {
                parts = nom.split("\\\\");
            }
            if( parts.length > 1 ) {
                nom = parts[parts.length-1];
            }
        }
        if( nom == null ) {
            exception.addFormError("name", "You must specify a file name.");
        }
        else {
            cms.getUserForm().getData().put("name", nom);
        }
        if( nom != null && ext == null ) {
            exception.addFormError("name", "Unable to tell file type from name. Try renaming with an appropriate extension.");
        }
        if( ext != null ) {
            // Extensions longer than nine characters are cut to their first nine, so "markdown12"
            // is stored as "markdown1".
            if( ext.length() > 9 ) {
                ext = ext.substring(0,9);
            }
            cms.getUserForm().getData().put("extension", ext);
        }
        // Errors are collected first and thrown together, so the form can show both name problems
        // at once.
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
