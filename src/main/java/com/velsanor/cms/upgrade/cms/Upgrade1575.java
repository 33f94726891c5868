/*
 * Renames the shared-file table to shared_file and gives it a parent_folder column. Also creates a
 * shared_folder table indexed by forum and parent folder, by parent folder, and by name. Only the
 * MySQL method runs SQL; the SQL Server method is empty, the generic one throws and postConvert
 * does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Builds the tables for the shared files package
 */
public class Upgrade1575 extends BasicUpgrade {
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
            stmt.executeUpdate("ALTER TABLE `cms_shared_file` RENAME AS `shared_file`");
            stmt.executeUpdate("ALTER TABLE `shared_file` ADD COLUMN `parent_folder` BIGINT");
            stmt.executeUpdate("CREATE TABLE `shared_folder` ( `folder_id` BIGINT NOT NULL PRIMARY KEY, `parent_folder` BIGINT, `name` VARCHAR(255) NOT NULL, `forum_id` BIGINT NOT NULL, INDEX ( `forum_id`, `parent_folder` ), INDEX ( `parent_folder` ), INDEX ( `name` ) ) ENGINE=InnoDB CHARSET=utf8");
        }
        catch( SQLException e ) {
            // A failing step is reported on standard error and swallowed, so the upgrade goes on.
            // The steps after it are skipped, and those before it are not undone here. For
            // example, a database without cms_shared_file fails at the rename and gets neither the
            // new column nor shared_folder.
            System.err.println("No support for the shared package.");
        }
        finally {
            stmt.close();
        }
    }


    @Override
    public void postConvert() {
    }
}
