/*
 * Turns user_session.referer_url into a nullable TEXT column on SQL Server and MySQL. The generic
 * method throws a PersistenceException, and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1862 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
    	try {
        // SQL Server's ALTER COLUMN redefines the type and nullability in place and keeps the
        // column's name.
        stmt.executeUpdate("alter table [user_session] alter column [referer_url] text NULL");
    	} finally { stmt.close(); }
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
    	
    	try {
    	// MySQL's CHANGE takes the old column name and then the new one, so repeating referer_url
    	// keeps the name and only redefines the type and nullability.
    	stmt.executeUpdate("alter table `user_session` change `referer_url` `referer_url` text NULL;");
    	} finally { stmt.close(); }
    }

	@Override
	public void postConvert() { }

}
