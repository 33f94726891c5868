/*
 * Removes the principal named by the "systemId" form value. Only admins may run it, and the acting
 * visitor's principal is passed to the removal.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

public class RemovePrincipal extends GenericAction {
    public RemovePrincipal() { super("systemId", Principal.class); }

    @Override
    public boolean authorize(CMS cms) {
        return cms.getVisitor().isAdmin();
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {        
        // The principal id is read as a String system id.
        String pid = (String)cms.getFormData().get("systemId");
        Principal p = SecurityFactory.getInstance().getPrincipalBySystemId(pid);
        
        // The acting principal goes to remove along with the request.
        p.remove(cms.getVisitor().getPrincipal());
    }
}
