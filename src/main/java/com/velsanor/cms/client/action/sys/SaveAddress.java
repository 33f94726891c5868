/*
 * Creates or updates a web address attached to an application. validateAll fills language and
 * country from the form locale. It then checks that neither the submitted address string nor the
 * edited address record belongs to a different application. execute writes inside a transaction,
 * and authorize checks that the visitor administers the application named by the "application"
 * form value.
 */
package com.velsanor.cms.client.action.sys;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class SaveAddress extends GenericAction {
    
    public SaveAddress() {
        super("applicationId", Application.class);
    }

    public boolean authorize(CMS cms) {
        try {
            Number aid = (Number)cms.getUserForm().getData().get("application");
            Application app = ApplicationFactory.getInstance().getApplication(aid.longValue());
            
            return cms.getVisitor().isAdmin(app);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public void execute(CMS cms, HttpServletRequest request, HttpServletResponse response) throws PersistenceException {
        Map<String,Object> state = cms.getUserForm().getData();
        Transaction xaction = Transaction.getInstance();
        WebAddress addr = null;
        
        Number addressId = (Number)state.get("addressId");
        
        // With no addressId, or with one that finds no record, a new address is created from the
        // form state; otherwise the existing record is updated.
        if( addressId != null ) {
            addr = ApplicationFactory.getInstance().getAddress(addressId);
        }
        try {
            if( addr == null ) {
                addr = ApplicationFactory.getInstance().createAddress(xaction, cms.getVisitor().getPrincipal(), state);
            }
            else {
                addr.update(xaction, cms.getVisitor().getPrincipal(), state);
            }
            xaction.commit();
            // The owning application is invalidated only after a successful commit.
            addr.getApplication().invalidate();
        }
        finally {
            // This rollback in finally runs on every exit, including when create, update or commit
            // throws.
            xaction.rollback();
        }
    }

    public void validateAll(CMS cms) throws ValidationException {
        Map<String,Object> state = cms.getUserForm().getData();
        Number id = (Number)state.get("application");
        // Errors are collected and thrown together at the end.
        ValidationException exception = new ValidationException();
        
        Locale loc = (Locale)state.get("locale");
        
        // Without a submitted locale the JVM default supplies the values; for example, an en_US
        // default gives language "en" and country "US".
        if( loc == null ) {
            loc = Locale.getDefault();
        }
        state.put("language", loc.getLanguage());
        state.put("country", loc.getCountry());
        
        try {
            String dns = (String)state.get("address");
            WebAddress addr = ApplicationFactory.getInstance().getAddress(dns);
            
            // Example: application 5 submitting an address already owned by application 7 gets a
            // form error on "address". An address already owned by application 5 passes.
            if( addr != null && addr.getApplication().getApplicationId() != id.longValue() ) {
                exception.addFormError("address", "That address is already associated with another application.");
            }
            Number addressId = (Number)state.get("addressId");
            
            if( addressId != null ) {
                WebAddress current = ApplicationFactory.getInstance().getAddress(addressId);
                
                if( current != null && current.getApplication().getApplicationId() != id.longValue() ) {
                    exception.addFormError("address", "That address is associated with another application.");
                }
            }
        }
        catch( PersistenceException e ) {
            // A persistence failure becomes a form-wide error under "--form--" rather than
            // propagating.
            exception.addFormError("--form--", e.getMessage());
        }
        if( exception.hasErrors() ) {
            throw exception;
        }
    }
}
