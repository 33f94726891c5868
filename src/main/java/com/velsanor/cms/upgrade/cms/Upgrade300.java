/*
 * Adds the name_base_url and id_base_url columns to media_group on SQL Server and MySQL. The
 * generic method throws a PersistenceException, and postConvert prints a note to standard output
 * about assigning groups to each application.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade300 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
        
        try {
        // No NULL clause or default is given, so existing media_group rows get NULL in both new
        // columns. The statement is closed in finally even if an add fails.
        stmt.executeUpdate("ALTER TABLE media_group ADD name_base_url VARCHAR(255)");
 		stmt.executeUpdate("ALTER TABLE media_group ADD id_base_url VARCHAR(255)");
        } finally {
            stmt.close();
        }
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
        
        try {
 		stmt.executeUpdate("ALTER TABLE `media_group` ADD `name_base_url` VARCHAR(255)");
 		stmt.executeUpdate("ALTER TABLE `media_group` ADD `id_base_url` VARCHAR(255)");
        } finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
    	// Printing is the only action here; the note asks the operator to finish the group access
    	// setup by hand after the schema change.
    	System.out.println("NOTE: After upgrade, you need to go into the Application editor for each site applicaton and define which groups have access to that application. In order to access Simplicis management screens, a group must also be assigned to the Simplicis application.");
    }
}
