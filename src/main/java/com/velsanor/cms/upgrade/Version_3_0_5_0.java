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
 * An updater for the table schema to go between version 3.0.4.0 to 3.0.5.0. 
 */
public class Version_3_0_5_0 extends Upgrade {
	Upgrade previous;

	public Version_3_0_5_0() {
		previous = null;
	}
	
	private void convertTables() throws PersistenceException, SQLException {
		Transaction xaction = Transaction.getInstance();
        
		try {
		    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
		    Connection conn = xaction.getConnection();
		    DatabaseMetaData meta = conn.getMetaData();
		    // The dialect is chosen from this name, compared without regard to case; any other
		    // product gets no table creation statements.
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

	    // The key and value columns are wrapped in brackets because KEY is a reserved word in SQL
	    // Server; the MySQL branch quotes them with backticks.
	    stmt.executeUpdate("CREATE TABLE dbo.page_view_query (query_param_id bigint PRIMARY KEY NOT NULL, [key] varchar(100) not null, [value] varchar(255) not null, page_view bigint not null) ");
	    // Here the indexes are separate statements, so they can only run after the table exists;
	    // the MySQL branch declares the same indexes inside CREATE TABLE.
	    stmt.executeUpdate("CREATE INDEX page_view ON page_view_query(page_view)");
	    stmt.executeUpdate("CREATE INDEX [key] ON page_view_query([key])");
	    
	    stmt.executeUpdate("CREATE TABLE dbo.bot_view (bot_view_id bigint not null primary key, bot varchar(255) not null, user_agent text not null, page bigint not null, viewed bigint not null, view_date int not null, view_day_of_week int not null, view_month int not null, view_minute int not null, view_hour int not null, view_year int not null, application bigint not null) ");
	    stmt.executeUpdate("CREATE INDEX page ON bot_view(page)");
	    stmt.executeUpdate("CREATE INDEX bot ON bot_view(bot)");
	    // The composite index leads with application and then year, month, date and hour, the same
	    // column order as the pvapp index on page_view.
	    stmt.executeUpdate("CREATE INDEX application_view_year_bot_view_idx ON bot_view(application, view_year, view_month, view_date, view_hour)");
	    } finally { stmt.close(); }
	}

	private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
	    xaction.execute(Version_3_0_0_5.Test.class, new HashMap());
	    Connection conn = xaction.getConnection();
	    Statement stmt = conn.createStatement();
	    try {
	    
	    // The inline INDEX clauses carry no names, so MySQL chooses them; the storage engine and
	    // character set are set explicitly.
	    stmt.executeUpdate("CREATE TABLE `page_view_query` (`query_param_id` bigint not null primary key, `key` varchar(100) not null, `value` varchar(255) not null, `page_view` bigint not null, INDEX ( `page_view` ), INDEX ( `key` ) ) ENGINE=InnoDB CHARSET=utf8");
	    stmt.executeUpdate("CREATE TABLE `bot_view` (`bot_view_id` bigint not null primary key, `bot` varchar(255) not null, `user_agent` text not null, `page` bigint not null, `viewed` bigint not null, `view_date` int not null, `view_day_of_week` int not null, `view_month` int not null, `view_minute` int not null, `view_hour` int not null, `view_year` int not null, `application` bigint not null, INDEX ( `page` ), INDEX ( `application`, `view_year`, `view_month`, `view_date`, `view_hour` ), INDEX ( `bot` ) ) ENGINE=InnoDB CHARSET=utf8");
	    } finally { stmt.close(); }
	}
	
	public int getMajorVersion() {
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	public int getSubminorVersion() {
		return 5;
	}

	public int getBuildVersion() {
		return 0;
	}

	public Collection<String> getReleaseNotes() {
		ArrayList<String> notes = new ArrayList<String>();
		
		notes.add("Added collection of query parameter informatiion.");
		notes.add("Added page view reports.");
		return notes;
	}

	public String getUI() {
		return "/simplicis-cms.zip";
	}

	/**
	 * Created on first use and cached, so the chain of upgrades continues to 3.0.4.0.
	 */
	public Upgrade getPreviousUpgrade() {
		if( previous == null ) {
			previous = new Version_3_0_4_0();
		}
		return previous;
	}

	public void upgrade() throws Exception {
		convertTables();
	}
}
