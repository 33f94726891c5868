/*
 * Deletes every parameter row of the action given as "actionId" and returns the state map
 * unchanged. A missing actionId throws on unboxing, and zero matching rows is not an error.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes an action parameter.
 */
public class RemoveParameter extends Execution {
	/**
	 * SQL text, built on first use and cached after that.
	 */
	private String sql = null;
	

    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("DELETE FROM ");
			sql.append(getIdentifier("cms_action_parameter"));
			sql.append(" WHERE ");
			sql.append(getIdentifier("action_id"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        statement.setLong(1, ((Number)state.get("actionId")).longValue());
        statement.executeUpdate();
        return state;
    }
}
