/*
 * Loads, deletes and replaces a principal's preferences through the Read, Remove and Save
 * executions, keyed by the principal's system id. Loaded Preferences objects are kept in a cache
 * held by the single static instance. After a removal or save, null is put into the cache for that
 * id, so the next read goes back to the database instead of returning stale values.
 */
package com.velsanor.cms.usage.dao;

import com.velsanor.cms.dao.BaseDAO;
import com.velsanor.cms.usage.Preferences;

import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Cache;

/**
 * Used to manage preferences in persistence.
 */
public class PreferencesDAO extends BaseDAO {
    static private PreferencesDAO      dao   = new PreferencesDAO();

    static public PreferencesDAO getInstance() { return dao; }

    private Cache                      cache = new Cache();

    private PreferencesDAO() {
        // static instance
    }

    public Preferences read(Transaction xaction, String uid) throws PersistenceException {
        // A cached null counts as a miss, which is how remove and save force the next read to
        // reload.
        if( cache.containsKey(uid) ) {
            Preferences prefs = (Preferences)cache.get(uid);

            if( prefs != null ) return prefs;
        }

        Map state = new HashMap();

        state.put("systemId", uid);
        // The map given to the Preferences constructor is the one the Read execution yields, not
        // the input map holding "systemId".
        state = (Map)xaction.execute(Read.getInstance(), state);

        Preferences prefs = new Preferences(uid, state);

        cache.cache(uid, prefs);
        return prefs;
    }

    public void remove(Transaction xaction, String uid) throws PersistenceException {
        Map state = new HashMap();

        state.put("systemId", uid);
        xaction.execute(Remove.getInstance(), state);
        cache.cache(uid, null);
    }

    public void save(Transaction xaction, String uid, Map prefs) throws PersistenceException {
        Map state = new HashMap();

        state.put("systemId", uid);

        state.put("preferences", prefs);
        // Every row for the id is deleted before the inserts, so save is a full replacement and
        // any name absent from prefs is dropped.
        xaction.execute(Remove.getInstance(), state);
        xaction.execute(Save.getInstance(), state);
        cache.cache(uid, null);
    }
}
