/*
 * Deletes a shared folder. validate requires that folderId names an existing folder whose
 * isRemoveable() is true. authorize requires a non-guest with MODIFY on the folder's forum.
 * executeWithRedirect removes the folder in a transaction and redirects to that forum. There is no
 * owner shortcut here: forum rights alone decide.
 */
package com.velsanor.cms.share.action;

import com.velsanor.cms.Page;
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
 * <p>Remove a shared folder.</p>
 */
public class RemoveFolder extends GenericAction {
    /**
     * Constructs a remove folder action.
     */
    public RemoveFolder() { super("folderId", SharedFolder.class); }
    
    /**
     * Guests are refused before the lookup. A PersistenceException while loading the folder denies
     * access.
     */
    public boolean authorize(CMS cms) {
        Map state = cms.getUserForm().getData();
        
        if( cms.getVisitor().isGuest() ) {
            return false;
        }
        Number num = (Number) state.get("folderId");
        try {
            SharedFolder folder = ExtranetFactory.getInstance().getFolder(num.longValue());
            
            return cms.getVisitor().authorize(Action.MODIFY, folder.getForum());
        }
        catch( PersistenceException e ) {
            return false;
        }
    }

    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();

        try {
            ExtranetFactory factory = ExtranetFactory.getInstance();
            Map state = cms.getUserForm().getData();
            Number id = (Number) state.get("folderId");
            SharedFolder folder = factory.getFolder(id.longValue());
            // Captured before removal, so the redirect URL can still be built after the folder is
            // deleted.
            Page forum = folder.getForum();
            
            // The folder removes itself within the transaction. If this or the commit throws, the
            // finally rollback runs and the exception reaches the caller.
            folder.remove(xaction);
            xaction.commit();

            return cms.getApplication().getUrl(forum.isEncrypted(), cms.getAddress(), forum);
        }
        finally { xaction.rollback(); }
    }

    /**
     * A folder that exists but is not removable fails with its own message, so the user can tell
     * that case apart from a bad id. Database errors become folderId form errors, and other fields
     * are returned unchanged.
     */
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        if( field.getName().equals("folderId") ) {
            Number id = (Number) val;
            
            try {
                SharedFolder folder = ExtranetFactory.getInstance().getFolder(id.longValue());
                
                if( folder == null ) {
                    throw new ValidationException("folderId", "No such folder: " + id);
                }
                if( !folder.isRemoveable() ) {
                    throw new ValidationException("folderId", "That folder cannot be removed.");
                }
            }
            catch( PersistenceException e ) {
                throw new ValidationException("folderId", e.getMessage());
            }
        }
        return val;
    }
}
