/*
 * Deletes every preference row for the principal given under "systemId". The PreferencesDAO calls
 * it on its own for a removal, and before Save for a replacement.
 */
package com.velsanor.cms.usage.dao;

import com.velsanor.cms.dao.CMSExecution;

import java.sql.SQLException;
import java.util.HashMap;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;

public class Remove extends CMSExecution {
    static private final String REMOVE = "DELETE FROM preferences WHERE principal_id = ?";
    static private final int     UID    = 1;

    static public Remove getInstance() {
        return Execution.getInstance(Remove.class);
    }

    public String getStatement() {
        return REMOVE;
    }

    @Override
    public HashMap run() throws PersistenceException, SQLException {
        String uid = (String)data.get("systemId");

        statement.setString(UID, uid);
        statement.executeUpdate();
        // No data is produced, so null is returned, and PreferencesDAO ignores the result.
        return null;
    }
}
