/*
 * Handles a request to flatten a page, which needs DELETE permission on the page named by
 * contentId. validateAll confirms the page exists, and execute loads it again and calls flatten
 * with the visitor's principal inside one transaction, committing only if flatten returns
 * normally. Errors are printed, then passed on as PersistenceException or RuntimeException.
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

public class FlattenPage extends GenericAction {
    public FlattenPage() {
        super("contentId", Page.class);
    }
    
    public Action getAction(CMS cms) {
        return Action.DELETE;
    }
    
    public Resource getResource(CMS cms) {
        // The cast is to Long, so contentId must arrive as a Long, and a PersistenceException is
        // printed and turns into a null resource.
        Long pid = (Long)cms.getUserForm().getData().get("contentId");
        
        try {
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
            Map<String,Object> state = cms.getUserForm().getData();
            Number id = (Number)state.get("contentId");
            // The page is looked up afresh rather than through getResource, and contentId is read
            // here as any Number.
            Page p = PageFactory.getInstance().getPage(id.longValue());
            
            p.flatten(xaction, cms.getVisitor().getPrincipal());
            xaction.commit();
        }
        catch( Exception e ) {
            // Errors are printed and rethrown, so the caller sees the failure.
            e.printStackTrace();
            if( e instanceof PersistenceException ) {
                throw (PersistenceException)e;
            }
            if( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            }
            // A checked exception other than PersistenceException becomes a PersistenceException
            // carrying only its message, which matches the method's throws clause.
            throw new PersistenceException(e.getMessage());
        }
        finally {
            // Runs on every path, after a commit as well as after a failure.
            xaction.rollback();
        }
    }
    
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Map<String,Object> state = cms.getUserForm().getData();
        Number pid = (Number)state.get("contentId");
        
        try {
            Page p = PageFactory.getInstance().getPage(pid.longValue());
            
            if( p == null ) {
                // Here a missing page throws straight away with the error on contentId instead of
                // being collected, and a lookup failure becomes a form-wide error.
                throw new ValidationException("contentId", "No such page ID: " + pid);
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
