package com.velsanor.cms.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * An updater for the table schema to go between version 3.0.2.X to 3.0.3.0. 
 */
public class Version_3_0_3_0 extends Upgrade {
	/**
	 * Created by getPreviousUpgrade on first use and reused afterwards, so repeated calls return
	 * the same Version_3_0_2_2 instance.
	 */
	Upgrade previous;

	public Version_3_0_3_0() {
		previous = null;
	}
	
	private void convertTables() throws PersistenceException, SQLException {
		Transaction xaction = Transaction.getInstance();
        
		try {
		    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
		    Connection conn = xaction.getConnection();
		    DatabaseMetaData meta = conn.getMetaData();
		    // The product name selects the SQL dialect. The comparisons ignore case, so a driver
		    // reporting MySQL matches; any name other than the two listed goes to the generic
		    // branch.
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
		            // A generic failure is logged with the product name and rethrown, so the
		            // commit below is not reached.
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

	    try {
	        // All four story changes share one try. If any of them fails, for example because
	        // cms_story was already renamed on an earlier run, the remaining ones are skipped and
	        // the error is swallowed, while the action update and the feed load still run.
	        stmt.executeUpdate("EXEC sp_rename cms_story, story");
	        stmt.executeUpdate("EXEC sp_rename 'story.application_id', 'application', 'COLUMN'");
	        stmt.executeUpdate("ALTER TABLE story ALTER COLUMN application BIGINT NOT NULL");
	        stmt.executeUpdate("ALTER TABLE story ADD last_modified_by varchar(100)");
	    }
	    catch( SQLException ignore ) {
	        // ignore errors
	    }
	    // Runs outside the ignored block, so a failure here propagates out of convertTables. Rows
	    // already carrying the new class name no longer match, so running it again updates
	    // nothing.
	    stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.syndication.action.SaveStory' WHERE action_class = 'com.velsanor.cms.client.action.syndication.SaveStory'");
	    saveFeeds(conn);
	    } finally { stmt.close(); }
	}

	private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
	    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
	    Connection conn = xaction.getConnection();
	    Statement stmt = conn.createStatement();
	    try {
	    
	    try {
	        // The CREATE is in its own ignored block, so an existing feed table does not stop the
	        // story changes. The unique key on url plus filter means two entries with the same url
	        // and keywords cannot both be inserted.
	        stmt.executeUpdate("CREATE TABLE `feed` ( `feed_id` bigint(20) NOT NULL default '0', `name` varchar(100) NOT NULL default '', `application` bigint(20) NOT NULL default '0', `default_weight` int(11) NOT NULL default '0', `category` varchar(100) NOT NULL default '', `entity` varchar(100) NOT NULL default '', `feed_parser` text NOT NULL, `filter` varchar(150) NOT NULL default '', `frequency` int(11) NOT NULL default '0', `item_parser` text, `link` text NOT NULL, `logo` bigint(20) default NULL, `url` varchar(150) NOT NULL default '', PRIMARY KEY  (`feed_id`), UNIQUE KEY `url` (`url`,`filter`), KEY `category` (`category`), KEY `application` (`application`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8");
	    }
	    catch( SQLException e) {
	        // ignore errors
	    }
	    try {
	        // As in the SQL Server branch, the first failing statement skips the remaining story
	        // changes without raising an error.
	        stmt.executeUpdate("ALTER TABLE `cms_story` RENAME `story`");
	        stmt.executeUpdate("ALTER TABLE `story` CHANGE `application_id` `application` BIGINT NOT NULL");
	        stmt.executeUpdate("ALTER TABLE `story` ADD `last_modified_by` varchar(100)");
	    } catch( SQLException ignore ) {
	        // ignore errors
	    }
	    stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.cms.syndication.action.SaveStory' where `action_class` = 'com.velsanor.cms.client.action.syndication.SaveStory'");
	    saveFeeds(conn);
	    } finally { stmt.close(); }
	}
	
    /**
     * Inserts one feed row for each numbered entry in /cms/feeds.cfg and sets application to 1 on
     * every row. Entries are read as feed.1.*, feed.2.* and so on, and reading stops at the first
     * number with no url; with urls for 1, 2 and 4, only feeds 1 and 2 are inserted.
     */
    private void saveFeeds(Connection conn) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement("INSERT INTO feed ( feed_id, name, application, default_weight, category, entity, feed_parser, filter, frequency, item_parser, link, logo, url ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        try {
        Properties props = new Properties();
    	int i = 1;
    	
    	try {
    	    // When the resource is absent the stream is null, so Properties.load throws
    	    // NullPointerException and the catch below returns early with nothing inserted; the
    	    // outer finally still closes the prepared statement.
    	    InputStream in = getClass().getResourceAsStream("/cms/feeds.cfg");
    	    try { props.load(in); } finally { if( in != null ) { try { in.close(); } catch( IOException e ) { } } }
    	}
    	catch( java.lang.NullPointerException ignore ) {
    	    // no feeds configuration file
    	    return;
    	}
    	catch( IOException ignore ) {
    	    // no feeds configuration file
    	    return;
    	}
    	while( true ) {
    	    String prefix = "feed." + i + ".";
    	    String url = props.getProperty(prefix + "url");
    	    
    	    if( url == null ) {
    	        break;
    	    }
    	    stmt.clearParameters();
    	    // feed_id is the entry number, so it starts at 1 on every run.
    	    stmt.setInt(1, i++);
    	    String tmp = props.getProperty(prefix + "name");
    	    if( tmp == null ) {
    	        tmp = url;
    	    }
    	    stmt.setString(2, tmp);
    	    stmt.setLong(3, 1L);
    	    // A weight that is missing or not numeric falls back to 5. Frequency below falls back
    	    // to 300 in the same way.
    	    tmp = props.getProperty(prefix + "defaultWeight");
    	    if( tmp == null ) {
    	        stmt.setInt(4, 5);
    	    }
    	    else {
    	        try { stmt.setInt(4, Integer.parseInt(tmp)); } catch( NumberFormatException e ) { stmt.setInt(4, 5); }
    	    }
    	    tmp = props.getProperty(prefix + "category");
    	    if( tmp == null ) {
    	        tmp = "General";
    	    }
    	    stmt.setString(5, tmp);
    	    tmp = props.getProperty(prefix + "entity");
    	    if( tmp == null ) {
    	        tmp = "Unknown";
    	    }
    	    stmt.setString(6, tmp);
    	    tmp = props.getProperty(prefix + "parser");
    	    if( tmp == null ) {
    	        tmp = "com.velsanor.cms.syndication.feeds.RSSParser";
    	    }
    	    stmt.setString(7, tmp);
    	    // The keywords property fills the filter column. The handler property below fills
    	    // item_parser, which is set to null when absent.
    	    tmp = props.getProperty(prefix + "keywords");
    	    if( tmp == null ) {
    	        tmp = "";
    	    }
    	    stmt.setString(8, tmp);
    	    tmp = props.getProperty(prefix + "frequency");
    	    if( tmp == null ) {
    	        stmt.setLong(9, 300L);
    	    }
    	    else {
    	        try { stmt.setLong(9, Long.parseLong(tmp)); } catch( NumberFormatException e) { stmt.setLong(9, 300L); }
    	    }
    	    tmp = props.getProperty(prefix + "handler");
    	    if( tmp == null ) {
    	        stmt.setNull(10, Types.VARCHAR);
    	    }
    	    else {
    	        stmt.setString(10, tmp);
    	    }
    	    tmp = props.getProperty(prefix + "link");
    	    if( tmp == null ) {
    	        tmp = url;
    	    }
    	    stmt.setString(11, tmp);
    	    // logo is always stored as null, and url is also written to the last column.
    	    stmt.setNull(12, Types.BIGINT);
    	    stmt.setString(13, url);
    	    stmt.executeUpdate();
    	}
        } finally {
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
		return 3;
	}

	public int getBuildVersion() {
		return 0;
	}

	public Collection<String> getReleaseNotes() {
		ArrayList<String> notes = new ArrayList<String>();
		
		notes.add("Moved syndication to new caching mechanism.");
		return notes;
	}

	public String getUI() {
		return "/simplicis-cms.zip";
	}

	public Upgrade getPreviousUpgrade() {
		if( previous == null ) {
			previous = new Version_3_0_2_2();
		}
		return previous;
	}

	public void upgrade() throws Exception {
		convertTables();
	}
}
