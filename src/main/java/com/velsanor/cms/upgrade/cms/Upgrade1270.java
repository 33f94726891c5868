/*
 * Adds an attributes column of up to 255 characters to media_search, with one ALTER for SQL Server
 * and one for MySQL. Each dialect method takes the connection from the given transaction and runs
 * its ALTER on a Statement that a finally block closes; the generic method always throws and
 * postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Modifies Media
 */
public class Upgrade1270 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE [media_search] ADD [attributes] VARCHAR(255)");
        } finally {
            // Closing here releases the statement whether or not the ALTER succeeded, and an
            // SQLException still reaches the caller.
            stmt.close();
        }
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE `media_search` ADD `attributes` VARCHAR(255)");
        } finally {
            stmt.close();
        }
    }


    @Override
    public void postConvert() {
    }

}
