/*
 * Creates user_profile, which holds tags per principal, and media_tags, which holds tags per
 * content id, then seeds media_tags with one empty entry for each content id found in media. The
 * SQL Server and MySQL methods do the same work in each dialect. The generic method throws a
 * PersistenceException, and postConvert prints a note to standard output about assigning groups to
 * applications.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade264 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        stmt.executeUpdate("CREATE TABLE dbo.user_profile ( " +
            "principal_id VARCHAR(50) NOT NULL PRIMARY KEY, " +
            "tags TEXT NOT NULL" +
        " )");
        stmt.executeUpdate("CREATE TABLE dbo.media_tags ( " +
            "content_id BIGINT NOT NULL PRIMARY KEY, " +
            "tags TEXT NOT NULL" +
        " )");
        // DISTINCT stops a content id that appears on several media rows from violating the
        // media_tags primary key, and the empty string satisfies the NOT NULL tags column. For
        // content ids 7, 7 and 9 in media, two rows result: 7 and 9.
        stmt.executeUpdate("INSERT INTO media_tags ( content_id, tags ) SELECT DISTINCT content_id, '' FROM media");
        }
        finally {
            stmt.close();
        }
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        stmt.executeUpdate("CREATE TABLE `user_profile` ( " +
            "`principal_id` VARCHAR(50) NOT NULL PRIMARY KEY, " +
            "`tags` TEXT NOT NULL" +
        " ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `media_tags` ( " +
            "`content_id` BIGINT NOT NULL PRIMARY KEY, " +
            "`tags` TEXT NOT NULL" +
        " ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("INSERT INTO `media_tags` ( `content_id`, `tags` ) SELECT DISTINCT `content_id`, '' FROM `media`");
        }
        finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
    	// This only prints; no database work is done after conversion.
    	System.out.println("NOTE: After upgrade, you need to go into the Application editor for each site applicaton and define which groups have access to that application. In order to access Simplicis management screens, a group must also be assigned to the Simplicis application.");
    }
}
