package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_9_0 extends Upgrade {
    /**
     * Minimal Execution whose statement is SELECT 1. In this class it is run through the
     * transaction each time just before getConnection is called, so the connection is taken from a
     * transaction that has already executed a statement.
     */
    public static class Test extends Execution {
        public Test() { }

        @Override
        public String getStatement() {
            return "SELECT 1";
        }
        
    }
    
    /**
     * Cached predecessor step, null until getPreviousUpgrade first builds it.
     */
    Upgrade previous = null;
    
    public Version_3_0_9_0() { }

    /**
     * Picks the dialect-specific conversion from the JDBC metadata product name and runs it inside
     * a single transaction.
     */
    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();
        
        try {
            xaction.execute(Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();
            
            // Product names are compared case-insensitively, so "MySQL" takes this branch. SQL
            // Server is matched only on the full name "Microsoft SQL Server"; every other name
            // falls through to the generic method.
            if( db.equalsIgnoreCase("mysql") ) {
                convertTablesMySQL(xaction);
            }
            else if( db.equalsIgnoreCase("Microsoft SQL Server") ) {
                convertTablesMSSQL(xaction);
            }
            else {
                try {
                    convertTablesGeneric(xaction);
                }
                catch( PersistenceException e ) {
                    // Logs which product failed and rethrows the same exception, so the caller
                    // still sees the original failure.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            } 
            // Reached only when the chosen conversion returns without throwing.
            xaction.commit();
        }
        finally {
            // Runs on every path, after a successful commit as well; when a statement throws, this
            // is the step that asks the transaction to roll back.
            xaction.rollback();
        }
    }
    
    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        
    }
    
    /**
     * SQL Server path. Stylesheet ids, descriptions and sources are read into Java maps before the
     * columns they come from are renamed or dropped, then written back one row at a time with
     * string-built statements.
     */
    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
        // The DEFAULT gives existing rows a value so the NOT NULL column can be added to a
        // populated table.
        stmt.executeUpdate("ALTER TABLE media ADD shared CHAR(1) NOT NULL DEFAULT 'Y'");

        // Moves four action class names from the client.action.content package to style.action;
        // rows with any other class are untouched.
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.style.action.RemoveStylesheet' WHERE action_class = 'com.velsanor.cms.client.action.content.RemoveStylesheet'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.style.action.RemoveTheme' WHERE action_class = 'com.velsanor.cms.client.action.content.RemoveTheme'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.style.action.SaveStylesheet' WHERE action_class = 'com.velsanor.cms.client.action.content.SaveStylesheet'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.style.action.SaveTheme' WHERE action_class = 'com.velsanor.cms.client.action.content.SaveTheme'");
        
        stmt.executeUpdate("DROP TABLE theme_translation");
        // Theme descriptions are copied as en/US translations keyed by theme_id; this must run
        // before the description column is dropped on the next statement.
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) SELECT 'com.velsanor.cms.style.Theme', theme_id, 'description', 'en', 'US', description FROM theme");
        stmt.executeUpdate("ALTER TABLE theme DROP COLUMN description");
        stmt.executeUpdate("ALTER TABLE theme ADD last_modified_by VARCHAR(50)");
        // Default 1 only satisfies NOT NULL while adding the column; the UPDATE below replaces it
        // with last_modified.
        stmt.executeUpdate("ALTER TABLE theme ADD created BIGINT NOT NULL DEFAULT 1");
        stmt.executeUpdate("ALTER TABLE theme ADD created_by VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE theme ADD active CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("ALTER TABLE theme ADD key_name VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE theme ALTER COLUMN name VARCHAR(100) NOT NULL");
        stmt.executeUpdate("ALTER TABLE theme ADD shared CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("UPDATE theme SET shared = 'Y'");
        stmt.executeUpdate("UPDATE theme SET active = 'Y'");
        // Backfills the new columns for existing themes: key_name copies name, and created copies
        // last_modified.
        stmt.executeUpdate("UPDATE theme SET key_name = name");
        stmt.executeUpdate("UPDATE theme SET created = last_modified");
        stmt.executeUpdate("CREATE INDEX theme_shared_idx ON theme ( shared )");
        stmt.executeUpdate("CREATE INDEX theme_act_idx ON theme ( active )");
        stmt.executeUpdate("CREATE INDEX theme_nom_idx ON theme ( key_name )");
        
        // Builds stylesheet id to theme id as decimal strings, e.g. row (7, 3) becomes "7" -> "3".
        // It must be read before theme_id is renamed at the next sp_rename. JDBC getLong returns 0
        // for SQL NULL, so a missing theme becomes "0".
        ResultSet rs = stmt.executeQuery("SELECT stylesheet_id, theme_id FROM stylesheet");
        HashMap<String,String> contentThemes = new HashMap<String,String>();
        
        while( rs.next() ) {
            contentThemes.put(new Long(rs.getLong(1)).toString(), new Long(rs.getLong(2)).toString());
        }
        rs.close();
        stmt.executeUpdate("EXEC sp_rename 'stylesheet.theme_id', 'theme', 'COLUMN'");
        // Keeps each stylesheet's description, including null, for the translation inserts after
        // the column is renamed away.
        rs = stmt.executeQuery("SELECT stylesheet_id, description FROM stylesheet");
        HashMap<String,String> versions = new HashMap<String,String>();
        
        while( rs.next() ) {
            versions.put(new Long(rs.getLong(1)).toString(), rs.getString(2));
        }
        rs.close();
        // Saves each source text so it can be moved into stylesheet_content before the source
        // column is dropped.
        rs = stmt.executeQuery("SELECT stylesheet_id, source FROM stylesheet");
        HashMap<String,String> versionedContent = new HashMap<String,String>();
        
        while( rs.next() ) {
            versionedContent.put(new Long(rs.getLong(1)).toString(), rs.getString(2));
        }
        rs.close();
        // content_id is set equal to the old stylesheet_id, which is then renamed version_id, so
        // every existing stylesheet starts as content 7 with version 7.
        stmt.executeUpdate("ALTER TABLE stylesheet ADD content_id BIGINT");
        stmt.executeUpdate("UPDATE stylesheet SET content_id = stylesheet_id");
        stmt.executeUpdate("EXEC sp_rename 'stylesheet.stylesheet_id', 'version_id', 'COLUMN'");
        
        Set<String> keyset = versions.keySet();
        
        for( String key : keyset ) {
            String description = versions.get(key);

            // One translation row per stylesheet. Single quotes are doubled, so Bob's becomes
            // 'Bob''s'. A null description is written as SQL NULL, and the key is inserted
            // unquoted as a number.
            stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) VALUES ('com.velsanor.cms.style.Stylesheet', " + key + ", 'description', 'en', 'US', " + (description == null ? "NULL" : "'" + description.replace("'", "''") + "'") + ")");
        }
        stmt.executeUpdate("ALTER TABLE stylesheet DROP COLUMN description");
        stmt.executeUpdate("EXEC sp_rename 'stylesheet.last_modified', 'created', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD created_by VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD key_name VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE stylesheet ALTER COLUMN name VARCHAR(100) NOT NULL");
        // Defaults let NOT NULL columns be added to existing rows; size is then set to
        // DATALENGTH(source), the byte length, before source is dropped.
        stmt.executeUpdate("ALTER TABLE stylesheet ADD size INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD activation BIGINT");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD expiration BIGINT");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD application BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD encrypted CHAR(1) NOT NULL DEFAULT 'N'");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD mime_type VARCHAR(255) NOT NULL DEFAULT 'text/css'");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD shared CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD state VARCHAR(50) NOT NULL DEFAULT 'ACTIVE'");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD version_notes TEXT");
        stmt.executeUpdate("ALTER TABLE stylesheet ADD version_number INT NOT NULL DEFAULT 1");
        stmt.executeUpdate("UPDATE stylesheet SET key_name = name");
        stmt.executeUpdate("UPDATE stylesheet SET size = DATALENGTH(source)");
                
        HashMap<String,Long> themes = new HashMap<String,Long>();
        
        // Theme id to application id, used to give each stylesheet the application of its former
        // theme.
        rs = stmt.executeQuery("SELECT theme_id, application FROM theme");
        while( rs.next() ) {
            themes.put(new Long(rs.getLong(1)).toString(), rs.getLong(2));
        }
        rs.close();
        for( String key : contentThemes.keySet() ) {
            // Example: stylesheet "7" had theme "3", and theme 3 has application 42, so stylesheet
            // 7 gets application 42. If the theme id is absent from the map, get returns null and
            // unboxing throws NullPointerException, which aborts the upgrade.
            long applicationId = themes.get(contentThemes.get(key));
            
            stmt.executeUpdate("UPDATE stylesheet SET application = " + applicationId + " WHERE content_id = " + key);
        }
        rs.close();
        // These statements explicitly set the fixed starting values on every row, overriding
        // whatever the column defaults supplied.
        stmt.executeUpdate("UPDATE stylesheet SET encrypted = 'N'");
        stmt.executeUpdate("UPDATE stylesheet SET mime_type = 'text/css'");
        stmt.executeUpdate("UPDATE stylesheet SET shared = 'Y'");
        stmt.executeUpdate("UPDATE stylesheet SET state = 'ACTIVE'");
        stmt.executeUpdate("UPDATE stylesheet SET version_number = 1");
        // Holds stylesheet text per version; its version_id matches stylesheet.version_id.
        stmt.executeUpdate("CREATE TABLE dbo.stylesheet_content ( version_id BIGINT NOT NULL PRIMARY KEY, content TEXT NOT NULL )");
        
        keyset = versionedContent.keySet();
        for( String key : keyset ) {
            
            // Each saved source is inserted under its old stylesheet id, now its version_id, with
            // single quotes doubled.
            stmt.executeUpdate("INSERT INTO stylesheet_content (version_id, content) VALUES (" + key + ", '" + versionedContent.get(key).replace("'", "''") + "')");
        }
        stmt.executeUpdate("ALTER TABLE stylesheet DROP COLUMN source");
        
        // Maps each content item to its current version.
        stmt.executeUpdate("CREATE TABLE dbo.stylesheet_version ( content_id BIGINT NOT NULL PRIMARY KEY, version_id BIGINT NOT NULL )");
        
        for( String key : keyset ) {
            // Inserts (k, k) because, for converted rows, content_id and version_id were both set
            // from the old stylesheet_id.
            stmt.executeUpdate("INSERT INTO stylesheet_version VALUES (" + key + ", " + key + ")");
        }
        stmt.executeUpdate("CREATE TABLE dbo.color ( color_id BIGINT NOT NULL PRIMARY KEY, theme BIGINT, name VARCHAR(50) NOT NULL, red INT NOT NULL, green INT NOT NULL, blue INT NOT NULL)");
        // A theme cannot hold two colors with the same name.
        stmt.executeUpdate("CREATE UNIQUE INDEX theme_name_color_idx ON color(theme, name)");
        }
        finally {
            // Closes the statement whether or not a step failed; the connection stays with the
            // transaction.
            stmt.close();
        }
    }

    /**
     * MySQL path. Columns are renamed in place with CHANGE, so data is moved with INSERT ...
     * SELECT inside the database instead of through Java maps. The theme part mirrors the SQL
     * Server steps with backtick quoting and no column defaults.
     */
    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        
        try {
        stmt.executeUpdate("ALTER TABLE `media` ADD `shared` CHAR(1) NOT NULL");
        
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.cms.style.action.RemoveStylesheet' WHERE `action_class` = 'com.velsanor.cms.client.action.content.RemoveStylesheet'");
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.cms.style.action.RemoveTheme' WHERE `action_class` = 'com.velsanor.cms.client.action.content.RemoveTheme'");
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.cms.style.action.SaveStylesheet' WHERE `action_class` = 'com.velsanor.cms.client.action.content.SaveStylesheet'");
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.cms.style.action.SaveTheme' WHERE `action_class` = 'com.velsanor.cms.client.action.content.SaveTheme'");
        
        stmt.executeUpdate("DROP TABLE `theme_translation`");
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT 'com.velsanor.cms.style.Theme', `theme_id`, 'description', 'en', 'US', `description` FROM `theme`");
        stmt.executeUpdate("ALTER TABLE `theme` DROP `description`");
        stmt.executeUpdate("ALTER TABLE `theme` ADD `last_modified_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `theme` ADD `created` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `theme` ADD `created_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `theme` ADD `active` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `theme` ADD `key_name` VARCHAR(100) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `theme` MODIFY `name` VARCHAR(100) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `theme` ADD `shared` CHAR(1) NOT NULL");
        stmt.executeUpdate("UPDATE `theme` SET `shared` = 'Y'");
        stmt.executeUpdate("UPDATE `theme` SET `active` = 'Y'");
        stmt.executeUpdate("UPDATE `theme` SET `key_name` = `name`");
        stmt.executeUpdate("UPDATE `theme` SET `created` = `last_modified`");
        stmt.executeUpdate("CREATE INDEX `theme_shared_idx` ON `theme` ( `shared` )");
        stmt.executeUpdate("CREATE INDEX `theme_act_idx` ON `theme` ( `active` )");
        stmt.executeUpdate("CREATE INDEX `theme_nom_idx` ON `theme` ( `key_name` )");
        
        // CHANGE renames and redefines the column in one statement: theme_id becomes theme, and
        // stylesheet_id becomes version_id.
        stmt.executeUpdate("ALTER TABLE `stylesheet` CHANGE `theme_id` `theme` BIGINT");
        stmt.executeUpdate("ALTER TABLE `stylesheet` CHANGE `stylesheet_id` `version_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `content_id` BIGINT NOT NULL");
        // Copies stylesheet descriptions keyed by version_id, the old stylesheet id, before the
        // column is dropped.
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT 'com.velsanor.cms.style.Stylesheet', `version_id`, 'description', 'en', 'US', `description` FROM `stylesheet`");
        stmt.executeUpdate("ALTER TABLE `stylesheet` DROP `description`");
        stmt.executeUpdate("ALTER TABLE `stylesheet` CHANGE `last_modified` `created` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `created_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `key_name` VARCHAR(100) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` MODIFY `name` VARCHAR(100) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `size` INT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `activation` BIGINT");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `expiration` BIGINT");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `application` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `encrypted` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `mime_type` VARCHAR(255) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `shared` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `state` VARCHAR(50) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `version_notes` TEXT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `stylesheet` ADD `version_number` INT NOT NULL");
        // Gives each existing row a content_id equal to its version_id, the pair later copied into
        // stylesheet_version.
        stmt.executeUpdate("UPDATE `stylesheet` SET `content_id` = `version_id`");
        stmt.executeUpdate("UPDATE `stylesheet` SET `key_name` = `name`");
        // Size comes from LENGTH, which MySQL measures in bytes; it is computed before source is
        // dropped.
        stmt.executeUpdate("UPDATE `stylesheet` SET `size` = LENGTH( `source` )");
        // Every row is split by version_id at the 1000000 boundary: version 1000000 gets
        // application 1, and version 1000001 gets 1100000000000001.
        stmt.executeUpdate("UPDATE `stylesheet` SET `application` = 1 WHERE `version_id` < 1000001");
        stmt.executeUpdate("UPDATE `stylesheet` SET `application` = 1100000000000001 WHERE `version_id` > 1000000");
        stmt.executeUpdate("UPDATE `stylesheet` SET `encrypted` = 'N'");
        stmt.executeUpdate("UPDATE `stylesheet` SET `mime_type` = 'text/css'");
        stmt.executeUpdate("UPDATE `stylesheet` SET `shared` = 'Y'");
        stmt.executeUpdate("UPDATE `stylesheet` SET `state` = 'ACTIVE'");
        stmt.executeUpdate("UPDATE `stylesheet` SET `version_number` = 1");
        stmt.executeUpdate("CREATE TABLE `stylesheet_content` ( `version_id` BIGINT NOT NULL PRIMARY KEY, `content` LONGTEXT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        // Moves each row's source into stylesheet_content under the same version_id.
        stmt.executeUpdate("INSERT INTO `stylesheet_content` ( `version_id`, `content` ) SELECT `version_id`, `source` FROM `stylesheet`");
        stmt.executeUpdate("ALTER TABLE `stylesheet` DROP `source`");
        stmt.executeUpdate("CREATE TABLE `stylesheet_version` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `version_id` BIGINT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        // Copies the (content_id, version_id) pairs, which are equal after the backfill above.
        stmt.executeUpdate("INSERT INTO `stylesheet_version` ( `content_id`, `version_id` ) SELECT `content_id`, `version_id` FROM `stylesheet`");
        // The inline UNIQUE INDEX enforces one color name per theme.
        stmt.executeUpdate("CREATE TABLE `color` ( `color_id` BIGINT NOT NULL PRIMARY KEY, `theme` BIGINT, `name` VARCHAR(50) NOT NULL, `red` INT NOT NULL, `green` INT NOT NULL, `blue` INT NOT NULL, UNIQUE INDEX ( `theme`, `name` ) ) ENGINE=InnoDB CHARSET=utf8");
        }
        finally {
            stmt.close();
        }
    }
    
    /**
     * Together the four version getters identify this step as 3.0.9.0.
     */
    @Override
    public int getMajorVersion() {
        return 3;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public int getSubminorVersion() {
        return 9;
    }

    @Override
    public int getBuildVersion() {
        return 0;
    }

    @Override
    public Collection<String> getReleaseNotes() {
        // Builds a new list on each call, so callers get their own copy of the two notes.
        ArrayList<String> notes = new ArrayList<String>();
        
        notes.add("Added support for versioning of stylesheets.");
        notes.add("Added support for theme-based color palettes.");
        return notes;
    }

    @Override
    public String getUI() {
        // Returns a fixed resource path string.
        return "/simplicis-cms.zip";
    }

    @Override
    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_8_0();
        }
        return previous;
    }

    @Override
    public void upgrade() throws Exception {
        // The entire migration runs in the single transaction that convertTables opens.
        convertTables();
    }

}
