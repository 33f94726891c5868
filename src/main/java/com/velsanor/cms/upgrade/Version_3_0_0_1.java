package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.media.MediaType;
import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_1 extends Upgrade {
    /**
     * Built on the first call to getPreviousUpgrade and reused after that.
     */
    private Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            // Running the trivial Test query first gives the transaction a connection, which
            // getConnection then returns for the metadata lookup.
            xaction.execute(Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // Product names are compared ignoring case, so a driver that reports "MySQL" still
            // gets the MySQL script.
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
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            // The web.xml instructions below print only after commit returns, so they never appear
            // when a conversion step throws.
            xaction.commit();
            System.out.println("Upgrade successful!\nNOTE: YOU MUST MAKE THE FOLLOWING CHANGE TO web.xml:");
            System.out.println("\tChange the reference to com.velsanor.cms.client.filter.MediaFilter to com.velsanor.cms.media.filter.MediaFilter");
            System.out.println("\tChange the reference from com.velsanor.cms.client.CampaignFilter to com.velsanor.cms.campaign.filter.CampaignFilter");
            System.out.println("You will also need to verify you have a valid Simplicis 3.x license.");
        }
        finally {
            // Runs on every exit from the try block; when any step throws before commit, this call
            // discards the transaction's work.
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {

    }

    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        // The script repeats the Test execution before asking for the connection, so it does not
        // rely on the caller having done so.
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("ALTER TABLE `digital_asset` RENAME `media`");
        // The old asset id becomes the version id, so every existing row keeps its key as its
        // version key.
        stmt.executeUpdate("ALTER TABLE `media` CHANGE `digital_asset_id` `version_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `media` ADD `content_id` BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE `media` ADD `version_number` INT NOT NULL DEFAULT 1");
        // Copying version_id into content_id makes each old row its own content at version 1; rows
        // 5 and 9 become (5,1) and (9,1). This must come before the unique index, because until
        // then every row still holds (0,1) and they would collide.
        stmt.executeUpdate("UPDATE `media` SET `content_id` = `version_id`");
        stmt.executeUpdate("CREATE UNIQUE INDEX `media_vnum_idx` ON `media` ( `content_id`, `version_number` )");
        stmt.executeUpdate("CREATE TABLE `media_content` ( `version_id` BIGINT NOT NULL PRIMARY KEY, `content` LONGBLOB NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        // Content is copied before the column is dropped a few lines below; doing those two steps
        // in the other order would lose every stored blob.
        stmt.executeUpdate("INSERT INTO `media_content` ( `version_id`, `content` ) SELECT `version_id`, `content` FROM `media`");
        stmt.executeUpdate("ALTER TABLE `media` DROP `content`");
        stmt.executeUpdate("ALTER TABLE `media` ADD `version_notes` TEXT NOT NULL DEFAULT ''");
        stmt.executeUpdate("ALTER TABLE `media` ADD `mt_tmp` VARCHAR(20)");
        // Maps each numeric media_type code to its enum name with one UPDATE per MediaType value;
        // rows whose code matches no value keep mt_tmp NULL.
        for( MediaType mt : MediaType.values() ) {
            stmt.executeUpdate("UPDATE `media` SET `mt_tmp` = '" + mt.name() + "' WHERE `media_type` = " + mt.getCode());
        }
        // The index on the old column is removed before the column itself is dropped.
        stmt.executeUpdate("ALTER TABLE `media` DROP INDEX `media_type`");
        stmt.executeUpdate("ALTER TABLE `media` DROP `media_type`");
        stmt.executeUpdate("ALTER TABLE `media` CHANGE `mt_tmp` `media_type` VARCHAR(20) NOT NULL DEFAULT 'IMAGE'");
        stmt.executeUpdate("CREATE TABLE `media_version` ( `media_id` BIGINT NOT NULL PRIMARY KEY, `version_id` BIGINT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        // Every existing row has version_number 1, so each content id maps to its own row's
        // version id.
        stmt.executeUpdate("INSERT INTO `media_version` ( `media_id`, `version_id` ) SELECT `content_id`, `version_id` FROM `media` WHERE `version_number` = 1");
        stmt.executeUpdate("ALTER TABLE `media` DROP `last_modified`");
        stmt.executeUpdate("ALTER TABLE `media` DROP `last_modified_by`");
        stmt.executeUpdate("ALTER TABLE `media_group` ADD `shared` CHAR(1) NOT NULL DEFAULT 'Y'");
        // Seeds the versionId key from the contentId row's next_key, last_update and spacing; if
        // no contentId row exists, the SELECT returns nothing and no row is inserted.
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) SELECT 'com.velsanor.cms.media.Media.versionId', `next_key`, `last_update`, `spacing` FROM `sequencer` WHERE `name` = 'com.velsanor.cms.media.Media.contentId'");
        // Created only after media_type holds names, so the index covers the final VARCHAR column.
        stmt.executeUpdate("CREATE UNIQUE INDEX `media_name_idx` ON `media` ( `media_type`, `key_name`, `version_number` )");
        // VALUES fills the columns by position, so these three inserts depend on the exact column
        // order of dsn_attribute_type.
        stmt.executeUpdate("INSERT INTO `dsn_attribute_type` VALUES ( 'com.velsanor.cms.Application', '', 'directory.media.useName', 'boolean', 'N', 'N', 'N', NULL )");
        stmt.executeUpdate("INSERT INTO `dsn_attribute_type` VALUES ( 'com.velsanor.cms.Application', '', 'directory.media.name', 'string', 'N', 'N', 'N', NULL )");
        stmt.executeUpdate("INSERT INTO `dsn_attribute_type` VALUES ( 'com.velsanor.cms.Application', '', 'directory.media.id', 'string', 'N', 'N', 'N', NULL )");
        } finally { stmt.close(); }
    }

    private void convertTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // sp_rename takes the old table name; the column rename that follows must already use the
        // new name media.
        stmt.executeUpdate("EXEC sp_rename 'digital_asset', 'media'");
        stmt.executeUpdate("EXEC sp_rename 'media.digital_asset_id', 'version_id', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE media ADD content_id BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE media ADD version_number INT NOT NULL DEFAULT 1");
        stmt.executeUpdate("UPDATE media SET content_id = version_id");
        stmt.executeUpdate("CREATE UNIQUE INDEX media_vnum_idx ON media ( content_id, version_number )");
        // SQL Server stores the blob in an image column, where MySQL uses LONGBLOB.
        stmt.executeUpdate("CREATE TABLE media_content ( version_id BIGINT NOT NULL PRIMARY KEY, content image NOT NULL )");
        stmt.executeUpdate("INSERT INTO media_content ( version_id, content ) SELECT version_id, content FROM media");
        stmt.executeUpdate("ALTER TABLE media DROP COLUMN content");
        stmt.executeUpdate("ALTER TABLE media ADD version_notes TEXT NOT NULL DEFAULT ''");
        stmt.executeUpdate("ALTER TABLE media ADD mt_tmp VARCHAR(20)");
        for( MediaType mt : MediaType.values() ) {
            stmt.executeUpdate("UPDATE media SET mt_tmp = '" + mt.name() + "' WHERE media_type = " + mt.getCode());
        }


        ResultSet results;
        String constraintName;
        System.out.println("about to create result set 1");
        // SQL Server will not drop a column that still has a default constraint. The
        // system-generated default names on the old media_type column still carry the former table
        // name, so they are looked up by pattern in sysobjects.
        results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__digital_a__media__%'");
        constraintName = null;
        System.out.println("about to loop through result set 1");
        while( results.next() ) {
            constraintName = results.getString(1);
            System.out.println("found constraint, dropping it");
            // A second Statement runs the DROP because executing anything on stmt would close the
            // ResultSet that is still being read.
            Statement stmt1 = conn.createStatement();
            try {
                stmt1.executeUpdate("ALTER TABLE media DROP CONSTRAINT " + constraintName);
            }
            finally {
                stmt1.close();
            }
        }
        System.out.println("closing resultset1");
        results.close();

        stmt.executeUpdate("DROP INDEX media.media_type");
        stmt.executeUpdate("ALTER TABLE media DROP COLUMN media_type");
        stmt.executeUpdate("EXEC sp_rename 'media.mt_tmp', 'media_type', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE media ALTER COLUMN media_type VARCHAR(20)");
        // Rows left NULL by the code mapping get 'IMAGE' before the column is made NOT NULL, which
        // would otherwise fail on them.
        stmt.executeUpdate("UPDATE media SET media_type = 'IMAGE' WHERE media_type IS NULL");
        stmt.executeUpdate("ALTER TABLE media ALTER COLUMN media_type VARCHAR(20) NOT NULL");
        // In MySQL the default comes with the CHANGE above; SQL Server needs it added as a
        // separate named constraint.
        stmt.executeUpdate("ALTER TABLE media ADD CONSTRAINT DF__media__media_type DEFAULT 'IMAGE' FOR media_type");
        stmt.executeUpdate("CREATE TABLE media_version ( media_id BIGINT NOT NULL PRIMARY KEY, version_id BIGINT NOT NULL )");
        stmt.executeUpdate("INSERT INTO media_version ( media_id, version_id ) SELECT content_id, version_id FROM media WHERE version_number = 1");
    
        System.out.println("about to create result set2");
        // The same lookup finds the defaults on last_modified and last_modified_by, which must go
        // before those columns are dropped just below.
        results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__digital_a__last__%'");
        constraintName = null;
        System.out.println("about to loop through result set 2");
        while( results.next() ) {
            constraintName = results.getString(1);
            System.out.println("found constraint, dropping it");
            Statement stmt1 = conn.createStatement();
            try {
                stmt1.executeUpdate("ALTER TABLE media DROP CONSTRAINT " + constraintName);
            }
            finally {
                stmt1.close();
            }
        }
        System.out.println("closing resultset2");
        results.close();
        System.out.println("done");
        stmt.executeUpdate("ALTER TABLE media DROP COLUMN last_modified");
        stmt.executeUpdate("ALTER TABLE media DROP COLUMN last_modified_by");
        stmt.executeUpdate("ALTER TABLE media_group ADD shared CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("INSERT INTO sequencer ( name, next_key, last_update, spacing ) SELECT 'com.velsanor.cms.media.Media.versionId', next_key, last_update, spacing FROM sequencer WHERE name = 'com.velsanor.cms.media.Media.contentId'");
        stmt.executeUpdate("CREATE UNIQUE INDEX media_name_idx ON media ( media_type, key_name, version_number )");
        stmt.executeUpdate("INSERT INTO dsn_attribute_type VALUES ( 'com.velsanor.cms.Application', '', 'directory.media.useName', 'boolean', 'N', 'N', 'N', NULL )");
        stmt.executeUpdate("INSERT INTO dsn_attribute_type VALUES ( 'com.velsanor.cms.Application', '', 'directory.media.name', 'string', 'N', 'N', 'N', NULL )");
        stmt.executeUpdate("INSERT INTO dsn_attribute_type VALUES ( 'com.velsanor.cms.Application', '', 'directory.media.id', 'string', 'N', 'N', 'N', NULL )");
        } finally { stmt.close(); }
    }

    @Override
    public int getMajorVersion() { return 3; }

    @Override
    public int getMinorVersion() { return 0; }

    @Override
    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_2_2_0_8();
        }
        return previous;
    }

    @Override
    public int getSubminorVersion() { return 0; }

    @Override
    public int getBuildVersion() { return 1; }

    /**
     * No UI bundle comes with this step; the later steps below return a zip path.
     */
    @Override
    public String getUI() { return null; }

    @Override
    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("DB CHANGES: digital_asset -> media, new table: media_version, new_table: media_content");
        notes.add("Added support for media versioning.");
        notes.add("Fixed bugs in scaling media assets.");
        notes.add("Added the ability to access assets by version and scale.");
        notes.add("Added the ability to add notes to new versions of media assets.");
        notes.add("REMOVED JAAS SUPPORT FROM CORE Simplicis CMS... MOVED TO Simplicis Identity.");
        notes.add("Added the ability to flag media groups as shareable across multiple applications.");
        notes.add("Moved the media filter into another package.");
        notes.add("Added the ability to refer to media assets by name.");
        return notes;
    }

    @Override
    public void upgrade() throws Exception {
        convertTables();
    }

    /**
     * Trivial Execution whose only statement is SELECT 1; it is run so the transaction has a
     * connection to hand out.
     */
    static public class Test extends Execution {
        public String getStatement() {
            return "SELECT 1";
        }
    }
}
