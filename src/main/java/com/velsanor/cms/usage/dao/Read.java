/*
 * Queries every name/preference row for the principal given under "systemId" in the input data. It
 * returns them as a map from trimmed name to trimmed value.
 */
package com.velsanor.cms.usage.dao;

import com.velsanor.cms.dao.CMSExecution;

import java.sql.SQLException;
import java.util.HashMap;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;

public class Read extends CMSExecution {
    static private final String READ       = "SELECT name, preference FROM preferences WHERE principal_id = ?";

    static private final int    KEY        = 1;
    static private final int    PREFERENCE = 2;
    static private final int    UID        = 1;

    static public Read getInstance() {
        return Execution.getInstance(Read.class);
    }

    public String getStatement() {
        return READ;
    }

    @Override
    public HashMap run() throws PersistenceException, SQLException {
        String uid = (String)data.get("systemId");
        HashMap res = new HashMap();

        statement.setString(UID, uid);
        results = statement.executeQuery();
        while( results.next() ) {
            String key = results.getString(KEY);

            // Rows with a null name are skipped because they cannot form a usable key.
            if( key == null || results.wasNull() ) {
                continue;
            }
            String pref = results.getString(PREFERENCE);

            if( pref != null && !results.wasNull() ) {
                res.put(key.trim(), pref.trim());
            }
            else {
                // A null preference still records the name, mapped to null. If the same trimmed
                // name appears on two rows, the row read last wins.
                res.put(key.trim(), null);
            }
        }
        return res;
    }
}
