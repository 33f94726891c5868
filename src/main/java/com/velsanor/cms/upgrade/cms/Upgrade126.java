/*
 * Renames the page_type table to layout with renamed and new columns, repoints stored attribute
 * type names from the old class to the layout class, renames layout_stylesheet columns and gives
 * template a mime_type column filled from the layouts that use each template. Each dialect method
 * runs its DDL and updates on one Statement, then reads layout's mime_type and template into a map
 * keyed by template id and writes each entry through a PreparedStatement. The MySQL method also
 * sets theme values and adds theme and layout_stylesheet indexes. The generic path always throws
 * PersistenceException.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.upgrade.BasicUpgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrade126 extends BasicUpgrade {
    public Upgrade126() { }

    @Override
    protected void convertTablesGeneric(Transaction xaction) throws PersistenceException {
        throw new PersistenceException("We have not yet created the generic scripts.");
    }

    @Override
    protected void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        HashMap<Long, String> mimes = new HashMap<Long, String>();
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("EXEC sp_rename page_type, layout");
        // sp_rename on the column uses the new table name layout, so it only works after the table
        // rename above.
        stmt.executeUpdate("EXEC sp_rename 'layout.page_type_id', 'layout_id', 'COLUMN'");
        stmt.executeUpdate("EXEC sp_rename 'layout.default_theme', 'theme', 'COLUMN'");
        // DEFAULT 'Y' lets the NOT NULL column be added to a table that already has rows.
        stmt.executeUpdate("ALTER TABLE layout ADD active CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("ALTER TABLE layout ADD key_name VARCHAR(50)");
        // key_name starts as a copy of name for every existing layout.
        stmt.executeUpdate("UPDATE layout SET key_name = name");
        stmt.executeUpdate("UPDATE layout SET active = 'Y'");
        // Existing attribute rows still name com.velsanor.cms.PageType. These updates make them
        // resolve to com.velsanor.cms.layout.Layout instead.
        stmt.executeUpdate("UPDATE dsn_attribute SET type_class = 'com.velsanor.cms.layout.Layout' WHERE type_class = 'com.velsanor.cms.PageType'");
        stmt.executeUpdate("UPDATE dsn_attribute_type SET type_class = 'com.velsanor.cms.layout.Layout' WHERE type_class = 'com.velsanor.cms.PageType'");
        stmt.executeUpdate("CREATE INDEX layout_act_idx ON layout ( active )");
        stmt.executeUpdate("CREATE INDEX layout_key_idx ON layout ( key_name )");
        // These renames change only column names, so existing layout_stylesheet data is kept.
        stmt.executeUpdate("EXEC sp_rename 'layout_stylesheet.theme_id', 'include_order', 'COLUMN'");
        stmt.executeUpdate("EXEC sp_rename 'layout_stylesheet.stylesheet_id', 'content_id', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE template ADD mime_type VARCHAR(100)");

        // copy each layout's mime type onto its template
        ResultSet rs = stmt.executeQuery("SELECT mime_type,template FROM layout");

        // If several layouts share a template, the HashMap keeps the row read last, and without
        // ORDER BY that order is up to the database.
        while( rs.next() ) {
            String mt = rs.getString(1);
            long tid = rs.getLong(2);

            mimes.put(tid, mt);
        }
        // All rows are read and the result set closed before any UPDATE runs, so the SELECT is not
        // open while template is written.
        rs.close();
        PreparedStatement ps = conn.prepareStatement("UPDATE template SET mime_type = ? WHERE template_id = ?");
        try {

        // One UPDATE per distinct template id; templates no layout points to keep a NULL
        // mime_type.
        for( Map.Entry<Long,String> entry : mimes.entrySet() ) {
            ps.setString(1, entry.getValue());
            ps.setLong(2, entry.getKey());
            ps.executeUpdate();
            ps.clearParameters();
        }
        }
        finally {
            ps.close();
        }
        }
        finally {
            stmt.close();
        }
    }

    @Override
    protected void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        HashMap<Long, String> mimes = new HashMap<Long, String>();
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("ALTER TABLE `page_type` RENAME `layout`");
        // MySQL CHANGE must restate the full column definition, so the type and NOT NULL are given
        // again with the new name.
        stmt.executeUpdate("ALTER TABLE `layout` CHANGE `page_type_id` `layout_id` BIGINT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `layout` CHANGE `default_theme` `theme` BIGINT NOT NULL");
        // active and key_name get MySQL's implicit empty string on existing rows until the two
        // UPDATEs below fill them.
        stmt.executeUpdate("ALTER TABLE `layout` ADD `active` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `layout` ADD `key_name` VARCHAR(50) NOT NULL");
        stmt.executeUpdate("UPDATE `layout` SET `key_name` = `name`");
        stmt.executeUpdate("UPDATE `layout` SET `active` = 'Y'");
        // The two conditions split rows at 100000: application 42 gets theme 1 and application
        // 100000 gets the second value; a NULL application matches neither.
        stmt.executeUpdate("UPDATE `layout` SET `theme` = 1 WHERE `application` < 100000");
        stmt.executeUpdate("UPDATE `layout` SET `theme` = 1100000000000001 WHERE `application` > 99999");
        stmt.executeUpdate("UPDATE `dsn_attribute` SET `type_class` = 'com.velsanor.cms.layout.Layout' WHERE `type_class` = 'com.velsanor.cms.PageType'");
        stmt.executeUpdate("UPDATE `dsn_attribute_type` SET `type_class` = 'com.velsanor.cms.layout.Layout' WHERE `type_class` = 'com.velsanor.cms.PageType'");
        stmt.executeUpdate("CREATE INDEX `layout_theme_idx` ON `layout` ( `theme` )");
        stmt.executeUpdate("CREATE INDEX `layout_tapp_idx` ON `layout` ( `application`, `theme` )");
        stmt.executeUpdate("CREATE INDEX `layout_act_idx` ON `layout` ( `active` )");
        stmt.executeUpdate("CREATE INDEX `layout_key_idx` ON `layout` ( `key_name` )");
        stmt.executeUpdate("ALTER TABLE `layout_stylesheet` CHANGE `theme_id` `include_order` INT NOT NULL");
        stmt.executeUpdate("ALTER TABLE `layout_stylesheet` CHANGE `stylesheet_id` `content_id` BIGINT NOT NULL");
        stmt.executeUpdate("CREATE INDEX `lid_style_idx` ON `layout_stylesheet` ( `layout_id`, `include_order` )");
        stmt.executeUpdate("CREATE INDEX `sid_layout_idx` ON `layout_stylesheet` ( `content_id`, `include_order` )");
        stmt.executeUpdate("ALTER TABLE `template` ADD `mime_type` VARCHAR(100) NOT NULL");

        // copy each layout's mime type onto its template
        ResultSet rs = stmt.executeQuery("SELECT `mime_type`,`template` FROM `layout`");

        while( rs.next() ) {
            String mt = rs.getString(1);
            long tid = rs.getLong(2);

            mimes.put(tid, mt);
        }
        rs.close();

        PreparedStatement ps = conn.prepareStatement("UPDATE `template` SET `mime_type` = ? WHERE `template_id` = ?");
        try {

        // One UPDATE per distinct template id; templates no layout references keep the empty
        // string the NOT NULL column received.
        for( Map.Entry<Long,String> entry : mimes.entrySet() ) {
            ps.setString(1, entry.getValue());
            ps.setLong(2, entry.getKey());
            ps.executeUpdate();
            ps.clearParameters();
        }
        }
        finally {
            ps.close();
        }
        }
        finally {
            stmt.close();
        }
    }

    @Override
    public void postConvert() {

    }
}
