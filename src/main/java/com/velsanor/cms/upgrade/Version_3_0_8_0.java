/*
 * Upgrades a database from the previous release to version 3.0.8.0. upgrade() calls
 * convertTables(), which opens a Transaction, runs the trivial Test query so the transaction holds
 * a connection, and reads the database product name. It then passes that transaction to the MySQL,
 * SQL Server or generic routine and commits. The version getters, the release notes and the UI
 * path describe this step, and getPreviousUpgrade() links it to Version_3_0_7_0 in the upgrade
 * chain.
 */
package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_8_0 extends Upgrade {
	/**
	 * Cached predecessor in the upgrade chain; it stays null until getPreviousUpgrade() first
	 * runs.
	 */
	Upgrade previous = null;
	
	private void convertTables() throws PersistenceException, SQLException {
		Transaction xaction = Transaction.getInstance();
		
		try {
			// Runs SELECT 1 so that getConnection() below returns the connection this transaction
			// already uses, and its metadata can be read.
			xaction.execute(Test.class, new HashMap<String, Object>());
			
			Connection conn = xaction.getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			String db = meta.getDatabaseProductName();
			
			// The product name is matched case-insensitively. Any product other than the two named
			// ones takes the generic path, whose PersistenceException is reported with the product
			// name and then rethrown.
			if( db.equalsIgnoreCase("mysql") ) {
				convertTablesMySQL(xaction);
			}
			else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
				convertTablesMSSQL(xaction);
			}
			else {
				try {
					convertTablesGeneric(xaction);
				}
				catch( PersistenceException e ) {
					System.err.println("Cannot generate tables for " + db + " using generic.");
					throw e;
				}
			}
			xaction.commit();
		}
		finally {
			// Runs on every exit from the try. If an exception escapes before commit(), this
			// undoes whatever the transaction did.
			xaction.rollback();
		}
	}
	
	private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException { 
		// TODO: implement me
	}
	
	/**
	 * SQL Server path: copies Application translations, adds the group_profile flags and index,
	 * creates application_group, switches one authentication class to another, then tries to add
	 * the feed audit columns.
	 */
	private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
		xaction.execute(Test.class, new HashMap<String, Object>());
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		try {
		
		// Only rows whose object_type is the Application class name are copied; object_type and
		// object_id land in owner_class and owner_id.
		stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) SELECT object_type, object_id, attribute, language, country, translation FROM translation WHERE object_type = 'com.velsanor.cms.Application'");
		// The NOT NULL DEFAULT clauses fill existing rows, so every current profile gets shared
		// 'Y' and notifications 'N'.
		stmt.executeUpdate("ALTER TABLE group_profile ADD shared CHAR(1) NOT NULL DEFAULT 'Y'");
		stmt.executeUpdate("ALTER TABLE group_profile ADD notifications CHAR(1) NOT NULL DEFAULT 'N'");
		stmt.executeUpdate("CREATE INDEX gp_prof_shared_idx ON group_profile ( shared )");
		stmt.executeUpdate(
				"CREATE TABLE dbo.application_group (" +
						"application_group_id BIGINT NOT NULL PRIMARY KEY, " +
						"application_id BIGINT NOT NULL, " +
						"group_id VARCHAR(50) NOT NULL, " +
						"admin CHAR(1) NOT NULL DEFAULT 'N', " +
						"notifications CHAR(1) NOT NULL DEFAULT 'N'" +
				")"
		);
		// Indexes are built here by separate statements, while the MySQL path declares them inside
		// CREATE TABLE. The unique index allows at most one row per application and group pair.
		stmt.executeUpdate("CREATE INDEX application_id_admin_application_group_idx ON application_group(application_id, admin)");
		stmt.executeUpdate("CREATE UNIQUE INDEX application_id_group_id_application_group_idx ON application_group(application_id, group_id)");
		stmt.executeUpdate("UPDATE application SET authentication = 'com.velsanor.cms.security.auth.identity.IdentityAuthentication'" +
				"WHERE authentication = 'com.velsanor.cms.security.auth.rolecall2.Rolecall2Authentication'");

		// Any exception in this block is swallowed, so the upgrade goes on. Columns added before a
		// failing statement remain; the ones after it are never added.
		try {
			stmt.executeUpdate("ALTER TABLE feed ADD created BIGINT NOT NULL DEFAULT 0");
			stmt.executeUpdate("ALTER TABLE feed ADD created_by VARCHAR(50)");
			stmt.executeUpdate("ALTER TABLE feed ADD last_modified BIGINT NOT NULL DEFAULT 0");
			stmt.executeUpdate("ALTER TABLE feed ADD last_modified_by VARCHAR(50)");
		}
		catch( Exception ignore ) {
			// failures adding the feed columns are ignored
		}
		}
		finally {
			// Closes only the statement. The connection belongs to the transaction, which commits
			// or rolls it back.
			stmt.close();
		}
	}
	
	/**
	 * MySQL path: the same steps as the SQL Server path, with backtick-quoted identifiers, inline
	 * indexes and an InnoDB utf8 table.
	 */
	private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Test.class, new HashMap<String, Object>());
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		try {
		
		stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT `object_type`, `object_id`, `attribute`, `language`, `country`, `translation` FROM `translation` WHERE `object_type` = 'com.velsanor.cms.Application'");
		stmt.executeUpdate("ALTER TABLE `group_profile` ADD `shared` CHAR(1) NOT NULL DEFAULT 'Y'");
		stmt.executeUpdate("ALTER TABLE `group_profile` ADD `notifications` CHAR(1) NOT NULL DEFAULT 'N'");
		stmt.executeUpdate("CREATE INDEX `gp_prof_shared_idx` ON `group_profile` ( `shared` )");
		stmt.executeUpdate("CREATE TABLE `application_group` (" +
							"`application_group_id` BIGINT NOT NULL PRIMARY KEY, " +
							"`application_id` BIGINT NOT NULL, " +
							"`group_id` VARCHAR(50) NOT NULL, " +
							"`admin` CHAR(1) NOT NULL DEFAULT 'N', " +
							"`notifications` CHAR(1) NOT NULL DEFAULT 'N', " +
							"INDEX ( `application_id`, `admin` ), " +
							"UNIQUE INDEX ( `application_id`, `group_id` )" +
						") ENGINE=InnoDB CHARSET=utf8");
		stmt.executeUpdate("UPDATE `application` SET `authentication` = 'com.velsanor.cms.security.auth.identity.IdentityAuthentication'" +
                "WHERE `authentication` = 'com.velsanor.cms.security.auth.rolecall2.Rolecall2Authentication'");
		try {
			// Unlike the SQL Server path, these NOT NULL BIGINT columns are added without a
			// DEFAULT clause.
			stmt.executeUpdate("ALTER TABLE `feed` ADD `created` BIGINT NOT NULL");
			stmt.executeUpdate("ALTER TABLE `feed` ADD `created_by` VARCHAR(50)");
			stmt.executeUpdate("ALTER TABLE `feed` ADD `last_modified` BIGINT NOT NULL");
			stmt.executeUpdate("ALTER TABLE `feed` ADD `last_modified_by` VARCHAR(50)");			
		}
		catch( Exception ignore ) {
			// failures adding the feed columns are ignored
		}
		}
		finally {
			stmt.close();
		}
	}

	@Override
	public int getMajorVersion() {
		return 3;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public int getSubminorVersion() {
		return 8;
	}

	@Override
	public int getBuildVersion() {
		return 0;
	}

    @Override
    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Added support for groups to be associated with applications to the backend.");
		notes.add("Added a self-monitoring subsystem. In the future this will be extensible.");
		notes.add("Fixed some bugs in media versioning.");
        return notes;
    }

	@Override
	public String getUI() {
		// Classpath-style path of the UI archive tied to this version.
		return "/simplicis-cms.zip";
	}
	
	/**
	 * Created lazily on first call, then the same instance is returned each time.
	 */
	@Override
	public Upgrade getPreviousUpgrade() {
		if( previous == null ) {
			previous = new Version_3_0_7_0();
		}
		return previous;
	}

	@Override
	public void upgrade() throws Exception {
		convertTables();
	}

    /**
     * Execution whose only statement is SELECT 1. It is run solely so the transaction obtains a
     * connection; its result is never read.
     */
    static public class Test extends Execution {
        public String getStatement() { return "SELECT 1"; }
    }
}
