/*
 * Creates the media_search table, with a full-text key over name, tags and description, as the
 * upgrade step to build 3.0.0.22. upgrade() calls convertTables, which opens one Transaction,
 * reads the database product name from its connection and passes the transaction to the MySQL, SQL
 * Server or generic method. The commit happens only after that method returns. It reuses the
 * SELECT 1 Test execution declared in Version_3_0_0_5, and getPreviousUpgrade links it to
 * Version_3_0_0_21.
 */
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

public class Version_3_0_0_22 extends Upgrade {
    /**
     * Filled lazily by getPreviousUpgrade and returned unchanged on every later call.
     */
    Upgrade previous = null;
    
    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();
            
            // The comparison ignores case, so a reported product name of "MySQL" takes this
            // branch; a name such as "PostgreSQL" falls through to the generic branch.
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
                    // The message names the product, then the exception is rethrown so upgrade()
                    // still fails and the finally block runs.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            xaction.commit();            
        }
        finally {
            // Rollback is called on every exit path, including when a branch method throws before
            // commit.
            xaction.rollback();
        }
    }
    
    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
	// TODO: implement me	
    }   
    
    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        
        Connection conn = xaction.getConnection();
        
        Statement stmt = conn.createStatement();
        
        try {
        stmt.executeUpdate("CREATE TABLE media_search ( content_id bigint PRIMARY KEY NOT NULL DEFAULT 0, name varchar(100) DEFAULT NULL, tags varchar(255) DEFAULT NULL, description varchar(255) DEFAULT NULL, FULLTEXT KEY keywords (name, tags, description))");
        }
        finally {
            // Closing in finally releases the statement even when the CREATE TABLE fails.
            stmt.close();
        }
    }
    
    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        
        Connection conn = xaction.getConnection();
        
        Statement stmt = conn.createStatement();       
        
        try {
        // The table is created as MyISAM, an engine that supports the FULLTEXT key over name, tags
        // and description. content_id is the primary key, so each content item has at most one
        // search row.
        stmt.executeUpdate("CREATE TABLE `media_search` (\n" +
                           "  `content_id` bigint(20) NOT NULL default '0',\n" +
                           "  `name` varchar(100) default NULL,\n" +
                           "  `tags` varchar(255) default NULL,\n" +
                           "  `description` varchar(255) default NULL,\n" +
                           "  PRIMARY KEY  (`content_id`),\n" +
                           "  FULLTEXT KEY `keywords` (`name`,`tags`,`description`)\n" +
                           ") ENGINE=MyISAM");
        }
        finally {
            stmt.close();
        }
    }    
    
	/**
	 * Together the four version getters identify this step as 3.0.0.22.
	 */
	public int getMajorVersion() {
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	public int getSubminorVersion() {
		return 0;
	}

	public int getBuildVersion() {
		return 22;
	}

	public Collection<String> getReleaseNotes() {
	    ArrayList<String> notes = new ArrayList<String>();
	    
	    notes.add("Added ability to search/index media by name, tags and description.");
	    return notes;
	}
	
	public String getUI() {
	    return "/simplicis-cms.zip";
	}
	
	public Upgrade getPreviousUpgrade() {
	    if( previous  == null ) {
	        previous = new Version_3_0_0_21();
	    }
	    return previous;
	}

	public void upgrade() throws Exception {
        convertTables();
	}
}
