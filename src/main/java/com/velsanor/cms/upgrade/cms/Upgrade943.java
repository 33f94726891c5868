/*
 * On MySQL, empties the search table and reshapes it so that rows carry an application, a shared
 * flag and a content_id column taken over from page_id. It also adds an index_content flag to
 * applications. The MSSQL hook does nothing and the generic hook throws. The single Statement is
 * closed in finally.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade943 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        // do nothing
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt  = conn.createStatement();
        try {

        // Emptying the table first means the NOT NULL columns added next need no values for old
        // rows, but every existing search row is discarded.
        stmt.executeUpdate("DELETE FROM `search`");
        stmt.executeUpdate("ALTER TABLE `search` ADD `application` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `search` ADD `shared` CHAR(1) NOT NULL");
        // The old content_id has to be dropped before page_id can take its name.
        stmt.executeUpdate("ALTER TABLE `search` DROP `content_id`");
        stmt.executeUpdate("ALTER TABLE `search` CHANGE `page_id` `content_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `application` ADD `index_content` CHAR(1) NOT NULL");
        // All applications get 'Y', and then the one fixed id is set to 'N'.
        stmt.executeUpdate("UPDATE `application` SET `index_content` = 'Y'");
        stmt.executeUpdate("UPDATE `application` SET `index_content` = 'N' WHERE `application_id` = 1100000000000001");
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
