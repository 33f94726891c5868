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

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_7_0 extends Upgrade {
    /**
     * Package-private cache for the preceding upgrade step, filled lazily by getPreviousUpgrade.
     */
    Upgrade previous = null;
    /**
     * Map keys used only by the SQL Server path to carry each principal's id and stored
     * credentials between reading and reinserting.
     */
    static public final String SYSTEM_ID = "systemId";
    static public final String CREDENTIALS = "credentials";

    private void convertTables() throws PersistenceException, SQLException {
        // One transaction covers every step, so commit is reached only after the chosen dialect
        // method returns without throwing.
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // The match ignores case; any other product name goes to the generic method, which has
            // an empty body.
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
                    // Reports the product that could not be converted, then rethrows so commit is
                    // skipped.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            xaction.commit();
        }
        finally {
            // Runs on every exit from the try, whether commit was reached or an exception was
            // thrown.
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
    }

    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        // Runs Test first, so the transaction has a connection on Test's data source before
        // getConnection.
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {
        // read the stored credentials before the column is dropped
        ResultSet rs = stmt.executeQuery("SELECT principal_id, credentials FROM principal");
        ArrayList<HashMap<String,String>> credentials = new ArrayList<HashMap<String,String>>();

        while( rs.next() ) {
            HashMap<String,String> credential = new HashMap<String,String>();

            credentials.add(credential);
            credential.put(SYSTEM_ID, rs.getString(1));
            credential.put(CREDENTIALS, rs.getString(2));
        }

        // The table is renamed before its columns, so each later sp_rename refers to
        // registered_principal by its new name.
        stmt.executeUpdate("EXEC sp_rename principal, registered_principal");
        stmt.executeUpdate("EXEC sp_rename 'registered_principal.principal_id', 'system_id', 'COLUMN'");
        stmt.executeUpdate("EXEC sp_rename 'registered_principal.pwcr', 'password_change_required', 'COLUMN'");
        stmt.executeUpdate("EXEC sp_rename 'registered_principal.nickname', 'user_id', 'COLUMN'");
        stmt.executeUpdate("ALTER TABLE registered_principal DROP COLUMN dspl_nickname");
        // Existing rows take the NOT NULL defaults, so every principal starts with active set to Y
        // and the default value for both timestamps.
        stmt.executeUpdate("ALTER TABLE registered_principal ADD active CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD created BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD created_by VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD last_modified BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD last_modified_by VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD middle_name VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD position VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD suffix VARCHAR(25)");
        stmt.executeUpdate("ALTER TABLE registered_principal ADD title VARCHAR(25)");
        stmt.executeUpdate("CREATE INDEX act_idx ON registered_principal ( active )");
        
        // Removes any existing credentials table so the CREATE below cannot fail on a name clash.
        stmt.executeUpdate("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'credentials') DROP TABLE credentials");
        stmt.executeUpdate("CREATE TABLE dbo.credentials ( principal VARCHAR(50) NOT NULL, changed_by VARCHAR(50), changed_date BIGINT NOT NULL, password VARCHAR(255) NOT NULL)");
        stmt.executeUpdate("CREATE INDEX credentials_principal_password_idx ON credentials (principal, password) ");

        // The VALUES list has no column names, so it relies on the column order of the CREATE TABLE
        // above: principal, changed_by, changed_date, password.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO credentials VALUES (?, NULL, 10, ?)");

        try {
        for( HashMap<String,String> credential : credentials ) {
            // String.valueOf turns a missing map value into the text null, so a NULL id or
            // password from principal is stored as that four-character string.
            ps.setString(1, String.valueOf(credential.get(SYSTEM_ID)));
            ps.setString(2, String.valueOf(credential.get(CREDENTIALS)));
            ps.executeUpdate();
            ps.clearParameters();
        }
        }
        finally {
            ps.close();
        }

        // Dropped only after every saved row has been written to credentials.
        stmt.executeUpdate("ALTER TABLE registered_principal DROP COLUMN credentials");

        // Order matters: user_group must be renamed away before simgroup can take the name
        // user_group in the next step.
        stmt.executeUpdate("EXEC sp_rename user_group, registered_principal_user_group");
        stmt.executeUpdate("EXEC sp_rename 'registered_principal_user_group.principal_id', 'system_id', 'COLUMN'");

        stmt.executeUpdate("EXEC sp_rename simgroup, user_group");
        // Copies each group's description into an en US translation row keyed by group_id; this
        // must run before the description column is dropped.
        stmt.executeUpdate("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) SELECT 'com.velsanor.cms.security.auth.simplicis.UserGroup', group_id, 'description', 'en', 'US', description FROM user_group");
        stmt.executeUpdate("ALTER TABLE user_group DROP COLUMN description");
        stmt.executeUpdate("ALTER TABLE user_group ADD created BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE user_group ADD created_by VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE user_group ADD last_modified BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE user_group ADD last_modified_by VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE user_group ADD active CHAR(1) NOT NULL DEFAULT 'Y'");

        // No existence check here, so the statement throws when login is absent, and the whole
        // upgrade stops.
        stmt.executeUpdate("DROP TABLE login");
        stmt.executeUpdate("CREATE TABLE dbo.authentication (authentication_id BIGINT NOT NULL PRIMARY KEY, logged_in BIGINT NOT NULL, logged_out BIGINT, principal VARCHAR(50) NOT NULL, session BIGINT NOT NULL, token VARCHAR(255) NOT NULL)");
        stmt.executeUpdate("CREATE INDEX authentication_principal_token_idx ON authentication (principal, token)");
        stmt.executeUpdate("CREATE INDEX authentication_token_idx ON authentication (token)");

        // Renames the sequencer row for principal ids to the new class name; if no row has the old
        // name, nothing changes.
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.security.auth.simplicis.RegisteredPrincipal.systemId' WHERE name = 'com.velsanor.cms.security.auth.simplicis.SimplicisPrincipal.systemId'");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.security.auth.simplicis.UserGroup.groupId' WHERE name = 'com.velsanor.cms.security.auth.simplicis.SimplicisGroup.groupId'");
        }
        finally {
            stmt.close();
        }
    }

    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // Mirrors the SQL Server steps, except that credentials are copied with one INSERT SELECT
        // while the column still exists, so no rows are held in memory.
        stmt.executeUpdate("ALTER TABLE `principal` RENAME `registered_principal`");
        // MySQL CHANGE renames a column and restates its full type, so each renamed column is also
        // set to NOT NULL with the type given here.
        stmt.executeUpdate("ALTER TABLE `registered_principal` CHANGE `principal_id` `system_id` VARCHAR(50) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `registered_principal` CHANGE `pwcr` `password_change_required` CHAR(1) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `registered_principal` CHANGE `nickname` `user_id` VARCHAR(50) NOT NULL");
        stmt.executeUpdate("ALTER TABLE `registered_principal` DROP COLUMN `dspl_nickname`");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `active` CHAR(1) NOT NULL DEFAULT 'Y'");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `created` BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `created_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `last_modified` BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `last_modified_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `middle_name` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `position` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `suffix` VARCHAR(25)");
        stmt.executeUpdate("ALTER TABLE `registered_principal` ADD `title` VARCHAR(25)");
        stmt.executeUpdate("CREATE INDEX `act_idx` ON `registered_principal` ( `active` )");

        stmt.executeUpdate("DROP TABLE IF EXISTS `credentials`");
        stmt.executeUpdate("CREATE TABLE `credentials` ( `principal` VARCHAR(50) NOT NULL, `changed_by` VARCHAR(50), `changed_date` BIGINT NOT NULL, `password` VARCHAR(255) NOT NULL, INDEX ( `principal`, `password` ) ) ENGINE=InnoDB CHARSET=utf8");
        // The SELECT list follows the new table's column order: system_id fills principal,
        // changed_by is NULL and password comes from the credentials column.
        stmt.executeUpdate("INSERT INTO `credentials` SELECT `system_id`, NULL, 10, `credentials` FROM `registered_principal`");
        stmt.executeUpdate("ALTER TABLE `registered_principal` DROP COLUMN `credentials`");

        // As in the SQL Server path, user_group is renamed away before simgroup is renamed into
        // user_group.
        stmt.executeUpdate("ALTER TABLE `user_group` RENAME `registered_principal_user_group`");
        stmt.executeUpdate("ALTER TABLE `registered_principal_user_group` CHANGE `principal_id` `system_id` VARCHAR(50) NOT NULL");

        stmt.executeUpdate("ALTER TABLE `simgroup` RENAME `user_group`");
        stmt.executeUpdate("INSERT INTO `dsn_translation` ( `owner_class`, `owner_id`, `attribute`, `language`, `country`, `translation` ) SELECT 'com.velsanor.cms.security.auth.simplicis.UserGroup', `group_id`, 'description', 'en', 'US', `description` FROM `user_group`");
        stmt.executeUpdate("ALTER TABLE `user_group` DROP COLUMN `description`");
        stmt.executeUpdate("ALTER TABLE `user_group` ADD `created` BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE `user_group` ADD `created_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `user_group` ADD `last_modified` BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE `user_group` ADD `last_modified_by` VARCHAR(50)");
        stmt.executeUpdate("ALTER TABLE `user_group` ADD `active` CHAR(1) NOT NULL DEFAULT 'Y'");

        // Unlike the SQL Server path, a missing login table does not stop the upgrade.
        stmt.executeUpdate("DROP TABLE IF EXISTS `login`");
        // Both indexes are declared inside CREATE TABLE instead of as separate statements.
        stmt.executeUpdate("CREATE TABLE `authentication` (`authentication_id` BIGINT NOT NULL PRIMARY KEY, `logged_in` BIGINT NOT NULL, `logged_out` BIGINT, `principal` VARCHAR(50) NOT NULL, `session` BIGINT NOT NULL, `token` VARCHAR(255) NOT NULL, INDEX ( `principal`, `token` ), INDEX ( `token` ) ) ENGINE=InnoDB CHARSET=utf8");

        // Moves the id sequences to names based on the renamed classes; an UPDATE that matches no
        // row changes nothing.
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.cms.security.auth.simplicis.RegisteredPrincipal.systemId' WHERE `name` = 'com.velsanor.cms.security.auth.simplicis.SimplicisPrincipal.systemId'");
        stmt.executeUpdate("UPDATE `sequencer` SET `name` = 'com.velsanor.cms.security.auth.simplicis.UserGroup.groupId' WHERE `name` = 'com.velsanor.cms.security.auth.simplicis.SimplicisGroup.groupId'");
        }
        finally {
            stmt.close();
        }
    }

    /**
     * The four getters together report this step's version as 3.0.7.0.
     */
    public int getMajorVersion() {
        return 3;
    }

    public int getMinorVersion() {
        return 0;
    }

    public int getSubminorVersion() {
        return 7;
    }

    public int getBuildVersion() {
        return 0;
    }

    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Further restructuring of the security API.");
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
            previous = new Version_3_0_6_0();
        }
        return previous;
    }

    /**
     * The upgrade consists only of the table conversion; failures propagate to the caller.
     */
    public void upgrade() throws Exception {
        convertTables();
    }

    /**
     * Minimal query that conversion runs through the transaction before asking it for a
     * connection.
     */
    static public class Test extends Execution {
        public String getStatement() {
            return "SELECT 1";
        }

        public String getDataSource() {
            // Names the data source registered for the auth package, which fixes which database
            // every conversion statement runs against.
            return getDataSourceName("com.velsanor.cms.security.auth.simplicis");
        }
    }
}
