package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_9 extends Upgrade {

	/**
	 * Cached result of getPreviousUpgrade, filled on the first call.
	 */
	Upgrade previous = null;

	private void convertTables() throws PersistenceException, SQLException {
		Transaction xaction = Transaction.getInstance();

		try {
			xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
			Connection conn = xaction.getConnection();
			DatabaseMetaData  meta = conn.getMetaData();
			String db = meta.getDatabaseProductName();

			// Matching ignores case, and products other than MySQL and Microsoft SQL Server fall
			// through to the generic routine.
			if( db.equalsIgnoreCase("mysql") ) {
				this.convertTablesMySQL(xaction);
			} else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
				this.convertTablesMSSql(xaction);
			} else {
				try {
					this.convertTablesGeneric(xaction);
				} catch( PersistenceException e ) {
					// The failure is reported with the product name and rethrown, so commit is
					// never reached and the finally block rolls back.
					System.err.println("Cannot generate tables for " + db + " using generic.");
					throw e;
				}
			}

			xaction.commit();
		}
		finally {
			// Runs on every exit, and when a statement throws before commit it discards any
			// deletes already made.
			xaction.rollback();
		}

	}

	private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
		//does nothing
	}

	private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		// The delete statements use the connection taken from this transaction, which
		// convertTables commits once they have all finished.
		xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		// The finally block closes stmt whether or not a delete throws, and any exception still
		// propagates to convertTables.
		try {
		
		// remove content types
		stmt.executeUpdate("DELETE FROM `content_type` WHERE `content_type_id` IN ( 1100000000000002, 1100000000000003, 1100000000000004 )");
		
		// remove pages with their links and content
		stmt.executeUpdate("DELETE FROM `page` WHERE `page_id` IN (1100000000000010, 1100000000000011, 1100000000000007, 1100000000000008, 1100000000000005, 1100000000000009 )");
		// Each batch deletes the page rows, then the link rows with the same page_id, then the
		// content rows. A delete that matches no rows changes nothing, so running these statements
		// again raises no error.
		stmt.executeUpdate("DELETE FROM `link` WHERE `page_id` IN (1100000000000010, 1100000000000011, 1100000000000007, 1100000000000008, 1100000000000005, 1100000000000009 )");
		stmt.executeUpdate("DELETE FROM `content` WHERE `content_id` IN (1100000000000010, 1100000000000011, 1100000000000007, 1100000000000008, 1100000000000005, 1100000000000009 )");

		stmt.executeUpdate("DELETE FROM `page` WHERE `page_id` IN (1100000000000004, 1100000000000022, 1100000000000023, 1100000000000006, 1100000000000012, 1100000000000013 )");
		stmt.executeUpdate("DELETE FROM `link` WHERE `page_id` IN (1100000000000004, 1100000000000022, 1100000000000023, 1100000000000006, 1100000000000012, 1100000000000013 )");
		stmt.executeUpdate("DELETE FROM `content` WHERE `content_id` IN (1100000000000002, 1100000000000022, 1100000000000023, 1100000000000006, 1100000000000012, 1100000000000013 )");

		stmt.executeUpdate("DELETE FROM `page` WHERE `page_id` IN (1100000000000025, 1100000000000026, 1100000000000031)");
		stmt.executeUpdate("DELETE FROM `link` WHERE `page_id` IN (1100000000000025, 1100000000000026, 1100000000000031)");
		stmt.executeUpdate("DELETE FROM `content` WHERE `content_id` IN (1100000000000025, 1100000000000026, 1100000000000031)");
		} finally { stmt.close(); }
	}

	private void convertTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
		xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		// These are the same deletes as in the MySQL routine, with unquoted table and column
		// names, and stmt is closed in finally on every exit.
		try {

		// remove content types
		stmt.executeUpdate("DELETE FROM content_type WHERE content_type_id IN ( 1100000000000002, 1100000000000003, 1100000000000004 )");

		// remove pages with their links and content
		stmt.executeUpdate("DELETE FROM page WHERE page_id IN (1100000000000010, 1100000000000011, 1100000000000007, 1100000000000008, 1100000000000005, 1100000000000009 )");
		stmt.executeUpdate("DELETE FROM link WHERE page_id IN (1100000000000010, 1100000000000011, 1100000000000007, 1100000000000008, 1100000000000005, 1100000000000009 )");
		stmt.executeUpdate("DELETE FROM content WHERE content_id IN (1100000000000010, 1100000000000011, 1100000000000007, 1100000000000008, 1100000000000005, 1100000000000009 )");
		
		stmt.executeUpdate("DELETE FROM page WHERE page_id IN (1100000000000004, 1100000000000022, 1100000000000023, 1100000000000006, 1100000000000012, 1100000000000013 )");
		stmt.executeUpdate("DELETE FROM link WHERE page_id IN (1100000000000004, 1100000000000022, 1100000000000023, 1100000000000006, 1100000000000012, 1100000000000013 )");
		stmt.executeUpdate("DELETE FROM content WHERE content_id IN (1100000000000002, 1100000000000022, 1100000000000023, 1100000000000006, 1100000000000012, 1100000000000013 )");
		
		// This smaller batch of three ids is deleted from page, link and content in the same order
		// as the earlier batches.
		stmt.executeUpdate("DELETE FROM page WHERE page_id IN (1100000000000025, 1100000000000026, 1100000000000031)");
		stmt.executeUpdate("DELETE FROM link WHERE page_id IN (1100000000000025, 1100000000000026, 1100000000000031)");
		stmt.executeUpdate("DELETE FROM content WHERE content_id IN (1100000000000025, 1100000000000026, 1100000000000031)");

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
		return 9;
	}

	@Override
	public Collection<String> getReleaseNotes() {
		ArrayList<String> notes = new ArrayList<String>();

		// The list holds a single note, and its embedded newline and tab are kept for whoever
		// prints it.
		notes.add("COMPATIBILITY BREAKER:\n\t- New API elements to principals and groups, isRemoveable()");
		return notes;
	}

	@Override
	public String getUI() {
		// This step supplies no UI path, so callers of getUI receive null.
		return null;
	}

	@Override
	public Upgrade getPreviousUpgrade() {
		if (previous == null) {
			previous = new Version_3_0_0_8();
		}
		return previous;
	}

	@Override
	public void upgrade() throws Exception {
		convertTables();
	}


}
