/*
 * Inserts one row into registered_principal_user_group that links a principal to a group;
 * getStatement builds and caches the SQL text, and run binds the two map values to its
 * placeholders and executes it.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Makes the principal given by "systemId" a member of the group given by "groupId".
 */
public class AddMembership extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public AddMembership() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        // The SQL is built once per instance and reused; synchronized stops two threads from
        // building it at the same time.
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("registered_principal_user_group"));
            str.append(" ( ");
            str.append(getIdentifier("system_id"));
            str.append(", ");
            str.append(getIdentifier("group_id"));
            str.append(" ) VALUES ( ?, ? )");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        // Position 1 is system_id and position 2 is group_id, matching the column order in
        // getStatement.
        statement.setString(1, (String)params.get("systemId"));
        statement.setString(2, (String)params.get("groupId"));
        statement.executeUpdate();
        return params;
    }
}
