/*
 * Expires a stylesheet picked by the form's "contentId" number. The change is recorded with the
 * visitor's principal and the form's "timestamp" value. getResource and execute both find the
 * stylesheet through the private getStylesheet helper, while validateAll does its own lookup and
 * reports against the "contentId" field. getAction reports DELETE, so expiring is checked against
 * the same permission as deleting.
 */
package com.velsanor.cms.style.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ExpireStylesheet extends GenericAction {
    public ExpireStylesheet() { super("contentId", Stylesheet.class); }
    
    @Override
    public Action getAction(CMS cms) { return Action.DELETE; }
    
    /**
     * Reads "contentId" as a Number and loads that stylesheet. A PersistenceException is printed
     * and turned into null, so callers get null both when no stylesheet has that id and when
     * storage fails.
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
        // The expire call, the commit and the rollback share this one transaction; because
        // rollback sits in finally, a throw from expire or commit leaves the work undone rather
        // than half applied.
        Transaction xaction = Transaction.getInstance();
        
        try { 
            
            Map<String, Object> state = cms.getUserForm().getData();

            Number ts = (Number)state.get("timestamp");
            Stylesheet style = getStylesheet(state);
            
            style.expire(xaction, cms.getVisitor().getPrincipal(), ts.longValue());
            
            xaction.commit();
        }
        finally {
          xaction.rollback();
        }
    }
    
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        ValidationException exception = new ValidationException();

        Number id = (Number)cms.getFormData().get("contentId");
        
        try {
            Stylesheet style = StylesheetFactory.getInstance().getStylesheet(id.longValue());
            
            // A missing stylesheet is thrown at once against the "contentId" field, while a lookup
            // failure is reported as a form-wide "--form--" error carrying the persistence
            // message.
            if( style == null ) {
                throw new ValidationException("contentId", "No such stylesheet: " + id);
            }
        } catch( PersistenceException e ) {
            throw new ValidationException("--form--", e.getMessage());
        }
        
        if( exception.hasErrors() ) {
          throw exception;
        }
    }
}
