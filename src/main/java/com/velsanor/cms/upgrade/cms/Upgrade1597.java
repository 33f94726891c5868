/*
 * Extends the MySQL media_search table with a longtext content column and rebuilds its full-text
 * index to cover name, tags, description, attributes and content. The statements run in order on
 * one Statement closed in a finally block; the SQL Server method is empty, the generic one throws
 * and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Adds a content column to media_search and rebuilds its full text index to include it.
 */
public class Upgrade1597 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE `media_search` ADD `content` longtext");
        // Attributes widens from the VARCHAR(255) added by Upgrade1270 to text, so longer
        // attribute values fit.
        stmt.executeUpdate("ALTER TABLE `media_search` MODIFY `attributes` text");
        // The attributes index created by Upgrade1379 is dropped before its wider replacement is
        // built under the name keywords, the name that upgrade dropped.
        stmt.executeUpdate("DROP INDEX `attributes` ON `media_search`");
        stmt.executeUpdate("CREATE FULLTEXT INDEX `keywords` ON `media_search` (`name`, `tags`, `description`, `attributes`, `content`)");
        }
        finally {
            stmt.close();
        }
    }


    @Override
    public void postConvert() {
    }
}
