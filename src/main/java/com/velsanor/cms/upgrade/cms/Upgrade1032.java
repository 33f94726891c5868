/*
 * Schema step that adds a nullable BIGINT column prior_session_campaign to user_session for SQL
 * Server and MySQL; the generic path always throws PersistenceException and postConvert does
 * nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1032 extends BasicUpgrade {
	
	public Upgrade1032() { }
	
	@Override 
	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
		throw new PersistenceException("We have not yet created the generic scripts.");
	}

	@Override
	protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		// Closing in finally releases the statement even if the ALTER fails, for instance when the
		// column already exists; NULL is allowed so existing sessions keep no value.
		try {
		
		stmt.executeUpdate("ALTER TABLE [user_session] ADD [prior_session_campaign] BIGINT NULL"); 
		} finally { stmt.close(); }

	}

	@Override
	protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		try {
		
		stmt.executeUpdate("ALTER TABLE `user_session` ADD `prior_session_campaign` BIGINT NULL"); 
		} finally { stmt.close(); }

	}

	@Override
	public void postConvert() { 

	}

}
