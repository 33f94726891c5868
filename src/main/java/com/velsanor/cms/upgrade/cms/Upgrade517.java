/*
 * Adds a TEXT column, first_request_query, to user_session, using the same single statement on
 * MSSQL and MySQL; the generic path only throws.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Records the querystring for the first request in a session.
 */
public class Upgrade517 extends BasicUpgrade {
    public Upgrade517() { }

    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // No backfill follows, so sessions recorded before this upgrade keep NULL here.
        stmt.executeUpdate("ALTER TABLE user_session ADD first_request_query TEXT");
        }
        finally {
            stmt.close();
        }
    }

    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // Mirrors the MSSQL statement; the column is nullable with no default, so existing rows
        // read NULL.
        stmt.executeUpdate("ALTER TABLE `user_session` ADD `first_request_query` TEXT");
        }
        finally {
            stmt.close();
        }
    }

    public void postConvert() {
        // NO-OP
    }
}
