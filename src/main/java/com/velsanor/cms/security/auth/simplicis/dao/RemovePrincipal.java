/*
 * Deletes one principal's registered_principal row. getStatement builds and caches the DELETE text
 * on first request, and run binds the system id, executes it and returns the params unchanged.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes the registered_principal row given by "systemId". Memberships and credentials are
 * removed by their own executions.
 */
public class RemovePrincipal extends Execution {
    /**
     * Built once and reused, since the text never depends on params; the synchronized getter keeps
     * two first calls from both building it.
     */
    private String sql = null;

    @SuppressWarnings("unused")
    public RemovePrincipal() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("DELETE FROM ");
            str.append(getIdentifier("registered_principal"));
            str.append(" WHERE ");
            str.append(getIdentifier("system_id"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        statement.setString(1, (String)params.get("systemId"));
        statement.executeUpdate();
        return params;
    }
}
