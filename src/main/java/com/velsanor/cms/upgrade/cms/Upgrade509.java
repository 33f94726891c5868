/*
 * Gives web_address a numeric address_id primary key in place of its old key and numbers the
 * existing rows. It then seeds a sequencer row from the row count and makes address a unique,
 * non-null varchar(255). The MSSQL and MySQL methods reach that state by different statements; the
 * generic path only throws.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Adds an auto-incremental primary key to web_address.
 */
public class Upgrade509 extends BasicUpgrade {
    public Upgrade509() { }

    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // The old key is dropped first, since a table holds only one primary key and address_id
        // becomes the new one.
        stmt.executeUpdate("ALTER TABLE [dbo].[web_address] DROP CONSTRAINT [PK_web_address]");
        // A temporary IDENTITY column numbers the existing rows. address_id copies those numbers
        // as a plain BIGINT, so SQL Server does not generate further ids.
        stmt.executeUpdate("ALTER TABLE web_address ADD address_id_tmp BIGINT IDENTITY");
        // Added nullable so it can exist before it holds values; it is filled from the temporary
        // column and only then made NOT NULL, which the primary key requires.
        stmt.executeUpdate("ALTER TABLE web_address ADD address_id BIGINT NULL");
        stmt.executeUpdate("UPDATE web_address SET address_id = address_id_tmp");
        stmt.executeUpdate("ALTER TABLE web_address DROP COLUMN address_id_tmp");
        stmt.executeUpdate("ALTER TABLE web_address ALTER COLUMN address_id BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE web_address ADD PRIMARY KEY (address_id)");

        // count(address) skips NULL addresses; 50 non-null addresses, for example, seed the
        // sequencer row with 50 * 100 = 5000, alongside the current time in milliseconds and 100.
        ResultSet rs = stmt.executeQuery("SELECT count(address) FROM web_address");

        rs.next();
        int numAddresses = rs.getInt(1);
        rs.close();

        stmt.executeUpdate("INSERT INTO sequencer VALUES ('com.velsanor.cms.WebAddress.addressId', " + (numAddresses * 100) + ", " + System.currentTimeMillis() + ", 100)");
        // address must be free of NULLs and duplicates, or this statement or the unique index
        // after it fails.
        stmt.executeUpdate("ALTER TABLE web_address ALTER COLUMN address varchar(255) NOT NULL");
        stmt.executeUpdate("CREATE UNIQUE INDEX address_unique ON web_address(address)");
        }
        finally {
            stmt.close();
        }
    }

    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE `web_address` DROP PRIMARY KEY");
        // AUTO_INCREMENT numbers the existing rows as the column is added, and FIRST makes it the
        // table's first column.
        stmt.executeUpdate("ALTER TABLE `web_address` ADD `address_id` BIGINT PRIMARY KEY AUTO_INCREMENT FIRST");

        ResultSet rs = stmt.executeQuery("SELECT count(`address`) FROM `web_address`");

        rs.next();
        int numAddresses = rs.getInt(1);
        rs.close();

        stmt.executeUpdate("INSERT INTO `sequencer` VALUES ('com.velsanor.cms.WebAddress.addressId', " + (numAddresses * 100) + ", " + System.currentTimeMillis() + ", 100)");
        // Redeclaring the column without AUTO_INCREMENT stops MySQL from generating further ids,
        // leaving a plain BIGINT key as on MSSQL.
        stmt.executeUpdate("ALTER TABLE `web_address` MODIFY `address_id` BIGINT FIRST");
        // UNIQUE makes this statement fail on duplicate addresses; the 'localhost' default applies
        // only to inserts that omit address.
        stmt.executeUpdate("ALTER TABLE `web_address` MODIFY `address` varchar(255) UNIQUE NOT NULL DEFAULT 'localhost'");
        }
        finally {
            stmt.close();
        }
    }

    public void postConvert() {
        // NO-OP
    }
}
