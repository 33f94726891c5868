/*
 * Adds an integer index_key column to media, seeds it from each row's created value and indexes
 * it. Separate SQL Server and MySQL scripts run through one Statement that a finally block closes.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Modifies media table by adding an index key field.
 */
public class Upgrade1420 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE [media] ADD [index_key] INT");
        // For a non-negative created value, created % 99 lies in 0..98, so index_key falls in
        // 1..99. For example, created 1000 gives 1000 % 99 = 10 and an index_key of 11. The column
        // is filled before the index is built.
        stmt.executeUpdate("UPDATE [media] SET [index_key] = ([created]%99) + 1");
        stmt.executeUpdate("CREATE INDEX [idx_key_idx] ON [media] ( [index_key] )");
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
        // Unlike the SQL Server column, this one is NOT NULL, so rows hold MySQL's implicit 0
        // until the UPDATE below assigns a value from 1 to 99.
        stmt.executeUpdate("ALTER TABLE `media` ADD `index_key` INT NOT NULL");
        stmt.executeUpdate("UPDATE `media` SET `index_key` = (`created`%99) + 1");
        stmt.executeUpdate("CREATE INDEX `idx_key_idx` ON `media` ( `index_key` )");
        }
        finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
    }
}
