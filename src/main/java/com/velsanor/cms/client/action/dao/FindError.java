/*
 * Reads the error mappings stored for one action and returns them as a map from trimmed exception
 * name to target id. FindAction calls it for each action, passing that action's state map, which
 * supplies actionId.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class FindError extends Execution {
    private String sql = null;
    
    @SuppressWarnings("unused")
    public FindError() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append("SELECT ");
            str.append(getIdentifier("cms_action_error","exception"));
            str.append(", ");
            str.append(getIdentifier("cms_action_error", "target"));
            str.append(" FROM ");
            str.append(getIdentifier("cms_action_error"));
            str.append(" WHERE ");
            str.append(getIdentifier("cms_action_error", "action_id"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }
    
    // 1
    public static final int EXCEPTION = 1;
    // 2
    public static final int TARGET    = 2;

    // 1
    public static final int W_ACTION_ID = 1;
    
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        HashMap<String,Object> res = new HashMap<String,Object>();
        Number id = (Number)params.get("actionId");
        
        // EXCEPTION and TARGET are positions in the SELECT list, while W_ACTION_ID is the position
        // of the only WHERE placeholder, and both count from 1.
        statement.setLong(W_ACTION_ID, id.longValue());
        results = statement.executeQuery();
        while( results.next() ) {
            // 1
            String nom = results.getString(EXCEPTION).trim();
            // 2
            long tid = results.getLong(TARGET);
            
            // A repeated exception name overwrites the earlier entry, so only the last row read
            // for it survives. An action with no rows yields an empty map.
            res.put(nom, tid);
        }
        return res;
    }
}
