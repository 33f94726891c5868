/*
 * Creates the tables for versioned scripts and their attachment to layouts: script holds version
 * rows, script_content holds each version's body, script_version holds one version_id per
 * content_id, script_translation holds translated attribute text, and layout_script links layouts
 * to script content in an include order. The SQL Server method creates each table and then its
 * indexes in separate statements, while the MySQL method declares the same indexes inline with
 * InnoDB and utf8. The generic path always throws PersistenceException and postConvert does
 * nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1202 extends BasicUpgrade {
	
	public Upgrade1202() { }
	
	@Override 
	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
	}

	@Override
	protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		
		try {
		// script is keyed by version_id, so each row is one version, and the content_id,
		// version_number index below finds the versions of one content item in number order.
		stmt.executeUpdate("CREATE TABLE [script] ( [version_id] BIGINT NOT NULL PRIMARY KEY, [content_id] BIGINT NOT NULL, " +		
			"[version_number] INT NOT NULL, [application] BIGINT NOT NULL, [key_name] VARCHAR(100) NOT NULL, [name] VARCHAR(100) NOT NULL, [created] BIGINT NOT NULL, " +	
			"[created_by] VARCHAR(100), [size] INT NOT NULL, [activation] BIGINT, [expiration] BIGINT, [encrypted] CHAR(1) NOT NULL, " +					
			"[mime_type] VARCHAR(255) NOT NULL, [shared] CHAR(1) NOT NULL, [state] VARCHAR(30) NOT NULL, [version_notes] TEXT, [approved] BIGINT, [approved_by] VARCHAR(30))");
			
		// Indexes are created after their table since they need it to exist.
		stmt.executeUpdate("CREATE INDEX script_application ON script ( [application], [key_name] )");
		stmt.executeUpdate("CREATE INDEX script_content_id ON script ( [content_id], [version_number] )");
		stmt.executeUpdate("CREATE INDEX script_state ON script ( [state] )");
			
		// script_content shares script's version_id key, one body per version; TEXT here
		// corresponds to LONGTEXT in the MySQL method.
		stmt.executeUpdate("CREATE TABLE [script_content] ( [version_id] BIGINT NOT NULL PRIMARY KEY, [content] TEXT NOT NULL )");
			
		// content_id is the primary key, so each content item has at most one version_id here, and
		// the unique index below allows one content item per application and key_name pair.
		stmt.executeUpdate("CREATE TABLE [script_version] ( [content_id] BIGINT NOT NULL PRIMARY KEY, [version_id] BIGINT NOT NULL, " +
					"[application] BIGINT NOT NULL, " +								
					"[key_name] VARCHAR(100) NOT NULL, [shared] CHAR(1) NOT NULL)");


		stmt.executeUpdate("CREATE UNIQUE INDEX script_version_application ON script_version ( [application], [key_name] ) ");

		// country may be NULL; SQL Server's unique index treats NULLs as equal, so only one row
		// per owner, attribute and language can lack a country.
		stmt.executeUpdate("CREATE TABLE [script_translation] ( [owner_id] VARCHAR(155) NOT NULL, [attribute] VARCHAR(100) NOT NULL, " +
					"[language] CHAR(2) NOT NULL, [country] CHAR(2), [translation] TEXT)");

				// Unique index - id + attribute + language + country
		stmt.executeUpdate("CREATE UNIQUE INDEX script_translation_index ON script_translation ( [owner_id], [attribute], [language], [country] ) ");

		// layout_script has no primary key; its two indexes look rows up by layout in include
		// order or by script content.
		stmt.executeUpdate("CREATE TABLE [layout_script] ( [layout_id] BIGINT NOT NULL, [include_order] INT NOT NULL, [content_id] BIGINT NOT NULL)");

		stmt.executeUpdate(" CREATE INDEX layout_script_index ON layout_script ( [layout_id], [include_order] )");

		stmt.executeUpdate(" CREATE INDEX layout_script_content_id ON layout_script ( [content_id] )");
		} finally {
			stmt.close();
		}

	}

	@Override
	protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();

		try {
		stmt.executeUpdate("CREATE TABLE `script` ( `version_id` BIGINT NOT NULL PRIMARY KEY, `content_id` BIGINT NOT NULL, " +	
			"`version_number` INT NOT NULL, `application` BIGINT NOT NULL, `key_name` VARCHAR(100) NOT NULL, `name` VARCHAR(100) NOT NULL, `created` BIGINT NOT NULL, " +	
			"`created_by` VARCHAR(100), `size` INT NOT NULL, `activation` BIGINT, `expiration` BIGINT, `encrypted` CHAR(1) NOT NULL, " +					
			"`mime_type` VARCHAR(255) NOT NULL, `shared` CHAR(1) NOT NULL, `state` VARCHAR(30) NOT NULL, `version_notes` TEXT, `approved` BIGINT, `approved_by` VARCHAR(30), " +	
			"INDEX ( `application`, `key_name` ), INDEX ( `content_id`, `version_number` ), INDEX ( `state` ) ) ENGINE=InnoDB CHARSET=utf8");

		// LONGTEXT lets a MySQL script body exceed the 64 KB limit of TEXT.
		stmt.executeUpdate("CREATE TABLE `script_content` ( `version_id` BIGINT NOT NULL PRIMARY KEY, `content` LONGTEXT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");

		stmt.executeUpdate("CREATE TABLE `script_version` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `version_id` BIGINT NOT NULL, " +
					"`application` BIGINT NOT NULL, " +								
					"`key_name` VARCHAR(100) NOT NULL, `shared` CHAR(1) NOT NULL, " +
					"UNIQUE INDEX ( `application`, `key_name` ) ) ENGINE=InnoDB CHARSET=utf8");

		// Unlike SQL Server, MySQL's unique index allows several rows that differ only by a NULL
		// country.
		stmt.executeUpdate("CREATE TABLE `script_translation` ( `owner_id` VARCHAR(155) NOT NULL, `attribute` VARCHAR(100) NOT NULL, " +
					"`language` CHAR(2) NOT NULL, `country` CHAR(2), `translation` LONGTEXT, UNIQUE INDEX ( `owner_id`, `attribute`, `language`, `country` ) ) ENGINE=InnoDB CHARSET=utf8");

		stmt.executeUpdate("CREATE TABLE `layout_script` ( `layout_id` BIGINT NOT NULL, `include_order` INT NOT NULL, `content_id` BIGINT NOT NULL, " +
					"INDEX ( `layout_id`, `include_order` ), INDEX ( `content_id` ) ) ENGINE=InnoDB CHARSET=UTF8");
		} finally {
			stmt.close();
		}

	}

	@Override
	public void postConvert() { 

	}

}
