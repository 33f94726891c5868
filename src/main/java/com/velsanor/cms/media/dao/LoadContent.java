/*
 * Reads the stored content of one version from media_content and returns it as a binary stream
 * inside a result map.
 */
package com.velsanor.cms.media.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class LoadContent extends Execution {
    private String sql = null;
    
    public LoadContent() { }
    
    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("SELECT ");
            buf.append(getIdentifier("content"));
            buf.append(" FROM ");
            buf.append(getIdentifier("media_content"));
            buf.append(" WHERE ");
            buf.append(getIdentifier("version_id"));            
            buf.append(" = ");
            buf.append("?");
            sql = buf.toString();
        }
        return sql;
    }

    @Override
    public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
        // Returns null when no row matches versionId. Otherwise it returns a new map whose
        // "content" entry is the first row's binary column, and any further rows are ignored. The
        // result set stays in the inherited results field instead of being closed here, because
        // the returned stream reads from it.
        HashMap<String,Object> res = new HashMap<String,Object>();
        Number num = (Number)params.get("versionId");
        
        statement.setLong(1, num.longValue());
        results = statement.executeQuery();
        if( !results.next() ) {
            return null;
        }
        res.put("content", results.getBinaryStream(1));
        return res;
    }
    
}
