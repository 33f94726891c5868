/*
 * Inserts one authentication row from a map of five values; getStatement builds and caches the
 * INSERT text once, and run binds the values in the column order it lists, then executes it.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Records a sign-in: "authenticationId", "loggedIn", "principal", "session" (the user session id,
 * 0 when none is known) and "token" (the visitor's VLTSID token). logged_out stays NULL until
 * the sign-in ends.
 */
public class CreateAuthentication extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateAuthentication() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        // Built lazily under the instance lock, so the text is assembled only on first use.
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("authentication"));
            str.append(" ( ");
            str.append(getIdentifier("authentication_id"));
            str.append(", ");
            str.append(getIdentifier("logged_in"));
            str.append(", ");
            str.append(getIdentifier("principal"));
            str.append(", ");
            str.append(getIdentifier("session"));
            str.append(", ");
            str.append(getIdentifier("token"));
            str.append(" ) VALUES ( ?, ?, ?, ?, ? )");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        // Numeric values may be any Number and are narrowed to long, so an Integer or a Long both
        // work; a missing entry fails with a NullPointerException on unboxing before executeUpdate
        // is reached.
        statement.setLong(1, ((Number)params.get("authenticationId")).longValue());
        statement.setLong(2, ((Number)params.get("loggedIn")).longValue());
        statement.setString(3, (String)params.get("principal"));
        statement.setLong(4, ((Number)params.get("session")).longValue());
        statement.setString(5, (String)params.get("token"));
        statement.executeUpdate();
        // The caller gets back its own parameter map unchanged.
        return params;
    }
}
