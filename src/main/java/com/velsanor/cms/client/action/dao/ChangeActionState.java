/*
 * Flips an action's active flag and moves its last-modified stamp in one UPDATE, but only if the
 * row still carries the stamp the caller last saw. The statement text is built once and cached.
 * run binds four values from the parameter map and treats an update that touches no row as a
 * concurrent change.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ChangeActionState extends Execution {
    private String sql = null;
    
    @SuppressWarnings("unused")
    public ChangeActionState() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        // The SQL is built on first use and then reused; the method is synchronized so two first
        // callers cannot both build it.
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append("UPDATE ");
            str.append(getIdentifier("cms_action"));
            str.append(" SET ");
            str.append(getIdentifier("last_modified"));
            str.append(" = ?, ");
            str.append(getIdentifier("active"));
            str.append(" = ? WHERE ");
            str.append(getIdentifier("action_id"));
            str.append(" = ? AND ");
            str.append(getIdentifier("last_modified"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }
    
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        Number id = (Number)params.get("actionId");
        Boolean active = (Boolean)params.get("active");
        Number mod = (Number)params.get("lastModified");
        Number ts = (Number)params.get("timestamp");
        
        // lastModified is the new stamp written to the row, while timestamp is the stamp the WHERE
        // clause expects. For example, timestamp 1000 with lastModified 2000 succeeds only if the
        // row still holds 1000, and a missing active value is stored as N.
        statement.setLong(1,mod.longValue());
        statement.setString(2,((active != null && active) ? "Y" : "N"));
        statement.setLong(3,id.longValue());
        statement.setLong(4,ts.longValue());

        // No matching row means another writer already moved the stamp or the id does not exist,
        // and both cases raise the same DataIntegrityException.
        if( statement.executeUpdate() < 1 ) {
            throw new DataIntegrityException("The targeted action was modified before your action could be attempted.");
        }
        return params;
    }
}
