/*
 * Inserts one credentials row; getStatement assembles and caches the four-column INSERT, and run
 * binds principal, changedBy, changedDate and password in that order before executing it.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Stores an encrypted password: "principal", "changedBy" (may be null), "changedDate" and
 * "password".
 */
public class CreateCredential extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateCredential() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("credentials"));
            str.append(" ( ");
            str.append(getIdentifier("principal"));
            str.append(", ");
            str.append(getIdentifier("changed_by"));
            str.append(", ");
            str.append(getIdentifier("changed_date"));
            str.append(", ");
            str.append(getIdentifier("password"));
            str.append(" ) VALUES ( ?, ?, ?, ? )");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String by = (String)params.get("changedBy");

        statement.setString(1, (String)params.get("principal"));
        // A null changedBy is bound with setNull typed VARCHAR, so the column explicitly receives
        // SQL NULL.
        if( by == null ) {
            statement.setNull(2, Types.VARCHAR);
        }
        else {
            statement.setString(2, by);
        }
        // changedDate may be any Number and is stored as a long; if it is absent, unboxing throws
        // NullPointerException and executeUpdate is never reached.
        statement.setLong(3, ((Number)params.get("changedDate")).longValue());
        // The password is written exactly as it is given; this class does not transform it.
        statement.setString(4, (String)params.get("password"));
        statement.executeUpdate();
        return params;
    }
}
