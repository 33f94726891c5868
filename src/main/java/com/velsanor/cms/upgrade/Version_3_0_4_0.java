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

/**
 * An updater for the table schema to go between version 3.0.3.0 to 3.0.4.0. 
 */
public class Version_3_0_4_0 extends Upgrade {
	/**
	 * Filled by getPreviousUpgrade on first use and reused on later calls.
	 */
	Upgrade previous;

	public Version_3_0_4_0() {
		previous = null;
	}
	
	private void convertTables() throws PersistenceException, SQLException {
		Transaction xaction = Transaction.getInstance();
        
		try {
		    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
		    Connection conn = xaction.getConnection();
		    DatabaseMetaData meta = conn.getMetaData();
		    // The product name picks the dialect, compared without regard to case; only the exact
		    // names mysql and Microsoft SQL Server get specific statements.
		    String db = meta.getDatabaseProductName();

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
		            // The failure is reported with the product name and rethrown, which skips the
		            // commit.
		            System.err.println("Cannot generate tables for " + db + " using generic.");
		            throw e;
		        }
		    }
		    		    xaction.commit();
		        } finally {
		            xaction.rollback();
		        }
		
	}
	
	private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
	    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
	    Connection conn = xaction.getConnection();
	    conn.createStatement().close();
	}
	
	private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
	    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
	    Connection conn = xaction.getConnection();
	    Statement stmt = conn.createStatement();

	    try {
	    // Each index is created right after its column because CREATE INDEX needs the column to
	    // exist. On a second run the first ADD fails because area_code already exists, and none of
	    // the later statements run.
	    stmt.executeUpdate("ALTER TABLE user_session ADD area_code CHAR(5)");
	    stmt.executeUpdate("CREATE INDEX us_ac_idx ON user_session ( area_code )");
	    stmt.executeUpdate("ALTER TABLE user_session ADD city VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX us_city_idx ON user_session ( city )");
	    stmt.executeUpdate("ALTER TABLE user_session ADD country_code CHAR(2)");
	    stmt.executeUpdate("CREATE INDEX us_cc_idx ON user_session ( country_code )");
	    stmt.executeUpdate("ALTER TABLE user_session ADD dma_code CHAR(3)");
	    stmt.executeUpdate("CREATE INDEX us_dma_idx ON user_session ( dma_code )");
	    // SQL Server stores the coordinates as REAL, while the MySQL branch uses DOUBLE.
	    stmt.executeUpdate("ALTER TABLE user_session ADD latitude REAL");
	    stmt.executeUpdate("ALTER TABLE user_session ADD longitude REAL");
	    stmt.executeUpdate("ALTER TABLE user_session ADD organization VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX us_org_idx ON user_session ( organization )");
	    stmt.executeUpdate("ALTER TABLE user_session ADD postal_code VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX us_zip_idx ON user_session ( postal_code )");
	    stmt.executeUpdate("ALTER TABLE user_session ADD region VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX us_state_idx ON user_session ( region )");
	    
	    // NOT NULL with DEFAULT 1 lets existing page_view rows take application 1 instead of
	    // rejecting the new column.
	    stmt.executeUpdate("ALTER TABLE page_view ADD application BIGINT NOT NULL DEFAULT 1");
	    stmt.executeUpdate("CREATE INDEX pvapp ON page_view ( application, view_year, view_month, view_date, view_hour )");
	    
	    // The old index has to be dropped first because the new one reuses the name
	    // media_name_idx. The new index covers media_type, key_name and version_number.
	    stmt.executeUpdate("DROP INDEX media_name_idx ON media");
	    stmt.executeUpdate("CREATE INDEX media_name_idx ON media ( media_type, key_name, version_number )");
	    }
	    finally {
	        stmt.close();
	    }
	}

	private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
	    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
	    Connection conn = xaction.getConnection();
	    Statement stmt = conn.createStatement();
	    
	    try {
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `area_code` CHAR(5)");
	    stmt.executeUpdate("CREATE INDEX `us_ac_idx` ON `user_session` ( `area_code` )");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `city` VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX `us_city_idx` ON `user_session` ( `city` )");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `country_code` CHAR(2)");
	    stmt.executeUpdate("CREATE INDEX `us_cc_idx` ON `user_session` ( `country_code` )");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `dma_code` CHAR(3)");
	    stmt.executeUpdate("CREATE INDEX `us_dma_idx` ON `user_session` ( `dma_code` )");
	    // DOUBLE is used here, where the SQL Server branch uses REAL.
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `latitude` DOUBLE");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `longitude` DOUBLE");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `organization` VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX `us_org_idx` ON `user_session` ( `organization` )");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `postal_code` VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX `us_zip_idx` ON `user_session` ( `postal_code` )");
	    stmt.executeUpdate("ALTER TABLE `user_session` ADD `region` VARCHAR(100)");
	    stmt.executeUpdate("CREATE INDEX `us_state_idx` ON `user_session` ( `region` )");
	    
	    stmt.executeUpdate("ALTER TABLE `page_view` ADD `application` BIGINT NOT NULL DEFAULT 1");
	    stmt.executeUpdate("CREATE INDEX `pvapp` ON `page_view` ( `application`, `view_year`, `view_month`, `view_date`, `view_hour` )");
	    
	    // The drop comes before the create for the same reason as in the SQL Server branch: the
	    // index name is reused.
	    stmt.executeUpdate("DROP INDEX `media_name_idx` ON `media`");
	    stmt.executeUpdate("CREATE INDEX `media_name_idx` ON `media` ( `media_type`, `key_name`, `version_number` )");
	    }
	    finally {
	        stmt.close();
	    }
	}
	
	public int getMajorVersion() {
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	public int getSubminorVersion() {
		return 4;
	}

	public int getBuildVersion() {
		return 0;
	}

	public Collection<String> getReleaseNotes() {
		ArrayList<String> notes = new ArrayList<String>();
		
		notes.add("Updated tables for geocode information.");
		notes.add("Fixed an indexing bug that would impact naming new media assets the name of old ones.");
		notes.add("Added new web stats classes and modified supporting tables.");
		return notes;
	}

	public String getUI() {
		return "/simplicis-cms.zip";
	}

	/**
	 * Builds the predecessor on first use and caches it, so the upgrade chain continues to
	 * 3.0.3.0.
	 */
	public Upgrade getPreviousUpgrade() {
		if( previous == null ) {
			previous = new Version_3_0_3_0();
		}
		return previous;
	}

	public void upgrade() throws Exception {
		convertTables();
	}
}
