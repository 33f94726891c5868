/*
 * Moves the page given by pageId under a new parent page, or to the root when parent is absent.
 * authorize demands MODIFY on the page, on its current parent if it has one, and on the target
 * parent if one is named. validateAll refuses a move of a page under itself or under any of its
 * descendants, and execute performs the move at the form's timestamp and then clears the visitor's
 * clipboard. The base class is given versionId as its key, but these methods read pageId and
 * parent from the form data.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class MovePage extends GenericAction {
    public MovePage() {
        super("versionId", Page.class);
    }
    
    /**
     * Overrides the authorization step with up to three checks that must all pass, and the first
     * denial returns false at once. A lookup failure is printed and also denies.
     */
    public boolean authorize(CMS cms) {
        try {
            Map<String, Object> state = cms.getFormData();
            Number pid = (Number)state.get("parent");
            Number id = (Number)state.get("pageId");
            Page me = PageFactory.getInstance().getPage(id.longValue());
            boolean ok = cms.getVisitor().authorize(Action.MODIFY, me);
            
            if( !ok ) {
                return false;
            }
            // The current parent is checked as well, since the move takes the page out of it; a
            // page with no parent skips this check.
            Page prnt = me.getParent();
            
            if( prnt != null ) {
                ok = cms.getVisitor().authorize(Action.MODIFY, prnt);
                
                if( !ok ) {
                    return false;
                }
            }
            if( pid == null ) { // target is root parent
                return true;
            }
            prnt = PageFactory.getInstance().getPage(pid.longValue());
            return cms.getVisitor().authorize(Action.MODIFY, prnt);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }

    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map<String, Object> state = cms.getFormData();
        Transaction xaction = Transaction.getInstance();
        
        try {
            Number ts = (Number)state.get("timestamp");
            Number pid = (Number)state.get("parent");
            Number id = (Number)state.get("pageId");
            Page prnt;
            
            if( pid == null ) {
                // A null prnt is handed to move to mean the root level.
                prnt = null;
            }
            else {
                prnt = PageFactory.getInstance().getPage(pid.longValue());
            }
            Page me = PageFactory.getInstance().getPage(id.longValue());
            
            me.move(xaction, cms.getVisitor().getPrincipal(), ts.longValue(), prnt);
            xaction.commit();
            // The clipboard is cleared only after a successful commit, so an exception before this
            // point leaves it as it was.
            cms.getVisitor().setClipboard(null);
        }
        finally {
            // Runs on every path, including after commit.
            xaction.rollback();
        }
    }

    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();
        Map<String, Object> state = cms.getUserForm().getData();
        Number pid = (Number)state.get("parent");
        Number id = (Number)state.get("pageId");
        
        // A parent equal to the page itself is rejected first; reading id.longValue() assumes
        // pageId is present.
        if( pid != null && pid.longValue() == id.longValue() ) {
            exception.addFormError("parent", "You cannot move a page to itself.");
        }
        else if( pid != null ) {
            Page parent;
            
            try {
                parent = PageFactory.getInstance().getPage(pid.longValue());
                
                Page me = PageFactory.getInstance().getPage(id.longValue());
                
                // Walks up from the target parent's own parent to the root, and meeting the moving
                // page on the way means the target lies beneath it. For example, moving page 5
                // under page 9, whose parent is 7 and whose grandparent is 5, meets 5 on the
                // second step and adds the error.
                while( (parent=parent.getParent()) != null ) {
                    if( parent.equals(me) ) {
                        exception.addFormError("parent", "You cannot move a page to one of its children.");
                    }
                }
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
                // A lookup failure is collected as a form-wide error instead of being thrown, so
                // it is reported together with any other errors below.
                exception.addFormError("--form--", e.getMessage());
            }
        }
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
