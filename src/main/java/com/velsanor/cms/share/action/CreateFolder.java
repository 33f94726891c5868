/*
 * Creates a folder in a forum page, optionally under an existing parent folder. validate confirms
 * that forumId names a page. authorize requires a non-guest with MODIFY on that forum and, when a
 * parentFolder is given, a parent that belongs to the same forum. executeWithRedirect then creates
 * the folder as the visitor in one transaction and redirects to the forum. The form keys
 * "forumId", "parentFolder" and "name" are shared by all three.
 */
package com.velsanor.cms.share.action;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.share.ExtranetFactory;
import com.velsanor.cms.share.SharedFolder;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>Creates a new shared folder.</p>
 */
public class CreateFolder extends GenericAction {
    /**
     * Constructs a new folder creation action.
     */
    public CreateFolder() { super("folderId", SharedFolder.class); }

    /**
     * Guests are refused first. Both the MODIFY check and the parent check must pass, and any
     * PersistenceException during the lookups denies access.
     */
    public boolean authorize(CMS cms) {
        Map state = cms.getUserForm().getData();

        if( cms.getVisitor().isGuest() ) {
            return false;
        }
        Number num = (Number) state.get("forumId");
        try {
            Page forum = PageFactory.getInstance().getPage(num.longValue());

            if( !cms.getVisitor().authorize(Action.MODIFY, forum) ) {
                return false;
            }
            return isFolderInForum((Number) state.get("parentFolder"), forum);
        }
        catch( PersistenceException e ) {
            return false;
        }
    }

    /**
     * A null folderId means no parent was chosen, which is allowed. Otherwise the folder must
     * exist and its forum must equal the given one. A parent from another forum is therefore
     * rejected even when the visitor may modify this forum.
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
            Number id = (Number) state.get("forumId");
            Page forum = PageFactory.getInstance().getPage(id.longValue());
            String name = (String) state.get("name");
            // Stays null when no parentFolder was submitted, and is then passed to createFolder as
            // null.
            SharedFolder prnt = null;

            id = (Number) state.get("parentFolder");
            if( id != null ) {
                prnt = factory.getFolder(id.longValue());
            }
            factory.createFolder(xaction, cms.getVisitor().getPrincipal(), forum, prnt, name);
            // The commit comes before the URL is built. The finally rollback abandons the
            // transaction if any earlier step throws.
            xaction.commit();

             return cms.getApplication().getUrl(forum.isEncrypted(), cms.getAddress(), forum);
        }
        finally { xaction.rollback(); }
    }

    /**
     * Only the forum's existence is checked here. The parent folder is checked in authorize, and
     * the name is not checked in this class. Other fields pass through unchanged, and database
     * errors become forumId form errors.
     */
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        if( field.getName().equals("forumId") ) {
            Number id = (Number) val;

            try {
                Page forum = PageFactory.getInstance().getPage(id.longValue());

                if( forum == null ) {
                    throw new ValidationException("forumId", "No such forum: " + id);
                }
            }
            catch( PersistenceException e ) {
                throw new ValidationException("forumId", e.getMessage());
            }
        }
        return val;
    }
}
