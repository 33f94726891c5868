/*
 * Builds and runs one DELETE on the acl table through the persistence library's Execution.
 * getStatement shapes the SQL from the params, and run binds values to the statement made from
 * that SQL, so both must read the same params map.
 */
package com.velsanor.cms.security.simplicis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes every acl row of one resource: "resourceClass" and "resourceId", where a null resource
 * ID stands for the type-level rows.
 */
public class RemoveAcl extends Execution {
    @SuppressWarnings("unused")
    public RemoveAcl() { }

    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("DELETE FROM ");
        str.append(getIdentifier("acl"));
        str.append(" WHERE ");
        str.append(getIdentifier("resource_class"));
        str.append(" = ? AND ");
        str.append(getIdentifier("resource_id"));
        // In SQL, "= NULL" matches no row, so a null resource id needs IS NULL, which leaves only
        // one placeholder.
        if( params.get("resourceId") == null ) {
            str.append(" IS NULL");
        }
        else {
            str.append(" = ?");
        }
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String id = (String)params.get("resourceId");

        statement.setString(1, (String)params.get("resourceClass"));
        // Binds the second value only when getStatement wrote the second placeholder, so the count
        // of bound values matches the SQL.
        if( id != null ) {
            statement.setString(2, id);
        }
        statement.executeUpdate();
        return params;
    }
}
