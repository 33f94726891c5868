/*
 * Adds active, application, shared and name columns to media_version and fills them for each
 * version from the media row with the same version_id. Each dialect method adds the columns, reads
 * every version_id into a list and marks all versions active. It then issues three correlated
 * UPDATEs per version and finally turns empty shared values into 'N'. All steps use one Statement
 * that a finally block closes; the generic method always throws and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Adds the active, application, shared and name columns to media_version and fills them from the media table.
 */
public class Upgrade1473 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("ALTER TABLE media_version ADD active CHAR(1)");
        stmt.executeUpdate("ALTER TABLE media_version ADD application BIGINT");
        stmt.executeUpdate("ALTER TABLE media_version ADD shared CHAR(1)");
        stmt.executeUpdate("ALTER TABLE media_version ADD name VARCHAR(100)");
        // The ids are read into memory and the ResultSet is closed before any update. This same
        // Statement runs the UPDATEs below, and executing another statement on a Statement closes
        // its open ResultSet.
        ResultSet rs = stmt.executeQuery("SELECT version_id FROM media_version");

        Collection<Long> versionIds = new ArrayList<Long>();

        while( rs.next() ) {
            versionIds.add(rs.getLong(1));
        }
        rs.close();
        stmt.executeUpdate("UPDATE media_version SET active = 'Y'");

        for( Long versionId : versionIds ) {
            // Each subquery must return at most one row, because a second media row with the same
            // version_id makes the UPDATE fail. If no media row matches, the column is left NULL.
            // With 200 versions this loop sends 600 statements, and since the ids are longs, the
            // concatenated SQL holds only digits.
            stmt.executeUpdate("UPDATE media_version SET application = (SELECT application FROM media WHERE version_id = " + versionId + ") WHERE version_id = " + versionId);
            stmt.executeUpdate("UPDATE media_version SET shared = (SELECT shared FROM media WHERE version_id = " + versionId + ") WHERE version_id = " + versionId);
            stmt.executeUpdate("UPDATE media_version SET name = (SELECT key_name FROM media WHERE version_id = " + versionId + ") WHERE version_id = " + versionId);
        }
        // Only shared values that are empty strings become 'N'; NULLs left by versions without a
        // media row do not match this test.
        stmt.executeUpdate("UPDATE media_version SET shared = 'N' WHERE shared = ''");
        }
        finally {
            stmt.close();
        }
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // These NOT NULL columns have no defaults, so existing rows hold implicit empty or zero
        // values until the updates below replace them.
        stmt.executeUpdate("ALTER TABLE media_version ADD COLUMN active CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE media_version ADD COLUMN application BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE media_version ADD COLUMN shared CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE media_version ADD COLUMN name VARCHAR(100) NOT NULL");
        ResultSet rs = stmt.executeQuery("SELECT version_id FROM media_version");

        Collection<Long> versionIds = new ArrayList<Long>();

        while( rs.next() ) {
            versionIds.add(rs.getLong(1));
        }
        rs.close();
        stmt.executeUpdate("UPDATE media_version SET active = 'Y'");

        for( Long versionId : versionIds ) {
            stmt.executeUpdate("UPDATE media_version SET application = (SELECT application FROM media WHERE version_id = " + versionId + ") WHERE version_id = " + versionId);
            stmt.executeUpdate("UPDATE media_version SET shared = (SELECT shared FROM media WHERE version_id = " + versionId + ") WHERE version_id = " + versionId);
            stmt.executeUpdate("UPDATE media_version SET name = (SELECT key_name FROM media WHERE version_id = " + versionId + ") WHERE version_id = " + versionId);
        }
        stmt.executeUpdate("UPDATE media_version SET shared = 'N' WHERE shared = ''");
        }
        finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
    }
}
