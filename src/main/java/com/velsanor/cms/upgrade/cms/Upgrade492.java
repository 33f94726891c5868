/*
 * Creates the media_search table, one row per content_id with optional name, tags and description
 * text, for MSSQL and MySQL; the generic path only throws. Only the MySQL table carries a
 * full-text index.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Creates the media_search table.
 */
public class Upgrade492 extends BasicUpgrade {
	public Upgrade492() { }

	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
		throw new PersistenceException("We have not yet created the generic scripts.");
	}

    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // content_id is both the primary key and defaulted to '0', so each row needs its own
        // explicit id to avoid a key clash.
        stmt.executeUpdate("CREATE TABLE dbo.media_search (" +
                "  content_id bigint PRIMARY KEY NOT NULL default '0', " +
                "  name varchar(100) default NULL, " +
                "  tags varchar(255) default NULL, " +
                "  description varchar(255) default NULL)");
        } finally { stmt.close(); }
    }

    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // A single FULLTEXT key named keywords spans name, tags and description, so one MATCH over
        // those three columns together can use it; the table is created with the MyISAM engine.
        stmt.executeUpdate("CREATE TABLE `media_search` (\n" +
                "  `content_id` bigint(20) NOT NULL default '0',\n" +
                "  `name` varchar(100) default NULL,\n" +
                "  `tags` varchar(255) default NULL,\n" +
                "  `description` varchar(255) default NULL,\n" +
                "  PRIMARY KEY  (`content_id`),\n" +
                "  FULLTEXT KEY `keywords` (`name`,`tags`,`description`)\n" +
                ") ENGINE=MyISAM");
        } finally { stmt.close(); }
    }

	public void postConvert() {
	    // NO-OP
	}
}
