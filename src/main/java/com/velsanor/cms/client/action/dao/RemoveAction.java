/*
 * Deletes one action row by its "actionId" and removes the string translations stored for it under
 * ActionController with the id as key. SaveAction writes the action's titles, description and
 * documentation under that same key. The state map is returned unchanged.
 */
package com.velsanor.cms.client.action.dao;

import com.velsanor.cms.client.action.ActionController;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Removes the actions.
 */
public class RemoveAction extends Execution {
	private String sql = null;
	

    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("DELETE FROM ");
			sql.append(getIdentifier("cms_action"));
			sql.append(" WHERE ");
			sql.append(getIdentifier("action_id"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        Number id = (Number)state.get("actionId");
        // The row count is ignored, so deleting an id that has no row is not an error.
        statement.setLong(1, id.longValue());
        statement.executeUpdate();
        // The translations are removed after the row delete, using the same id text that
        // SaveAction uses.
        removeStringTranslations(xaction, ActionController.class, id.toString());
        return state;
    }
}
