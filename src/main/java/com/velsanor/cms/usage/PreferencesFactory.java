/*
 * Singleton that loads Preferences through PreferencesDAO inside a transaction, which is committed
 * on success and rolled back otherwise.
 */
package com.velsanor.cms.usage;

import com.velsanor.cms.usage.dao.PreferencesDAO;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class PreferencesFactory {
    static private final PreferencesFactory factory = new PreferencesFactory();
    
    static public PreferencesFactory getInstance() {
        return factory;
    }
    
    private PreferencesFactory() { }
    
    /**
     * Guests get a fresh in-memory set. For an identified visitor, a PersistenceException is
     * printed and also yields a fresh set, so this overload never throws it.
     */
    public Preferences getPreferences(Visitor v) {
        if( v.isGuest() ) {
            return new Preferences();
        }
        String uid = v.getSystemId();
        
        try { return getPreferences(uid); }
        catch( PersistenceException e ) { 
            e.printStackTrace();
        }
        return new Preferences();
    }
    
    /**
     * The success flag is set only after commit, so any exception from read or commit triggers a
     * rollback before it propagates.
     */
    public Preferences getPreferences(String id) throws PersistenceException {
        Transaction xaction = Transaction.getInstance();
        boolean success = false;
        
        try {
            Preferences prefs = PreferencesDAO.getInstance().read(xaction, id);
            
            xaction.commit();
            success = true;
            return prefs;
        }
        finally {
            if( !success ) {
                xaction.rollback();
            }
        }
    }
}
