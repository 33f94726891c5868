/*
 * Deletes the media rows whose version_id equals "versionId". This removes that version's record
 * but leaves its media_content rows, which RemoveContent deletes separately.
 */
package com.velsanor.cms.media.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveSpecificVersion extends Execution {
    private String sql = null;

    public RemoveSpecificVersion() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();

            buf.append("DELETE FROM ");
            buf.append(getIdentifier("media"));
            buf.append(" WHERE ");
            buf.append(getIdentifier("version_id"));
            buf.append(" = ?");
            sql = buf.toString();
        }
        return sql;
    }

    @Override
    public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
        Number num = (Number)params.get("versionId");

        // The affected row count is not checked, so an unknown id silently deletes nothing.
        statement.setLong(1, num.longValue());
        statement.executeUpdate();
        return params;
    }
}
