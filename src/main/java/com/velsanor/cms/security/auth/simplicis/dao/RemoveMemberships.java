/*
 * Deletes rows of the principal-to-group membership table by one key. getStatement picks system_id
 * or group_id as the column, and run picks the value by the same test, systemId first, so the two
 * stay consistent.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes memberships: all of one principal's when "systemId" is given, otherwise all of one
 * group's ("groupId").
 */
public class RemoveMemberships extends Execution {
    @SuppressWarnings("unused")
    public RemoveMemberships() { }

    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("DELETE FROM ");
        str.append(getIdentifier("registered_principal_user_group"));
        str.append(" WHERE ");
        // When systemId and groupId are both given, only the principal's memberships are deleted
        // and groupId is ignored.
        if( params.get("systemId") != null ) {
            str.append(getIdentifier("system_id"));
        }
        else {
            str.append(getIdentifier("group_id"));
        }
        str.append(" = ?");
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String id = (String)params.get("systemId");

        // Falls back to groupId, matching the else branch of getStatement.
        if( id == null ) {
            id = (String)params.get("groupId");
        }
        statement.setString(1, id);
        statement.executeUpdate();
        return params;
    }
}
