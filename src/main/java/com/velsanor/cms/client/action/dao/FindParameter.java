/*
 * Loads the name/value parameters of one action, given as "actionId", into a flat map from trimmed
 * name to trimmed value. A SQL NULL value is kept as a null map entry. If two rows share a name,
 * the later row overwrites the earlier one.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Finds all the parameters that are associated with an action.
 */
public class FindParameter extends Execution {
	/**
	 * SQL text, built once on the first call and reused after that.
	 */
	private String sql = null;
	
	public static final int NAME = 1;
	public static final int VALUE = 2;

	/**
	 * Index of the ? placeholder that takes the action id.
	 */
	public static final int W_ACTION_ID = 1;

    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT ");
			sql.append(getIdentifier("cms_action_parameter", "name"));
			sql.append(", ");
			sql.append(getIdentifier("cms_action_parameter", "value"));
			sql.append(" FROM ");
			sql.append(getIdentifier("cms_action_parameter"));
			sql.append(" WHERE ");
			sql.append(getIdentifier("cms_action_parameter", "action_id"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        HashMap<String,Object> tmp = new HashMap<String, Object>();
        
        Number id = (Number)state.get("actionId");
        statement.setLong(W_ACTION_ID, id.longValue());
        results = statement.executeQuery();
        while( results.next() ) {
        	// The name is trimmed, so names that differ only by padding become the same key.
        	String name = results.getString(NAME).trim();
        	String value = results.getString(VALUE);
        	if( value != null && !results.wasNull() ) {
        		tmp.put(name, value.trim());
        	}
        	else {
        		tmp.put(name, null);
        	}
        }
        return tmp;
    }
}
