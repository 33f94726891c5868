/*
 * Adds a MySQL page.index_key column and fills it from each page's created value; the SQL Server
 * method issues no statements and the generic one always throws PersistenceException.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1171 extends BasicUpgrade {
	
	public Upgrade1171() { }
	
	@Override 
	protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
		throw new PersistenceException("We have not yet created the generic scripts.");
	}

	@Override
	protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
	}

	@Override
	protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
		Connection conn = xaction.getConnection();
		Statement stmt = conn.createStatement();
		try {
		
		
		// The NOT NULL column is filled right after it is added; for example, created 1000 gives
		// 1000 % 99 = 10, plus 1, so index_key 11.
		stmt.executeUpdate("ALTER TABLE `page` ADD `index_key` INT NOT NULL"); 
		// spread existing pages over index keys 1..99
		stmt.executeUpdate("UPDATE `page` SET `index_key` = (`created`%99) + 1");
		} finally { stmt.close(); }

	}

	@Override
	public void postConvert() { 

	}

}
