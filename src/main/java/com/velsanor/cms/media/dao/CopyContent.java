/*
 * Duplicates content rows under a new version id with one INSERT ... SELECT on media_content, so
 * the content bytes are copied inside the database and never pass through Java.
 */
package com.velsanor.cms.media.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Copies references within the database from one media version to another.
 */
public class CopyContent extends Execution {
    private String sql = null;
    
    public CopyContent() { }
    
    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("INSERT INTO ");
            buf.append(getIdentifier("media_content"));
            buf.append(" ( ");
            buf.append(getIdentifier("content"));
            buf.append(", ");
            buf.append(getIdentifier("version_id"));
            buf.append(" ) SELECT ");
            buf.append(getIdentifier("content"));
            buf.append(", ");
            buf.append("? FROM ");
            buf.append(getIdentifier("media_content"));
            buf.append(" WHERE ");
            buf.append(getIdentifier("version_id"));
            buf.append(" = ?");            
            sql = buf.toString();
        }
        return sql;
    }
    
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        Number num = (Number)params.get("versionId");
        Number old = (Number)params.get("old");        
        
        // versionId fills the SELECT-list placeholder and old fills the WHERE. If the old version
        // has no content rows, nothing is inserted and no error is raised.
        statement.setLong(1, num.longValue());
        statement.setLong(2, old.longValue());
        statement.executeUpdate();         
        return params;
    }
}
