/*
 * Migrates the page-type schema to the layout schema inside one transaction. convertTables reads
 * the product name and calls the MySQL or SQL Server method. Both first copy page_type
 * descriptions into memory, then drop and add page_type columns and rename page_element to
 * layout_template and page_type_theme to layout_stylesheet. They then write the saved descriptions
 * as dsn_translation rows, drop page_type_translation and delete a fixed set of content rows. The
 * nested Test execution, a SELECT 1 query, runs before each connection lookup here and in
 * Version_3_0_0_22, and getPreviousUpgrade links this step to Version_3_0_0_1.
 */
package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_5 extends Upgrade {
    /**
     * Cached by getPreviousUpgrade so the same Version_3_0_0_1 instance is returned each time.
     */
    private Upgrade previous = null;
    
    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            // Runs the Test query on the transaction before its connection and metadata are read;
            // each branch method repeats it on the same transaction.
            xaction.execute(Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();
            
            // Matching ignores case: "MySQL" selects the MySQL method and "Microsoft SQL Server"
            // the SQL Server one, while any other product name goes to the generic method.
            if( db.equalsIgnoreCase("mysql") ) {
                convertTablesMySQL(xaction);
            }
            else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
            	convertTablesMSSql(xaction);
            }
            else {
                try {
                    convertTablesGeneric(xaction);
                }
                catch( PersistenceException e ) {
                    // Rethrown after logging so the finally rollback runs and upgrade() propagates
                    // the failure.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            // Commit follows only after the chosen method has run every statement, and the success
            // message prints only if commit returns normally.
            xaction.commit();
            System.out.println("Upgrade successful!\n");
        }
        finally {
            // Rollback is called on every exit, including after an exception thrown before commit.
            xaction.rollback();
        }
    }
    
    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
    }
    
    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        // Maps page_type_id to trimmed description, captured before the description column is
        // dropped below; a repeated id would keep only the last description read.
        HashMap<Long,String> descs = new HashMap<Long,String>();
        
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        ResultSet rs = stmt.executeQuery("SELECT `page_type_id`, `description` FROM `page_type`"); 
        while( rs.next() ) {
            // Each description is trimmed; a page type without one gets no translation row.
            long id = rs.getLong(1);
            String desc = rs.getString(2);

            if( desc != null ) {
                descs.put(id, desc.trim());
            }
        }
        
        // These drops must follow the read above, since dropping description discards the only
        // copy of the text outside descs.
        stmt.executeUpdate("ALTER TABLE `page_type` DROP `vendor`");
        stmt.executeUpdate("ALTER TABLE `page_type` DROP `environment`");
        stmt.executeUpdate("ALTER TABLE `page_type` DROP `description`");
        stmt.executeUpdate("ALTER TABLE `page_type` ADD `last_modified_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `page_type` ADD `created_by` VARCHAR(100)");
        // created is NOT NULL, so existing rows receive the default 10 when the column is added;
        // the next statement then overwrites it with each row's last_modified value.
        stmt.executeUpdate("ALTER TABLE `page_type` ADD `created` BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("UPDATE `page_type` SET `created` = `last_modified`");
        stmt.executeUpdate("ALTER TABLE `page_type` ADD `content_count` INT NOT NULL DEFAULT 1");
        stmt.executeUpdate("ALTER TABLE `page_type` ADD `shared` CHAR(1) NOT NULL DEFAULT 'N'");
        // If two page types share a name and application, creating this unique index fails and
        // nothing in the step is committed.
        stmt.executeUpdate("CREATE UNIQUE INDEX `layout_name_idx` ON `page_type` ( `name`, `application` )");
        
        stmt.executeUpdate("ALTER TABLE `page_element` RENAME `layout_template`");
        // MySQL's CHANGE takes the old name, the new name and the full type, so page_type_id
        // becomes a NOT NULL BIGINT layout_id in one step. The next lines do the same for
        // element_number and retype template_id under its own name.
        stmt.executeUpdate("ALTER TABLE `layout_template` CHANGE `page_type_id` `layout_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `layout_template` CHANGE `element_number` `display_order` INT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `layout_template` CHANGE `template_id` `template_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `layout_template` DROP `css_class`");
        stmt.executeUpdate("ALTER TABLE `layout_template` DROP `css_id`");
        stmt.executeUpdate("CREATE INDEX `layout_tpl_idx` ON `layout_template` ( `template_id` )");        
        
        stmt.executeUpdate("ALTER TABLE `page_type_theme` rename `layout_stylesheet`");
        stmt.executeUpdate("ALTER TABLE `layout_stylesheet` CHANGE `page_type_id` `layout_id` BIGINT NOT NULL");
        // Each saved description becomes one en/US translation row owned by the PageType class,
        // with the page type id as text. For example, id 7 read as "  Home page " is stored as
        // owner_id "7" and translation "Home page".
        for( Map.Entry<Long,String> entry : descs.entrySet() ) {
            PreparedStatement ps = conn.prepareStatement("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) VALUES ( ?, ?, ?, ?, ?, ? )");
            
            ps.setString(1, "com.velsanor.cms.PageType");
            ps.setString(2, String.valueOf(entry.getKey()));
            ps.setString(3, "description"); 
            ps.setString(4, "en");
            ps.setString(5, "US");
            ps.setString(6, entry.getValue());
            ps.executeUpdate();
            ps.clearParameters();
            ps.close();
        }         
        stmt.executeUpdate("DROP TABLE `page_type_translation`");
        
        // destroy default content
        stmt.executeUpdate("DELETE FROM `cms_action` WHERE `application` = 1100000000000001");
        stmt.executeUpdate("DELETE FROM `page` WHERE `page_id` = 1100000000000003");
        stmt.executeUpdate("DELETE FROM `content` WHERE `content_id` = 1100000000000003");
        stmt.executeUpdate("DELETE FROM `link` WHERE `page_id` = 1100000000000003");
        stmt.executeUpdate("DELETE FROM `menu` WHERE `link_id` = 1100000000000002");
        } finally { stmt.close(); }
    }
 
    private void convertTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
        HashMap<Long,String> descs = new HashMap<Long,String>();
        
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        ResultSet rs = stmt.executeQuery("SELECT page_type_id, description FROM page_type"); 
        while( rs.next() ) {
            long id = rs.getLong(1);
            String desc = rs.getString(2);

            if( desc != null ) {
                descs.put(id, desc.trim());
            }
        }
        
        // SQL Server will not drop a column while a default constraint is bound to it. These
        // patterns match the system-generated default constraint names for the vendor and
        // environment columns so those constraints can be dropped first.
        ResultSet results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__page_type__vendo__%' or name like '%DF__page_type__envir__%'");
        String constraintName = null;
        while (results.next()) {
        	constraintName = results.getString(1);
        	// A separate Statement runs each DROP CONSTRAINT, because executing on stmt would
        	// close the results set still being iterated.
        	Statement stmt1 = conn.createStatement();
        	stmt1.executeUpdate("ALTER TABLE page_type DROP CONSTRAINT " + constraintName);
        	stmt1.close();
        }
        results.close();
        	
        stmt.executeUpdate("ALTER TABLE page_type DROP COLUMN vendor");
        stmt.executeUpdate("ALTER TABLE page_type DROP COLUMN environment");
        stmt.executeUpdate("ALTER TABLE page_type DROP COLUMN description");
        stmt.executeUpdate("ALTER TABLE page_type ADD last_modified_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE page_type ADD created_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE page_type ADD created BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("UPDATE page_type SET created = last_modified");
        stmt.executeUpdate("ALTER TABLE page_type ADD content_count INT NOT NULL DEFAULT 1");
        stmt.executeUpdate("ALTER TABLE page_type ADD shared CHAR(1) NOT NULL DEFAULT 'N'");
        stmt.executeUpdate("CREATE UNIQUE INDEX layout_name_idx ON page_type ( name, application )");
 
        // sp_rename with 'OBJECT' renames the table. The column renames that follow address the
        // new name layout_template, so they depend on this running first.
        stmt.executeUpdate("EXEC sp_rename 'page_element', 'layout_template', 'OBJECT'");
        stmt.executeUpdate("EXEC sp_rename 'layout_template.page_type_id', 'layout_id', 'COLUMN'");
        stmt.executeUpdate("EXEC sp_rename 'layout_template.element_number', 'display_order', 'COLUMN'");
        // ALTER COLUMN retypes template_id in place, matching the MySQL CHANGE of that column.
        stmt.executeUpdate("ALTER TABLE layout_template ALTER COLUMN template_id BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE layout_template DROP COLUMN css_class");
        stmt.executeUpdate("ALTER TABLE layout_template DROP COLUMN css_id");
        stmt.executeUpdate("CREATE INDEX layout_tpl_idx ON layout_template ( template_id )");        
        
        // Same order as above: the table is renamed before its page_type_id column is addressed as
        // layout_stylesheet.page_type_id.
        stmt.executeUpdate("EXEC sp_rename 'page_type_theme', 'layout_stylesheet', 'OBJECT'");
        stmt.executeUpdate("EXEC sp_rename 'layout_stylesheet.page_type_id', 'layout_id', 'COLUMN'");
        
        // Writes the same translation rows as the MySQL method, here without quoted identifiers.
        for( Map.Entry<Long,String> entry : descs.entrySet() ) {
            PreparedStatement ps = conn.prepareStatement("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) VALUES ( ?, ?, ?, ?, ?, ? )");
            
            ps.setString(1, "com.velsanor.cms.PageType");
            ps.setString(2, String.valueOf(entry.getKey()));
            ps.setString(3, "description"); 
            ps.setString(4, "en");
            ps.setString(5, "US");
            ps.setString(6, entry.getValue());
            ps.executeUpdate();
            ps.clearParameters();
            ps.close();
        }         
        stmt.executeUpdate("DROP TABLE page_type_translation");
        
        // destroy default content
        stmt.executeUpdate("DELETE FROM cms_action WHERE application = 1100000000000001");
        stmt.executeUpdate("DELETE FROM page WHERE page_id = 1100000000000003");
        stmt.executeUpdate("DELETE FROM content WHERE content_id = 1100000000000003");
        stmt.executeUpdate("DELETE FROM link WHERE page_id = 1100000000000003");
        stmt.executeUpdate("DELETE FROM menu WHERE link_id = 1100000000000002");
        
        } finally { stmt.close(); }
    }
    
	/**
	 * Together the four version getters identify this step as 3.0.0.5.
	 */
	public int getMajorVersion() {
		return 3;
	}

	public int getMinorVersion() {
		return 0;
	}

	public Upgrade getPreviousUpgrade() {
	    if( previous == null ) {
	        previous = new Version_3_0_0_1();
	    }
		return previous;
	}

	public int getSubminorVersion() {
		return 0;
	}

	public int getBuildVersion() {
		return 5;
	}

	public String getUI() {
		return null;
	}

	/**
	 * A new list is built on every call, and the notes keep the order in which they are added.
	 */
	public Collection<String> getReleaseNotes() {
	    ArrayList<String> notes = new ArrayList<String>();
	    
	    notes.add("DB CHANGE: page_element -> layout_template");
	    notes.add("DB CHANGE: page_type_theme -> layout_stylesheet");
	    notes.add("DB_CHANGE: -page_type_translation");
	    notes.add("DB_CHANGE: new columns for page_type, also dropped some columns");
	    notes.add("Fixed some bugs in the new media versioning.");
	    notes.add("Minor changes to media groups.");
	    notes.add("Made layouts have some complex rules relating to uniques of names\n\tMust be unique within an application unless the name conflicts with a name from another application for a shared" +
	            "layout, or if this layout is shared and its name is repeated elsewhere in the system.");
	    notes.add("Modified the persistence engine behind page types.");
	    notes.add("Changed a lot of the underlying terminology from page type to layout.");
	    notes.add("Deprecated support for themes. It is still supported, but it was always fairly nonsensical since all logic was controlled in the page template for the layout.");
	    notes.add("Deprecated many other methods.");
	    notes.add("Added the concept of shared and non-shared layouts. A shared layout can be used across applications.");
	    notes.add("Added a value field for content count. This will be used for a future feature.");
	    notes.add("Layout names are now mono-lingual.");
	    notes.add("Descriptions now use the Dasein translator objects, not the built-in Simplicis ones.");
	    notes.add("Attribute data types are now specified using the new attribute support standards.");
	    notes.add("The page skeletons are now saved as UTF-8, not ISO-8859-1.");
	    notes.add("Fixed a bug where pages would not recompile based on a layout change.");
	    notes.add("Removed the concept of a PageElement class. Nothing will break, as PageElement is now a bogus interface implemented by Template.");
	    notes.add("Per the above, you have direct access to templates rather than going through the PageElement class.");
	    notes.add("Stylesheet reference and template references are now loaded on demand than at the time the layout is loaded.");
	    notes.add("UPGRADE TASK: Make sure the line:\n\tcom.velsanor.cms.types.CategoryAttributeFactory\nis in your WEB-INF/classes/dasein/types.cfg file.");
	    
	    return notes;
	}
	
	public boolean requiresUI() {
	    return true;
	}
	
	public void upgrade() throws Exception {
		convertTables();
	}
	   
    /**
     * Execution whose statement is the constant query SELECT 1, which reads no table; both upgrade
     * classes run it with an empty parameter map.
     */
    static public class Test extends Execution {
        public String getStatement() {
            return "SELECT 1";
        }
    }
}
