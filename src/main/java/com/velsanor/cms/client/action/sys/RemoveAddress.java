/*
 * Deletes a web address, identified by its "address" form string, from the application that owns
 * it. authorize and execute each look the address up on their own. Authorization requires an
 * authenticated visitor who administers the owning application.
 */
package com.velsanor.cms.client.action.sys;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveAddress extends GenericAction {

    public RemoveAddress() {
        super("applicationId", Application.class);
    }

    public boolean authorize(CMS cms) {
        String addr = (String)cms.getUserForm().getData().get("address");
        
        try {
            WebAddress wa = ApplicationFactory.getInstance().getAddress(addr);
        
            // An unknown address and a lookup failure both deny the request.
            if( wa == null ) {
                return false;
            }
            return (cms.getVisitor().isAuthenticated() && cms.getVisitor().isAdmin(wa.getApplication()));
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public void execute(CMS cms, HttpServletRequest request, HttpServletResponse response) throws PersistenceException {
        Map<String,Object> state = cms.getUserForm().getData();
        Transaction xaction = Transaction.getInstance();
        
        try {
            String addr = (String)state.get("address");
            WebAddress wa = ApplicationFactory.getInstance().getAddress(addr);
            
            // The removal is recorded against the visitor's principal as the acting user.
            wa.remove(xaction, cms.getVisitor().getPrincipal());
            xaction.commit();
        }
        finally {
            // This rollback in finally runs on every exit, including when remove or commit throws.
            xaction.rollback();
        }
    }

}
