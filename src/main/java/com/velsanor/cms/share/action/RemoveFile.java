/*
 * Deletes one shared file. validate rejects an unknown fileId. authorize admits the file's owner,
 * or any non-guest with MODIFY on the file's forum. executeWithRedirect removes the file by id in
 * a transaction, then returns the URL of the forum that held it.
 */
package com.velsanor.cms.share.action;

import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.share.ExtranetFactory;
import com.velsanor.cms.share.SharedFile;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>Removes a file from the extranet.</p>
 */
public class RemoveFile extends GenericAction {
    /**
     * Constructs a new file removal action.
     */
    public RemoveFile() { super("fileId", SharedFile.class); }

    /**
     * Guests are refused before any lookup. The owner check comes first, so owners can remove
     * their own files without forum MODIFY rights. A PersistenceException denies access.
     */
    public boolean authorize(CMS cms) {
        Map state = cms.getUserForm().getData();
        
        if( cms.getVisitor().isGuest() ) {
            return false;
        }
        Number num = (Number) state.get("fileId");
        try {
            SharedFile file = ExtranetFactory.getInstance().getFile(num.longValue());
            
            if( cms.getVisitor().getPrincipal().equals(file.getOwner()) ) {
                return true;
            }
            return cms.getVisitor().authorize(Action.MODIFY, file.getForum());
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
            Number id = (Number) state.get("fileId");
            SharedFile file = factory.getFile(id.longValue());
            // The forum is read before removal, so the redirect target is still known once the
            // file is gone.
            Page forum = file.getForum();
            
            // Removal goes through the factory by id, not through the loaded file object. If this
            // throws, the finally rollback abandons the transaction.
            factory.remove(xaction, id.longValue());
            xaction.commit();

            return cms.getApplication().getUrl(forum.isEncrypted(), cms.getAddress(), forum);
        }
        finally { xaction.rollback(); }
    }

    /**
     * Only fileId is checked. A database error becomes a fileId form error with the exception's
     * message, and other fields pass through unchanged.
     */
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        if( field.getName().equals("fileId") ) {
            Number id = (Number) val;
            
            try {
                SharedFile file = ExtranetFactory.getInstance().getFile(id.longValue());
                
                if( file == null ) {
                    throw new ValidationException("fileId", "No such file: " + id);
                }
            }
            catch( PersistenceException e ) {
                throw new ValidationException("fileId", e.getMessage());
            }
        }
        return val;
    }
}
