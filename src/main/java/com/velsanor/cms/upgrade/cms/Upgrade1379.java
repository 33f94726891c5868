/*
 * Replaces the keywords index on the MySQL media_search table with a full-text index named
 * attributes over name, tags, description and attributes. The MySQL method drops and then creates
 * through one Statement closed in a finally block; the SQL Server method opens and closes a
 * statement without running any SQL, the generic method throws and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Replaces the media search keywords index with a full text index that includes attributes.
 */
public class Upgrade1379 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        conn.createStatement().close();
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // The old index is dropped first. The new index covers the attributes column that
        // Upgrade1270 adds to media_search, so that column must already exist or the CREATE fails.
        stmt.executeUpdate("DROP INDEX `keywords` ON `media_search`");
        stmt.executeUpdate("CREATE FULLTEXT INDEX `attributes` ON `media_search` (`name`, `tags`, `description`, `attributes`)");
        } finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
    }
}
