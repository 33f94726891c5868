/*
 * Deletes every error row of the action given as "actionId" and returns the state map unchanged.
 * The affected row count is not checked, so an action with no error rows passes quietly.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes an action error.
 */
public class RemoveError extends Execution {
	/**
	 * SQL text, built once and reused on later calls.
	 */
	private String sql = null;
	

    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("DELETE FROM ");
			sql.append(getIdentifier("cms_action_error"));
			sql.append(" WHERE ");
			sql.append(getIdentifier("action_id"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        // actionId must be present, since longValue is called on it directly.
        statement.setLong(1, ((Number)state.get("actionId")).longValue());
        statement.executeUpdate();
        return state;
    }
}
