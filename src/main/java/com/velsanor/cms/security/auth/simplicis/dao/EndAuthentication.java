/*
 * Closes sign-in rows in the authentication table by stamping a logout time. getStatement writes
 * an UPDATE whose key column depends on whether a token is given. run binds the time and that same
 * key into the statement built from it, so both methods must choose the key by the same test.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Ends open sign-ins by setting logged_out to "loggedOut": those made with the visitor token
 * "token" when it is given, otherwise all those of the principal "principal".
 */
public class EndAuthentication extends Execution {
    @SuppressWarnings("unused")
    public EndAuthentication() { }

    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("UPDATE ");
        str.append(getIdentifier("authentication"));
        str.append(" SET ");
        str.append(getIdentifier("logged_out"));
        str.append(" = ? WHERE ");
        // A token takes precedence over the principal: with a token given, the text reads UPDATE
        // ... SET logged_out = ? WHERE token = ? AND logged_out IS NULL.
        if( params.get("token") != null ) {
            str.append(getIdentifier("token"));
        }
        else {
            str.append(getIdentifier("principal"));
        }
        // Only rows still open (logged_out NULL) are touched, so a sign-in that has already ended
        // keeps its first logout time.
        str.append(" = ? AND ");
        str.append(getIdentifier("logged_out"));
        str.append(" IS NULL");
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String id = (String)params.get("token");

        if( id == null ) {
            id = (String)params.get("principal");
        }
        // loggedOut must be present as a Number, and its long value fills the SET placeholder.
        statement.setLong(1, ((Number)params.get("loggedOut")).longValue());
        statement.setString(2, id);
        statement.executeUpdate();
        return params;
    }
}
