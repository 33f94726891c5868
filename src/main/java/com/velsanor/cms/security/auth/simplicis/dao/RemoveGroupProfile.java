package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes the group_profile row of the group given by "groupId", so a removed group no longer
 * shows up among the admin, notified or shared groups.
 */
public class RemoveGroupProfile extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public RemoveGroupProfile() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("DELETE FROM ");
            str.append(getIdentifier("group_profile"));
            str.append(" WHERE ");
            str.append(getIdentifier("group_id"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        statement.setString(1, (String)params.get("groupId"));
        statement.executeUpdate();
        return params;
    }
}
