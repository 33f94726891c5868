/*
 * Migrates the MySQL content schema to a versioned layout through one JDBC statement on the
 * transaction's connection; the MSSQL path does nothing and the generic path throws. It first
 * snapshots each content row's text fields into memory, because later steps drop those columns. It
 * then renames and adds content and category columns, splits links into external and local tables,
 * rebuilds menus as menu items, and moves descriptions into translation tables. Last, it rebuilds
 * both translation tables with a nullable country, filling in English text from the snapshot. Each
 * step relies on the columns and tables left by the steps before it.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.TreeSet;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Implements the per-database hooks of BasicUpgrade; in this class only the MySQL hook changes the
 * schema.
 */
public class Upgrade720 extends BasicUpgrade {
    /**
     * Holds one content row's text columns, taken before they are dropped; contentId stays -1
     * until a row's id is copied in.
     */
    static public class BaseContent {
        public String shortTitle  = null;
        public String longTitle   = null;
        public String synopsis    = null;
        public String keywords    = null;
        public String source      = null;
        public String description = null;
        public long   contentId   = -1L;
    }

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        // Any call to the generic hook fails, so this upgrade cannot finish on a database routed
        // here.
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        // do nothing
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        // Keyed by the old content_id; when ids repeat, only the first row read is kept, because
        // of the containsKey check.
        HashMap<Long,BaseContent> contentMap = new HashMap<Long,BaseContent>();
        Connection conn = xaction.getConnection();
        Statement stmt  = conn.createStatement();
        try {
        // This read has to come before the drops of the text columns further down, or their values
        // would be lost.
        ResultSet rs    = stmt.executeQuery("SELECT `content_id`, `short_title`, `long_title`, `description`, `synopsis`, `keywords`, `source` FROM `content`");

        while( rs.next() ) {
            long cid = rs.getLong(1);
            String st = rs.getString(2);
            String lt = rs.getString(3);
            String desc = rs.getString(4);
            String syn = rs.getString(5);
            String key = rs.getString(6);
            String source = rs.getString(7);

            if( !contentMap.containsKey(cid) ) {
                BaseContent bc = new BaseContent();

                bc.shortTitle   = st;
                bc.longTitle    = lt;
                bc.description  = desc;
                bc.synopsis     = syn; 
                bc.keywords     = key;
                bc.source       = source;
                bc.contentId    = cid;
                contentMap.put(cid,bc);
            }
        }


        // Owner ids become strings, matching the String.valueOf(id) keys that later inserts write.
        stmt.executeUpdate("ALTER TABLE `content_translation` CHANGE `content_id` `owner_id` VARCHAR(150) NOT NULL");
        // The old content_id becomes version_id; the new content_id column is filled from
        // version_id later, so each existing row becomes the first version of content with the
        // same id.
        stmt.executeUpdate("ALTER TABLE `content` CHANGE `content_id` `version_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `content_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` CHANGE `content_type` `category` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` CHANGE `last_modified` `created` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `created_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `content` ADD `approved` BIGINT");
        stmt.executeUpdate("ALTER TABLE `content` ADD `approved_by` VARCHAR(100)");

        // These NOT NULL columns get their real values from the bulk UPDATE on content further
        // down.
        stmt.executeUpdate("ALTER TABLE `content` ADD `encrypted` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `version_number` INT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `activation` BIGINT");
        stmt.executeUpdate("ALTER TABLE `content` ADD `expiration` BIGINT");
        stmt.executeUpdate("ALTER TABLE `content` ADD `application` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `mime_type` VARCHAR(100) NOT NULL DEFAULT 'application/octet-stream'");
        stmt.executeUpdate("ALTER TABLE `content` ADD `shared` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `state` VARCHAR(30) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` ADD `version_notes` TEXT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content` DROP `vendor`");
        stmt.executeUpdate("ALTER TABLE `content` DROP `environment`");

        stmt.executeUpdate("ALTER TABLE `content` DROP `description`");
        stmt.executeUpdate("ALTER TABLE `content` DROP `synopsis`");
        stmt.executeUpdate("ALTER TABLE `content` DROP `short_title`");
        stmt.executeUpdate("ALTER TABLE `content` DROP `long_title`");
        stmt.executeUpdate("ALTER TABLE `content` DROP `keywords`");
        stmt.executeUpdate("ALTER TABLE `content` DROP `source`");

        // Content types become categories, matching the content_type column renamed to category
        // above.
        stmt.executeUpdate("ALTER TABLE `content_type` CHANGE `content_type_id` `category_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content_type` ADD `created` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content_type` ADD `created_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `content_type` ADD `last_modified_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `content_type` ADD `shared` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content_type` ADD `active` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `content_type_translation` CHANGE `content_type_id` `owner_id` VARCHAR(150) NOT NULL");

        stmt.executeUpdate("CREATE TABLE `content_version` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `version_id` BIGINT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `external_link` ( `link_id` BIGINT NOT NULL PRIMARY KEY, `available` CHAR(1) NOT NULL, `url` TEXT NOT NULL) ENGINE=InnoDB CHARSET=utf8");
        // Links with no page become external links, each marked available 'Y'.
        stmt.executeUpdate("INSERT INTO `external_link` ( `link_id`, `available`, `url` ) SELECT `link_id`, 'Y', `url` FROM `link` WHERE `page_id` IS NULL");
        // Reused for three rows per external link (description, synopsis, title) in "en"; a null
        // source value is written as an empty string.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `translation` ) VALUES ( ?, ?, ?, ?, ? )");
        // The link table is still present here; it is dropped only after both link tables are
        // filled.
        rs = stmt.executeQuery("SELECT `link_id`, `description`, `synopsis`, `title` FROM `link` WHERE `page_id` IS NULL");
        while( rs.next() ) {
            long linkId = rs.getLong(1);
            String desc = rs.getString(2);
            String syn = rs.getString(3);
            String ttl = rs.getString(4);

            ps.clearParameters();
            ps.setString(1, "com.velsanor.cms.menu.ExternalLink");
            ps.setString(2, String.valueOf(linkId));
            ps.setString(3, "description");
            ps.setString(4, "en");
            ps.setString(5, (desc == null ? "" : desc));
            ps.executeUpdate();     
            ps.clearParameters();
            ps.setString(1, "com.velsanor.cms.menu.ExternalLink");
            ps.setString(2, String.valueOf(linkId));
            ps.setString(3, "synopsis");
            ps.setString(4, "en");
            ps.setString(5, (syn == null ? "" : syn ));
            ps.executeUpdate(); 
            ps.clearParameters();
            ps.setString(1, "com.velsanor.cms.menu.ExternalLink");
            ps.setString(2, String.valueOf(linkId));
            ps.setString(3, "title");
            ps.setString(4, "en");
            ps.setString(5, (ttl == null ? "" : ttl ));
            ps.executeUpdate(); 
        }
        // Links with a page become local links that keep their navigable flag and page id.
        stmt.executeUpdate("CREATE TABLE `local_link` ( `link_id` BIGINT NOT NULL PRIMARY KEY, `navigable` CHAR(1) NOT NULL, `page` BIGINT NOT NULL, INDEX ( `page` ) ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("INSERT INTO `local_link` ( `link_id`, `navigable`, `page` ) SELECT `link_id`, `navigable`, `page_id` FROM `link` WHERE `page_id` IS NOT NULL");
        // Registers a key sequence for local links that starts at 10000, with spacing 100, stamped
        // with the current time in milliseconds.
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) VALUES ( 'com.velsanor.cms.menu.LocalLink.linkId', 10000, " + System.currentTimeMillis() + ", 100 ) ");
        // Each old menu row (menu_id, link_number, link_id) becomes one menu_item with an
        // auto-increment id.
        stmt.executeUpdate("CREATE TABLE `menu_item` ( `menu_item_id` BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT, `item_number` INT NOT NULL, `menu` BIGINT NOT NULL, `link` BIGINT NOT NULL, INDEX ( `menu` ), INDEX ( `link` ) ) ENGINE=InnoDB CHARSET=utf8");
        ps.close();
        ps = conn.prepareStatement("INSERT INTO `menu_item` ( `item_number`, `menu`, `link` ) VALUES ( ?, ?, ? )");
        rs = stmt.executeQuery("SELECT `menu_id`, `link_number`, `link_id` FROM `menu`");
        // Collects distinct menu ids in ascending order, so the menu table can be rebuilt after
        // the drop below.
        TreeSet<Long> menuIds = new TreeSet<Long>();
        while( rs.next() ) {
            long menuId = rs.getLong(1);
            int order = rs.getInt(2);
            long linkId = rs.getLong(3);

            menuIds.add(menuId);
            ps.clearParameters();
            ps.setInt(1, order);
            ps.setLong(2, menuId);
            ps.setLong(3, linkId);
            ps.executeUpdate();     
        }
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) VALUES ( 'com.velsanor.cms.menu.MenuItem.menuItemId', 10000, " + System.currentTimeMillis() + ", 100 ) ");
        // The old menu table is dropped only after its rows have been copied; each distinct id
        // then gets a row named from its id, e.g. id 42 gives "Menu ID: 42".
        stmt.executeUpdate("DROP TABLE `menu`");
        stmt.executeUpdate("CREATE TABLE `menu` ( `menu_id` BIGINT NOT NULL PRIMARY KEY, `name` VARCHAR(100) NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        ps.close();
        ps = conn.prepareStatement("INSERT INTO `menu` ( `menu_id`, `name` ) VALUES ( ?, ? )");
        for( long id : menuIds ) {
            ps.clearParameters();
            ps.setLong(1, id);
            ps.setString(2, "Menu ID: " + id);
            ps.executeUpdate();
        }

        // Filled by the two tier UPDATEs further down.
        stmt.executeUpdate("ALTER TABLE `web_address` ADD `translation_tier` INT NOT NULL");
        // Gives every content row one set of defaults; content_id = version_id keeps the old ids
        // as content ids, each with version number 1.
        stmt.executeUpdate("UPDATE `content` SET `encrypted` = 'N', `shared` = 'N', `state` = 'ACTIVE', `version_number` = 1, `version_notes` = 'Initial version from Velsanor upgrade.', `mime_type` = 'text/simplicis', `activation` = NULL, `expiration` = NULL, `approved` = 1000, `approved_by` = NULL, `content_id` = `version_id`");

        ps.close();
        // Sets each content row's application from its page, matching page_content.content_id
        // against content.version_id; rows with no match keep the value given when the column was
        // added.
        ps = conn.prepareStatement("UPDATE `content` SET `application` = ? WHERE `version_id` = ?");
        rs = stmt.executeQuery("SELECT `page`.`application`, `page_content`.`content_id` FROM `page`, `page_content` WHERE `page`.`version_id` = `page_content`.`version_id`");
        while( rs.next() ) {
            long aid = rs.getLong(1);
            long cid = rs.getLong(2);
             
            ps.clearParameters();
            ps.setLong(1, aid);
            ps.setLong(2, cid);
            ps.executeUpdate();
        }
        ps.close();
        // A category's creation time is copied from its last modification time.
        stmt.executeUpdate("UPDATE `content_type` SET `created` = `last_modified`, `shared` = 'N', active = 'Y'");

        // One mapping row per content row, linking each content id to its current version id.
        stmt.executeUpdate("INSERT INTO `content_version` ( `content_id`, `version_id` ) SELECT `content_id`, `version_id` FROM `content`");


        // Category descriptions move into English translations keyed by the string id, before the
        // description column is dropped below.
        ps = conn.prepareStatement("INSERT INTO `content_type_translation` ( `owner_id`, `attribute`, `language`, `translation` ) VALUES ( ?, ?, ?, ? )");
        rs = stmt.executeQuery("SELECT `category_id`, `description` FROM `content_type`");
        while( rs.next() ) {
            long id = rs.getLong(1);
            String desc = rs.getString(2);

            ps.clearParameters();
            ps.setString(1, String.valueOf(id));
            ps.setString(2, "description");
            ps.setString(3, "en");
            ps.setString(4, desc);
            ps.executeUpdate();
        }
        stmt.executeUpdate("ALTER TABLE `content_type` DROP `description`");

        // Tier 0 is English with no country or US; the next statement puts everything else in tier
        // 1, e.g. ('en','GB') or ('fr', null) get 1.
        stmt.executeUpdate("UPDATE `web_address` SET `translation_tier` = 0 WHERE `language` = 'en' AND (`country` IS NULL OR `country` = 'US')");
        stmt.executeUpdate("UPDATE `web_address` SET `translation_tier` = 1 WHERE `language` <> 'en' OR (`country` IS NOT NULL AND `country` <> 'US')");

        stmt.executeUpdate("CREATE INDEX `content_id_idx` ON `content` ( `content_id` )");
        stmt.executeUpdate("CREATE INDEX `content_state_idx` ON `content` ( `state` )");
        stmt.executeUpdate("CREATE INDEX `content_app_idx` ON `content` ( `application`, `name` )");
        stmt.executeUpdate("CREATE INDEX `xlt_tier_idx` ON `web_address` ( `translation_tier` )");

        stmt.executeUpdate("DROP TABLE `link`");
        // The new version-id sequence starts from the old contentId sequence's state, and the old
        // row is then renamed for content ids, so neither sequence reissues keys already used.
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) SELECT 'com.velsanor.cms.Content.versionId', `next_key`, `last_update`, `spacing` FROM `sequencer` WHERE `name` = 'contentId'");
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.cms.Content.contentId' where `name` = 'contentId'");
        // The old index named `name` is dropped and replaced by a non-unique index on
        // (application, name).
        stmt.executeUpdate("ALTER TABLE `content` DROP INDEX `name`");

        stmt.executeUpdate("CREATE INDEX `content_name_idx` ON `content` ( `application`, `name` )");

        // A staging copy of content translations, unique per owner, attribute, language and
        // country, receives the existing rows plus English text from the snapshot.
        stmt.executeUpdate("CREATE TABLE `tmp_cnt_xlt` ( `owner_id` VARCHAR(150) NOT NULL, `attribute` VARCHAR(100) NOT NULL, `language` CHAR(2) NOT NULL, `country` CHAR(2), `translation` LONGTEXT NOT NULL, UNIQUE INDEX ( `owner_id`, `attribute`, `language`, `country` ) ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("INSERT INTO `tmp_cnt_xlt` ( `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT `owner_id`, `attribute`, `language`, `country`, `translation` FROM `content_translation`");
        ps.close();
        // Looks for an owner and attribute in any language; only when none exists is an en/US row
        // inserted, e.g. a shortTitle present only in French gets no en/US shortTitle.
        ps = conn.prepareStatement("SELECT `attribute` FROM `tmp_cnt_xlt` WHERE `owner_id` = ? AND `attribute` = ?");
        PreparedStatement update = conn.prepareStatement("INSERT INTO `tmp_cnt_xlt` ( `owner_id`, `attribute`, `language`, `country`, `translation` ) VALUES ( ?, ?, ?, ?, ? )");
        // Six attributes per snapshot entry, each written with a null value turned into an empty
        // string.
        for( BaseContent bc : contentMap.values() ) {
            ps.setString(1, String.valueOf(bc.contentId));
            ps.setString(2, "shortTitle");
            rs = ps.executeQuery();
            if( !rs.next() ) {
                update.setString(1, String.valueOf(bc.contentId));
                update.setString(2, "shortTitle");
                update.setString(3, "en");
                update.setString(4, "US");
                update.setString(5, (bc.shortTitle == null ? "" : bc.shortTitle));
                update.executeUpdate();
            }
            ps.clearParameters();
            ps.setString(1, String.valueOf(bc.contentId));
            ps.setString(2, "longTitle");
            rs = ps.executeQuery();
            if( !rs.next() ) {
                update.clearParameters();
                update.setString(1, String.valueOf(bc.contentId));
                update.setString(2, "longTitle");
                update.setString(3, "en");
                update.setString(4, "US");
                update.setString(5, (bc.longTitle == null ? "" : bc.longTitle));
                update.executeUpdate();
            }
            ps.clearParameters();
            ps.setString(1, String.valueOf(bc.contentId));
            ps.setString(2, "synopsis");
            rs = ps.executeQuery();
            if( !rs.next() ) {
                update.clearParameters();
                update.setString(1, String.valueOf(bc.contentId));
                update.setString(2, "synopsis");
                update.setString(3, "en");
                update.setString(4, "US");
                update.setString(5, (bc.synopsis == null ? "" : bc.synopsis));
                update.executeUpdate();
            }
            ps.clearParameters();
            ps.setString(1, String.valueOf(bc.contentId));
            ps.setString(2, "description");
            rs = ps.executeQuery();
            if( !rs.next() ) {
                update.clearParameters();
                update.setString(1, String.valueOf(bc.contentId));
                update.setString(2, "description");
                update.setString(3, "en");
                update.setString(4, "US");
                update.setString(5, (bc.description == null ? "" : bc.description));
                update.executeUpdate();
            }
 
            ps.clearParameters();
            ps.setString(1, String.valueOf(bc.contentId));
            ps.setString(2, "keywords");
            rs = ps.executeQuery();
            if( !rs.next() ) {
                update.clearParameters();
                update.setString(1, String.valueOf(bc.contentId));
                update.setString(2, "keywords");
                update.setString(3, "en");
                update.setString(4, "US");
                update.setString(5, (bc.keywords == null ? "" : bc.keywords));
                update.executeUpdate();
            }

            ps.clearParameters();
            ps.setString(1, String.valueOf(bc.contentId));
            ps.setString(2, "source");
            rs = ps.executeQuery();
            if( !rs.next() ) { 
                update.clearParameters();
                update.setString(1, String.valueOf(bc.contentId));
                update.setString(2, "source");
                update.setString(3, "en");
                update.setString(4, "US");
                update.setString(5, (bc.source == null ? "" : bc.source));
                update.executeUpdate();
            }
        }
        // Empty country codes become NULL before the staging table replaces the original.
        stmt.executeUpdate("UPDATE `tmp_cnt_xlt` SET `country` = NULL where `country` = ''");
        stmt.executeUpdate("DROP TABLE `content_translation`");
        stmt.executeUpdate("ALTER TABLE `tmp_cnt_xlt` RENAME `content_translation`");
        // Same rebuild for category translations, with only the country normalization and no added
        // rows.
        stmt.executeUpdate("CREATE TABLE `tmp_cnt_xlt` ( `owner_id` VARCHAR(150) NOT NULL, `attribute` VARCHAR(100) NOT NULL, `language` CHAR(2) NOT NULL, `country` CHAR(2), `translation` LONGTEXT NOT NULL, UNIQUE INDEX ( `owner_id`, `attribute`, `language`, `country` ) ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("INSERT INTO `tmp_cnt_xlt` ( `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT `owner_id`, `attribute`, `language`, `country`, `translation` FROM `content_type_translation`");
        stmt.executeUpdate("UPDATE `tmp_cnt_xlt` SET `country` = NULL where `country` = ''");
        stmt.executeUpdate("DROP TABLE `content_type_translation`");
        stmt.executeUpdate("ALTER TABLE `tmp_cnt_xlt` RENAME `content_type_translation`");
        ps.close();
        // The statement itself is closed in the finally block, including when a step throws.
        update.close();
        } finally { stmt.close(); }
    }

    /**
     * No work is needed after the table conversion.
     */
    @Override
    public void postConvert() {
        // do nothing
    }
}
