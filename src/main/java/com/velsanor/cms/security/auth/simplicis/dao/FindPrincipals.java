/*
 * Searches or counts registered principals in one SQL statement assembled from whichever criteria
 * the caller puts in the parameter map. getStatement writes the SELECT, adding a join to the
 * membership table when a group criterion is present, and one placeholder per criterion. prepare
 * binds values to those placeholders in exactly the same order. run calls prepare, executes, and
 * turns the rows into maps or a single count. Any change to the order or conditions in
 * getStatement has to be mirrored in prepare, and the order of COLUMNS must match the indexes read
 * in run.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Reads registered_principal rows, or counts them. Every criterion is optional and the ones
 * present are joined with AND:
 * <ul>
 *   <li><b>systemId</b>, <b>userId</b>, <b>email</b>: exact matches</li>
 *   <li><b>groupId</b>: members of that group</li>
 *   <li><b>groupIds</b>: members of any of those groups (an empty collection does not filter)</li>
 *   <li><b>activeOnly</b>: only rows with active = 'Y'</li>
 *   <li><b>userIdLike</b>, <b>firstNameLike</b>, <b>lastNameLike</b>, <b>emailLike</b>: the
 *      column contains the text, ignoring case</li>
 * </ul>
 * With <b>count</b> set to true the result holds the number of matching principals under COUNT;
 * otherwise it holds one map per row under LISTING, keyed by the constants below.
 */
public class FindPrincipals extends Execution {
    /**
     * COUNT serves both as the params flag asking for a count and as the result key holding it.
     */
    static public final String COUNT   = "count";
    static public final String LISTING = "listing";

    static public final String ACTIVE                   = "active";
    static public final String COMPANY                  = "company";
    static public final String CREATED                  = "created";
    static public final String CREATED_BY               = "createdBy";
    static public final String EMAIL                    = "email";
    static public final String FIRST_NAME               = "firstName";
    static public final String LAST_MODIFIED            = "lastModified";
    static public final String LAST_MODIFIED_BY         = "lastModifiedBy";
    static public final String LAST_NAME                = "lastName";
    static public final String LOCALE                   = "locale";
    static public final String MIDDLE_NAME              = "middleName";
    static public final String PASSWORD_CHANGE_REQUIRED = "passwordChangeRequired";
    static public final String POSITION                 = "position";
    static public final String SUFFIX                   = "suffix";
    static public final String SYSTEM_ID                = "systemId";
    static public final String TITLE                    = "title";
    static public final String USER_ID                  = "userId";
    static public final String WEB_SITE                 = "webSite";

    /**
     * These keys are read only from params and never written into result rows; SYSTEM_ID, USER_ID
     * and EMAIL above serve both as criteria and as row keys.
     */
    static public final String ACTIVE_ONLY     = "activeOnly";
    static public final String EMAIL_LIKE      = "emailLike";
    static public final String FIRST_NAME_LIKE = "firstNameLike";
    static public final String GROUP_ID        = "groupId";
    static public final String GROUP_IDS       = "groupIds";
    static public final String LAST_NAME_LIKE  = "lastNameLike";
    static public final String USER_ID_LIKE    = "userIdLike";

    /**
     * Column names in SELECT order, so the column at index i is read with getString(i+1) or
     * getLong(i+1).
     */
    static private final String[] COLUMNS = { "system_id", "user_id", "active", "created", "created_by", "last_modified", "last_modified_by", "locale", "first_name", "middle_name", "title", "suffix", "position", "last_name", "email", "web_site", "password_change_required", "company" };

    @SuppressWarnings("unused")
    public FindPrincipals() { }

    /**
     * The statement depends on which criteria are present, so it is built for every call.
     */
    @Override
    public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
        StringBuffer str = new StringBuffer();
        // groupIds must be a Collection when present; its size fixes the number of IN
        // placeholders.
        Collection<?> gids = (Collection<?>)params.get(GROUP_IDS);
        // A membership join is needed for groupId or a non-empty groupIds; an empty groupIds
        // collection alone adds neither join nor filter.
        boolean joined = (params.get(GROUP_ID) != null || (gids != null && !gids.isEmpty()));

        str.append("SELECT ");
        if( isCount(params) ) {
            // The join can return a principal once per matching membership, so the count is taken
            // over distinct system ids; a principal in two of the listed groups still counts once.
            str.append("COUNT(DISTINCT ");
            str.append(getIdentifier("registered_principal", "system_id"));
            str.append(")");
        }
        else {
            if( joined ) {
                // DISTINCT removes those duplicate rows from a joined listing; without a join each
                // principal already appears once.
                str.append("DISTINCT ");
            }
            for( int i=0; i<COLUMNS.length; i++ ) {
                if( i > 0 ) {
                    str.append(", ");
                }
                str.append(getIdentifier("registered_principal", COLUMNS[i]));
            }
        }
        str.append(" FROM ");
        str.append(getIdentifier("registered_principal"));
        if( joined ) {
            str.append(" INNER JOIN ");
            str.append(getIdentifier("registered_principal_user_group"));
            str.append(" ON ");
            str.append(getIdentifier("registered_principal", "system_id"));
            str.append(" = ");
            str.append(getIdentifier("registered_principal_user_group", "system_id"));
        }
        // The always-true condition lets every criterion below start with AND, whichever ones are
        // present.
        str.append(" WHERE 1 = 1");
        for( String criterion : new String[] { SYSTEM_ID, USER_ID, EMAIL } ) {
            if( params.get(criterion) != null ) {
                str.append(" AND ");
                str.append(getIdentifier("registered_principal", toColumn(criterion)));
                str.append(" = ?");
            }
        }
        // Both group filters test the same joined membership row, so when groupId and groupIds are
        // given together, a match needs groupId to be one of groupIds.
        if( params.get(GROUP_ID) != null ) {
            str.append(" AND ");
            str.append(getIdentifier("registered_principal_user_group", "group_id"));
            str.append(" = ?");
        }
        if( gids != null && !gids.isEmpty() ) {
            str.append(" AND ");
            str.append(getIdentifier("registered_principal_user_group", "group_id"));
            str.append(" IN (");
            // One placeholder per element: three group ids give IN (?, ?, ?).
            for( int i=0; i<gids.size(); i++ ) {
                str.append(i > 0 ? ", ?" : "?");
            }
            str.append(")");
        }
        if( isActiveOnly(params) ) {
            str.append(" AND ");
            str.append(getIdentifier("registered_principal", "active"));
            // The Y is bound as a parameter in prepare rather than written into the text.
            str.append(" = ?");
        }
        for( String criterion : new String[] { USER_ID_LIKE, FIRST_NAME_LIKE, LAST_NAME_LIKE, EMAIL_LIKE } ) {
            if( params.get(criterion) != null ) {
                // The column is lowered here and the value is lowered in prepare, so the match
                // ignores case.
                str.append(" AND LOWER(");
                str.append(getIdentifier("registered_principal", toColumn(criterion)));
                str.append(") LIKE ?");
            }
        }
        // Counts skip ORDER BY since they return a single row.
        if( !isCount(params) ) {
            str.append(" ORDER BY ");
            str.append(getIdentifier("registered_principal", "user_id"));
        }
        return str.toString();
    }

    /**
     * Binds the criteria in the order getStatement wrote their placeholders.
     */
    public void prepare(Map<String,Object> params) throws SQLException {
        Collection<?> gids = (Collection<?>)params.get(GROUP_IDS);
        // i is the next placeholder index and advances after each bind; it ends one past the last
        // placeholder getStatement wrote.
        int i = 1;

        for( String criterion : new String[] { SYSTEM_ID, USER_ID, EMAIL } ) {
            Object val = params.get(criterion);

            if( val != null ) {
                // Criterion values are bound as their toString text, whatever type the caller
                // stored.
                statement.setString(i++, val.toString());
            }
        }
        if( params.get(GROUP_ID) != null ) {
            statement.setString(i++, params.get(GROUP_ID).toString());
        }
        if( gids != null && !gids.isEmpty() ) {
            for( Object gid : gids ) {
                statement.setString(i++, String.valueOf(gid));
            }
        }
        if( isActiveOnly(params) ) {
            // Matches the active = ? placeholder, which is written only when activeOnly is Boolean
            // true.
            statement.setString(i++, "Y");
        }
        for( String criterion : new String[] { USER_ID_LIKE, FIRST_NAME_LIKE, LAST_NAME_LIKE, EMAIL_LIKE } ) {
            Object val = params.get(criterion);

            if( val != null ) {
                // Substring pattern: userIdLike "Ann" becomes "%ann%", matched against
                // LOWER(user_id).
                statement.setString(i++, "%" + val.toString().toLowerCase() + "%");
            }
        }
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        HashMap<String,Object> res = new HashMap<String,Object>();

        // prepare must run on the statement built from the same params, or the placeholder count
        // and order disagree.
        prepare(params);
        results = statement.executeQuery();
        if( isCount(params) ) {
            // The count comes back as a Long, or 0 if the query gives no row.
            res.put(COUNT, results.next() ? results.getLong(1) : 0L);
            return res;
        }
        ArrayList<Map<String,Object>> listing = new ArrayList<Map<String,Object>>();

        while( results.next() ) {
            HashMap<String,Object> row = new HashMap<String,Object>();
            String str;

            row.put(SYSTEM_ID, results.getString(1));
            row.put(USER_ID, results.getString(2));
            str = results.getString(3);
            // Active and password-change-required read true only for a value that trims to Y in
            // either case.
            row.put(ACTIVE, str != null && str.trim().equalsIgnoreCase("Y"));
            row.put(CREATED, results.getLong(4));
            row.put(CREATED_BY, results.getString(5));
            row.put(LAST_MODIFIED, results.getLong(6));
            row.put(LAST_MODIFIED_BY, results.getString(7));
            row.put(LOCALE, results.getString(8));
            row.put(FIRST_NAME, results.getString(9));
            row.put(MIDDLE_NAME, results.getString(10));
            row.put(TITLE, results.getString(11));
            row.put(SUFFIX, results.getString(12));
            row.put(POSITION, results.getString(13));
            row.put(LAST_NAME, results.getString(14));
            row.put(EMAIL, results.getString(15));
            row.put(WEB_SITE, results.getString(16));
            str = results.getString(17);
            row.put(PASSWORD_CHANGE_REQUIRED, str != null && str.trim().equalsIgnoreCase("Y"));
            row.put(COMPANY, results.getString(18));
            listing.add(row);
        }
        res.put(LISTING, listing);
        return res;
    }

    private boolean isActiveOnly(Map<String,Object> params) {
        // A missing activeOnly counts as false; a non-Boolean value fails the cast with
        // ClassCastException.
        Boolean b = (Boolean)params.get(ACTIVE_ONLY);

        return (b != null && b.booleanValue());
    }

    private boolean isCount(Map<String,Object> params) {
        Boolean b = (Boolean)params.get(COUNT);

        return (b != null && b.booleanValue());
    }

    /**
     * Maps a criterion key to its column; only EMAIL and EMAIL_LIKE reach the final email
     * fallback, since the loops above pass no other keys.
     */
    private String toColumn(String criterion) {
        if( criterion.equals(SYSTEM_ID) ) {
            return "system_id";
        }
        else if( criterion.equals(USER_ID) || criterion.equals(USER_ID_LIKE) ) {
            return "user_id";
        }
        else if( criterion.equals(FIRST_NAME_LIKE) ) {
            return "first_name";
        }
        else if( criterion.equals(LAST_NAME_LIKE) ) {
            return "last_name";
        }
        return "email";
    }
}
