/*
 * Schema step that adds a nullable BIGINT column ad_word_campaign to user_session, with one
 * statement each for SQL Server and MySQL; the generic path always throws PersistenceException and
 * postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1004 extends BasicUpgrade {
	
	public Upgrade1004() { }
	
	@Override 
	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
		throw new PersistenceException("We have not yet created the generic scripts.");
	}

	@Override
	protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		// The statement is closed in finally so it is released even when the ALTER fails; the
		// column allows NULL so existing rows need no value.
		try {
		
		stmt.executeUpdate("ALTER TABLE [user_session] ADD [ad_word_campaign] BIGINT NULL"); 

		} finally { stmt.close(); }
	}

	@Override
	protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		try {
		
		stmt.executeUpdate("ALTER TABLE `user_session` ADD `ad_word_campaign` BIGINT NULL"); 

		} finally { stmt.close(); }
	}

	@Override
	public void postConvert() { 

	}

}
