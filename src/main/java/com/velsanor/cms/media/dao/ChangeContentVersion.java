/*
 * Moves content rows from one version id to another with a single UPDATE on media_content: each
 * row whose version_id equals "old" gets "versionId".
 */
package com.velsanor.cms.media.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ChangeContentVersion extends Execution {
    private String sql = null;

    public ChangeContentVersion() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();

            buf.append("UPDATE ");
            buf.append(getIdentifier("media_content"));
            buf.append(" SET ");
            buf.append(getIdentifier("version_id"));
            buf.append(" = ? WHERE ");
            buf.append(getIdentifier("version_id"));
            buf.append(" = ?");
            sql = buf.toString();
        }
        return sql;
    }    

    @Override
    public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
        Number num = (Number)params.get("versionId");
        Number old = (Number)params.get("old");

        // Placeholders take the new id first and the old id second. Any number of rows may change,
        // including none; the count is not checked, and params are returned unchanged.
        statement.setLong(1, num.longValue());
        statement.setLong(2, old.longValue());
        statement.executeUpdate();
        return params;
    }
}
