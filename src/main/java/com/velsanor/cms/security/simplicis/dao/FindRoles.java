package com.velsanor.cms.security.simplicis.dao;

import com.velsanor.cms.security.access.Role;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Reads the role given by "roleId", or all roles when none is given. The result holds one map per
 * role under LISTING with the keys of {@link Role}: ROLE_ID, NAME, and the "title" and
 * "description" translations kept in dsn_translation under the Role class (null when there are
 * none).
 */
public class FindRoles extends Execution {
    static public final String LISTING = "listing";
    static public final String TITLE   = "title";

    @SuppressWarnings("unused")
    public FindRoles() { }

    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("SELECT ");
        str.append(getIdentifier("role", "role_id"));
        str.append(", ");
        str.append(getIdentifier("role", "name"));
        str.append(" FROM ");
        str.append(getIdentifier("role"));
        if( params.get(Role.ROLE_ID) != null ) {
            str.append(" WHERE ");
            str.append(getIdentifier("role", "role_id"));
            str.append(" = ?");
        }
        str.append(" ORDER BY ");
        str.append(getIdentifier("role", "name"));
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        ArrayList<Map<String,Object>> listing = new ArrayList<Map<String,Object>>();
        HashMap<String,Object> res = new HashMap<String,Object>();
        Object id = params.get(Role.ROLE_ID);

        if( id != null ) {
            statement.setString(1, id.toString());
        }
        results = statement.executeQuery();
        // All rows are read before the translations are loaded by further executions.
        while( results.next() ) {
            HashMap<String,Object> row = new HashMap<String,Object>();
            String str;

            str = results.getString(1);
            row.put(Role.ROLE_ID, str == null ? null : str.trim());
            row.put(Role.NAME, results.getString(2));
            listing.add(row);
        }
        for( Map<String,Object> row : listing ) {
            Map<String,Translator<String>> translations = loadStringTranslations(xaction, Role.class, (String)row.get(Role.ROLE_ID));

            row.put(TITLE, translations == null ? null : translations.get(TITLE));
            row.put(Role.DESCRIPTION, translations == null ? null : translations.get(Role.DESCRIPTION));
        }
        res.put(LISTING, listing);
        return res;
    }
}
