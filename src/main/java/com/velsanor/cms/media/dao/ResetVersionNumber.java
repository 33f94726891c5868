/*
 * Issues one UPDATE on the media table that writes version_number for the rows matching a
 * version_id.
 */
package com.velsanor.cms.media.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Sets the version number for a media object version to the new value.
 */
public class ResetVersionNumber extends Execution {
    private String sql = null;

    public ResetVersionNumber() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();

            buf.append("UPDATE ");
            buf.append(getIdentifier("media"));
            buf.append(" SET ");
            buf.append(getIdentifier("version_number"));
            buf.append(" = ? WHERE ");
            buf.append(getIdentifier("version_id"));
            buf.append(" = ?");

            sql = buf.toString();
        }
        return sql;
    }

    @Override
    public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
        Number id = (Number)params.get("versionId");
        Number num = (Number)params.get("versionNumber");

        // versionNumber is bound as an int, so a fractional value keeps only its integer part (3.7
        // becomes 3); versionId goes second, for the WHERE. The update count is not checked, so an
        // unknown id changes nothing without error.
        statement.setInt(1, num.intValue());
        statement.setLong(2, id.longValue());

        statement.executeUpdate();
        return params;
    }
}
