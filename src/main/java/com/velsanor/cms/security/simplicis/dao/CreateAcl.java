/*
 * Inserts one access control list row with a single cached INSERT, binding its five parameters in
 * column order from the state map.
 */
package com.velsanor.cms.security.simplicis.dao;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Inserts one acl row: "aclId", "groupId" (null for everyone), "resourceClass", "resourceId"
 * (null for the type level) and "roleId".
 */
public class CreateAcl extends Execution {
    /**
     * Built once by the synchronized getStatement and reused after that.
     */
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateAcl() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();

            str.append("INSERT INTO ");
            str.append(getIdentifier("acl"));
            str.append(" ( ");
            str.append(getIdentifier("acl_id"));
            str.append(", ");
            str.append(getIdentifier("group_id"));
            str.append(", ");
            str.append(getIdentifier("resource_class"));
            str.append(", ");
            str.append(getIdentifier("resource_id"));
            str.append(", ");
            str.append(getIdentifier("role_id"));
            // The markers follow the column list, so the positions run binds are 1 acl_id, 2
            // group_id, 3 resource_class, 4 resource_id, 5 role_id.
            str.append(" ) VALUES ( ?, ?, ?, ?, ? )");
            sql = str.toString();
        }
        return sql;
    }

    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String gid = (String)params.get("groupId");
        String rid = (String)params.get("resourceId");

        // aclId must be a non-null Number; it is stored as a long.
        statement.setLong(1, ((Number)params.get("aclId")).longValue());
        // A null group is written as SQL NULL, which FindAcl returns as a null groupId, meaning
        // the row for everyone.
        if( gid == null ) {
            statement.setNull(2, Types.VARCHAR);
        }
        else {
            statement.setString(2, gid);
        }
        statement.setString(3, (String)params.get("resourceClass"));
        // A null resource ID makes a type-level row, which FindAcl matches with IS NULL.
        if( rid == null ) {
            statement.setNull(4, Types.VARCHAR);
        }
        else {
            statement.setString(4, rid);
        }
        // resourceClass and roleId are bound without a null check.
        statement.setString(5, (String)params.get("roleId"));
        statement.executeUpdate();
        return params;
    }
}
