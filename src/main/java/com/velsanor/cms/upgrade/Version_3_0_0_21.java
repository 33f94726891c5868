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

public class Version_3_0_0_21 extends Upgrade {
    Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            // Matching ignores case; a product name that equals neither string uses the generic
            // statement.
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
                    // Only a PersistenceException is logged here; it is rethrown so commit is
                    // skipped.
                    System.err.println("Cannot generate tables for " + db + " using generic.");
                    throw e;
                }
            }
            xaction.commit();
        }
        finally {
            // Runs on every exit path and discards the column change if commit was not reached.
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // Double quotes delimit page as an identifier; the NOT NULL default gives every existing
        // page row the value 'Y'.
        stmt.executeUpdate("ALTER TABLE \"page\" ADD for_campaigns CHAR(1) NOT NULL DEFAULT 'Y'");
        } finally { stmt.close(); }
    }

    private void convertTablesMSSQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // Same statement as the generic path, relying on double-quoted identifiers being accepted.
        stmt.executeUpdate("ALTER TABLE \"page\" ADD for_campaigns CHAR(1) NOT NULL DEFAULT 'Y'");
        } finally { stmt.close(); }
    }

    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // MySQL treats double quotes as string delimiters by default, so the table name is quoted
        // with backticks here.
        stmt.executeUpdate("ALTER TABLE `page` ADD for_campaigns CHAR(1) NOT NULL DEFAULT 'Y'");
        } finally { stmt.close(); }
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
        return 21;
    }

    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Made campaign gallery show only pages marked as being \"for campaigns\".");
        notes.add("Fixed a bug in XHTML compiling.");
        notes.add("Other minor bug fixes.");
        return notes;
    }

    public String getUI() {
        return "/simplicis-cms.zip";
    }

    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_0_20();
        }
        return previous;
    }

    public void upgrade() throws Exception {
        convertTables();
    }
}
