/*
 * Reports the links in a page's own menu as the references to that page, so the count and the list
 * both come from the same getLinks call and agree. A page without a menu has no references.
 */
package com.velsanor.cms.menu;

import com.velsanor.cms.Page;
import com.velsanor.cms.reference.ReferenceCounter;

import java.util.ArrayList;
import java.util.Collection;

import org.dasein.persist.PersistenceException;

/**
 * Counts the links in a page's menu as references to the page.
 */

public class MenuPageReferenceCounter implements ReferenceCounter<Page> {

    /**
     * ReferenceFactory files counters under this class and looks them up by the exact runtime
     * class of the object being counted.
     */
    public Class<Page> getReferenceClass() {
        return Page.class;
    }

    @SuppressWarnings({"unchecked"})
    public int getReferenceCount(Page to, boolean activeOnly) throws PersistenceException {
        Menu m = to.getMenu();

        if( m == null ) {
            return 0;
        }

        Collection<Link> links = m.getLinks(activeOnly);

        return links.size();
    }

    @SuppressWarnings({"unchecked"})
    public Collection getReferencesTo(Page to, boolean activeOnly) throws PersistenceException {
        ArrayList<Link> links = new ArrayList<Link>();
        Menu m = to.getMenu();

        if( m != null ) {
            for( Link l : m.getLinks(activeOnly) ) {
                links.add(l);
            }
        }
        return links;
    }
}
