/*
 * Lists user groups from the user_group table, optionally narrowed to one group id, one name, or
 * the groups a principal belongs to. getStatement writes a SELECT whose WHERE clause, and
 * membership join, depend on the first criterion present. run binds that same criterion, reads the
 * seven columns into one map per row, then loads each group's translated description. Both methods
 * rank the criteria groupId, then name, then systemId, so they must stay in step.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import com.velsanor.cms.security.auth.simplicis.UserGroup;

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
 * Reads user_group rows: the one given by "groupId", those named "name", those the principal
 * "systemId" belongs to, or (with none of these) all of them. The result holds one map per row
 * under LISTING, keyed by the constants below; DESCRIPTION is the group's translated description
 * from dsn_translation, or null.
 */
public class FindGroups extends Execution {
    /**
     * Result key under which run stores the list of row maps; the other constants are keys in
     * those row maps, and GROUP_ID, NAME and SYSTEM_ID are also the criterion keys read from
     * params.
     */
    static public final String LISTING = "listing";

    static public final String ACTIVE           = "active";
    static public final String CREATED          = "created";
    static public final String CREATED_BY       = "createdBy";
    static public final String DESCRIPTION      = "description";
    static public final String GROUP_ID         = "groupId";
    static public final String LAST_MODIFIED    = "lastModified";
    static public final String LAST_MODIFIED_BY = "lastModifiedBy";
    static public final String NAME             = "name";
    static public final String SYSTEM_ID        = "systemId";

    @SuppressWarnings("unused")
    public FindGroups() { }

    /**
     * The statement depends on the criterion given, so it is built for every call. The column
     * order fixes the indexes read in run.
     */
    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();

        str.append("SELECT ");
        str.append(getIdentifier("user_group", "group_id"));
        str.append(", ");
        str.append(getIdentifier("user_group", "active"));
        str.append(", ");
        str.append(getIdentifier("user_group", "name"));
        str.append(", ");
        str.append(getIdentifier("user_group", "created"));
        str.append(", ");
        str.append(getIdentifier("user_group", "created_by"));
        str.append(", ");
        str.append(getIdentifier("user_group", "last_modified"));
        str.append(", ");
        str.append(getIdentifier("user_group", "last_modified_by"));
        str.append(" FROM ");
        str.append(getIdentifier("user_group"));
        // Only the first criterion present is used: with name "staff" and systemId "42" both
        // given, the text gets WHERE name = ? and the system id is ignored.
        if( params.get(GROUP_ID) != null ) {
            str.append(" WHERE ");
            str.append(getIdentifier("user_group", "group_id"));
            str.append(" = ?");
        }
        else if( params.get(NAME) != null ) {
            str.append(" WHERE ");
            str.append(getIdentifier("user_group", "name"));
            str.append(" = ?");
        }
        else if( params.get(SYSTEM_ID) != null ) {
            // Matching by principal goes through the membership table, giving one row per group
            // the principal is in.
            str.append(" INNER JOIN ");
            str.append(getIdentifier("registered_principal_user_group"));
            str.append(" ON ");
            str.append(getIdentifier("user_group", "group_id"));
            str.append(" = ");
            str.append(getIdentifier("registered_principal_user_group", "group_id"));
            str.append(" WHERE ");
            str.append(getIdentifier("registered_principal_user_group", "system_id"));
            str.append(" = ?");
        }
        // Rows always come sorted by name, whichever criterion applies.
        str.append(" ORDER BY ");
        str.append(getIdentifier("user_group", "name"));
        return str.toString();
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        ArrayList<Map<String,Object>> listing = new ArrayList<Map<String,Object>>();
        HashMap<String,Object> res = new HashMap<String,Object>();
        Object criterion = params.get(GROUP_ID);

        if( criterion == null ) {
            criterion = params.get(NAME);
        }
        if( criterion == null ) {
            criterion = params.get(SYSTEM_ID);
        }
        // With no criterion the statement has no placeholder, so nothing is bound and every group
        // is listed.
        if( criterion != null ) {
            statement.setString(1, criterion.toString());
        }
        results = statement.executeQuery();
        // All rows are read before the translations are loaded by further executions.
        while( results.next() ) {
            HashMap<String,Object> row = new HashMap<String,Object>();
            String str;

            row.put(GROUP_ID, results.getString(1));
            str = results.getString(2);
            // Active is true only for a value that trims to Y in either case; null or any other
            // value reads as false.
            row.put(ACTIVE, str != null && str.trim().equalsIgnoreCase("Y"));
            row.put(NAME, results.getString(3));
            // getLong returns 0 for a NULL column, so a missing time shows up as 0.
            row.put(CREATED, results.getLong(4));
            row.put(CREATED_BY, results.getString(5));
            row.put(LAST_MODIFIED, results.getLong(6));
            row.put(LAST_MODIFIED_BY, results.getString(7));
            listing.add(row);
        }
        for( Map<String,Object> row : listing ) {
            Map<String,Translator<String>> translations = loadStringTranslations(xaction, UserGroup.class, (String)row.get(GROUP_ID));

            // A null translation map and a missing description entry both leave DESCRIPTION as
            // null.
            row.put(DESCRIPTION, translations == null ? null : translations.get(DESCRIPTION));
        }
        res.put(LISTING, listing);
        return res;
    }
}
