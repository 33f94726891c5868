/*
 * Emails approval notices when managed content is created, updated or removed in an application
 * that requires approvals for that content class. Each callback first gathers recipients with
 * getApprovers, then a notify method builds a subject such as "[SHOP CONTENT CHANGE] Page/42" and
 * a plain-text body naming the author, the site and a preview link. The callback then hands both
 * to send. Persistence and mail failures are printed and swallowed, so a notice can go out partly
 * built or not at all while the callback still returns normally.
 */
package com.velsanor.cms.workflow.handlers;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.action.EmailException;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.auth.Principal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.dasein.identity.Identity;
import org.dasein.persist.PersistenceException;

public class ChangeNotifier extends OnContentChange {
    /**
     * Tests each non-admin group on its own: a Membership holding only that group decides whether
     * the group by itself grants APPROVE on the version, and only then are its members considered.
     * Only active principals are added, each once. If no group qualifies, the active members of
     * the admin groups are used instead. A PersistenceException ends the scan and returns whatever
     * was collected so far.
     */
    private Collection<? extends Principal> getApprovers(ManagedContent version) {
        ArrayList<Principal> approvers = new ArrayList<Principal>();

        try {
            ArrayList<Group> groups = new ArrayList<Group>();
            Application app = version.getApplication();

            for( Group group : app.getGroups() ) {
                if( app.isAdmin(group) ) {
                    continue;
                }
                // The one list is reused, so it is cleared before each group to keep each
                // membership check to a single group.
                groups.clear();
                groups.add(group);

                Membership mbr = new Membership(null, groups);

                if( SecurityFactory.getInstance().getAccessControl().isAllowed(mbr, Action.APPROVE, version) ) {
                    for( Principal p : group.getMembers() ) {
                        if( p.isActive() && !approvers.contains(p) ) {
                            approvers.add(p);
                        }
                    }
                }
            }
            if( approvers.isEmpty() ) {
                //we need to send the message to admins; that's better than no notice at all
                for( Group group : app.getAdmins() ) {
                    for( Principal p : group.getMembers() ) {
                        if( p.isActive() && !approvers.contains(p) ) {
                            approvers.add(p);
                        }
                    }
                }
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        return approvers;
    }

    private void getDetails(ManagedContent<?> version, StringBuffer msg) {
        //finds the highest active version older than this one
        try {
            ManagedContent prior = null;
            // Starting from 0 means only versions numbered above 0 can qualify. For example, for
            // version 5 with ACTIVE versions 1 and 3 and a non-active version 4, highest ends at 3
            // and prior holds version 3; if none qualify, prior stays null.
            int highest = 0;

            for( Iterator iterator = version.getVersions().iterator(); iterator.hasNext(); ) {
                ManagedContent<?> v = (ManagedContent<?>)iterator.next();

                if( v.getState().equals(ManagedContent.ContentState.ACTIVE) && v.getVersionNumber() < version.getVersionNumber() && v.getVersionNumber() > highest ) {
                    highest = v.getVersionNumber();
                    prior = v;
                }
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }

    }

    @Override
    /**
     * Default implementation; subclasses of more specialized content can override it to publish more specialized info
     */
    public void onCreate(Principal author, ManagedContent version) {
        // Content whose class needs no approval in its application gets no notice.
        if( !version.getApplication().isRequiringApprovals(version.getClass()) ) {
            return;
        }
        notifyCreate(getApprovers(version), author, version);
    }

    /**
     * Example: for an application named "Shop" and a class a.b.Page with content id 42, the
     * subject is "[SHOP CONTENT CREATION] Page / 42". The body uses the lowercased short name
     * "page".
     */
    private void notifyCreate(Collection<? extends Principal> approvers, Principal author, ManagedContent version) {
        String cname = version.getClass().getName();
        Application app = version.getApplication();
        StringBuffer msg = new StringBuffer();
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        // The application name is uppercased with the locale of the main address, so case rules
        // follow the site's locale.
        sb.append(app.getName().toUpperCase(app.getMainAddress().getLocale()));
        sb.append(" CONTENT CREATION] ");
        // A null author is reported as the system, not as a user.
        if( author == null ) {
            msg.append("The system");
        }
        else {
            Identity ident = author.getIdentity();

            msg.append(ident.getFirstName());
            msg.append(" ");
            msg.append(ident.getLastName());
        }
        // Reduces the fully qualified class name to its last dot-separated segment. A name with no
        // dots yields one part and stays unchanged.
        String[] parts = cname.split("\\.");

        if( parts.length > 0 ) {
            cname = parts[parts.length-1];
        }
        msg.append(" has created new ");
        msg.append(cname.toLowerCase());
        msg.append(" content for the web site ");
        msg.append(app.getName());
        msg.append(" (http://");
        msg.append(app.getMainAddress().getAddress());
        msg.append(")");
        msg.append(". This content requires your approval or the approval of another user with approval permissions on the site.");
        msg.append("\n\nThe content can be previewed at:\n\t");
        msg.append(app.getBaseUrl(version.isEncrypted()));

        String url = null;

        // Any RuntimeException from building the URL is treated as having no URL, which leads to
        // the hand-built paths below.
        try {
            url = app.getUrl(version.isEncrypted(), app.getMainAddress(), version);
        }
        catch( RuntimeException ignore ) {
            // NO NEED TO REPORT
        }
        if( url == null ) {
            // The fallback path follows the base URL directly. A page becomes /page/<application
            // id>/<name>.<version number>.jsp, for example /page/7/home.3.jsp. Media uses the
            // group's name base URL, the media type name, the application id, then the key name
            // and extension. Any other content type gets nothing after the base URL.
            if( version instanceof Page ) {
                msg.append("/page/").append(app.getApplicationId()).append("/");
                msg.append(((Page)version).getName());
                msg.append(".").append(version.getVersionNumber()).append(".jsp");
            }
            else if( version instanceof Media ) {
                Media m = (Media)version;

                try {
                    MediaGroup g = m.getMediaGroup();

                    msg.append(g.getNameBaseUrl()).append("/").append(g.getMediaType().getName()).append("/");
                    msg.append(app.getApplicationId()).append("/");
                    msg.append(m.getKeyName()).append(".").append(m.getExtension());
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                }
            }
        }
        else {
            msg.append("/").append(url);
        }
        String notes = version.getVersionNotes();

        // Null or empty notes add no Notes section.
        if( notes != null && !notes.equals("") ) {
            msg.append("\n\nNotes:\n");
            msg.append(notes);
        }
        // The sender is a fixed local part at the main address's host. The subject joins the
        // bracketed tag, the short class name and the content id.
        send("velsanor@" + app.getMainAddress().getAddress(), approvers, sb.toString()+cname + " / " + version.getContentId(), msg.toString());
    }

    /**
     * Builds the removal notice the same way as the creation notice, but with no link or notes.
     * Its subject has no spaces around the slash.
     */
    private void notifyRemove(Collection<? extends Principal> approvers, Principal author, ManagedContent version) {
        String cname = version.getClass().getName();
        Application app = version.getApplication();
        StringBuffer msg = new StringBuffer();
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append(app.getName().toUpperCase(app.getMainAddress().getLocale()));
        sb.append(" CONTENT REMOVAL] ");
        if( author == null ) {
            msg.append("The system");
        }
        else {
            Identity ident = author.getIdentity();

            msg.append(ident.getFirstName());
            msg.append(" ");
            msg.append(ident.getLastName());
        }
        String[] parts = cname.split("\\.");

        if( parts.length > 0 ) {
            cname = parts[parts.length-1];
        }
        msg.append(" has removed ");
        msg.append(cname.toLowerCase());
        msg.append(" content from the web site ");
        msg.append(app.getName());
        msg.append(" (http://");
        msg.append(app.getMainAddress().getAddress());
        msg.append(")");
        msg.append(". It is permanently removed and no longer accessible.");
        send("velsanor@" + app.getMainAddress().getAddress(), approvers, sb.toString() + cname + "/" + version.getContentId(), msg.toString());
    }

    /**
     * For EXPIRING content the notice describes the pending version. The link, the notes and the
     * content id in the subject come from the pending version, while cname was already taken from
     * the original's class. If loading the pending version fails, the original is kept.
     */
    private void notifyUpdate(Collection<? extends Principal> approvers, Principal author, ManagedContent version) {
        String cname = version.getClass().getName();
        Application app = version.getApplication();
        StringBuffer msg = new StringBuffer();
        boolean isExpiring = false;
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append(app.getName().toUpperCase(app.getMainAddress().getLocale()));
        sb.append(" CONTENT CHANGE] ");
        if( version.getState() == ManagedContent.ContentState.EXPIRING ) {
            isExpiring = true;
            try {
                version = version.getPendingVersion();
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
            }
        }
        if( author == null ) {
            msg.append("The system");
        }
        else {
            Identity ident = author.getIdentity();

            msg.append(ident.getFirstName());
            msg.append(" ");
            msg.append(ident.getLastName());
        }
        String[] parts = cname.split("\\.");

        if( parts.length > 0 ) {
            cname = parts[parts.length-1];
        }
        msg.append(" has updated ");
        msg.append(cname.toLowerCase());
        msg.append(" content for the web site ");
        msg.append(app.getName());
        msg.append(" (http://");
        msg.append(app.getMainAddress().getAddress());
        msg.append(")");
        msg.append(". This content requires your approval or the approval of another user with approval permissions on the site.");
        if( isExpiring ) {
            msg.append("\n\nThe content is set to expire and can be viewed at:\n\t");
        }
        else {
            msg.append("\n\nThe content can be previewed at:\n\t");
        }
        msg.append(app.getBaseUrl(version.isEncrypted()));
        msg.append("/");
        // The slash is appended before this call, so the page fallback path below starts without
        // one. Content other than a page that has no URL ends at that slash.
        String url = app.getUrl(version.isEncrypted(), app.getMainAddress(), version);

        if( url == null ) {
            if( version instanceof Page ) {
                String pageName = ((Page)version).getName();

                try {
                    PageFactory factory = PageFactory.getInstance();
                    // The page is loaded again by content id, and when its name differs from this
                    // version's name, the loaded name goes into the link.
                    Page pvVersion = factory.getPage(version.getContentId(), false);

                    if( !pvVersion.getName().equals(((Page)version).getName()) ) {
                        pageName = pvVersion.getName();
                    }
                }
                catch( PersistenceException e ) {
                    // On a load failure, the version's own page name is used.
                    System.out.println("An error was encountered while retrieving the page_version name for page " + version);
                }
                msg.append("page/").append(app.getApplicationId()).append("/");
                msg.append(pageName);
                msg.append(".").append(version.getVersionNumber()).append(".jsp");
            }
        }
        else {
            msg.append(url);
        }
        String notes = version.getVersionNotes();

        if( notes != null && !notes.equals("") ) {
            msg.append("\n\nNotes:\n");
            msg.append(notes);
        }
        getDetails(version, msg);
        send("velsanor@" + app.getMainAddress().getAddress(), approvers, sb.toString() + cname + "/" + version.getContentId(), msg.toString());
    }

    /**
     * Collects the targets' email addresses into a TreeSet, which skips nulls, drops duplicates
     * and sorts the rest. It then sends one message to all of them through a mail server at
     * localhost. Email and persistence failures are printed and not rethrown.
     */
    private void send(String sender, Collection<? extends Principal> targets, String subject, String message) {
        TreeSet<String> addresses = new TreeSet<String>();

        for( Principal p : targets ) {
            String email = p.getIdentity().getEmail();

            if( email != null ) {
                addresses.add(email);
            }
        }
        try {
            EmailMessage email = new EmailMessage("localhost");

            email.send(null, sender, subject, message, null, addresses);
        }
        catch( EmailException e ) {
            e.printStackTrace();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
    }

    @Override
    /**
     * Default implementation; subclasses of more specialized content can override it to publish more specialized info
     */
    public void onRemove(Principal author, ManagedContent version) {
        // Same approval gate as onCreate: content that needs no approval triggers no removal
        // notice.
        if( !version.getApplication().isRequiringApprovals(version.getClass()) ) {
            return;
        }
        notifyRemove(getApprovers(version), author, version);
    }

    @Override
    /**
     * Default implementation; subclasses of more specialized content can override it to publish more specialized info
     */
    public void onUpdate(Principal author, ManagedContent version) {
        // Same approval gate: updates to content that needs no approval send nothing.
        if( !version.getApplication().isRequiringApprovals(version.getClass()) ) {
            return;
        }
        notifyUpdate(getApprovers(version), author, version);
    }
}
