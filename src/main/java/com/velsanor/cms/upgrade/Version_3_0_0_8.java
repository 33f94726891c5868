package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_8 extends Upgrade {

	/**
	 * Cached result of getPreviousUpgrade; it stays null until the first call.
	 */
	Upgrade previous = null;

	private void convertTables() throws PersistenceException, SQLException {
		Transaction xaction = Transaction.getInstance();

		try {
			xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
			Connection conn = xaction.getConnection();
			DatabaseMetaData  meta = conn.getMetaData();
			// The product name is compared without regard to case, so "MySQL" and "mysql" both
			// choose the MySQL branch; any name other than the two matched goes to the generic
			// routine.
			String db = meta.getDatabaseProductName();

			if( db.equalsIgnoreCase("mysql") ) {
				this.convertTablesMySQL(xaction);
			} else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
				this.convertTablesMSSql(xaction);
			} else {
				try {
					this.convertTablesGeneric(xaction);
				} catch( PersistenceException e ) {
					// A PersistenceException from the generic routine is logged with the product
					// name and then rethrown, so the commit below is skipped.
					System.err.println("Cannot generate tables for " + db + " using generic.");
					throw e;
				}
			}

			xaction.commit();
			System.out.println("Upgrade successful!\n");
		}
		finally {
			// Runs on every exit, so if any statement above throws before commit, the
			// transaction's uncommitted changes are rolled back.
			xaction.rollback();
		}

	}

	private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
		//does nothing
	}

	private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		// The statement below is created on the connection taken from this transaction, the same
		// transaction that convertTables commits.
		xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();

		try {
			// Only codes 1 through 6 are mapped; for example, a row with media_type 4 gets
			// 'IMAGE', while a row with any other code keeps NULL in mt_tmp.
			stmt.executeUpdate("ALTER TABLE `media_group` ADD `mt_tmp` VARCHAR(20)");
			stmt.executeUpdate("UPDATE `media_group` SET `mt_tmp` = 'APPLET' WHERE `media_type` = 1");
			stmt.executeUpdate("UPDATE `media_group` SET `mt_tmp` = 'AUDIO' WHERE `media_type` = 2");
			stmt.executeUpdate("UPDATE `media_group` SET `mt_tmp` = 'FLASH' WHERE `media_type` = 3");
			stmt.executeUpdate("UPDATE `media_group` SET `mt_tmp` = 'IMAGE' WHERE `media_type` = 4");
			stmt.executeUpdate("UPDATE `media_group` SET `mt_tmp` = 'VIDEO' WHERE `media_type` = 5");
			stmt.executeUpdate("UPDATE `media_group` SET `mt_tmp` = 'DOCUMENT' WHERE `media_type` = 6");
			stmt.executeUpdate("ALTER TABLE `media_group` DROP `media_type`");
			// CHANGE renames mt_tmp to media_type and makes it NOT NULL in one statement, after
			// the numeric column has been dropped so that the name is free.
			stmt.executeUpdate("ALTER TABLE `media_group` CHANGE `mt_tmp` `media_type` VARCHAR(20) NOT NULL");
		}
		finally {
			stmt.close();
		}
	}

	private void convertTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
		xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		Statement stmt1;
		ResultSet results;
		String constraintName;
		try {

		stmt.executeUpdate("ALTER TABLE media_group ADD mt_tmp VARCHAR(20)");
		stmt.executeUpdate("UPDATE media_group SET mt_tmp = 'APPLET' WHERE media_type = 1");
		stmt.executeUpdate("UPDATE media_group SET mt_tmp = 'AUDIO' WHERE media_type = 2");
		stmt.executeUpdate("UPDATE media_group SET mt_tmp = 'FLASH' WHERE media_type = 3");
		stmt.executeUpdate("UPDATE media_group SET mt_tmp = 'IMAGE' WHERE media_type = 4");
		stmt.executeUpdate("UPDATE media_group SET mt_tmp = 'VIDEO' WHERE media_type = 5");
		stmt.executeUpdate("UPDATE media_group SET mt_tmp = 'DOCUMENT' WHERE media_type = 6");

		//we need to find the contraint name autogen'ed by MSSQL
		results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__media_gro__media%'");

		constraintName = null;
		// SQL Server generates the names of default constraints, so they are found by a LIKE
		// pattern on sysobjects, and each match is dropped through a separate statement because
		// stmt still holds the open result set.
		while( results.next() ) {
			//drop each default contraint found
			constraintName = results.getString(1);
			stmt1 = conn.createStatement();
			stmt1.executeUpdate("ALTER TABLE media_group DROP CONSTRAINT " + constraintName);
			stmt1.close();
		}
		results.close();

		// SQL Server will not drop a column that an index or a default constraint still depends
		// on, so the constraints and the index named media_type are removed first.
		stmt.executeUpdate("DROP INDEX media_group.media_type");
		stmt.executeUpdate("ALTER TABLE media_group DROP COLUMN media_type");
		// sp_rename gives mt_tmp the freed name, and the following ALTER COLUMN then adds NOT
		// NULL, which sp_rename cannot set.
		stmt.executeUpdate("EXEC sp_rename 'media_group.mt_tmp', 'media_type', 'COLUMN'");
		stmt.executeUpdate("ALTER TABLE media_group ALTER COLUMN media_type VARCHAR(20) NOT NULL");
		} finally { stmt.close(); }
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
		return 0;
	}

	@Override
	public int getBuildVersion() {
		return 8;
	}

	@Override
	public Collection<String> getReleaseNotes() {
		ArrayList<String> notes = new ArrayList<String>();

		notes.add("DB CHANGE: media_group.media_type is now a VARCHAR");
		return notes;
	}

	@Override
	public String getUI() {
		return "/simplicis-cms.zip";
	}

	@Override
	public Upgrade getPreviousUpgrade() {
		if (previous == null) {
			// Created lazily on the first call and reused afterwards.
			previous = new Version_3_0_0_7();
		}
		return previous;
	}

	@Override
	public void upgrade() throws Exception {
		convertTables();
	}


}
