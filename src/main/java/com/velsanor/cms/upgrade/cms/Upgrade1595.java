/*
 * Creates the folder_link table on MySQL, holding a link id key, a name, an optional menu id and a
 * required description. The SQL Server method does nothing, the generic one throws and postConvert
 * is empty.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Creates the folder_link table.
 */
public class Upgrade1595 extends BasicUpgrade {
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
        // The CREATE has no IF NOT EXISTS, so it fails if folder_link already exists, and the
        // SQLException propagates once the statement is closed.
        stmt.executeUpdate("CREATE TABLE `folder_link` ( `link_id` BIGINT NOT NULL PRIMARY KEY, `name` VARCHAR(100) NOT NULL, `menu` BIGINT, `description` TEXT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        }
        finally {
            stmt.close();
        }
    }


    @Override
    public void postConvert() {
    }
}
