/*
 * Adds nullable group and index columns to dsn_attribute_type and a composite index over them, in
 * SQL Server and MySQL syntax. The generic method throws a PersistenceException.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade1816 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
    	try {
    	
    	// group and index are reserved words, so every reference to them is bracket-quoted. NULL
    	// lets existing rows take the new columns without a value.
    	stmt.executeUpdate("ALTER TABLE [dsn_attribute_type] ADD [group] varchar(100) NULL");
    	stmt.executeUpdate("ALTER TABLE [dsn_attribute_type] ADD [index] int NULL");
    	// The index must come after both column adds. Because group is listed first, the index
    	// serves lookups by group alone as well as by group and index together.
    	stmt.executeUpdate("CREATE INDEX [attr_tpe_grp_idx] ON [dsn_attribute_type]([group], [index])");
    	} finally {
    		stmt.close();
    	}
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
    	try {
    	
    	// Backticks do the quoting MySQL needs for these reserved-word column names.
    	stmt.executeUpdate("ALTER TABLE `dsn_attribute_type` ADD COLUMN `group` varchar(100) NULL");
    	stmt.executeUpdate("ALTER TABLE `dsn_attribute_type` ADD COLUMN `index` int(11) NULL");
    	stmt.executeUpdate("CREATE INDEX `attr_tpe_grp_idx` ON `dsn_attribute_type`(`group`, `index`)");
    	} finally {
    		stmt.close();
    	}
    }

	@Override
	public void postConvert() { }

}
