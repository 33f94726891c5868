/*
 * Inserts one registered_principal row with eighteen columns. getStatement builds and caches the
 * INSERT text, the int constants give each column's placeholder position, and run reads each value
 * from the map by its FindPrincipals key and binds it at that position. Two helpers cover the
 * common cases: isSet turns a Boolean entry into a flag, and setString binds an optional text
 * value or SQL NULL.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Inserts one registered_principal row from a state map keyed as in {@link FindPrincipals}.
 * Missing booleans are stored as 'N'.
 */
public class CreatePrincipal extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreatePrincipal() { }

    /**
     * The column order here fixes the parameter positions below.
     */
    @Override
    public synchronized String getStatement() throws SQLException {
        // Cached after the first call; the instance lock ensures that concurrent first calls build
        // it only once.
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("registered_principal"));
            str.append(" ( ");
            str.append(getIdentifier("system_id"));
            str.append(", ");
            str.append(getIdentifier("user_id"));
            str.append(", ");
            str.append(getIdentifier("active"));
            str.append(", ");
            str.append(getIdentifier("created"));
            str.append(", ");
            str.append(getIdentifier("created_by"));
            str.append(", ");
            str.append(getIdentifier("last_modified"));
            str.append(", ");
            str.append(getIdentifier("last_modified_by"));
            str.append(", ");
            str.append(getIdentifier("locale"));
            str.append(", ");
            str.append(getIdentifier("first_name"));
            str.append(", ");
            str.append(getIdentifier("middle_name"));
            str.append(", ");
            str.append(getIdentifier("title"));
            str.append(", ");
            str.append(getIdentifier("suffix"));
            str.append(", ");
            str.append(getIdentifier("position"));
            str.append(", ");
            str.append(getIdentifier("last_name"));
            str.append(", ");
            str.append(getIdentifier("email"));
            str.append(", ");
            str.append(getIdentifier("web_site"));
            str.append(", ");
            str.append(getIdentifier("password_change_required"));
            str.append(", ");
            str.append(getIdentifier("company"));
            // There are eighteen placeholders, one per column, matching the constants SYSTEM_ID
            // through COMPANY (1 to 18); a new column needs the column list, the placeholders and
            // the constants extended together.
            str.append(" ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
            sql = str.toString();
        }
        return sql;
    }

    /**
     * JDBC parameter positions are 1-based, so the first column listed, system_id, is position 1.
     */
    public static final int SYSTEM_ID                = 1;
    public static final int USER_ID                  = 2;
    public static final int ACTIVE                   = 3;
    public static final int CREATED                  = 4;
    public static final int CREATED_BY               = 5;
    public static final int LAST_MODIFIED            = 6;
    public static final int LAST_MODIFIED_BY         = 7;
    public static final int LOCALE                   = 8;
    public static final int FIRST_NAME               = 9;
    public static final int MIDDLE_NAME              = 10;
    public static final int TITLE                    = 11;
    public static final int SUFFIX                   = 12;
    public static final int POSITION                 = 13;
    public static final int LAST_NAME                = 14;
    public static final int EMAIL                    = 15;
    public static final int WEB_SITE                 = 16;
    public static final int PASSWORD_CHANGE_REQUIRED = 17;
    public static final int COMPANY                  = 18;

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        // system_id and user_id are bound directly with setString rather than through the
        // null-handling helper.
        statement.setString(SYSTEM_ID, (String)params.get(FindPrincipals.SYSTEM_ID));
        statement.setString(USER_ID, (String)params.get(FindPrincipals.USER_ID));
        // Both flag columns take "Y" or "N"; for example, ACTIVE = Boolean.TRUE binds "Y" at
        // position 3.
        statement.setString(ACTIVE, isSet(params, FindPrincipals.ACTIVE) ? "Y" : "N");
        // Timestamps accept any Number and are stored as long; a missing CREATED or LAST_MODIFIED
        // entry throws NullPointerException before the insert runs.
        statement.setLong(CREATED, ((Number)params.get(FindPrincipals.CREATED)).longValue());
        setString(CREATED_BY, params, FindPrincipals.CREATED_BY);
        statement.setLong(LAST_MODIFIED, ((Number)params.get(FindPrincipals.LAST_MODIFIED)).longValue());
        setString(LAST_MODIFIED_BY, params, FindPrincipals.LAST_MODIFIED_BY);
        // The remaining text fields are optional: a map without EMAIL, for instance, leads
        // setString to call setNull(15, VARCHAR).
        setString(LOCALE, params, FindPrincipals.LOCALE);
        setString(FIRST_NAME, params, FindPrincipals.FIRST_NAME);
        setString(MIDDLE_NAME, params, FindPrincipals.MIDDLE_NAME);
        setString(TITLE, params, FindPrincipals.TITLE);
        setString(SUFFIX, params, FindPrincipals.SUFFIX);
        setString(POSITION, params, FindPrincipals.POSITION);
        setString(LAST_NAME, params, FindPrincipals.LAST_NAME);
        setString(EMAIL, params, FindPrincipals.EMAIL);
        setString(WEB_SITE, params, FindPrincipals.WEB_SITE);
        statement.setString(PASSWORD_CHANGE_REQUIRED, isSet(params, FindPrincipals.PASSWORD_CHANGE_REQUIRED) ? "Y" : "N");
        setString(COMPANY, params, FindPrincipals.COMPANY);
        statement.executeUpdate();
        return params;
    }

    /**
     * Casts the entry to Boolean, so a value of another type, such as the string "Y", throws
     * ClassCastException; null and false both give false.
     */
    private boolean isSet(Map<String,Object> params, String key) {
        Boolean b = (Boolean)params.get(key);

        return (b != null && b.booleanValue());
    }

    /**
     * Binds the entry at position idx as text, or as SQL NULL typed VARCHAR when the key is absent
     * or maps to null; a non-String value throws ClassCastException.
     */
    private void setString(int idx, Map<String,Object> params, String key) throws SQLException {
        String str = (String)params.get(key);

        if( str == null ) {
            statement.setNull(idx, Types.VARCHAR);
        }
        else {
            statement.setString(idx, str);
        }
    }
}
