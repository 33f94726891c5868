/*
 * Applies schema changes through one Statement taken from the transaction's connection and closed
 * in a finally block. On MySQL it adds an application tracking flag, creates page and content tag
 * tables, and makes media group names unique per application. On MSSQL it only adds a nullable
 * first_request_query column to user_session, and the generic hook throws.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade819 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt  = conn.createStatement();

        try {
        stmt.executeUpdate("ALTER TABLE user_session ADD first_request_query TEXT");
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
        stmt.executeUpdate("ALTER TABLE `application` ADD `tracking` CHAR(1) NOT NULL");
        // The column is NOT NULL, so these two UPDATEs cover every row: 'N' for the one fixed id
        // and 'Y' for all others.
        stmt.executeUpdate("UPDATE `application` SET `tracking` = 'N' WHERE `application_id` = 1100000000000001");
        stmt.executeUpdate("UPDATE `application` SET `tracking` = 'Y' WHERE `application_id` <> 1100000000000001");

        stmt.executeUpdate("CREATE TABLE `page_tags` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `tags` LONGTEXT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `content_tags` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `tags` LONGTEXT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        // The old index is dropped first; the unique index fails to build if any application
        // already has two groups with the same name.
        stmt.executeUpdate("ALTER TABLE `media_group` DROP INDEX `name`");
        stmt.executeUpdate("CREATE UNIQUE INDEX `name_idx` ON `media_group` ( `application`, `name`)");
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
