/*
 * Deletes a principal's credentials rows. getStatement builds the DELETE text once and caches it,
 * and run binds the principal and executes it.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes every credentials row of the principal given by "principal".
 */
public class RemoveCredentials extends Execution {
    /**
     * The text does not depend on params, so it is built on first request and reused; getStatement
     * is synchronized so concurrent first calls do not both build it.
     */
    private String sql = null;

    @SuppressWarnings("unused")
    public RemoveCredentials() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("DELETE FROM ");
            str.append(getIdentifier("credentials"));
            str.append(" WHERE ");
            str.append(getIdentifier("principal"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        statement.setString(1, (String)params.get("principal"));
        statement.executeUpdate();
        return params;
    }
}
