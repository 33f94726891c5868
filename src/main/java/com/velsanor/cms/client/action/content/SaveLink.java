/*
 * Adds or sets a link on a page's menu and creates the menu first if the page has none.
 * Authorization asks for CREATE on the parent page, or on the Page type in the current application
 * when no parent is given. execute writes the link from the form data in one transaction.
 */
package com.velsanor.cms.client.action.content;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.SaveAction;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.TypeResource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class SaveLink extends SaveAction {
    public SaveLink() {
        super("linkId", Link.class);
    }

    public Action getAction(CMS cms) {
        return Action.CREATE;
    }
    
    public Resource getResource(CMS cms) {
        // parent decides the resource: without it, the check falls back to a type-level resource
        // for pages.
        Number id = (Number)cms.getUserForm().getData().get("parent");
        
        try {
            if( id != null ) {
                return PageFactory.getInstance().getPage(id.longValue());
            }
            else {
                return new TypeResource(cms.getApplication(), Page.class.getName());
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        // Records whether commit was reached, so the finally block rolls back only on failure.
        boolean success = false;
        
        try {
            Number id = (Number)cms.getFormData().get("parent");
            // Unlike getResource, execute needs parent, and without it id.longValue() throws
            // NullPointerException.
            Page p = PageFactory.getInstance().getPage(id.longValue());
            Menu menu = p.getMenu();
            
            if( menu == null ) {
                p.createMenu();
                // The menu is read again after createMenu, so setLink works on the newly made
                // menu.
                menu = p.getMenu();
            }
            // The whole form data map is passed to setLink along with the transaction.
            menu.setLink(xaction, cms.getFormData());
            xaction.commit();
            success = true;
        }
        finally {
            if( !success ) {
                xaction.rollback();
            }
        }
    }
}
