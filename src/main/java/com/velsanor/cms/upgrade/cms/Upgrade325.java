/*
 * Adds a required first_request_uri column to user_session and sets it to '/' on every existing
 * row, on SQL Server and MySQL. The generic method throws a PersistenceException, and postConvert
 * does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade325 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
        try {
        
        // SQL Server will not add a NOT NULL column to a table that has rows unless a default is
        // given, so the default '/' fills those rows as the column is created.
        stmt.executeUpdate("ALTER TABLE user_session ADD first_request_uri TEXT NOT NULL DEFAULT '/'");
        stmt.executeUpdate("UPDATE user_session SET first_request_uri = '/'");
        } finally { stmt.close(); }
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        stmt.executeUpdate("ALTER TABLE `user_session` ADD `first_request_uri` TEXT NOT NULL");
        // The unfiltered update sets every row to '/' regardless of what the add left there.
        stmt.executeUpdate("UPDATE `user_session` SET `first_request_uri` = '/'");
        } finally { stmt.close(); }
    }

    @Override
    public void postConvert() {
    }
}
