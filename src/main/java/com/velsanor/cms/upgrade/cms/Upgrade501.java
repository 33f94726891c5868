/*
 * Adds a nullable referral_campaign BIGINT to user_session and sets it to NULL on every existing
 * row, with the same two statements on MSSQL and MySQL; the generic path only throws.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Adds referral campaign field to user_session
 */
public class Upgrade501 extends BasicUpgrade {
    public Upgrade501() { }

    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // The UPDATE that follows has no WHERE clause, so it touches every row of user_session.
        stmt.executeUpdate("ALTER TABLE user_session ADD referral_campaign BIGINT");
        stmt.executeUpdate("UPDATE user_session SET referral_campaign = NULL");
        }
        finally {
            stmt.close();
        }
    }

    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // The MySQL form of the same change, with backquoted identifiers; the column is nullable
        // with no default.
        stmt.executeUpdate("ALTER TABLE `user_session` ADD `referral_campaign` BIGINT");
        stmt.executeUpdate("UPDATE `user_session` SET `referral_campaign` = NULL");
        }
        finally {
            stmt.close();
        }
    }

    public void postConvert() {
        // NO-OP
    }
}
