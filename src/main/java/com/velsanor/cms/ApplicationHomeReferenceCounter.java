package com.velsanor.cms;

import com.velsanor.cms.reference.ReferenceCounter;

import java.util.ArrayList;
import java.util.Collection;

import org.dasein.persist.PersistenceException;

/**
 * Treats an application's home page as a reference to that page, scanning every application that
 * ApplicationFactory lists.
 */
public class ApplicationHomeReferenceCounter implements ReferenceCounter<Page> {
    public Class<Page> getReferenceClass() {
        return Page.class;
    }

    /**
     * activeOnly does not change the count, and a persistence failure in getApplications arrives
     * as a RuntimeException.
     */
    public int getReferenceCount(Page to, boolean activeOnly) throws PersistenceException {
        int count = 0;

        for( Application app : ApplicationFactory.getInstance().getApplications() ) {
            if( app.getHomePage().equals(to) ) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    public Collection getReferencesTo(Page to, boolean activeOnly) throws PersistenceException {
        ArrayList<Application> owners = new ArrayList<Application>();

        for( Application app : ApplicationFactory.getInstance().getApplications() ) {
            if( app.getHomePage().equals(to) ) {
                owners.add(app);
            }
        }
        return owners;
    }
}
