/*
 * Rebuilds the keywords index on the search table as a MySQL fulltext index; the SQL Server method
 * issues no statements, the generic path always throws PersistenceException and postConvert does
 * nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1098 extends BasicUpgrade {
	
	public Upgrade1098() { }
	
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
		// The drop must run before the create because both use the name keywords on the same
		// table; if the drop fails, the create is never reached.
		try {
		
		// replace the keywords index with a fulltext index spanning the searchable columns
		stmt.executeUpdate("DROP INDEX `keywords` ON `search`");
		stmt.executeUpdate("CREATE FULLTEXT INDEX `keywords` ON `search` ( `keywords`, `name`, `short_title`, `long_title`, `content`, `synopsis`, `description`, `attributes` )");
		} finally { stmt.close(); }

	}

	@Override
	public void postConvert() { 

	}

}
