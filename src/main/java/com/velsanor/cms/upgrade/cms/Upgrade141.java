/*
 * Restructures the template schema into template, content, version and translation records, and
 * renames the template and stylesheet key sequences to match. Each dialect method runs one long,
 * order-dependent series of DDL, UPDATE and INSERT statements on the transaction's connection
 * through a single Statement that a finally block closes. Any SQLException stops the series at
 * that step and propagates. Every existing template row becomes a single version whose content_id
 * and version_id both hold its old template_id; its source moves to template_content and its
 * description to dsn_translation. The generic method always throws and postConvert does nothing.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Complete rewrite of the template tables and tables dependent on templates.
 */
public class Upgrade141 extends BasicUpgrade {
    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // layout table changes
        stmt.executeUpdate("EXEC sp_rename 'layout_template.template_id', 'content_id', 'COLUMN'");

        // template table changes
        // copy template_id into content_id
        stmt.executeUpdate("ALTER TABLE template ADD content_id BIGINT");
        // The copy runs before the rename below, which turns template_id into version_id, so every
        // migrated row ends with content_id equal to version_id. For example, old template_id 42
        // gives content_id 42 and version_id 42.
        stmt.executeUpdate("UPDATE template SET content_id = template_id");
        stmt.executeUpdate("EXEC sp_rename 'template.template_id', 'version_id', 'COLUMN'");
        stmt.executeUpdate("EXEC sp_rename 'template.last_modified', 'created', 'COLUMN'");

        // remove fields
        stmt.executeUpdate("ALTER TABLE template DROP CONSTRAINT DF__template__vendor__65370702");
        // Like the drop above, these remove default constraints by literal name. SQL Server
        // refuses to drop a column that still has a default constraint bound, and the is_page
        // default must go before is_page is dropped further down. If a name differs in the target
        // database, the statement fails and the upgrade stops here.
        stmt.executeUpdate("ALTER TABLE template DROP CONSTRAINT DF__template__enviro__662B2B3B");
        stmt.executeUpdate("ALTER TABLE template DROP CONSTRAINT DF__template__is_pag__6442E2C9");
        // The vendor index has to be dropped before the vendor column can be.
        stmt.executeUpdate("DROP INDEX vendor ON template");

        stmt.executeUpdate("ALTER TABLE template DROP COLUMN vendor");
        stmt.executeUpdate("ALTER TABLE template DROP COLUMN environment");

        // add new template-related fields
        stmt.executeUpdate("ALTER TABLE template ADD key_name VARCHAR(50)");
        // No statement below fills size, so existing rows keep NULL in it.
        stmt.executeUpdate("ALTER TABLE template ADD size INT");
        stmt.executeUpdate("ALTER TABLE template ADD type VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE template ADD activation BIGINT");
        stmt.executeUpdate("ALTER TABLE template ADD expiration BIGINT");
        stmt.executeUpdate("ALTER TABLE template ADD created_by VARCHAR(50)");
        // Encrypted, shared and state are NOT NULL with defaults, so SQL Server fills existing
        // rows with those defaults as the columns are added.
        stmt.executeUpdate("ALTER TABLE template ADD encrypted CHAR(1) NOT NULL DEFAULT 'N'");
        stmt.executeUpdate("ALTER TABLE template ADD shared CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("ALTER TABLE template ADD state VARCHAR(50) NOT NULL DEFAULT 'ACTIVE'");
        stmt.executeUpdate("ALTER TABLE template ADD version_notes TEXT");
        stmt.executeUpdate("ALTER TABLE template ADD version_number INT");

        // create the template_content and template_version tables
        stmt.executeUpdate("CREATE TABLE dbo.template_content ( version_id BIGINT NOT NULL PRIMARY KEY, content TEXT NOT NULL )");
        // Template_content is keyed by version, and template_version maps each content id to
        // exactly one version id.
        stmt.executeUpdate("CREATE TABLE dbo.template_version ( content_id BIGINT NOT NULL PRIMARY KEY, version_id BIGINT NOT NULL )");

        // set their default values
        stmt.executeUpdate("UPDATE template SET type = 'PAGE' WHERE is_page = 'Y'");
        // A row whose is_page is NULL matches neither this condition nor the one above, because
        // NULL <> 'Y' is not true, so its type stays NULL.
        stmt.executeUpdate("UPDATE template SET type = 'COMPONENT' WHERE is_page <> 'Y'");
        stmt.executeUpdate("UPDATE template SET encrypted = 'N'");
        stmt.executeUpdate("UPDATE template SET key_name = name");
        stmt.executeUpdate("UPDATE template SET shared = 'Y'");
        // This runs after the blanket 'Y', so rows of that one application end up 'N' and all
        // other rows stay 'Y'.
        stmt.executeUpdate("UPDATE template SET shared = 'N' WHERE application = 1100000000000001");
        stmt.executeUpdate("UPDATE template SET mime_type = 'text/html'");
        stmt.executeUpdate("UPDATE template SET state = 'ACTIVE'");
        stmt.executeUpdate("UPDATE template SET version_number = 1");

        // move description and source to translations and separate tables
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) SELECT 'com.velsanor.cms.template.Template', content_id, 'description', 'en', 'US', description FROM template");
        // The version key here is content_id, which equals version_id in this migration, so each
        // source lands under its template's version.
        stmt.executeUpdate("INSERT INTO template_content ( version_id, content ) SELECT content_id, source FROM template");
        // Each template gets one mapping that points at itself, for example content 42 to version
        // 42.
        stmt.executeUpdate("INSERT INTO template_version ( content_id, version_id ) SELECT content_id, content_id FROM template");

        // remove fields
        stmt.executeUpdate("ALTER TABLE template DROP COLUMN is_page");
        // Is_page, description and source are dropped only after the UPDATEs and INSERT ...
        // SELECTs above have read them; dropping earlier would lose their values.
        stmt.executeUpdate("ALTER TABLE template DROP COLUMN description");
        stmt.executeUpdate("ALTER TABLE template DROP COLUMN source");

        // create indexes
        stmt.executeUpdate("CREATE INDEX tpl_v_idx ON template ( content_id )");
        stmt.executeUpdate("CREATE INDEX tpl_mt_idx ON template ( application, mime_type )");
        stmt.executeUpdate("CREATE INDEX tpl_app_idx ON template ( application, type )");
        stmt.executeUpdate("CREATE INDEX tpl_nom_idx ON template ( key_name )");
        stmt.executeUpdate("CREATE INDEX tpl_state_idx ON template ( state )");
        
        // The old name index is dropped only after key_name, copied from name, has its own index.
        stmt.executeUpdate("DROP INDEX name ON template");

        // fix the sequencer
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.template.TemplateVersion.contentId' WHERE name = 'templateId'");
        // This must follow the rename above, because its SELECT finds the row by the new name. It
        // seeds Template.versionId with the same next_key, last_update and spacing, so both
        // sequences continue from the same point. If no templateId row existed, nothing is
        // inserted.
        stmt.executeUpdate("INSERT INTO sequencer ( name, next_key, last_update, spacing ) SELECT 'com.velsanor.cms.template.Template.versionId', next_key, last_update, spacing FROM sequencer WHERE name = 'com.velsanor.cms.template.TemplateVersion.contentId'");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.stylesheet.StylesheetVersion.contentId' WHERE name = 'stylesheetId'");
        // This is the same rename-then-copy pair for the stylesheet sequences, and the order
        // matters for the same reason.
        stmt.executeUpdate("INSERT INTO sequencer ( name, next_key, last_update, spacing ) SELECT 'com.velsanor.cms.stylesheet.Stylesheet.versionId', next_key, last_update, spacing FROM sequencer WHERE name = 'com.velsanor.cms.stylesheet.StylesheetVersion.contentId'");
        } finally {
            stmt.close();
        }
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // layout table changes
        stmt.executeUpdate("ALTER TABLE `layout_template` CHANGE `template_id` `content_id` BIGINT NOT NULL");

        // template table changes
        // rename template_id to version_id and add content_id
        stmt.executeUpdate("ALTER TABLE `template` CHANGE `template_id` `version_id` BIGINT NOT NULL");
        // CHANGE renames and redefines a column in one step. Content_id is NOT NULL with no
        // default, so existing rows hold MySQL's implicit zero until the later UPDATE copies
        // version_id into it.
        stmt.executeUpdate("ALTER TABLE `template` ADD `content_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` CHANGE `last_modified` `created` BIGINT NOT NULL");

        // remove fields
        stmt.executeUpdate("ALTER TABLE `template` DROP `vendor`");
        // Unlike the SQL Server path, no default constraints or vendor index are dropped first.
        stmt.executeUpdate("ALTER TABLE `template` DROP `environment`");

        // add new template-related fields
        stmt.executeUpdate("ALTER TABLE `template` ADD `key_name` VARCHAR(50) NOT NULL");
        // These NOT NULL columns have no defaults, so existing rows get the type's implicit zero
        // or empty value. Size and version_notes are never set afterwards.
        stmt.executeUpdate("ALTER TABLE `template` ADD `size` INT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` ADD `type` VARCHAR(50) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` ADD `activation` BIGINT");
        stmt.executeUpdate("ALTER TABLE `template` ADD `expiration` BIGINT");
        stmt.executeUpdate("ALTER TABLE `template` ADD `created_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `template` ADD `encrypted` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` ADD `shared` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` ADD `state` VARCHAR(50) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` ADD `version_notes` TEXT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `template` ADD `version_number` INT NOT NULL");

        // create the template_content and template_version tables
        stmt.executeUpdate("CREATE TABLE `template_content` ( `version_id` BIGINT NOT NULL PRIMARY KEY, `content` LONGTEXT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");
        stmt.executeUpdate("CREATE TABLE `template_version` ( `content_id` BIGINT NOT NULL PRIMARY KEY, `version_id` BIGINT NOT NULL ) ENGINE=InnoDB CHARSET=utf8");

        // set their default values
        stmt.executeUpdate("UPDATE `template` SET `type` = 'PAGE' WHERE `is_page` = 'Y'");
        // As on SQL Server, a row with a NULL is_page matches neither type update.
        stmt.executeUpdate("UPDATE `template` SET `type` = 'COMPONENT' WHERE `is_page` <> 'Y'");
        stmt.executeUpdate("UPDATE `template` SET `encrypted` = 'N'");
        stmt.executeUpdate("UPDATE `template` SET `key_name` = `name`");
        stmt.executeUpdate("UPDATE `template` SET `shared` = 'Y'");
        stmt.executeUpdate("UPDATE `template` SET `shared` = 'N' WHERE `application` = 1100000000000001");
        stmt.executeUpdate("UPDATE `template` SET `mime_type` = 'text/html'");
        stmt.executeUpdate("UPDATE `template` SET `state` = 'ACTIVE'");
        // Every row's content_id now equals its version_id. The translation insert, both new-table
        // inserts and the unique index below depend on this having run first.
        stmt.executeUpdate("UPDATE `template` SET `content_id` = `version_id`");
        stmt.executeUpdate("UPDATE `template` SET `version_number` = 1");

        // move description and source to translations and separate tables
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT 'com.velsanor.cms.template.Template', `content_id`, 'description', 'en', 'US', `description` FROM `template`");
        // Here template_content is keyed by version_id directly; the values match the SQL Server
        // path because content_id was copied from version_id.
        stmt.executeUpdate("INSERT INTO `template_content` ( `version_id`, `content` ) SELECT `version_id`, `source` FROM `template`");
        stmt.executeUpdate("INSERT INTO `template_version` ( `content_id`, `version_id` ) SELECT `content_id`, `version_id` FROM `template`");

        // remove fields
        stmt.executeUpdate("ALTER TABLE `template` DROP `is_page`");
        stmt.executeUpdate("ALTER TABLE `template` DROP `description`");
        stmt.executeUpdate("ALTER TABLE `template` DROP `source`");

        // create indexes
        stmt.executeUpdate("CREATE INDEX `tpl_v_idx` ON `template` ( `content_id` )");
        stmt.executeUpdate("CREATE INDEX `tpl_mt_idx` ON `template` ( `application`, `mime_type` )");
        stmt.executeUpdate("CREATE INDEX `tpl_app_idx` ON `template` ( `application`, `type` )");
        stmt.executeUpdate("CREATE INDEX `tpl_nom_idx` ON `template` ( `key_name` )");
        stmt.executeUpdate("CREATE INDEX `tpl_state_idx` ON `template` ( `state` )");
        // The unique index can only be built after content_id and version_number are filled;
        // before that, rows shared the same implicit values and would collide. Afterwards each
        // pair is (old template_id, 1), so the pairs are distinct as long as the old ids were.
        stmt.executeUpdate("CREATE UNIQUE INDEX `tpl_vnum_idx` ON `template` ( `content_id`, `version_number` )");

        stmt.executeUpdate("DROP INDEX `name` ON `template`");

        // fix the sequencer
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.cms.template.TemplateVersion.contentId' WHERE `name` = 'templateId'");
        // As on SQL Server, the copy has to follow the rename because it selects by the new name.
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) SELECT 'com.velsanor.cms.template.Template.versionId', `next_key`, `last_update`, `spacing` FROM `sequencer` WHERE name = 'com.velsanor.cms.template.TemplateVersion.contentId'");
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.cms.stylesheet.StylesheetVersion.contentId' WHERE `name` = 'stylesheetId'");
        stmt.executeUpdate("INSERT INTO `sequencer` ( `name`, `next_key`, `last_update`, `spacing` ) SELECT 'com.velsanor.cms.stylesheet.Stylesheet.versionId', `next_key`, `last_update`, `spacing` FROM `sequencer` WHERE name = 'com.velsanor.cms.stylesheet.StylesheetVersion.contentId'");
        } finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {
    }
}
