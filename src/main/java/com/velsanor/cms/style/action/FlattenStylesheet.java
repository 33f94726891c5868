/*
 * Flattens the stylesheet named by the form's "contentId" inside one transaction, recording the
 * visitor's principal as the actor. getResource supplies that stylesheet for the access check, and
 * getAction reports DELETE, so flattening needs the same permission as deleting.
 */
package com.velsanor.cms.style.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class FlattenStylesheet extends GenericAction {
    public FlattenStylesheet() { super("contentId", Stylesheet.class); }

    @Override
    public Action getAction(CMS cms) { return Action.DELETE; }

    /**
     * When the lookup throws PersistenceException the trace is printed and null is returned, so
     * the access check receives null instead of an exception.
     */
    private Stylesheet getStylesheet(Map<String, Object> state) {
        Number id = (Number)state.get("contentId");
        
        try {
            return StylesheetFactory.getInstance().getStylesheet(id.longValue());
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    @Override
    public Resource getResource(CMS cms) {
        return getStylesheet(cms.getUserForm().getData());
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp)
    throws PersistenceException {
        // Commit follows flatten in the same try block, and rollback in finally undoes the flatten
        // if either call throws.
        Transaction xaction = Transaction.getInstance();
        
        try {
            Stylesheet style = StylesheetFactory.getInstance().getStylesheet(((Number)cms.getUserForm().getData().get("contentId")).longValue());
            
            style.flatten(xaction, cms.getVisitor().getPrincipal());
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }
}
