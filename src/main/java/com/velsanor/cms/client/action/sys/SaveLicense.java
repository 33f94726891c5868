/*
 * Installs a system license key. authorize checks admin rights on the system-wide application held
 * by Simplicis rather than on any form value. validate parses the submitted key and refuses
 * evaluation licenses once a license is installed. execute stores the key in a transaction.
 */
package com.velsanor.cms.client.action.sys;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.security.access.Action;
import com.velsanor.license.InvalidLicenseException;
import com.velsanor.license.License;
import com.velsanor.license.LicenseType;
import com.velsanor.license.validation.Validator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class SaveLicense extends GenericAction {

    public SaveLicense() {
        super("applicationId", Application.class);
    }

    public boolean authorize(CMS cms) {
        Application app = Simplicis.getInstance().getApplication();
        
        try {
            return (cms.getVisitor().isAuthenticated() && cms.getVisitor().isAdmin(app));
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
    }

    public void execute(CMS cms, HttpServletRequest request, HttpServletResponse response) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        Map state = cms.getUserForm().getData();
        String key = (String)state.get("licenseKey");
        // success is set only after commit, so the rollback runs only when setLicense or commit
        // throws.
        boolean success = false;
        
        try {
            Simplicis.getInstance().setLicense(xaction, cms.getVisitor().getPrincipal(), key);
            xaction.commit();
            success = true;
        }
        finally {
            if( !success ) {
                xaction.rollback();
            }
        }
    }

    /**
     * Reports MODIFY as the access action for this request.
     */
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }
    
    public Object validate(CMS cms, ActionField field, Object val) throws ValidationException {
        if( field.getName().equals("licenseKey") ) {
            try {
                License lic = Validator.validateLicense((String)val);
                
                // Example: with a license already installed an evaluation key is rejected, and
                // with none installed it is accepted.
                if( lic.getLicenseType().equals(LicenseType.EVALUATION_TYPE) && Simplicis.getInstance().getLicense() != null ) {
                    throw new ValidationException("You may no longer use evaluation licenses.");
                }
            }
            catch( InvalidLicenseException e ) {
                // Parse failures are reported as "Invalid license: " followed by the validator's
                // message. Fields other than licenseKey pass through unchanged.
                throw new ValidationException("Invalid license: " + e.getMessage());
            }
        }
        return val;
    }
}
