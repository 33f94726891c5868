/*
 * Adds a for_developers flag to layouts, using a Statement from the transaction's connection that
 * is closed in finally. On MySQL the column is NOT NULL and gets filled; on MSSQL it is added
 * nullable with no values. The generic hook throws.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade883 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt  = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE layout ADD for_developers CHAR(1)");
        }
        finally {
            stmt.close();
        }
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt  = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE `layout` ADD `for_developers` CHAR(1) NOT NULL");
        // Every layout is set to 'N' first so that the next UPDATE can override it; in the other
        // order the override would be wiped out. For example, a layout named "my-ajax-grid" ends
        // as 'Y'.
        stmt.executeUpdate("UPDATE `layout` SET `for_developers` = 'N'");
        stmt.executeUpdate("UPDATE `layout` SET `for_developers` = 'Y' WHERE name LIKE '%ajax%'");
        }
        finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
        // do nothing
    }
}
