/*
 * Handles wizard steps by keeping multi-step form state under a wizardId held in the form. A first
 * step that is also final completes at once with the current form. Otherwise the first step
 * creates a wizard and stores its ID, later steps append to it, and the final step completes with
 * the accumulated wizard state.
 */
package com.velsanor.cms.client.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.access.Action;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

/**
 * Describes an action that is part of a multi-step wizard.
 */
public abstract class WizardAction extends GenericAction {
    public WizardAction(String idf, Class targ) {
        super(idf, targ);
    }

    public WizardAction(String idf, Class targ, Action act) {
        super(idf, targ, act);
    }

    public WizardAction(String idf, Class targ, Action act, Object f) {
        super(idf, targ, act, f);
    }

    public abstract void complete(CMS cms, Map state) throws PersistenceException;

    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map state = cms.getUserForm().getData();
        Long id = (Long)state.get("wizardId");
        Boolean last = (Boolean)state.get("finalStep");

        if( last == null ) {
            // A missing finalStep means more steps follow.
            last = Boolean.FALSE;
        }
        if( id == null ) {
            if( last ) {
                complete(cms, state);
                return;
            }
            id = new Long(cms.createWizard(state));
            state.put("wizardId", id);
            return;
        }
        cms.addToWizard(id, state);
        if( last ) {
            Map wizard = cms.getWizardState(id);

            complete(cms, wizard);
        }
    }

}
