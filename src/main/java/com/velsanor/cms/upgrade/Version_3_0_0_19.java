package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_19 extends Upgrade {
    /**
     * Predecessor step, created lazily and cached by getPreviousUpgrade.
     */
    Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // Matching ignores case; any product name that equals neither string takes the generic
            // branch.
            if( db.equalsIgnoreCase("mysql") ) {
                convertTablesMySQL(xaction);
            }
            else if( db.equalsIgnoreCase("Microsoft SQL Server" ) ) {
                convertTablesMSSQL(xaction);
            }
            else {
                try {
                    convertTablesGeneric(xaction);
                }
                catch( PersistenceException e ) {
                    // Only a PersistenceException gets this message; it is rethrown so commit is
                    // skipped and the finally block rolls back.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            xaction.commit();
        }
        finally {
            // Runs on every exit path; if any statement failed, commit was never reached and the
            // rollback discards the renames and updates already issued.
            xaction.rollback();
        }
    }

    /**
     * Issues the same statements in the same order as convertTablesMSSQL, including the sp_rename
     * calls and sysobjects lookups; a product that rejects them raises an exception and
     * convertTables rolls back.
     */
    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        
        // The table is renamed first, because the column rename that follows addresses the table
        // by its new name ad.
        stmt.executeUpdate("EXEC sp_rename 'cms_ad', 'ad'");
        stmt.executeUpdate("EXEC sp_rename 'ad.ad_type', 'ad_group', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE ad ADD last_modified_by VARCHAR(100)");
        // The NOT NULL default puts 0 in every existing row, then the next update copies
        // last_modified over it, so a row with last_modified 1234 ends with created 1234.
        stmt.executeUpdate("ALTER TABLE ad ADD created BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("UPDATE ad SET created = last_modified");
        stmt.executeUpdate("ALTER TABLE ad ADD created_by VARCHAR(100)");
        // clicks and impressions start at 0 for existing ads, and application is set to 1 on every
        // existing row by its default.
        stmt.executeUpdate("ALTER TABLE ad ADD clicks INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE ad ADD impressions INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE ad ADD application BIGINT NOT NULL DEFAULT 1");
        // After this rename, ad_group names both this table and the column on ad that refers to
        // it.
        stmt.executeUpdate("EXEC sp_rename 'cms_ad_type', 'ad_group'");
        stmt.executeUpdate("EXEC sp_rename 'ad_group.ad_type_id', 'ad_group_id', 'COLUMN'");

        // The default constraints on height and width still carry names built from the old table
        // name, so they are found by pattern in sysobjects. Each one must be dropped before its
        // column can be dropped further down. The % at both ends lets the fixed part match
        // whatever text surrounds it.
        ResultSet results1 = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__cms_ad_ty__heigh__%'");
        String constraintName = null;

        while( results1.next() ) {
            constraintName = results1.getString(1);
            System.out.println("found constraint, dropping it");
            // A second Statement is needed because executing another command on stmt would close
            // results1 while it is still being read.
            Statement stmt1 = conn.createStatement();
            stmt1.executeUpdate("ALTER TABLE ad_group DROP CONSTRAINT " + constraintName);
            stmt1.close();
        }
        results1.close();
        // Same lookup for the width default; if nothing matches, the loop body never runs and no
        // constraint is dropped.
        results1 = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__cms_ad_ty__width__%'");
        constraintName = null;
        while( results1.next() ) {
            constraintName = results1.getString(1);
            System.out.println("found constraint, dropping it");
            Statement stmt1 = conn.createStatement();
            stmt1.executeUpdate("ALTER TABLE ad_group DROP CONSTRAINT " + constraintName);
            stmt1.close();
        }
        results1.close();
        // The index on width has to go before the width column itself can be dropped.
        stmt.executeUpdate("DROP INDEX ad_group.width");
        stmt.executeUpdate("ALTER TABLE ad_group DROP COLUMN height");
        stmt.executeUpdate("ALTER TABLE ad_group DROP COLUMN width");
        // Renamed before the new audit columns are added, so the final table has application
        // rather than application_id.
        stmt.executeUpdate("EXEC sp_rename 'ad_group.application_id', 'application', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE ad_group ADD last_modified_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE ad_group ADD created BIGINT NOT NULL DEFAULT 0");
        // As on ad, the new created column first gets 0 and then takes each row's last_modified
        // value.
        stmt.executeUpdate("UPDATE ad_group SET created = last_modified");
        stmt.executeUpdate("ALTER TABLE ad_group ADD created_by VARCHAR(100)");
        // Copies each group's name into one translation row per ad_group row, owned by
        // com.velsanor.ad.AdGroup under attribute description for en/US. It must run after the id
        // column rename because it reads ad_group_id.
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation )  SELECT 'com.velsanor.ad.AdGroup', ad_group_id, 'description', 'en', 'US', name FROM ad_group");
        // Attribute types declared with data type 'ad type' are moved to 'ad group' to follow the
        // table rename.
        stmt.executeUpdate("UPDATE dsn_attribute_type SET data_type = 'ad group' WHERE data_type = 'ad type'");
        // Sequencer rows named adId and adTypeId get class-qualified names; if a row with the old
        // name is absent, its update changes nothing.
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.ad.Ad.adId' WHERE name = 'adId'");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.ad.AdGroup.adGroupId' WHERE name = 'adTypeId'");
        // Stored class names must match classes under the new com.velsanor.ad.action package.
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.RemoveAd' WHERE action_class = 'com.velsanor.cms.client.action.advertising.RemoveAd'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.RemoveAdGroup' WHERE action_class = 'com.velsanor.cms.client.action.advertising.RemoveAdType'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.SaveAd' WHERE action_class = 'com.velsanor.cms.client.action.advertising.SaveAd'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.SaveAdGroup' WHERE action_class = 'com.velsanor.cms.client.action.advertising.SaveAdType'");        
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Statements for Microsoft SQL Server: renames go through sp_rename, with 'COLUMN' marking
     * column renames, and default constraints are removed before their columns are dropped.
     */
    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // The table is renamed before any column work, since the later statements address it as
        // ad.
        stmt.executeUpdate("EXEC sp_rename 'cms_ad', 'ad'");
        stmt.executeUpdate("EXEC sp_rename 'ad.ad_type', 'ad_group', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE ad ADD last_modified_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE ad ADD created BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("UPDATE ad SET created = last_modified");
        stmt.executeUpdate("ALTER TABLE ad ADD created_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE ad ADD clicks INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE ad ADD impressions INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE ad ADD application BIGINT NOT NULL DEFAULT 1");
        stmt.executeUpdate("EXEC sp_rename 'cms_ad_type', 'ad_group'");
        stmt.executeUpdate("EXEC sp_rename 'ad_group.ad_type_id', 'ad_group_id', 'COLUMN'");

        // Default constraints named from the old table are found by pattern, because they must be
        // dropped before the height and width columns can be dropped.
        ResultSet results1 = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__cms_ad_ty__heigh__%'");
        String constraintName = null;

        while( results1.next() ) {
            constraintName = results1.getString(1);
            System.out.println("found constraint, dropping it");
            // A separate Statement keeps results1 open; running the drop on stmt would close the
            // result set mid-loop.
            Statement stmt1 = conn.createStatement();
            stmt1.executeUpdate("ALTER TABLE ad_group DROP CONSTRAINT " + constraintName);
            stmt1.close();
        }
        results1.close();
        results1 = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__cms_ad_ty__width__%'");
        constraintName = null;
        while( results1.next() ) {
            constraintName = results1.getString(1);
            System.out.println("found constraint, dropping it");
            Statement stmt1 = conn.createStatement();
            stmt1.executeUpdate("ALTER TABLE ad_group DROP CONSTRAINT " + constraintName);
            stmt1.close();
        }
        results1.close();
        // The index on width is dropped before the width column for the same reason as the
        // constraints.
        stmt.executeUpdate("DROP INDEX ad_group.width");
        stmt.executeUpdate("ALTER TABLE ad_group DROP COLUMN height");
        stmt.executeUpdate("ALTER TABLE ad_group DROP COLUMN width");
        stmt.executeUpdate("EXEC sp_rename 'ad_group.application_id', 'application', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE ad_group ADD last_modified_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE ad_group ADD created BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("UPDATE ad_group SET created = last_modified");
        stmt.executeUpdate("ALTER TABLE ad_group ADD created_by VARCHAR(100)");
        // Runs after ad_group_id exists and copies each group's name into an en/US description
        // translation.
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation )  SELECT 'com.velsanor.ad.AdGroup', ad_group_id, 'description', 'en', 'US', name FROM ad_group");
        stmt.executeUpdate("UPDATE dsn_attribute_type SET data_type = 'ad group' WHERE data_type = 'ad type'");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.ad.Ad.adId' WHERE name = 'adId'");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.ad.AdGroup.adGroupId' WHERE name = 'adTypeId'");
        // Each stored action class name is mapped to its class under com.velsanor.ad.action; rows
        // with other class names are left unchanged.
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.RemoveAd' WHERE action_class = 'com.velsanor.cms.client.action.advertising.RemoveAd'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.RemoveAdGroup' WHERE action_class = 'com.velsanor.cms.client.action.advertising.RemoveAdType'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.SaveAd' WHERE action_class = 'com.velsanor.cms.client.action.advertising.SaveAd'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.ad.action.SaveAdGroup' WHERE action_class = 'com.velsanor.cms.client.action.advertising.SaveAdType'");        
        }
        finally {
            stmt.close();
        }
    }

    /**
     * MySQL uses ALTER TABLE ... RENAME for tables and CHANGE for columns, and drops height and
     * width directly with no constraint or index lookups, unlike the SQL Server list.
     */
    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("ALTER TABLE `cms_ad` RENAME `ad`");
        // CHANGE needs the full column definition, so BIGINT NOT NULL is restated along with the
        // new name.
        stmt.executeUpdate("ALTER TABLE `ad` CHANGE `ad_type` `ad_group` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `ad` ADD `last_modified_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `ad` ADD `created` BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("UPDATE `ad` SET `created` = `last_modified`");
        stmt.executeUpdate("ALTER TABLE `ad` ADD `created_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `ad` ADD `clicks` INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE `ad` ADD `impressions` INT NOT NULL DEFAULT 0");
        stmt.executeUpdate("ALTER TABLE `ad` ADD `application` BIGINT NOT NULL DEFAULT 1");
        stmt.executeUpdate("ALTER TABLE `cms_ad_type` RENAME `ad_group`");
        // Renamed before the translation insert below, which reads ad_group_id.
        stmt.executeUpdate("ALTER TABLE `ad_group` CHANGE `ad_type_id` `ad_group_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `ad_group` DROP `height`");
        stmt.executeUpdate("ALTER TABLE `ad_group` DROP `width`");
        stmt.executeUpdate("ALTER TABLE `ad_group` CHANGE `application_id` `application` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `ad_group` ADD `last_modified_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `ad_group` ADD `created` BIGINT NOT NULL DEFAULT 0");
        stmt.executeUpdate("UPDATE `ad_group` SET `created` = `last_modified`");
        stmt.executeUpdate("ALTER TABLE `ad_group` ADD `created_by` VARCHAR(100)");
        // Same per-group translation copy as the other dialects, with backtick quoting.
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` )  SELECT 'com.velsanor.ad.AdGroup', `ad_group_id`, 'description', 'en', 'US', `name` FROM `ad_group`");
        stmt.executeUpdate("UPDATE `dsn_attribute_type` SET `data_type` = 'ad group' WHERE `data_type` = 'ad type'");
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.ad.Ad.adId' WHERE `name` = 'adId'");
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.ad.AdGroup.adGroupId' WHERE `name` = 'adTypeId'");
        // Each stored action class name is remapped to its class under com.velsanor.ad.action.
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.ad.action.RemoveAd' WHERE `action_class` = 'com.velsanor.cms.client.action.advertising.RemoveAd'");
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.ad.action.RemoveAdGroup' WHERE `action_class` = 'com.velsanor.cms.client.action.advertising.RemoveAdType'");
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.ad.action.SaveAd' WHERE `action_class` = 'com.velsanor.cms.client.action.advertising.SaveAd'");
        stmt.executeUpdate("UPDATE `cms_action` SET `action_class` = 'com.velsanor.ad.action.SaveAdGroup' WHERE `action_class` = 'com.velsanor.cms.client.action.advertising.SaveAdType'");        
        }
        finally {
            stmt.close();
        }
    }

    public int getMajorVersion() {
        return 3;
    }

    public int getMinorVersion() {
        return 0;
    }

    public int getSubminorVersion() {
        return 0;
    }

    public int getBuildVersion() {
        return 19;
    }

    public Collection<String> getReleaseNotes() {
        // A new list is built on each call, holding the notes in the order they are added.
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Altered the ad management infrastructure.");
        notes.add("COMPATABILITY ISSUE: THIS RELEASE WILL BREAK ALL EXISTING AD HANDLERS!!!!");
        notes.add("If you are using Simplicis Ads, you will need to alter your JSP tags and in, some cases, method calls.");
        notes.add("Make sure your web.xml ad filter, if it is installed, points to com.velsanor.ad.filter.AdFilter");
        return notes;
    }

    public String getUI() {
        return "/simplicis-cms.zip";
    }

    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_0_18();
        }
        return previous;
    }

    public void upgrade() throws Exception {
        convertTables();
    }
}
