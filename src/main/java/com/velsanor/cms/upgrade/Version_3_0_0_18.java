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

public class Version_3_0_0_18 extends Upgrade {
    /**
     * Predecessor step, created on the first getPreviousUpgrade call and reused afterwards.
     */
    Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // The comparison ignores case, so a product name such as "MySQL" takes this branch.
            if( db.equalsIgnoreCase("mysql") ) {
                convertTablesMySQL(xaction);
            }
            else {
                try {
                    convertTablesGeneric(xaction);
                }
                catch( PersistenceException e ) {
                    // Only a PersistenceException is logged here, and it is rethrown so commit is
                    // skipped; a SQLException propagates the same way but without this message.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            xaction.commit();
        }
        finally {
            // Runs on every exit path, so when an exception skips commit, any update already
            // applied is undone.
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();

        try {
            // The group row is renumbered first, then media rows still pointing at 1012 are moved
            // to the new id; if no row holds 1012, both updates change nothing.
            stmt.executeUpdate("UPDATE media_group SET media_group_id = 1100000000001012 WHERE media_group_id = 1012");
            stmt.executeUpdate("UPDATE media SET media_group = 1100000000001012 WHERE media_group = 1012");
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
            // Same two updates as the generic path, with MySQL backtick identifier quoting.
            stmt.executeUpdate("UPDATE `media_group` SET `media_group_id` = 1100000000001012 WHERE `media_group_id` = 1012");
            stmt.executeUpdate("UPDATE `media` SET `media_group` = 1100000000001012 WHERE `media_group` = 1012");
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
        return 18;
    }

    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Fixed bugs across the system.");
        notes.add("Added more SVG support.");
        notes.add("Added reporting on active sessions.");
        return notes;
    }

    public String getUI() {
        return "/simplicis-cms.zip";
    }

    public Upgrade getPreviousUpgrade() {
        // Built on first call, so constructing this step does not construct its predecessors;
        // later calls return the same instance.
        if( previous == null ) {
            previous = new Version_3_0_0_17();
        }
        return previous;
    }

    public void upgrade() throws Exception {
        convertTables();
    }

}
