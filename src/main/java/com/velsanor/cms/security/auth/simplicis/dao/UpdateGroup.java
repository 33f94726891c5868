/*
 * Writes an edited user group back to its user_group row and description translation. getStatement
 * caches an UPDATE of four columns keyed by group id. run binds them from the state map, executes
 * it, then replaces the stored translations. Placeholder positions 1 to 5 follow the SET order
 * active, name, last_modified, last_modified_by, then group_id.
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
 * Rewrites the name, active flag and last modification of one user_group row from a full state
 * map keyed as in {@link FindGroups}. The description in dsn_translation is replaced when one is
 * given and removed when it is null.
 */
public class UpdateGroup extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public UpdateGroup() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("UPDATE ");
            str.append(getIdentifier("user_group"));
            str.append(" SET ");
            str.append(getIdentifier("active"));
            str.append(" = ?, ");
            str.append(getIdentifier("name"));
            str.append(" = ?, ");
            str.append(getIdentifier("last_modified"));
            str.append(" = ?, ");
            str.append(getIdentifier("last_modified_by"));
            str.append(" = ? WHERE ");
            str.append(getIdentifier("group_id"));
            str.append(" = ?");
            sql = str.toString();
        }
        return sql;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String gid = (String)params.get(FindGroups.GROUP_ID);
        Boolean active = (Boolean)params.get(FindGroups.ACTIVE);
        String by = (String)params.get(FindGroups.LAST_MODIFIED_BY);

        // A missing or false active flag is stored as N.
        statement.setString(1, (active != null && active.booleanValue()) ? "Y" : "N");
        statement.setString(2, (String)params.get(FindGroups.NAME));
        // lastModified must be present as a Number, and its long value is stored.
        statement.setLong(3, ((Number)params.get(FindGroups.LAST_MODIFIED)).longValue());
        if( by == null ) {
            // A null modifier is written as SQL NULL with an explicit VARCHAR type.
            statement.setNull(4, Types.VARCHAR);
        }
        else {
            statement.setString(4, by);
        }
        statement.setString(5, gid);
        statement.executeUpdate();
        Translator<String> desc = (Translator<String>)params.get(FindGroups.DESCRIPTION);

        // All translations for the group are cleared first, so an earlier description never
        // lingers; a null description therefore leaves the group with none.
        removeStringTranslations(xaction, UserGroup.class, gid);
        if( desc != null ) {
            // The new translation is saved under the DESCRIPTION key, the same key FindGroups
            // reads back.
            saveStringTranslation(xaction, UserGroup.class, gid, FindGroups.DESCRIPTION, desc);
        }
        return params;
    }
}
