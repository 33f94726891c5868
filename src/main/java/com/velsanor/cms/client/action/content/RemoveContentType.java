/*
 * Deletes a content type, which needs DELETE permission on it. Both getResource and execute find
 * the type by categoryId, falling back to contentTypeId when categoryId is absent. execute then
 * removes the type with the visitor's principal inside one transaction.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveContentType extends GenericAction {
    public RemoveContentType() {
        super("categoryId", ContentType.class);
    }
    
    public Action getAction(CMS cms) {
        return Action.DELETE;
    }
    
    public Resource getResource(CMS cms) {
        // Read as any Number; if neither key is set, cid.longValue() throws NullPointerException,
        // which the catch below does not handle.
        Number cid = (Number)cms.getFormData().get("categoryId");
        
        try {
            if( cid == null ) {
                cid = (Number)cms.getFormData().get("contentTypeId");
            }
            return ContentFactory.getInstance().getCategory(cid.longValue());
        }
        catch( PersistenceException e ) {
            // A lookup failure yields null without printing anything.
            return null;
        }
    }
    
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            Number ctid = (Number)cms.getFormData().get("categoryId");
            
            if( ctid == null ) {
                ctid = (Number)cms.getFormData().get("contentTypeId");
            }
            ContentType ct = ContentFactory.getInstance().getCategory(ctid.longValue());
            
            ct.remove(xaction, cms.getVisitor().getPrincipal());
            // Commit follows remove, so a failing remove skips it, and the finally rollback runs
            // either way.
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

}
