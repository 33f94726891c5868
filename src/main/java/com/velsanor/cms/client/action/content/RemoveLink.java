/*
 * Removes a link from a page's menu. Permission is MODIFY on the page named by parent rather than
 * on the link itself. execute takes linkId and parent from the form data and removes the link
 * inside one transaction.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveLink extends GenericAction {
    public RemoveLink() {
        super("linkId", Link.class);
    }
    
    public Action getAction(CMS cms) {
        return Action.MODIFY;
    }

    public Resource getResource(CMS cms) {
        // The resource is the parent page, so the check covers whoever may modify that page.
        Number id = (Number)cms.getUserForm().getData().get("parent");
        
        try {
            return PageFactory.getInstance().getPage(id.longValue());
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();

        try { 
            Number lid = (Number)cms.getFormData().get("linkId");
            Number pid = (Number)cms.getFormData().get("parent");
            Page p = PageFactory.getInstance().getPage(pid.longValue());
            Menu menu = p.getMenu();
            
            // A page without a menu has nothing to remove, and the transaction is still committed.
            if( menu != null ) {
                menu.removeLink(xaction, lid.longValue());
            }
            xaction.commit();
        }
        finally {
            // Runs on every path, after commit as well.
            xaction.rollback();
        }
    }
}
