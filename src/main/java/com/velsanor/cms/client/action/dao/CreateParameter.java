/*
 * Inserts one row into the action parameter table: getStatement builds the three-column INSERT
 * once, passing each table and column name through getIdentifier, and run binds actionId, name and
 * value from the params map to its three placeholders in that order, executes it and returns the
 * same map.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Inserts one action parameter.
 */
public class CreateParameter extends Execution {
    private String sql = null;

    /**
     * Synchronized so that concurrent first calls build the text only once; every later call
     * returns the cached string.
     */
    synchronized public String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("cms_action_parameter"));
            str.append(" (  ");
            str.append(getIdentifier("action_id"));
            str.append(", ");
            str.append(getIdentifier("name"));
            str.append(", ");
            str.append(getIdentifier("value"));
            str.append(" ) VALUES ( ?, ?, ? ) ");
            sql = str.toString();
        }
        return sql;
    }

    @SuppressWarnings("unchecked")
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        statement.setLong(1, ((Number)params.get("actionId")).longValue());
        statement.setString(2, (String)params.get("name"));
        statement.setString(3, (String)params.get("value"));
        statement.executeUpdate();
        return params;
    }
}
