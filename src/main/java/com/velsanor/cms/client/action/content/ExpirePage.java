/*
 * Handles a request to expire a page. The permission check asks for MODIFY on the page found
 * through that page's last version. validateAll rejects a contentId that matches no page, and
 * execute expires the same page at the form's timestamp inside one transaction. All three read
 * their input from the user form's data map, so contentId must be present before any of them runs.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ExpirePage extends GenericAction {
    public ExpirePage() {
        super("contentId", Page.class);
    }
    
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }
    
    public Resource getResource(CMS cms) {
        // The cast is to Long, so a contentId stored as another Number type fails here with
        // ClassCastException, and a missing one fails at pid.longValue().
        Long pid = (Long)cms.getUserForm().getData().get("contentId");
        
        try {
            PageFactory factory = PageFactory.getInstance();
            Page p = factory.getPage(pid.longValue());
            // Rather than returning p, this resolves the page again through the version id of its
            // last version, so the resource that is checked and later expired is the one tied to
            // the latest version.
            ManagedContent m = p.getLastVersion();
            
            return factory.getPageByVersionId(m.getVersionId());
        }
        catch( PersistenceException e ) {
            // A lookup failure is printed and yields a null resource.
            e.printStackTrace();
            return null;
        }
    }
    
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            Number ts = (Number)cms.getUserForm().getData().get("timestamp");
            // Reuses getResource, so execute acts on exactly the page the authorization step saw.
            Page p = (Page)getResource(cms);
            
            p.expire(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            
            // Commit comes last: any exception before it skips the commit, and the finally
            // rollback runs on every path.
            xaction.commit();
        }
        catch( Exception e ) {
            e.printStackTrace();
            // Persistence and runtime errors are rethrown unchanged, and any other checked
            // exception is wrapped in RuntimeException because execute declares only
            // PersistenceException.
            if( e instanceof PersistenceException ) {
                throw (PersistenceException)e;
            }
            if( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
        finally {
            xaction.rollback();
        }
    }
    
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Map<String,Object> state = cms.getUserForm().getData();
        Number pid = (Number)state.get("contentId");
        
        try {
            Page p = PageFactory.getInstance().getPage(pid.longValue());
            
            // A missing page is collected as a field error on contentId and thrown after the
            // check, while a lookup failure becomes a form-wide error at once.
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
