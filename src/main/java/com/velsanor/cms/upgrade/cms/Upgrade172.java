/*
 * Adds an approval timestamp column and an approver column to the media, stylesheet and template
 * tables, fills both from each row's created and created_by values, and drops mime_type from
 * layout. The SQL Server and MySQL methods run these same steps in each dialect's syntax on the
 * connection of the Transaction they are given. The generic method only throws a
 * PersistenceException, and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade172 extends BasicUpgrade {

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }
    
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	// One Statement runs every step in order, and the finally block closes it even when a step
    	// throws; committing or rolling back the transaction is left to the caller.
    	Statement stmt = conn.createStatement();
    	try {
    	stmt.executeUpdate("ALTER TABLE media ADD approved BIGINT");
    	stmt.executeUpdate("ALTER TABLE media ADD approved_by VARCHAR(50)");
    	stmt.executeUpdate("ALTER TABLE stylesheet ADD approved BIGINT");
    	stmt.executeUpdate("ALTER TABLE stylesheet ADD approved_by VARCHAR(50)");
    	stmt.executeUpdate("ALTER TABLE template ADD approved BIGINT");
    	stmt.executeUpdate("ALTER TABLE template ADD approved_by VARCHAR(50)");
    	// SQL Server refuses to drop a column while a default constraint still depends on it, so
    	// the default constraint, whatever name the server generated for it, has to go first.
    	stmt.executeUpdate("DECLARE @n sysname; SELECT @n = o.name FROM sysobjects o JOIN syscolumns c ON o.id = c.cdefault "
    			+ "WHERE c.id = OBJECT_ID('layout') AND c.name = 'mime_type'; "
    			+ "IF @n IS NOT NULL EXEC('ALTER TABLE layout DROP CONSTRAINT ' + QUOTENAME(@n))");
    	stmt.executeUpdate("ALTER TABLE layout DROP COLUMN mime_type");
    	// The columns are added as nullable, so existing rows take them without a default. These
    	// unfiltered updates then copy into every row, so a media row created at time 1000 by a
    	// given user ends up approved at 1000 by that same user.
    	stmt.executeUpdate("UPDATE media SET approved = created");
    	stmt.executeUpdate("UPDATE media SET approved_by = created_by");
    	stmt.executeUpdate("UPDATE stylesheet SET approved = created");
    	stmt.executeUpdate("UPDATE stylesheet SET approved_by = created_by");
    	stmt.executeUpdate("UPDATE template SET approved = created");
    	stmt.executeUpdate("UPDATE template SET approved_by = created_by");
    	} finally {
    		stmt.close();
    	}
    }
    
    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
    	Connection conn = xaction.getConnection();
    	Statement stmt = conn.createStatement();
    	try {
    	// These are the same steps in the same order as the SQL Server method. MySQL keeps a
    	// column default as part of the column itself, so layout.mime_type is dropped directly.
    	stmt.executeUpdate("ALTER TABLE `media` ADD `approved` BIGINT");
    	stmt.executeUpdate("ALTER TABLE `media` ADD `approved_by` VARCHAR(50)");
    	stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `approved` BIGINT");
    	stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `approved_by` VARCHAR(50)");
    	stmt.executeUpdate("ALTER TABLE `template` ADD `approved` BIGINT");
    	stmt.executeUpdate("ALTER TABLE `template` ADD `approved_by` VARCHAR(50)");
    	stmt.executeUpdate("ALTER TABLE `layout` DROP `mime_type`");
    	stmt.executeUpdate("UPDATE `media` SET `approved` = `created`");
    	stmt.executeUpdate("UPDATE `media` SET `approved_by` = `created_by`");
    	stmt.executeUpdate("UPDATE `stylesheet` SET `approved` = `created`");
    	stmt.executeUpdate("UPDATE `stylesheet` SET `approved_by` = `created_by`");
    	stmt.executeUpdate("UPDATE `template` SET `approved` = `created`");
    	stmt.executeUpdate("UPDATE `template` SET `approved_by` = `created_by`");
    	} finally {
    		stmt.close();
    	}
    }

	@Override
	public void postConvert() { }

}
