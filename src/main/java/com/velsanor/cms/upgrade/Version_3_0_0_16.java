package com.velsanor.cms.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Upgrade step to 3.0.0.16. It rewrites stored class names from com.velsanor.cms.campaign to
 * com.velsanor.campaign. There is no product check, so the same SQL runs on every database.
 */
public class Version_3_0_0_16 extends Upgrade {
    Upgrade previous = null;

    private void convertTables() throws PersistenceException, SQLException {
        Transaction xaction = Transaction.getInstance();

        try {
            xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
            xaction.getConnection();

            try {
                convertTablesGeneric(xaction);
            }
            catch( PersistenceException e ) {                 
                System.err.println("Cannot generate tables.");
                throw e;
            }
            
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

    private void convertTablesGeneric(Transaction xaction) throws PersistenceException, SQLException {
        // The Test query runs again here so that getConnection returns the transaction's open
        // connection.
        xaction.execute(Version_3_0_0_5.Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        Statement stmt = conn.createStatement();
        try {

        // Each UPDATE matches only the old class name, so running the script a second time finds
        // no rows and changes nothing.
        stmt.executeUpdate("update dsn_attribute set owner_class = 'com.velsanor.campaign.Campaign' where owner_class = 'com.velsanor.cms.campaign.Campaign'");
        stmt.executeUpdate("update dsn_attribute set owner_class = 'com.velsanor.campaign.CampaignGroup' where owner_class = 'com.velsanor.cms.campaign.CampaignGroup'");
        // In dsn_attribute both owner_class and type_class can hold the old names, so each column
        // gets its own UPDATE per class.
        stmt.executeUpdate("update dsn_attribute set type_class = 'com.velsanor.campaign.CampaignGroup' where type_class = 'com.velsanor.cms.campaign.CampaignGroup'");
        stmt.executeUpdate("update dsn_attribute_type set type_class = 'com.velsanor.campaign.CampaignGroup' where type_class = 'com.velsanor.cms.campaign.CampaignGroup'");
        stmt.executeUpdate("update dsn_attribute_type set type_class = 'com.velsanor.campaign.Campaign' where type_class = 'com.velsanor.cms.campaign.Campaign'");
        stmt.executeUpdate("update dsn_translation set owner_class = 'com.velsanor.campaign.Campaign' where owner_class = 'com.velsanor.cms.campaign.Campaign'");
        stmt.executeUpdate("update dsn_translation set owner_class = 'com.velsanor.campaign.CampaignGroup' where owner_class = 'com.velsanor.cms.campaign.CampaignGroup'");
        }
        finally {
            // Closing in finally releases the statement whether or not an UPDATE throws.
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
    public int getBuildVersion() { return 16; }

    @Override
    public Collection<String> getReleaseNotes() {
        ArrayList<String> notes = new ArrayList<String>();
        notes.add("TASKS: Need to change web.xml so that com.velsanor.cms.campaign.filter.CampaignFilter is now com.velsanor.campaign.filter.CampaignFilter");
        return notes;
    }

    @Override
    public String getUI() { return "/simplicis-cms.zip"; }

    @Override
    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_3_0_0_10();
        }
        return previous;
    }

    @Override
    public void upgrade() throws Exception {
        convertTables();
    }
}
