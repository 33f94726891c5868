/*
 * Migrates a MySQL page schema to a versioned layout: each existing page row becomes version 1 of
 * its own content item, and its body content moves to a separate page_content table. The MySQL
 * path works on the transaction's connection. It alters the tables first, then copies content
 * translations into a rebuilt page_translation. Next it derives each page's application by walking
 * the parent chain in memory and writes that back. Version, content and sequencer rows are filled
 * last, once the application column holds its final values. The generic path throws and the MSSQL
 * path changes nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;
import com.velsanor.cms.Simplicis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Only the MySQL conversion does work; the other two conversion hooks and postConvert add nothing
 * to the upgrade.
 */
public class Upgrade700 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        // Running this upgrade against a generic database always fails here, before any table is
        // touched.
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    /**
     * Empty, so an MSSQL database keeps its old page schema after this upgrade.
     */
    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
    }

    /**
     * In-memory record for one page, used to resolve its application; an applicationId of 0 means
     * not yet resolved, and a parent of -1 marks a root page.
     */
    private static class PMap {
        public long contentId = 0L;
        public long layoutId = 0L;
        public long applicationId = 0L;
        public long parent = 0L;
        public String name = null;
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        // One row per content item pointing at its current version, keyed by content_id.
        stmt.executeUpdate("CREATE TABLE `page_version` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `version_id` BIGINT NOT NULL, `active` CHAR(1) NOT NULL, `application` BIGINT NOT NULL, `shared` CHAR(1) NOT NULL, `name` VARCHAR(100) NOT NULL, INDEX ( `version_id` ), INDEX ( `name` ), INDEX ( `application`, `name` ), INDEX ( `application`, `shared` ), INDEX ( `application`, `active` ) ) ENGINE=InnoDB CHARSET=utf8");
        // A version may hold several content blocks, but each position within a version can be
        // used only once.
        stmt.executeUpdate("CREATE TABLE `page_content` ( `page_content_id` BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT, `version_id` BIGINT NOT NULL, `content_id` BIGINT NOT NULL, `position` INT NOT NULL, UNIQUE INDEX ( `version_id`, `position` ), INDEX ( `content_id` ) ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `page_id` `version_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `content_id` `content` BIGINT NOT NULL"); // content_id is going to replace content
        stmt.executeUpdate("ALTER TABLE `page` ADD `content_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `page` ADD `version_number` INT NOT NULL");
        // Every migrated row becomes its own content item at version number 1, e.g. old page 42
        // gets version_id 42, content_id 42, version_number 1.
        stmt.executeUpdate("UPDATE `page` SET `content_id` = `version_id`, `version_number` = 1");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `parent_id` `parent` BIGINT");
        // The index named name is dropped and rebuilt as a plain, non-unique index on the same
        // column.
        stmt.executeUpdate("ALTER TABLE `page` DROP INDEX `name`");
        stmt.executeUpdate("CREATE INDEX `name` ON `page` ( `name` )");
        stmt.executeUpdate("ALTER TABLE `page` DROP `short_title`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `long_title`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `description`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `keywords`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `synopsis`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `vendor`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `environment`");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `menu_id` `menu` BIGINT");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `page_type_id` `layout` BIGINT");
        stmt.executeUpdate("ALTER TABLE `page` ADD `activation` BIGINT");
        stmt.executeUpdate("CREATE INDEX `act_idx` ON `page` ( `activation` )");
        // Real values are written per page further down, once the parent walk has resolved them.
        stmt.executeUpdate("ALTER TABLE `page` ADD `application` BIGINT NOT NULL");
        stmt.executeUpdate("CREATE INDEX `app_idx` ON `page` ( `application`, `name` )");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `approver` `approved_by` VARCHAR(100)");
        // Dropping and re-adding approved changes its type to BIGINT; old values are lost and
        // replaced by the UPDATE below.
        stmt.executeUpdate("ALTER TABLE `page` DROP `approved`");
        stmt.executeUpdate("ALTER TABLE `page` ADD `approved` BIGINT");
        stmt.executeUpdate("ALTER TABLE `page` CHANGE `last_modified` `created` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `page` ADD `created_by` VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE `page` ADD `expiration` BIGINT");
        stmt.executeUpdate("ALTER TABLE `page` ADD `mime_type` VARCHAR(100) DEFAULT 'application/octet-stream'");
        stmt.executeUpdate("ALTER TABLE `page` ADD `shared` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `page` ADD `state` VARCHAR(20) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `page` ADD `version_notes` TEXT NOT NULL");
        // page translation has to be reworked
        stmt.executeUpdate("DROP TABLE `page_translation`");
        // Translations are now keyed by a string owner id, not by a content id.
        stmt.executeUpdate("CREATE TABLE `page_translation` ( `owner_id` VARCHAR(155) NOT NULL, `attribute` VARCHAR(100) NOT NULL, `language` CHAR(2) NOT NULL, `country` CHAR(2), `translation` LONGTEXT, UNIQUE INDEX ( `owner_id`, `attribute`, `language`, `country` ) ) ENGINE=InnoDB CHARSET=utf8");

        // Gives every migrated row the same starting values for the columns added above.
        stmt.executeUpdate("UPDATE `page` SET `activation` = NULL, `approved` = 10000, `approved_by` = NULL, `shared` = 'N', `state`='ACTIVE', `mime_type` = 'text/html', `expiration` = NULL, `created_by` = NULL, `version_notes` = 'Initial version from Velsanor upgrade.'");

        // Maps each page's version_id (the old page id) to its record; only the first row seen for
        // an id is kept.
        HashMap<Long,PMap> map = new HashMap<Long,PMap>();
        ResultSet rs = stmt.executeQuery("SELECT `page`.`version_id`, `page`.`content`, `page`.`layout`, `page`.`name`, `page`.`parent` FROM `page`");

        while( rs.next() ) {
            PMap p = new PMap();

            long pid = rs.getLong(1);

            p.contentId = rs.getLong(2);
            p.layoutId = rs.getLong(3);
            p.name = rs.getString(4);
            p.parent = rs.getLong(5);
            // A NULL parent is read by getLong as 0, so wasNull is checked to turn it into the -1
            // root marker.
            if( rs.wasNull() ) {
                p.parent = -1L;
            }
            if( !map.containsKey(pid) ) {
                map.put(pid, p);
            }
        }
        // The inner join yields rows only for pages whose content has at least one translation;
        // pages without translations get none.
        rs = stmt.executeQuery("SELECT `page`.`version_id`, `content`.`content_id`, `content_translation`.`attribute`, `content_translation`.`language`, `content_translation`.`country`, `content_translation`.`translation`, `page`.`layout`, `page`.`name`, `page`.`parent` FROM `page`, `content`, `content_translation` where `content`.`content_id` = `page`.`content` AND `content`.`content_id` = `content_translation`.`content_id`");

        PreparedStatement ps = conn.prepareStatement("INSERT INTO `page_translation` ( `owner_id`, `attribute`, `language`, `country`, `translation` ) VALUES ( ?, ?, ?, ?, ? )");

        while( rs.next() ) {
            long pid = rs.getLong(1);
            String attr = rs.getString(3);
            String lang = rs.getString(4);
            String ctry = rs.getString(5);
            String trans = rs.getString(6);

            // Rows with the attribute "source" are not copied into page_translation.
            if( attr.equals("source") ) {
                continue;
            }
            ps.clearParameters();
            // The owner id is the page id as decimal text, e.g. 42 becomes "42".
            ps.setString(1, String.valueOf(pid));
            ps.setString(2, attr);
            ps.setString(3, lang);
            if( ctry == null ) {
                ps.setNull(4, Types.VARCHAR);
            }
            else {
                ps.setString(4, ctry);
            }
            if( trans == null ) {
                ps.setNull(5, Types.VARCHAR);
            }
            else {
                ps.setString(5, trans);
            }
            ps.executeUpdate();
        }

        // Maps each layout_id to the application that owns it, for resolving pages by layout.
        HashMap<Long,Long> layouts = new HashMap<Long,Long>();

        // Closing the statement also closes the open result set, so a fresh statement is made for
        // the layout query.
        stmt.close();
        stmt = conn.createStatement();
        rs = stmt.executeQuery("SELECT `layout_id`, `application` FROM `layout`");
        while( rs.next() ) {
            long lid = rs.getLong(1);
            long aid = rs.getLong(2);
            layouts.put(lid, aid);
        }
        for( Map.Entry<Long,PMap> entry : map.entrySet() ) {
            PMap p = entry.getValue();

            // A page with a parent walks up the chain; a parent of 0 or -1 is treated as a root
            // and resolved directly. Example: page 5 has parent 3, page 3 is a root whose layout 7
            // maps to application 12, so both 3 and 5 get 12.
            if( p.parent >= 1L ) {
                PMap work = p;
                // Caps the walk at 1000 steps so that a parent cycle cannot loop forever.
                int count = 1000;

                while( count > 0 ) {
                    PMap prnt = map.get(work.parent);

                    count--;
                    // Stops early when an ancestor was already resolved; this depends on map
                    // iteration order, so it only sometimes applies.
                    if( prnt != null && prnt.applicationId != 0L ) {
                        work.applicationId = prnt.applicationId;
                        p.applicationId = prnt.applicationId;
                        break;
                    }
                    // The ancestor is a root: it is resolved from its layout, or failing that from
                    // the "cms_" name prefix, and its value is passed down.
                    if( prnt != null && prnt.parent == -1L ) {
                        prnt.applicationId = layouts.containsKey(prnt.layoutId) ? layouts.get(prnt.layoutId) : (prnt.name.startsWith("cms_") ? Simplicis.SIMPLICIS_ID : 1L);
                        work.applicationId = prnt.applicationId;
                        p.applicationId = prnt.applicationId;
                        break;
                    }
                    else if( prnt != null ) {
                        work = prnt;
                    }
                    else {
                        work.parent = -1L;
                        if( layouts.containsKey(work.layoutId) ) {
                            work.applicationId = layouts.get(work.layoutId);
                        }
                        else {
                            work.applicationId = work.name.startsWith("cms_") ? Simplicis.SIMPLICIS_ID : 1L;
                        }
                        p.applicationId = work.applicationId;
                        break;
                    }
                }
                // Prints a warning when the step budget runs out; the page may still have 0 and
                // then falls to the check below.
                if( count < 1 ) {
                    System.err.println("***WARNING*** Potential problem with upgrade relating to identifying application ID for page.");
                }
            }
            else {
                if( layouts.containsKey(p.layoutId) ) {
                    p.applicationId = layouts.get(p.layoutId);
                }
                else {
                    p.applicationId = p.name.startsWith("cms_") ? Simplicis.SIMPLICIS_ID : 1L;
                }
            }
            // Last fallback for pages left unresolved or mapped to a non-positive application.
            if( p.applicationId < 1L ) {
                p.applicationId = p.name.startsWith("cms_") ? Simplicis.SIMPLICIS_ID : 1L;
            }
        }
        ps.close();
        // Writes each resolved application back to the page row keyed by version_id.
        ps = conn.prepareStatement("UPDATE `page` SET `application` = ? WHERE `version_id` = ?");
        for( Map.Entry<Long,PMap> entry : map.entrySet() ) {
            long pid = entry.getKey();
            long app = entry.getValue().applicationId;

            ps.clearParameters();
            ps.setLong(1, app);
            ps.setLong(2, pid);
            ps.executeUpdate();
        }
        // Each page row becomes the active, unshared current version of its content item.
        stmt.executeUpdate("INSERT INTO `page_version` ( `content_id`, `version_id`, `application`, `name`, `active`, `shared` ) SELECT `content_id`, `version_id`, `application`, `name`, 'Y', 'N' FROM `page`");
        // The old content column becomes the single block at position 1 of each version, so it can
        // only be dropped after this copy.
        stmt.executeUpdate("INSERT INTO `page_content` ( `content_id`, `version_id`, `position` ) SELECT `content`, `version_id`, 1 FROM `page`");
        stmt.executeUpdate("ALTER TABLE `page` DROP `content`");
        // Copies the pageId sequencer row under the new version-id name before the rename below.
        // This lets both keys continue from the same next_key; reversing the order would copy
        // nothing.
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) SELECT 'com.velsanor.cms.Page.versionId', `next_key`, `last_update`, `spacing` FROM `sequencer` WHERE `name` = 'pageId'");
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.cms.Page.contentId' where `name` = 'pageId'");
        // The new page-content key sequence starts from fixed values rather than from an existing
        // row.
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) VALUES ( 'com.velsanor.cms.PageContent.pageContentId', 10000, 100000, 100 )");
        ps.close();
        stmt.close();
    }

    /**
     * Nothing is needed after the conversion for this upgrade.
     */
    @Override
    public void postConvert() {
    }
}
