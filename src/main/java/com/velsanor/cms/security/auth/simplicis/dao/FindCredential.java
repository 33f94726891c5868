package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Reads the stored (encrypted) password of the principal given by "principal". The result holds
 * it under "password", or null when the principal has no credentials. Should several rows exist,
 * the most recently changed one counts.
 */
public class FindCredential extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public FindCredential() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("SELECT ");
            str.append(getIdentifier("credentials", "password"));
            str.append(" FROM ");
            str.append(getIdentifier("credentials"));
            str.append(" WHERE ");
            str.append(getIdentifier("credentials", "principal"));
            str.append(" = ? ORDER BY ");
            str.append(getIdentifier("credentials", "changed_date"));
            str.append(" DESC");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        HashMap<String,Object> res = new HashMap<String,Object>();
        String pw = null;

        statement.setString(1, (String)params.get("principal"));
        results = statement.executeQuery();
        if( results.next() ) {
            pw = results.getString(1);
            if( pw != null ) {
                pw = pw.trim();
            }
        }
        res.put("password", pw);
        return res;
    }
}
