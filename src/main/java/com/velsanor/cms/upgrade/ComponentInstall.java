package com.velsanor.cms.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>
 * Performs initial installation for a given component.
 * </p>
 */
public abstract class ComponentInstall {
	static private Logger logger = Logger.getLogger(ComponentInstall.class);
	
	public String getPackage() {
		// Package of the concrete subclass, for example "a.b.BlogInstall" gives "a.b". A class in
		// the default package yields one part and returns null.
		String[] parts = getClass().getName().split("\\.");
		
		if( parts == null || parts.length < 2 ) {
			return null;
		}
		StringBuffer str = new StringBuffer();
		
		for( int i=0; i<parts.length-1; i++ ) {
			if( i > 0 ) {
				str.append(".");
			}
			str.append(parts[i]);
		}
		return str.toString();
	}
	
	/**
	 * Default connection probe returned by getTest() and run before any install SQL.
	 */
	static public class Test extends Execution {
		public String getStatement() {
			return "SELECT 1";
		}
	}

	private String component = null;
	
	public String getComponent() {
		return component;
	}
	
	/**
	 * Statement used to test the connection before the install is performed.
	 * @return the test execution script run before installing
	 */
	public Class<? extends Execution> getTest() {
		return Test.class;
	}
	
	/**
	 * Retrieves the user interface XML for the specific upgrade.
	 * @return XML data to be included in any user interface creation
	 */
	public String getUserInterface() {
		return null;
	}
	
	/**
	 * The version number for this object.
	 * @return a version number of this installer
	 */
	public abstract int getVersion();
	
	/**
	 * Installs the initial data for the given component.
	 * @param cmp the name of the component
	 * @param current the current version of the component in the database
	 * @return the installed version, or 0 if the install failed
	 */
	public int install(String cmp, int current) {
		// Returns getVersion() only when both installTables and postInstall succeed. The caller
		// treats 0 as failure and records nothing, so a subclass must report a positive version.
		logger.debug("enter - install(String,int) - " + getClass().getName());
		try {
			// Must be set before installTables, because the SQL resource name is built from it.
			component = cmp;
			logger.info("Installing tables...");
			installTables();
			
			logger.info("Performing post-install operations...");
			postInstall();
			logger.info("Install for this component is now complete.");
			return getVersion();
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			return 0;
		}
		catch( SQLException e ) {
			e.printStackTrace();
			return 0;
		}
		finally {
			logger.debug("exit - install(String,int) - " + getClass().getName());
		}
	}
	
	/** 
	 * Performs the installation of the data for this component installer.
	 * @throws PersistenceException
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected void installTables() throws PersistenceException, SQLException {
		logger.debug("enter - installTables() - " + getClass().getName());
		try {
			Transaction xaction = Transaction.getInstance();

			try {
				// The probe runs in the same transaction, so an unreachable database fails before
				// any install SQL.
				xaction.execute(getTest(), new HashMap());

				Connection conn = xaction.getConnection();
				DatabaseMetaData meta = conn.getMetaData();
				String db = meta.getDatabaseProductName();

				if( db.equalsIgnoreCase("mysql") ) {
					logger.info("Database is MySQL - performing conversions...");
					installTablesMySQL(xaction);
					logger.info("Conversions complete.");
				}
				else if( db.equalsIgnoreCase("Microsoft SQL Server" ) ) {
					logger.info("Database is Microsoft SQL Server - performing conversions...");
					installTablesMSSQL(xaction);
					logger.info("Conversions complete.");
				}
				else {
					try {
						logger.info("Database is not specifically supported, trying generic conversions...");
						installTablesGeneric(xaction);
						logger.info("Conversions complete.");
					}
					catch( PersistenceException e ) { 
						logger.error("Cannot generate tables for " + db + " using generic calls.");
						throw e;
					}
				}
				// Commit only after the dialect install returns. The finally rollback discards the
				// work if any step threw first.
				xaction.commit();
			}
			finally {
				xaction.rollback();
			}
		}
		finally { 
			logger.debug("exit - installTables() - " + getClass().getName());
		}
	}
	
	/**
	 * Installs the tables using the component's SQL installation file; statements
	 * in the file are separated by blank lines.
	 * @param xaction the transaction used to perform the installation
	 * @param database the name of database to install
	 * @throws SQLException
	 */
	protected void installTables(Transaction xaction, String database) throws PersistenceException, SQLException {
		logger.debug("enter - installTables(Transaction,String)");
		try {
			// The resource name is "/" + component + "." + database + ".sql", for example
			// "/blogs.mysql.sql". A missing file is not an error and installs nothing.
			InputStream in = ComponentInstall.class.getResourceAsStream("/" + component + "." + database + ".sql");
			
			if( in == null ) {
				logger.info("No SQL installer specified for /" + component + "." + database + ".sql" + ", moving on.");
				return;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				Connection conn = xaction.getConnection();
				StringBuffer sql = new StringBuffer();
				
				// Lines are trimmed and appended with no separator, so "(" followed by "id INT)"
				// becomes "(id INT)".
				while( (line = reader.readLine()) != null ) {
					line = line.trim();
					// A blank line ends a statement. Runs of blank lines execute nothing because
					// the buffer is still empty.
					if( line.length() < 1 && sql.toString().trim().length() > 0 ) {
						Statement stmt = conn.createStatement();
						
						try {
							stmt.execute(sql.toString());
						}
						finally {
							stmt.close();
						}
						sql = new StringBuffer();
					}
					else {
						sql.append(line);
					}
				}
				// The last statement needs no trailing blank line.
				line = sql.toString().trim();
				if( line.length() > 0 ) {
					Statement stmt = conn.createStatement();
					
					try {
						stmt.execute(line);
					}
					finally {
						stmt.close();
					}
				}
			}
			catch( IOException e ) {
				// Read errors are rethrown as PersistenceException so callers handle a single
				// failure type.
				e.printStackTrace();
				throw new PersistenceException(e.getMessage());
			}
			finally {
				try {
					in.close();
				}
				catch( IOException e ) {
					logger.warn("Unable to close SQL installer for /" + component + "." + database + ".sql");
				}
			}
		}
		finally {
			logger.debug("exit - installTables(Transaction,String)");
		}
	}
	/**
	 * Installs the data using a generic SQL
	 * @param xaction the transaction to use for the installation
	 * @throws PersistenceException the installation had a problem
	 * @throws SQLException a fault in the SQL used to perform the installation
	 */
	protected void installTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
		installTables(xaction, "generic");
	}
	
	/**
	 * Retrieves the MySQL connection and performs the installation using the SQL
	 * @param xaction the transaction used to install
	 * @throws PersistenceException cannot connect to database or data insertion error
	 * @throws SQLException problem with SQL statement
	 */
	protected void installTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		installTables(xaction, "mysql");
	}
	 
	/**
	 * Retrieves the MicroSoft SQL connection and performs the installation using the SQL
	 * @param xaction the transaction used to install
	 * @throws PersistenceException cannot connect to database or data insertion error
	 * @throws SQLException problem with SQL statement
	 */
	protected void installTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
		// SQL Server uses the file suffix "microsoft", not its product name.
		installTables(xaction, "microsoft");
	}
	 
	/**
	 * Retrieves the Oracle connection and performs the installation using the SQL
	 * @param xaction the transaction used to install
	 * @throws PersistenceException cannot connect to database or data insertion error
	 * @throws SQLException problem with SQL statement
	 */
	protected void installTablesOracle(Transaction xaction) throws PersistenceException, SQLException {
		installTables(xaction, "oracle");
	}
	 
	/**
	 * Retrieves the PostgreSQL connection and performs the installation using the SQL
	 * @param xaction the transaction used to install
	 * @throws PersistenceException cannot connect to database or data insertion error
	 * @throws SQLException problem with SQL statement
	 */
	protected void installTabledPostgres(Transaction xaction) throws PersistenceException, SQLException {
		installTables(xaction, "postgres");
	}
	/**
	 * Performs any post-table installation actions for the CMS installation.
	 * @throws PersistenceException the data could not be saved or another insertion error occurred
	 */
	protected abstract void postInstall() throws PersistenceException;
}
