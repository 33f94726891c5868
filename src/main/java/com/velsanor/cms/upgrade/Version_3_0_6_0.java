package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_6_0 extends Upgrade {
    /**
     * Package-private cache for the preceding upgrade step, filled the first time
     * getPreviousUpgrade is called.
     */
    Upgrade previous = null;

    /**
     * Runs every schema change inside one transaction, so the dialect method and the commit share
     * the same connection.
     */
    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            // Executes the trivial Test query first, so the transaction holds a connection before
            // getConnection is called.
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // The product name is matched without regard to case; any name other than these two
            // goes to the generic path.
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
                    // Logs which product could not be handled, then rethrows so the commit below
                    // is skipped.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            xaction.commit();
        }
        finally {
            // Reached on every exit from the try, including after an exception from any dialect
            // method or from commit.
            xaction.rollback();
        }
    }

    /**
     * Runs the Test query and opens and closes a Statement, making no schema changes, so other
     * products pass through with only the commit.
     */
    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        stmt.close();
    }

    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        // Buffers every old acl row in memory, so the read from old_acl finishes before any insert
        // into the new acl table begins.
        ArrayList<Map<String,String>> acl = new ArrayList<Map<String,String>>();

        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // If the rename throws for any reason, an empty group_profile with only group_id and admin
        // is created instead, and the upgrade continues.
        try {
            stmt.executeUpdate("EXEC sp_rename cms_group_attrs, group_profile");
        }
        catch( Exception e ) {
            System.out.println("cms_group_attrs doesn't exist, creating group_profile manually");
            stmt.executeUpdate("CREATE TABLE dbo.group_profile (group_id varchar(50) NOT NULL PRIMARY KEY, admin char(1) NOT NULL)");
        }
        // Copies each role's name into a translation row with attribute title, language en and
        // country US, keyed by role_id and the Role class name.
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) SELECT 'com.velsanor.cms.security.access.Role', role_id, 'title', 'en', 'US', name FROM role");
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) SELECT 'com.velsanor.cms.security.access.Role', role_id, 'description', 'en', 'US', description FROM role");
        // Must come after both copies, because the second INSERT reads the description column that
        // this drops.
        stmt.executeUpdate("ALTER TABLE role DROP COLUMN description");

        // Moves the old table aside so the new acl can take its name while the old rows stay
        // readable.
        stmt.executeUpdate("EXEC sp_rename acl, old_acl");
        stmt.executeUpdate("CREATE TABLE dbo.acl (acl_id BIGINT NOT NULL PRIMARY KEY, resource_class VARCHAR(200) NOT NULL, resource_id VARCHAR(50), role_id VARCHAR(50) NOT NULL, group_id VARCHAR(50)) ");
        // No two rows may share the same group, resource class and resource id, or the inserts
        // below throw and the upgrade stops.
        stmt.executeUpdate("CREATE UNIQUE INDEX group_id_resource_class_resource_id_acl_idx ON acl (group_id, resource_class, resource_id)");

        ResultSet rs = stmt.executeQuery("SELECT rsc_class, rsc_id, group_id, role_id FROM old_acl");

        while( rs.next() ) {
            HashMap<String,String> map = new HashMap<String,String>();
            String cls, id, gid, rid;

            cls = rs.getString(1);
            id = rs.getString(2);
            // Explicitly stores null when the column was SQL NULL, so the insert below can bind a
            // typed NULL.
            if( rs.wasNull() ) {
                id = null;
            }
            gid = rs.getString(3);
            if( rs.wasNull() ) {
                gid = null;
            }
            rid = rs.getString(4);
            map.put("class", cls);
            map.put("resource_id", id);
            map.put("group_id", gid);
            map.put("role_id", rid);
            acl.add(map);
        }

        PreparedStatement ps = conn.prepareStatement("INSERT INTO acl ( acl_id, resource_class, resource_id, group_id, role_id) VALUES ( ?, ?, ?, ?, ? )");
        // Ids are assigned in read order starting at 1: three old rows become acl_id 1, 2 and 3.
        int i =1;

        for( Map<String,String> map : acl) {
            ps.setLong(1, i);
            ps.setString(2, map.get("class"));
            String str = map.get("resource_id");
            // A missing resource id or group id is bound as a VARCHAR NULL, because those columns
            // allow NULL and setString is given only non-null values.
            if( str == null ) {
                ps.setNull(3, Types.VARCHAR);
            }
            else {
                ps.setString(3, str);
            }
            str = map.get("group_id");
            if( str == null ) {
                ps.setNull(4, Types.VARCHAR);
            }
            else {
                ps.setString(4, str);
            }
            ps.setString(5, map.get("role_id"));
            ps.executeUpdate();
            ps.clearParameters();
            i++;
        }
        ps.close();

        // Dropped only after every row has been reinserted, so a failed insert leaves old_acl in
        // place.
        stmt.executeUpdate("DROP TABLE dbo.old_acl");

        // Adds an IDENTITY primary key in one step and keeps each role_id and action pair unique
        // through the index that follows.
        stmt.executeUpdate("ALTER TABLE role_permission ADD role_permission_id BIGINT NOT NULL PRIMARY KEY IDENTITY");
        stmt.executeUpdate("CREATE UNIQUE INDEX rp_id_a_idx ON role_permission ( role_id, action )");
        } finally { stmt.close(); }
    }

    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        // Same steps as the SQL Server path in backtick-quoted MySQL syntax, except that the group
        // table rename has no fallback.
        ArrayList<Map<String,String>> acl = new ArrayList<Map<String,String>>();

        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        stmt.executeUpdate("ALTER TABLE `cms_group_attrs` RENAME `group_profile`");
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT 'com.velsanor.cms.security.access.Role', `role_id`, 'title', 'en', 'US', `name` FROM `role`");
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT 'com.velsanor.cms.security.access.Role', `role_id`, 'description', 'en', 'US', `description` FROM `role`");
        stmt.executeUpdate("ALTER TABLE `role` DROP COLUMN `description`");

        stmt.executeUpdate("ALTER TABLE `acl` RENAME `old_acl`");
        // The unique index on group, class and resource id is declared inside CREATE TABLE instead
        // of as a separate statement.
        stmt.executeUpdate("CREATE TABLE `acl` (`acl_id` BIGINT NOT NULL PRIMARY KEY, `resource_class` VARCHAR(200) NOT NULL, `resource_id` VARCHAR(50), `role_id` VARCHAR(50) NOT NULL, `group_id` VARCHAR(50), UNIQUE INDEX ( `group_id`, `resource_class`, `resource_id` ) ) ENGINE=InnoDB CHARSET=utf8");

        ResultSet rs = stmt.executeQuery("SELECT `rsc_class`, `rsc_id`, `group_id`, `role_id` FROM `old_acl`");

        while( rs.next() ) {
            HashMap<String,String> map = new HashMap<String,String>();
            String cls, id, gid, rid;

            cls = rs.getString(1);
            id = rs.getString(2);
            if( rs.wasNull() ) {
                id = null;
            }
            gid = rs.getString(3);
            if( rs.wasNull() ) {
                gid = null;
            }
            rid = rs.getString(4);
            map.put("class", cls);
            map.put("resource_id", id);
            map.put("group_id", gid);
            map.put("role_id", rid);
            acl.add(map);
        }

        PreparedStatement ps = conn.prepareStatement("INSERT INTO `acl` ( `acl_id`, `resource_class`, `resource_id`, `group_id`, `role_id`) VALUES ( ?, ?, ?, ?, ? )");
        int i =1;

        for( Map<String,String> map : acl) {
            ps.setLong(1, i);
            ps.setString(2, map.get("class"));
            String str = map.get("resource_id");
            if( str == null ) {
                ps.setNull(3, Types.VARCHAR);
            }
            else {
                ps.setString(3, str);
            }
            str = map.get("group_id");
            if( str == null ) {
                ps.setNull(4, Types.VARCHAR);
            }
            else {
                ps.setString(4, str);
            }
            ps.setString(5, map.get("role_id"));
            ps.executeUpdate();
            ps.clearParameters();
            i++;
        }
        ps.close();

        stmt.executeUpdate("DROP TABLE `old_acl`");

        // The existing primary key is dropped first, because the new auto-increment column is
        // declared as the primary key.
        stmt.executeUpdate("ALTER TABLE `role_permission` DROP PRIMARY KEY");
        stmt.executeUpdate("ALTER TABLE `role_permission` ADD `role_permission_id` BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT");
        stmt.executeUpdate("CREATE UNIQUE INDEX `rp_id_a_idx` ON `role_permission` ( `role_id`, `action` )");
        } finally { stmt.close(); }
    }

    /**
     * The four getters together report this step's version as 3.0.6.0.
     */
    public int getMajorVersion() {
        return 3;
    }

    public int getMinorVersion() {
        return 0;
    }

    public int getSubminorVersion() {
        return 6;
    }

    public int getBuildVersion() {
        return 0;
    }

    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Restructured the security API.");
        notes.add("Renamed table cms_group_attrs -> group_profile");
        return notes;
    }

    /**
     * Classpath-style path of the UI archive for this release.
     */
    public String getUI() {
        return "/simplicis-cms.zip";
    }

    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_5_0();
        }
        return previous;
    }

    /**
     * The whole upgrade is the table conversion; any failure propagates to the caller.
     */
    public void upgrade() throws Exception {
        convertTables();
    }
}
