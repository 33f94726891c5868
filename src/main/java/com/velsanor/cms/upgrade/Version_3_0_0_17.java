package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_17 extends Upgrade {
    Upgrade previous = null;

    /**
     * SQL Server DDL for label; the unique index lives in MS_SQL_1 and runs as a separate
     * statement once the table exists.
     */
    private static final String MS_SQL = "CREATE TABLE label ( " +
                                          " label_id BIGINT PRIMARY KEY NOT NULL, " +
                                          " form BIGINT NOT NULL, " +
                                          " field VARCHAR(100) NOT NULL" +
                                          ") ";
    
    /**
     * Must run after MS_SQL, since the index needs the label table to exist.
     */
    private static final String MS_SQL_1 = " CREATE UNIQUE INDEX label_form_field ON label (form, field)";

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // Product names are compared ignoring case; anything that is neither MySQL nor SQL
            // Server falls to the generic path.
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
            xaction.commit();
        }
        finally {
            // Runs on every exit; when a script throws before commit, this discards what the
            // transaction has done.
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {

    }

    private void convertTablesMSSql(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
            stmt.executeUpdate(MS_SQL);
            stmt.executeUpdate(MS_SQL_1);
            // The old table is dropped with no copy of its rows, so any data in cms_form_help is
            // lost at this step.
            stmt.executeUpdate("DROP TABLE cms_form_help");
        }
        finally {
            stmt.close();
        }
    }

    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
            // MySQL declares the unique index inline in CREATE TABLE, so one statement does what
            // SQL Server needs two for; here the index gets no explicit name, unlike
            // label_form_field.
            stmt.executeUpdate("CREATE TABLE `label` ( `label_id` BIGINT NOT NULL PRIMARY KEY, `form` BIGINT NOT NULL, `field` VARCHAR(100) NOT NULL, UNIQUE INDEX ( `form`, `field` ) )");
            stmt.executeUpdate("DROP TABLE `cms_form_help`");
        }
        finally {
            stmt.close();
        }


    }


    @Override
    public int getMajorVersion() { return 3; }

    @Override
    public int getMinorVersion() { return 0; }

    @Override
    public int getSubminorVersion() { return 0; }

    @Override
    public int getBuildVersion() { return 17; }

    @Override
    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();  
        notes.add("DB changes-> +label, -cms_form_help");
        notes.add("The above DB change should have no impact as cms_form_help was undocumented and unsupported.");
        notes.add("Added support for replication of permissions, add true/false to export import routines where true means replicate permissions.");
        notes.add("Fixed a serious bug in which an asterisk by itself on a line of content could hang the XHTML compiler.");
        
        return notes;
    }

    @Override
    public String getUI() { return "/simplicis-cms.zip"; }

    @Override
    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_0_16();
        }
        return previous;
    }

    @Override
    public void upgrade() throws Exception {
        convertTables();
    }
}
