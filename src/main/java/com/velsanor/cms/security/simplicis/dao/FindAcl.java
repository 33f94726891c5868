/*
 * Selects the group_id and role_id pairs stored for one resource class and either one resource ID
 * or the type level, and returns them as a list of maps. Unlike the cached statements in the other
 * executions, the SQL is rebuilt on every call from params, because the resource_id condition
 * changes shape when the ID is null.
 */
package com.velsanor.cms.security.simplicis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Reads the acl rows of one resource: "resourceClass" and "resourceId", where a null resource ID
 * stands for the type-level rows (resource_id IS NULL). The result holds one map per row under
 * LISTING with "groupId" (null for the row that applies to everyone) and "roleId".
 */
public class FindAcl extends Execution {
    static public final String LISTING = "listing";

    @SuppressWarnings("unused")
    public FindAcl() { }

    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("SELECT ");
        str.append(getIdentifier("acl", "group_id"));
        str.append(", ");
        str.append(getIdentifier("acl", "role_id"));
        str.append(" FROM ");
        str.append(getIdentifier("acl"));
        str.append(" WHERE ");
        str.append(getIdentifier("acl", "resource_class"));
        str.append(" = ? AND ");
        str.append(getIdentifier("acl", "resource_id"));
        // In SQL, = NULL matches no row, so a null ID needs IS NULL. That form has no second
        // marker.
        if( params.get("resourceId") == null ) {
            str.append(" IS NULL");
        }
        else {
            str.append(" = ?");
        }
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        ArrayList<Map<String,Object>> listing = new ArrayList<Map<String,Object>>();
        HashMap<String,Object> res = new HashMap<String,Object>();
        String id = (String)params.get("resourceId");

        statement.setString(1, (String)params.get("resourceClass"));
        // Binds position 2 only when the statement built above has a second marker, so the two
        // null checks must stay in step.
        if( id != null ) {
            statement.setString(2, id);
        }
        results = statement.executeQuery();
        while( results.next() ) {
            HashMap<String,Object> row = new HashMap<String,Object>();
            String gid = results.getString(1);
            String rid = results.getString(2);

            // Trimming turns a padded value such as "g1  " into "g1", so the values can be used as
            // map keys by callers.
            row.put("groupId", gid == null ? null : gid.trim());
            row.put("roleId", rid == null ? null : rid.trim());
            listing.add(row);
        }
        // When nothing matches, the result holds an empty listing rather than null.
        res.put(LISTING, listing);
        return res;
    }
}
