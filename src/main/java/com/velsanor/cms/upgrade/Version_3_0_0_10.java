package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_10 extends Upgrade {
    Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
            Connection conn = xaction.getConnection();
            DatabaseMetaData meta = conn.getMetaData();
            String db = meta.getDatabaseProductName();

            if( db.equalsIgnoreCase("mysql") ) {
                convertTablesMySQL(xaction);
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
            // Commit is reached only if the chosen path returns normally; the rollback in finally
            // runs on every exit either way.
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {

    }

    private void convertTablesMySQL(Transaction xaction) throws PersistenceException, SQLException {
        // The query runs again before getConnection so the transaction holds a connection to
        // return.
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        // this version makes no schema changes
        conn.createStatement().close();
    }


    @Override
    public int getMajorVersion() { return 3; }

    @Override
    public int getMinorVersion() { return 0; }

    @Override
    public int getSubminorVersion() { return 0; }

    @Override
    public int getBuildVersion() { return 10; }

    @Override
    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Modified application updates.");
        notes.add("Fixed bugs in updating categories.");
        notes.add("Fixed bugs in updating layouts.");
        return notes;
    }

    @Override
    public String getUI() { return "/simplicis-cms.zip"; }

    @Override
    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_0_9();
        }
        return previous;
    }

    @Override
    public void upgrade() throws Exception {
        convertTables();
    }
}
