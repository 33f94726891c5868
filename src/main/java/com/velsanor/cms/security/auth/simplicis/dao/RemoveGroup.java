/*
 * Deletes one user group and its translated strings. getStatement caches a parameterized DELETE,
 * and run binds the group id, executes it, then removes the translations stored under UserGroup
 * for that id within the same transaction.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import com.velsanor.cms.security.auth.simplicis.UserGroup;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Deletes the user_group row given by "groupId" together with its translations. Memberships and
 * the group profile are removed by their own executions.
 */
public class RemoveGroup extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public RemoveGroup() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("DELETE FROM ");
            str.append(getIdentifier("user_group"));
            str.append(" WHERE ");
            str.append(getIdentifier("group_id"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String gid = (String)params.get("groupId");

        statement.setString(1, gid);
        statement.executeUpdate();
        // Translations are keyed by the group id rather than tied to the row, so they are removed
        // explicitly; this runs even when no user_group row matched.
        removeStringTranslations(xaction, UserGroup.class, gid);
        return params;
    }
}
