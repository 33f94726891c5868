/*
 * Inserts one preference row per entry of the "preferences" map for the principal given under
 * "systemId", reusing the one prepared statement for every row. It does not delete existing rows,
 * so PreferencesDAO runs Remove first in the same transaction.
 */
package com.velsanor.cms.usage.dao;

import com.velsanor.cms.dao.CMSExecution;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;

public class Save extends CMSExecution {
    static private final String SAVE       = "INSERT INTO preferences ( principal_id, name, preference ) VALUES ( ?, ?, ? )";

    static private final int    UID        = 1;
    static private final int    KEY        = 2;
    static private final int    PREFERENCE = 3;

    static public Save getInstance() {
        return Execution.getInstance(Save.class);
    }

    public String getStatement() {
        return SAVE;
    }

    @Override
    public HashMap run() throws PersistenceException, SQLException {
        String uid = (String)data.get("systemId");
        Map prefs = (Map)data.get("preferences");
        Iterator it = prefs.keySet().iterator();

        while( it.hasNext() ) {
            String key = (String)it.next();
            String val = (String)prefs.get(key);

            // Entries with a null name or value are skipped, so a preference set to null is not
            // stored at all. After a save and reload it is absent, not mapped to null.
            if( key != null && val != null ) {
                statement.setString(UID, uid);
                statement.setString(KEY, key);
                statement.setString(PREFERENCE, val);

                statement.executeUpdate();
                // Parameters are cleared after each insert so no value carries over into the next
                // row.
                statement.clearParameters();
            }
        }
        return null;
    }
}
