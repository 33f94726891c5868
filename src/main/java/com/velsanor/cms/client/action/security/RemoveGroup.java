/*
 * Removes the group named by the "groupId" form value. Only admins may run it, and the acting
 * visitor's principal is passed to the removal.
 */
package com.velsanor.cms.client.action.security;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.auth.Group;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

public class RemoveGroup extends GenericAction {

    public RemoveGroup() { super("groupId", Group.class); }
    
    @Override
    public boolean authorize(CMS cms) {
        return cms.getVisitor().isAdmin();
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Map<String,Object> state = cms.getUserForm().getData();
        // The group id is read as a String system id, not as a number.
        String gid = (String)state.get("groupId");
        Group group = SecurityFactory.getInstance().getGroupBySystemId(gid);
        
        // The acting principal goes to remove along with the request.
        group.remove(cms.getVisitor().getPrincipal());
    }

}
