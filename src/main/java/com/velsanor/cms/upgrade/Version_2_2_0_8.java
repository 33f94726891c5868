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
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Version_2_2_0_8 extends Upgrade {
    /**
     * Query-only Execution whose SELECT 1 is run through the transaction before its connection is
     * taken.
     */
    static public class Test extends Execution {
        public Test() { }

        public String getStatement() {
            return "SELECT 1";
        }
    }
    /**
     * Created on the first call to getPreviousUpgrade and reused afterwards.
     */
    private Upgrade previous = null;

    private void convertTables(Transaction xaction) throws PersistenceException, SQLException {
        HashMap<Long,Object> tmp = new HashMap<Long,Object>();

        // Running a trivial query through xaction first means the connection taken next is the one
        // xaction later commits or rolls back.
        xaction.execute(Test.class, new HashMap<String,Object>());
        Connection conn = xaction.getConnection();
        DatabaseMetaData meta = conn.getMetaData();
        Statement stmt = conn.createStatement();
        
        // Every statement shares stmt, which the finally closes. Executing another statement on it
        // closes any open ResultSet, so query rows are copied into tmp before the updates run.
        try {
        // Existing assets get application 1 by default. The loop below replaces that with the
        // application of each asset's media group, and assets without a matching group keep 1.
        stmt.executeUpdate("ALTER TABLE digital_asset ADD application BIGINT NOT NULL DEFAULT 1");
        ResultSet rs = stmt.executeQuery("SELECT digital_asset.digital_asset_id, media_group.application FROM media_group, digital_asset WHERE digital_asset.media_group = media_group.media_group_id");
        while( rs.next() ) {
            tmp.put(rs.getLong(1), rs.getLong(2));
        }
        for( Map.Entry<Long,Object> entry : tmp.entrySet() ) {
            stmt.executeUpdate("UPDATE digital_asset SET application = " + entry.getValue() + " WHERE digital_asset_id = " + entry.getKey());
        }
        stmt.executeUpdate("ALTER TABLE digital_asset ADD activation BIGINT");
        stmt.executeUpdate("ALTER TABLE digital_asset ADD expiration BIGINT");
        stmt.executeUpdate("ALTER TABLE digital_asset ADD state VARCHAR(20) NOT NULL DEFAULT 'ACTIVE'");
        stmt.executeUpdate("ALTER TABLE digital_asset ADD created BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE digital_asset ADD created_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE digital_asset ADD mime_type VARCHAR(100) NOT NULL DEFAULT 'application/octet-stream'");
        stmt.executeUpdate("ALTER TABLE digital_asset ADD last_modified_by VARCHAR(100)");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.media.Media.contentId' WHERE name = 'digitalAssetId'");
        // This second sequencer rename may fail silently; the first one may not.
        try {
            stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.media.Media.contentId' WHERE name = 'com.velsanor.cms.media.Media.digitalAssetId'");
        }
        catch( Exception ignore ) { }
        // SQL Server refuses to drop a column bound to a default constraint. The generated
        // constraint name is therefore looked up in sysobjects by pattern and dropped first, and
        // only the first match for each pattern is dropped.
        if( meta.getDatabaseProductName().equals("Microsoft SQL Server") ) {
            ResultSet results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__digital_a__envir__%' OR name like '%DF_digital_asset_environment%'");
            String constraintName = null;
            
            if( results.next() ) {
                constraintName = results.getString(1);
                results.close();
                stmt.executeUpdate("ALTER TABLE digital_asset DROP CONSTRAINT " + constraintName);
            }
            results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__digital_a__vendo%'");
            if( results.next() ) {
                constraintName = results.getString(1);
                results.close();
                stmt.executeUpdate("ALTER TABLE digital_asset DROP CONSTRAINT " + constraintName);
            }
            stmt.executeUpdate("ALTER TABLE digital_asset DROP COLUMN environment");
            stmt.executeUpdate("ALTER TABLE digital_asset DROP COLUMN vendor");
        }
        else {
            // Other databases are given DROP without the COLUMN keyword.
            stmt.executeUpdate("ALTER TABLE digital_asset DROP environment");
            stmt.executeUpdate("ALTER TABLE digital_asset DROP vendor");
        }
        stmt.executeUpdate("ALTER TABLE media_group ADD created BIGINT NOT NULL DEFAULT 10");
        stmt.executeUpdate("ALTER TABLE media_group ADD created_by VARCHAR(100)");
        stmt.executeUpdate("ALTER TABLE media_group ADD last_modified_by VARCHAR(100)");
        stmt.executeUpdate("UPDATE sequencer SET name = 'com.velsanor.cms.media.MediaGroup.mediaGroupId' WHERE name = 'mediaGroupId'");
        // Descriptions are copied here, before the description column is dropped below. Each one
        // becomes an en/US translation row keyed by the MediaGroup class name and the
        // media_group_id.
        rs = stmt.executeQuery("SELECT media_group_id, description FROM media_group");
        tmp.clear();
        while( rs.next() ) {
            tmp.put(rs.getLong(1), rs.getString(2));
        }
        for( Map.Entry<Long,Object> entry : tmp.entrySet() ) {
            // The description is bound as a parameter, so a null description becomes a null
            // translation.
            PreparedStatement s = conn.prepareStatement("INSERT INTO dsn_translation ( owner_class, owner_id, attribute, language, country, translation ) VALUES ( 'com.velsanor.cms.media.MediaGroup', ?, 'description', 'en', 'US', ? )");
            s.setLong(1, entry.getKey());
            s.setString(2, (String)entry.getValue());
            s.executeUpdate();
            s.close();
        }
        
        if( meta.getDatabaseProductName().equals("Microsoft SQL Server") ) {
            ResultSet results = stmt.executeQuery("SELECT name FROM sysobjects WHERE name like '%DF__media_gro__envir%'");
            String constraintName = null;
            
            if( results.next() ) {
                constraintName = results.getString(1);
                results.close();
                stmt.executeUpdate("ALTER TABLE media_group DROP CONSTRAINT " + constraintName);
            }
            stmt.executeUpdate("ALTER TABLE media_group DROP COLUMN environment");
            stmt.executeUpdate("ALTER TABLE media_group DROP COLUMN description");
        }
        else {
            stmt.executeUpdate("ALTER TABLE media_group DROP environment");
            stmt.executeUpdate("ALTER TABLE media_group DROP description");
        }
        // media_group_translation is dropped outright and its rows are not copied anywhere.
        stmt.executeUpdate("DROP TABLE media_group_translation");
        // Re-points the four media actions, matched by name, to classes in the media.action
        // package.
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.media.action.SaveMedia' WHERE name = 'save_media'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.media.action.ExpireMedia' WHERE name = 'remove_media'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.media.action.SaveMediaGroup' WHERE name = 'save_media_group'");
        stmt.executeUpdate("UPDATE cms_action SET action_class = 'com.velsanor.cms.media.action.RemoveMediaGroup' WHERE name = 'remove_mg'");
        } finally { stmt.close(); }
    }
    
    public int getMajorVersion() {
        return 2;
    }
    
    public int getMinorVersion() {
        return 2;
    }

    @Override
    public Upgrade getPreviousUpgrade() {
        if( previous == null ) {
            previous = new Version_2_2_0_2();
        }
        return previous;
    }

    public int getSubminorVersion() {
        return 0;
    }

    @Override
    public int getBuildVersion() {
        return 8;
    }

    /**
     * Empty, so Upgrader prints no release notes block for this step.
     */
    @Override
    public Collection<String> getReleaseNotes() {
        return new ArrayList<String>();
    }

    public String getUI() {
        return null;
    }

    /**
     * Runs all table changes and commits once. On failure the rollback in finally runs and the
     * exception reaches Upgrader, which stops the chain.
     */
    @Override
    public void upgrade() throws Exception {
        Transaction xaction = Transaction.getInstance();
        
        try {
            convertTables(xaction);
            xaction.commit();
        }
        finally {
            xaction.rollback();
        }
    }

}
