package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_3_0_0_20 extends Upgrade {
    Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());

            Connection conn = xaction.getConnection();
            Statement stmt = conn.createStatement();
            try {
            
                // Both inserts share the transaction, so if the second fails, commit is skipped
                // and the rollback also removes the first.
                stmt.executeUpdate("INSERT INTO dsn_attribute_type ( type_class, type_id, name, data_type, required, multi_valued, multi_lingual, type_parameters ) VALUES ( 'com.velsanor.cms.Application', '1100000000000001', 'headers.remoteHost', 'string', 'N', 'N', 'N', 'false' )");
                stmt.executeUpdate("INSERT INTO dsn_attribute_type ( type_class, type_id, name, data_type, required, multi_valued, multi_lingual, type_parameters ) VALUES ( 'com.velsanor.cms.Application', '1100000000000001', 'campaignCookieAge', 'number', 'N', 'N', 'N', 'false' )");
            }
            finally {
                stmt.close();
            }
            xaction.commit();
        }
        catch( SQLException e ) {
            // Returning here still runs the finally rollback, so neither row from this step is
            // kept.
            System.err.println("Unable to insert new application attribute, ignoring this error.");
            return;
        }
        finally {
            xaction.rollback();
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
        return 20;
    }

    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();

        notes.add("Added support for recognizing the remote host.");
        notes.add("Updated the UI with small bug fixes.");
        return notes;
    }

    public String getUI() {
        return "/simplicis-cms.zip";
    }

    public Upgrade getPreviousUpgrade() {
        // Created on first call and cached, chaining this step to 3.0.0.19.
        if( previous == null ) {
            previous = new Version_3_0_0_19();
        }
        return previous;
    }

    public void upgrade() throws Exception {
        convertTables();
    }
}
