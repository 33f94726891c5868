/*
 * Records one error mapping for an action, naming which exception sends the user to which target
 * id. It writes a row of cms_action_error that FindError reads back per action.
 */
package com.velsanor.cms.client.action.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class CreateError extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateError() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append("INSERT INTO ");
            str.append(getIdentifier("cms_action_error"));
            str.append(" (  ");
            str.append(getIdentifier("action_id"));
            str.append(", ");
            str.append(getIdentifier("exception"));
            str.append(", ");
            str.append(getIdentifier("target"));
            str.append(" ) VALUES ( ?, ?, ? ) ");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        // actionId and target are cast to Long, so both must be present and boxed as Long. An
        // Integer value would raise a ClassCastException, and a null would fail on unboxing.
        statement.setLong(1, (Long)params.get("actionId"));
        statement.setString(2, (String)params.get("exception"));
        statement.setLong(3, (Long)params.get("target"));
        statement.executeUpdate();
        return params;
    }
}
