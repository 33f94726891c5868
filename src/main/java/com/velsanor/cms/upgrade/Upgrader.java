/*
 * Brings the stored Simplicis application up to date. It reads version rows from the application
 * table, rebuilds the installed version as a dotted string, and runs every pending Upgrade step in
 * order. The chain starts at the newest step from getNewVersion and is walked backwards through
 * getPreviousUpgrade while steps are newer than the installed version. A stack then replays those
 * steps oldest first. Progress and failures go to standard output and error, and the outcome is a
 * boolean rather than an exception.
 */
package com.velsanor.cms.upgrade;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.dasein.persist.Execution;
import com.velsanor.cms.Simplicis;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class Upgrader {
    /**
     * Collects every row of the application table into a list of maps stored under the key
     * applications. The version columns are kept as strings so that blank values can be defaulted
     * later.
     */
    static public class Version extends Execution {
        public Version() { }
        
        @Override
        public String getStatement() throws SQLException {
            return "SELECT application_id, name, major_version, minor_version, subminor_version, build_version FROM application";
        }
        
        @Override
        public Map<String,Object> run(Transaction xaction, Map<String,Object> parameters) throws PersistenceException, SQLException {
            ArrayList<Map<String,Object>> apps = new ArrayList<Map<String,Object>>();
            HashMap<String,Object> state = new HashMap<String,Object>();
      
            state.put("applications", apps);
            // statement and results are fields inherited from Execution, not locals.
            results = statement.executeQuery();
            while( results.next() ) {
                Map<String,Object> app = new HashMap<String,Object>();
          
                app.put("applicationId", results.getLong(1));
                app.put("name", results.getString(2));
                app.put("majorVersion", results.getString(3));
                app.put("minorVersion", results.getString(4));
                app.put("subminorVersion", results.getString(5));
                app.put("buildVersion", results.getString(6));
                apps.add(app);
            }
            return state;
        }
    }
    /**
     * Returns true when upgrades ran or none were pending, and false when the application row is
     * missing or a step failed.
     */
    public static boolean upgrade() {
        return new Upgrader().run();
    }
  
    /**
     * Runs Version in its own transaction. A PersistenceException is rethrown as a
     * RuntimeException holding only its message, and the rollback in finally covers paths where
     * commit was never reached.
     */
    private Collection<Map<String,Object>> getApplications() {
        Transaction xaction = Transaction.getInstance();
        
        try {
            Map<String,Object> res = xaction.execute(Version.class, new HashMap<String,Object>());
            Collection<Map<String,Object>> apps = (Collection<Map<String,Object>>)res.get("applications");
            
            xaction.commit();
            return apps;
        }
        catch( PersistenceException e ) {
            throw new RuntimeException(e.getMessage());
        }
        finally {
            xaction.rollback();
        }
    }
    
    /**
     * Ignores id and always returns a new Version_3_0_9_0, which run treats as the head of the
     * chain.
     */
    private Upgrade getNewVersion(Number id) throws IOException {
            return new Version_3_0_9_0();
    }
    
    private String getInstalledVersion(Map<String,Object> app) {
        StringBuffer version = new StringBuffer();
        String tmp;
        
        tmp = (String)app.get("majorVersion");
        if( tmp == null || tmp.equals("") ) {
            version.append("1.");
        }
        else {
            version.append(tmp);
            version.append(".");
        }
        tmp = (String)app.get("minorVersion");
        if( tmp == null || tmp.equals("") ) {
            version.append("0.");
        }
        else {
            version.append(tmp);
            version.append(".");
        }
        tmp = (String)app.get("subminorVersion");
        if( tmp == null || tmp.equals("") ) {
            version.append("0.");
        }
        else {
            version.append(tmp);
            version.append(".");
        }
        tmp = (String)app.get("buildVersion");
        if( tmp == null || tmp.equals("") ) {
            version.append("0");
        }
        else {
            version.append(tmp);
        }                                                                                           
        return version.toString();
    }
  
    /**
     * Selects the row whose applicationId equals Simplicis.SIMPLICIS_ID; if several rows match,
     * the last one wins.
     */
    private boolean run() {
        Collection<Map<String,Object>> apps = getApplications();
        Map<String,Object> simplicis = null;
        
        for( Map<String,Object> app : apps ) {
            Number aid = (Number)app.get("applicationId");
            
            if( aid.longValue() == Simplicis.SIMPLICIS_ID ) {
                simplicis = app;
            }
        }
        if( simplicis == null ) {
            System.err.println("Unable to complete upgrade process: application not found");
            return false;
        }
        return run(simplicis);
    }
    private boolean run(Map<String,Object> app) {
        try {
            Number aid = (Number)app.get("applicationId");
            Upgrade upgrade = getNewVersion(aid.longValue());
            int count = 0;
            
            String version = getInstalledVersion(app);
            
            if( upgrade != null && upgrade.isNewer(version) ) {
                Stack<Upgrade> upgrades = new Stack<Upgrade>();
            
                // walk back through the chain so the oldest pending upgrade runs first
                upgrades.push(upgrade);
                upgrade = upgrade.getPreviousUpgrade();
                // The walk stops at the first step that is not newer, so older pending steps are
                // only found if the chain runs strictly from newest to oldest.
                while( upgrade != null && upgrade.isNewer(version) ) {
                    upgrades.push(upgrade);
                    upgrade = upgrade.getPreviousUpgrade();
                }
                while( !upgrades.isEmpty() ) {
                    Upgrade u = upgrades.pop();
                    // Any Throwable from a step ends the run with false. Steps already applied
                    // stay applied and later ones are skipped.
                    try {
                        u.upgrade();
                        count++;
                        Collection<String> notes = u.getReleaseNotes();
                        if( notes != null && !notes.isEmpty() ) {
                            // The header shows the application name and the step's dotted version
                            // from toString.
                            System.out.println("\n\n" + app.get("name") + " " + u + " RELEASE NOTES:\n");
                            for( String note : notes ) {
                                System.out.println("* " + note);
                            }
                            System.out.println("\n");
                        }
                        upgrade = u;
                    }
                    catch( Throwable t ) {
                        System.err.println("Unable to complete upgrade process: " + t.getMessage());
                        t.printStackTrace();
                        return false;
                    }
                }
            }
            return true;
        }
        catch( IOException e ) {
            e.printStackTrace();
            return false;
        }
    }
}
