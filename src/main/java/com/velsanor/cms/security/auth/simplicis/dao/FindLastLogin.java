package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Reads when the principal "principal" last signed in. The result holds the time under
 * "loggedIn", or 0 when the principal never signed in.
 */
public class FindLastLogin extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public FindLastLogin() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("SELECT MAX(");
            str.append(getIdentifier("authentication", "logged_in"));
            str.append(") FROM ");
            str.append(getIdentifier("authentication"));
            str.append(" WHERE ");
            str.append(getIdentifier("authentication", "principal"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        HashMap<String,Object> res = new HashMap<String,Object>();
        long when = 0L;

        statement.setString(1, (String)params.get("principal"));
        results = statement.executeQuery();
        if( results.next() ) {
            // MAX of no rows is NULL, which getLong reads as 0.
            when = results.getLong(1);
        }
        res.put("loggedIn", when);
        return res;
    }
}
