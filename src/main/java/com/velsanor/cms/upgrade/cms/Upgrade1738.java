/*
 * Drops the search and media_search tables on MySQL. The SQL Server method runs nothing, the
 * generic method throws a PersistenceException, and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1738 extends BasicUpgrade {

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
    	
        // IF EXISTS lets the step pass when a table is already gone, so a database that never had
        // one of these tables still upgrades.
        stmt.executeUpdate("DROP TABLE IF EXISTS `search`");
    	stmt.executeUpdate("DROP TABLE IF EXISTS `media_search`");
    	} finally {
    		stmt.close();
    	}
    }

	@Override
	public void postConvert() { }

}
