/*
 * Adds a one-character tracking column to page and sets it to 'Y' on every existing row, with one
 * method for MSSQL and one for MySQL; the generic path only throws.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Adds tracking field to pages
 */
public class Upgrade414 extends BasicUpgrade {
	public Upgrade414() { }

	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
		throw new PersistenceException("We have not yet created the generic scripts.");
	}

    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // The column is added nullable here, so the following UPDATE is what gives existing pages
        // their 'Y'.
        stmt.executeUpdate("ALTER TABLE page ADD tracking CHAR(1)");
        stmt.executeUpdate("UPDATE page SET tracking = 'Y'");
        }
        finally {
            stmt.close();
        }
    }

    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // Declared NOT NULL on MySQL, so existing rows first get the type's implicit default, and
        // the UPDATE then replaces it with 'Y'.
        stmt.executeUpdate("ALTER TABLE `page` ADD `tracking` CHAR(1) NOT NULL");
        stmt.executeUpdate("UPDATE `page` SET `tracking` = 'Y'");
        }
        finally {
            stmt.close();
        }
    }

	public void postConvert() {
	    // NO-OP
	}
}
