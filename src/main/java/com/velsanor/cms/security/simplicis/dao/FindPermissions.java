/*
 * Reads the action and permission pairs of one role with a single cached SELECT and returns them
 * as a flat map from the action code, in decimal text, to the trimmed permission string.
 */
package com.velsanor.cms.security.simplicis.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Reads the role_permission rows of the role given by "roleId". The result maps each action code
 * (as a String) to the trimmed permission name stored for it.
 */
public class FindPermissions extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public FindPermissions() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("SELECT ");
            str.append(getIdentifier("role_permission", "action"));
            str.append(", ");
            str.append(getIdentifier("role_permission", "permission"));
            str.append(" FROM ");
            str.append(getIdentifier("role_permission"));
            str.append(" WHERE ");
            str.append(getIdentifier("role_permission", "role_id"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        HashMap<String,Object> res = new HashMap<String,Object>();

        // roleId must be non-null, or toString throws; toString also accepts an ID that is not a
        // String.
        statement.setString(1, params.get("roleId").toString());
        results = statement.executeQuery();
        while( results.next() ) {
            int action = results.getInt(1);
            String perm = results.getString(2);

            // Rows with a null permission are skipped, so that action is simply absent from the
            // map.
            if( perm != null ) {
                // Keys are decimal text, so action 3 becomes "3". If two rows share an action, the
                // one read later wins.
                res.put(String.valueOf(action), perm.trim());
            }
        }
        return res;
    }
}
