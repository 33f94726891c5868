/*
 * Upgrades the core CMS component: it names six other components it depends on, each paired with
 * an integer, points to its user-interface archive, and runs the upgrade chain. When no build is
 * installed, upgrade first runs the pre-component upgrades through Upgrader and only then hands
 * over to the inherited upgrade. saveVersion writes the version string and the separate version
 * fields into the application's stored state inside a persistence transaction.
 */
package com.velsanor.cms.upgrade.cms;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.install.Installer;
import com.velsanor.cms.upgrade.ComponentUpgrade;
import com.velsanor.cms.upgrade.UpgradeException;
import com.velsanor.cms.upgrade.Upgrader;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Performs upgrades associated with a change in the build version of Simplicis CMS
 */
public class CMSUpgrade extends ComponentUpgrade {
    static private final Logger logger = Logger.getLogger(CMSUpgrade.class);

    @Override
    public Map<String, Integer> getDependencies() {
        // A new map is built on each call, so a caller that changes the result does not affect
        // later calls.
        HashMap<String,Integer> dep = new HashMap<String,Integer>();

        dep.put("simplicis-promotions", 78);
        dep.put("simplicis-campaigns", 141);
        dep.put("simplicis-markup", 23);
        dep.put("simplicis-geocode", 53);
        dep.put("simplicis-search", 31);
        dep.put("simplicis-aggregate", 53);
        return dep;
    }

    @Override
    public String getUserInterface() {
        return "/simplicis-cms.zip";
    }

    @Override
    public boolean upgrade(int current, int installed) throws UpgradeException {
        logger.debug("enter - upgrade(int,int)");
        try {
            // An installed build of 0 means nothing is installed yet; Upgrader.upgrade() must then
            // succeed before the inherited upgrade runs, and a false result stops the upgrade with
            // UpgradeException.
            if( installed == 0 ) {
                logger.info("No installed build version; need to install pre-component upgrades.");
                if( !Upgrader.upgrade() ) {
                    throw new UpgradeException("Unable to complete pre-component upgrade due to previous errors.");
                }
                logger.debug("Pre-component upgrades complete.");
            }
            return super.upgrade(current, installed);
        }
        finally {
            logger.debug("exit - upgrade(int, int)");
        }
    }

    public void saveVersion() {
        logger.debug("enter - saveVersion()");
        try {
            // For example, a BUILD_VERSION of 1213 gives the string 3.4.3.1213, which is stored as
            // the lastUpgrade property.
            String v = "3.4.3." + Installer.BUILD_VERSION;
            logger.info("New Simplicis version is: " + v);

            Application app = ApplicationFactory.getInstance().getApplication(Simplicis.SIMPLICIS_ID);
            Map<String,Object> state = new HashMap<String,Object>();
            Map<String,Object> props = new HashMap<String,Object>();
            Transaction xaction = Transaction.getInstance();

            // Existing properties are copied first so that only lastUpgrade is replaced and every
            // other property is kept.
            props.putAll(app.getProperties());
            props.put("lastUpgrade", v);
            state.put("properties", new AttributeMap(props));
            state.put("lastModified", System.currentTimeMillis());
            // lastModified gets the current time, while timestamp carries the application's
            // previous modification time, read before the update.
            state.put("timestamp", app.getLastModified());
            state.put("majorVersion", "3");
            state.put("minorVersion", "4");
            state.put("subminorVersion", "3");
            state.put("buildVersion", Installer.BUILD_VERSION);

            xaction = Transaction.getInstance();
            // A PersistenceException is printed and rethrown, so saveVersion does not return
            // normally when the update was not stored.
            try {
                app.update(xaction, null, state);
                xaction.commit();
            }
            catch ( PersistenceException e ) {
                e.printStackTrace();
                throw new RuntimeException("Unable to save Simplicis version: " + e.getMessage(), e);
            }
            finally {
                xaction.rollback();
            }
        }
        finally {
            logger.debug("exit - saveVersion()");
        }
    }
}
