/*
 * Writes a new group in two steps: run inserts the user_group columns through the cached INSERT
 * from getStatement, then, only if a description Translator is present, stores it with
 * saveStringTranslation using the same xaction. The map it takes has the keys that
 * UserGroup.getState fills in, so a group's state can be passed straight in.
 */
package com.velsanor.cms.security.auth.simplicis.dao;

import com.velsanor.cms.security.auth.simplicis.UserGroup;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Inserts one user_group row from a state map keyed as in {@link FindGroups} and saves its
 * description, when given, to dsn_translation.
 */
public class CreateGroup extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateGroup() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("user_group"));
            str.append(" ( ");
            str.append(getIdentifier("group_id"));
            str.append(", ");
            str.append(getIdentifier("active"));
            str.append(", ");
            str.append(getIdentifier("name"));
            str.append(", ");
            str.append(getIdentifier("created"));
            str.append(", ");
            str.append(getIdentifier("created_by"));
            str.append(", ");
            str.append(getIdentifier("last_modified"));
            str.append(", ");
            str.append(getIdentifier("last_modified_by"));
            // The description has no column here; it is handled separately after the insert.
            str.append(" ) VALUES ( ?, ?, ?, ?, ?, ?, ? )");
            sql = str.toString();
        }
        return sql;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String gid = (String)params.get(FindGroups.GROUP_ID);
        Boolean active = (Boolean)params.get(FindGroups.ACTIVE);
        String by;

        statement.setString(1, gid);
        // active is stored as a one-character flag: Boolean.TRUE gives "Y", while FALSE or a
        // missing entry gives "N".
        statement.setString(2, (active != null && active.booleanValue()) ? "Y" : "N");
        statement.setString(3, (String)params.get(FindGroups.NAME));
        statement.setLong(4, ((Number)params.get(FindGroups.CREATED)).longValue());
        by = (String)params.get(FindGroups.CREATED_BY);
        // created_by and last_modified_by may be null, and are then bound as SQL NULL of type
        // VARCHAR.
        if( by == null ) {
            statement.setNull(5, Types.VARCHAR);
        }
        else {
            statement.setString(5, by);
        }
        statement.setLong(6, ((Number)params.get(FindGroups.LAST_MODIFIED)).longValue());
        by = (String)params.get(FindGroups.LAST_MODIFIED_BY);
        if( by == null ) {
            statement.setNull(7, Types.VARCHAR);
        }
        else {
            statement.setString(7, by);
        }
        statement.executeUpdate();
        // The translation is keyed by the UserGroup class, the group id and the DESCRIPTION key;
        // it is written after executeUpdate, so it is attempted only once the row insert has
        // succeeded.
        Translator<String> desc = (Translator<String>)params.get(FindGroups.DESCRIPTION);

        if( desc != null ) {
            saveStringTranslation(xaction, UserGroup.class, gid, FindGroups.DESCRIPTION, desc);
        }
        return params;
    }
}
