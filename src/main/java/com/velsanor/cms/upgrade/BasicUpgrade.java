package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>
 * Used to perform specific upgrades within a component to a newer build.
 * </p>
 */
public abstract class BasicUpgrade {
	static private Logger logger = Logger.getLogger(BasicUpgrade.class);
	/**
	 * Set by upgrade() before the conversion runs, so getTest() returns null until upgrade() has
	 * been called.
	 */
	private Class<? extends Execution> test = null;

	/** 
	 * Performs the conversion of information for this particular build upgrade.
	 * @throws PersistenceException
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected void convertTables() throws PersistenceException, SQLException {
		logger.debug("enter - convertTables() - " + getClass().getName());
		try {
			Transaction xaction = Transaction.getInstance();

			try {
				// The test statement runs first in the same transaction. An unreachable database
				// therefore fails here, before any conversion SQL is issued.
				xaction.execute(getTest(), new HashMap());

				Connection conn = xaction.getConnection();
				DatabaseMetaData meta = conn.getMetaData();
				String db = meta.getDatabaseProductName();

				// Product names are matched ignoring case. Any product other than MySQL or SQL
				// Server falls through to the generic conversion.
				if( db.equalsIgnoreCase("mysql") ) {
					logger.info("Database is MySQL - performing conversions...");
					convertTablesMySQL(xaction);
					logger.info("Conversions complete.");
				}
				else if( db.equalsIgnoreCase("Microsoft SQL Server" ) ) {
					logger.info("Database is Microsoft SQL Server - performing conversions...");
					convertTablesMSSQL(xaction);
					logger.info("Conversions complete.");
				}
				else {
					try {
						logger.info("Database is not specifically supported, trying generic conversions...");
						convertTablesGeneric(xaction);
						logger.info("Conversions complete.");
					}
					catch( PersistenceException e ) { 
						logger.error("Cannot generate tables for " + db + " using generic calls.");
						throw e;
					}
				}
				// Commit only after the dialect conversion returns. The finally rollback discards
				// the work whenever any earlier step throws.
				xaction.commit();
			}
			finally {
				xaction.rollback();
			}
		}
		finally { 
			logger.debug("exit - convertTables() - " + getClass().getName());
		}
	}
	
	/**
	 * Performs the upgrade assuming a generic SQL 92 supporting transaction.
	 * @param xaction the transaction being used to perform the upgrade
	 * @throws PersistenceException the installation did not succeed
	 * @throws SQLException a problem with the SQL used to perform the upgrade
	 */
	protected abstract void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException;
	
	/**
	 * Performs the upgrade assuming a MySQL transaction.
	 * @param xaction the transaction being used to perform the upgrade
	 * @throws PersistenceException the installation did not succeed
	 * @throws SQLException a problem with the SQL used to perform the upgrade
	 */
	protected abstract void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException;
	
	/**
	 * Performs the upgrade assuming a Microsoft SQL Server transaction.
	 * @param xaction the transaction being used to perform the upgrade
	 * @throws PersistenceException the installation did not succeed
	 * @throws SQLException a problem with the SQL used to perform the upgrade
	 */
	protected abstract void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException;
	
	protected Class<? extends Execution> getTest() {
		return test;
	}
	
	/**
	 * Performs any post-table conversion actions for the upgrade.
	 * @throws PersistenceException data throughput failure during the operation
	 */
	protected abstract void postConvert() throws PersistenceException;
	
	/**
	 * Execute post-upgrade operations on the object. Called after the component
	 * upgrades have been run.
	 */
	public void postUpgrade() {
		// NO-OP
	}
	
	/**
	 * Performs the upgrade for this build.
	 * @param test the statement to test the connection before attempting any upgrades
	 * @return true if the upgrade was performed
	 */
	public boolean upgrade(Class<? extends Execution> test) {
		logger.debug("enter - upgrade() - " + getClass().getName());
		try {
			this.test = test;

			logger.info("Converting tables...");
			convertTables();
			
			logger.info("Performing post-convert operations...");
			// Runs after convertTables has committed and outside that transaction. A failure here
			// leaves the converted tables in place but still makes upgrade return false.
			postConvert();
			logger.info("Upgrade for this build is now complete.");
			return true;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			return false;
		}
		catch( SQLException e ) {
			e.printStackTrace();
			return false;
		}
		finally {
			logger.debug("exit - upgrade() - " + getClass().getName());
		}
	}
}
