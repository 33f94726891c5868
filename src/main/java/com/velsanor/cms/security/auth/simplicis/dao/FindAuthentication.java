package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Looks up the open sign-in made with the visitor token "token", limited to the principal
 * "principal" when that is given. The result holds the signed-in principal's system id under
 * "principal", or null when there is no open sign-in. The latest sign-in counts.
 */
public class FindAuthentication extends Execution {
    @SuppressWarnings("unused")
    public FindAuthentication() { }

    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("SELECT ");
        str.append(getIdentifier("authentication", "principal"));
        str.append(" FROM ");
        str.append(getIdentifier("authentication"));
        str.append(" WHERE ");
        str.append(getIdentifier("authentication", "token"));
        str.append(" = ? AND ");
        str.append(getIdentifier("authentication", "logged_out"));
        str.append(" IS NULL");
        if( params.get("principal") != null ) {
            str.append(" AND ");
            str.append(getIdentifier("authentication", "principal"));
            str.append(" = ?");
        }
        str.append(" ORDER BY ");
        str.append(getIdentifier("authentication", "logged_in"));
        str.append(" DESC");
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        HashMap<String,Object> res = new HashMap<String,Object>();
        String pid = (String)params.get("principal");

        statement.setString(1, (String)params.get("token"));
        if( pid != null ) {
            statement.setString(2, pid);
        }
        results = statement.executeQuery();
        res.put("principal", results.next() ? results.getString(1) : null);
        return res;
    }
}
