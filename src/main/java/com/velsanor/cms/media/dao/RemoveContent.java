/*
 * Deletes every media_content row for the version given by "versionId".
 */
package com.velsanor.cms.media.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveContent extends Execution {
    private String sql = null;
    
    public RemoveContent() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("DELETE FROM ");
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
        
        // Deleting zero rows is not an error; params come back as given.
        statement.setLong(1, num.longValue());
        statement.executeUpdate();
        return params;
    }    
}
