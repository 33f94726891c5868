/*
 * Deletes one action controller chosen by the "actionId" form value. authorize loads that
 * controller and asks whether the visitor holds DELETE permission on it. execute loads it again
 * and removes it inside a single transaction. Both methods read the id from the same user form
 * data.
 */
package com.velsanor.cms.client.action.form;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.access.Action;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Removes action controllers from the framework.
 */
public class RemoveMVCAction extends GenericAction {
    static private final Logger logger = Logger.getLogger(RemoveMVCAction.class);

    /**
     * Registers "actionId" as the form key for the base action, along with the controller type it
     * refers to.
     */
    public RemoveMVCAction() { super("actionId", ActionController.class); }
    
    @Override
    public boolean authorize(CMS cms) {
        try {
            // The form stores the id as a Number, so it is converted to a Long for the factory
            // lookup.
            Number id = (Number)cms.getUserForm().getData().get("actionId");
            ActionController action = ActionFactory.getInstance().getAction(Long.valueOf(id.longValue()));
        
            return cms.getVisitor().authorize(Action.DELETE, action);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        if( logger.isDebugEnabled() ) {
            logger.debug("enter - execute(CMS, HttpServletRequest, HttpServletResponse)");
        }
        try { 
            // The transaction is opened before anything else so that the inner finally can always
            // roll it back.
            Transaction xaction = Transaction.getInstance();           
         
            Map state = cms.getUserForm().getData();
            Number id = (Number)state.get("actionId");
           
            try {
                ActionFactory factory = ActionFactory.getInstance();            
                ActionController action = factory.getAction(Long.valueOf( id.longValue() ));
                // The removal is enlisted in the transaction and only becomes permanent at commit.
                factory.remove(xaction, action);
                xaction.commit();
            }
            finally { 
                // Rollback runs whether or not commit was reached, so a failed lookup or removal
                // leaves no uncommitted work behind.
                xaction.rollback();
            }
        }
        finally { 
            if( logger.isDebugEnabled() ) {
                logger.debug("exit - execute(CMS, HttpServletRequest, HttpServletResponse)");
            }
        }
    }
}
