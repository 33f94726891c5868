/*
 * Save action that ignores the stored action: it checks MODIFY when the form has a value under the
 * ID field, and CREATE otherwise.
 */
package com.velsanor.cms.client.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.access.Action;

import java.util.Map;

/**
 * Describes a save operation.
 */
public abstract class SaveAction extends GenericAction {
    public SaveAction(String idf, Class targ) {
        super(idf, targ);
    }

    public Action getAction(CMS cms) {
        Map data = cms.getUserForm().getData();
        String idf = getIdField();

        if( data.get(idf) != null ) {
            return Action.MODIFY;
        }
        return Action.CREATE;
    }

}
