/*
 * Deletes a page, which needs DELETE permission on it. The page is named by contentId or, if that
 * is absent, by pageId, and getResource and validateAll both apply this fallback. execute reuses
 * getResource, so it removes the page that was authorized, at the form's timestamp and inside one
 * transaction.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemovePage extends GenericAction {
    public RemovePage() {
        super("contentId", Page.class);
    }
    
    public Action getAction(CMS cms) {
        return Action.DELETE;
    }
    
    public Resource getResource(CMS cms) {
        Map<String, Object> state = cms.getUserForm().getData();
        Number pid = (Number)state.get("contentId");
        
        try {
            // contentId wins when both keys are set; if neither is set, pid.longValue() throws
            // NullPointerException, which is not caught here.
            if( pid == null ) {
                pid = (Number)state.get("pageId");
            }
            return PageFactory.getInstance().getPage(pid.longValue());
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            Number ts = (Number)cms.getUserForm().getData().get("timestamp");
            // getResource returns null after a lookup failure, and the remove call below then
            // throws NullPointerException, which the catch passes on as a RuntimeException.
            Page p = (Page)getResource(cms);
            
            p.remove(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            xaction.commit();
        }
        catch( Exception e ) {
            // Errors are printed and passed on to the caller.
            e.printStackTrace();
            if( e instanceof PersistenceException ) {
                throw (PersistenceException)e;
            }
            if( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            }
            // Other checked exceptions become a PersistenceException holding only the message.
            throw new PersistenceException(e.getMessage());
        }
        finally {
            // Runs on every path, including after commit.
            xaction.rollback();
        }
    }
    
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Map<String,Object> state = cms.getUserForm().getData();
        Number pid = (Number)state.get("contentId");
        
        if( pid == null ) {
            pid = (Number)state.get("pageId");
        }
        try {
            Page p = PageFactory.getInstance().getPage(pid.longValue());
            
            // A missing page is recorded against contentId even when the id came from pageId,
            // while a lookup failure is thrown at once as a form-wide error.
            if( p == null ) {
                exception.addFormError("contentId", "No such page ID: " + pid);
            }
        }
        catch( PersistenceException e ) {
            throw new ValidationException("--form--", e.getMessage());
        }
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
