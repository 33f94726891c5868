/*
 * Deletes every field row of the action given as "actionId" and returns the state unchanged. The
 * localized choices for those fields are kept under separate translation keys, which
 * RemoveFieldChoices clears.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Removes an action field.
 */
public class RemoveField extends Execution {
	/**
	 * SQL text, built on first use and cached after that.
	 */
	private String sql = null;
	

    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("DELETE FROM ");
			sql.append(getIdentifier("cms_action_field"));
			sql.append(" WHERE ");
			sql.append(getIdentifier("action_id"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        Number id = (Number)state.get("actionId");
        statement.setLong(1, id.longValue());
        // Zero deleted rows is accepted without error.
        statement.executeUpdate();
        return state;
    }
}
