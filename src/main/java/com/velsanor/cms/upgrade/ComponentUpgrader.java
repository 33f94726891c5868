/*
 * Installs or upgrades every listed component and records each one's build in the
 * simplicis_component table. The single instance first checks a vendor attribute in the database.
 * upgrade() then reads each component's installed build from the database and its target build,
 * installer and upgrader from a "/<component>.build" classpath resource, and checks dependencies.
 * It runs simplicis-cms first and the rest in list order, imports any returned UI XML, and runs
 * post-upgrade hooks. getInstalledVersion sets the freshInstall and postCreate flags, which the
 * later install and upgrade steps read.
 */
package com.velsanor.cms.upgrade;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.replication.XMLImporter;
import com.velsanor.cms.upgrade.cms.CMSUpgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * <p>
 * Performs installs and upgrades for all components in the Simplicis CMS system.
 * </p>
 */
public class ComponentUpgrader {
	static private final Logger logger = Logger.getLogger(ComponentUpgrader.class);
	
	/**
	 * The order of this list is the order of version lookup, dependency checking, installing or
	 * upgrading (after simplicis-cms) and post-upgrade hooks.
	 */
	static private final String[] components = new String[] { 
		"simplicis-cms", 
		"simplicis-campaigns", 
		"simplicis-syndication", 
		"simplicis-blogs", 
		"simplicis-networks", 
		"simplicis-security-builtin", 
		"simplicis-security-identity", 
		"simplicis-promotions", 
		"simplicis-geocode", 
		"simplicis-crm", 
		"simplicis-events", 
		"simplicis-messaging", 
		"simplicis-portal", 
		"simplicis-survey", 
		"simplicis-chat", 
		"simplicis-ecommerce", 
		"simplicis-markup",
		"simplicis-loyalty",
		"simplicis-search",
		"simplicis-aggregate",
	};
	
	/**
	 * Created at class initialization, so checkVelsanor queries the database as soon as the class
	 * is first used.
	 */
	static private ComponentUpgrader upgrader = new ComponentUpgrader();
	
	static public ComponentUpgrader getInstance() {
		return upgrader;
	}

	/**
	 * Target build per component, taken from its .build resource (0 when build.number is absent);
	 * filled by findUpgrade.
	 */
	HashMap<String,Integer> builds = new HashMap<String, Integer>();
	/**
	 * Build found in the database per component, where 0 means none recorded or a component table
	 * still to be created.
	 */
	HashMap<String,Integer> installed = new HashMap<String, Integer>();
	/**
	 * Installer and upgrader per component; a component may map to null or have no entry at all
	 * when its resource or class could not be loaded.
	 */
	HashMap<String,ComponentInstall> installs = new HashMap<String, ComponentInstall>();
	HashMap<String,ComponentUpgrade> upgrades = new HashMap<String, ComponentUpgrade>();


	/**
	 * freshInstall is set only when neither the component table nor the application table can be
	 * queried; it lets the isOld components be installed. postCreate marks a prior install lacking
	 * the component table, so the next recorded upgrade creates the table first.
	 */
	private boolean freshInstall = false;
	private boolean postCreate = false;
	/**
	 * Set under the lock in upgrade() so a second call returns at once instead of running the
	 * whole process again.
	 */
	private boolean started = false;
	/**
	 * True when the vendor attribute equals "1"; install and upgrade then return no UI XML, so no
	 * GUI import happens.
	 */
	private boolean velsanor = false;
	
	private ComponentUpgrader() {
		checkVelsanor();
	}
	
	static public class CheckVelsanor extends Execution {
		public String getStatement() throws SQLException {
			return "SELECT text_value FROM dsn_attribute WHERE name = 'environment.vendor.prefix' AND owner_id = '1100000000000001'";
		}
		
		public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
			HashMap<String,Object> state = new HashMap<String,Object>();
			boolean velsanor = false;
			
			results = statement.executeQuery();
			while( results.next() ) {
				String str = results.getString(1);
				
				// The first row holding "1" is enough; any other value or a null leaves the flag
				// false.
				if( str != null && str.equals("1") ) {
					velsanor = true;
					break;
				}
			}
			state.put("velsanor", velsanor);
			return state;
		}
	}
	
	/**
	 * A PersistenceException is only printed and leaves velsanor false; the rollback always runs
	 * since nothing here is written.
	 */
	private void checkVelsanor() {
		Transaction xaction = Transaction.getInstance();
		
		try {
			Map<String,Object> tmp = new HashMap<String, Object>();
			
			tmp = xaction.execute(CheckVelsanor.class, tmp);
			Boolean b = (Boolean)tmp.get("velsanor");
			
			velsanor = (b != null && b.booleanValue());
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
		}
		finally {
			xaction.rollback();
		}
	}
	
	static public class Build extends Execution {
		public String getStatement() throws SQLException {
			return "SELECT build_number FROM simplicis_component WHERE component_name = ?";
		}
		
		/**
		 * Returns the highest build recorded for the component, or 0 when it has no rows; rows 3,
		 * 7 and 5 give 7.
		 */
		public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
			HashMap<String,Object> state = new HashMap<String,Object>();
			String component = (String)params.get("component");
			int max = 0;
			
			statement.setString(1, component);
			results = statement.executeQuery();
			while( results.next() ) {
				int b = results.getInt(1);
				
				if( b > max ) {
					max = b;
				}
			}
			state.put("build", max);
			return state;
		}	
	}
	
	static public class Create extends Execution {
		/**
		 * Picks the DDL by database product name; only the MySQL form adds a unique index on
		 * component name and build number, and any other product gets an empty statement.
		 */
		public String getStatement(Connection conn) throws SQLException {
			DatabaseMetaData meta = conn.getMetaData();
			String databaseName = meta.getDatabaseProductName();
			
			System.out.println("databaseName = "+databaseName);
			
			if( databaseName.equalsIgnoreCase("Microsoft SQL Server") ) {
				return "CREATE TABLE simplicis_component ( component_name VARCHAR(100) NOT NULL, build_number INT NOT NULL, install_date BIGINT NOT NULL)";
			}
			if( databaseName.equalsIgnoreCase("mysql") ) {
				return "CREATE TABLE simplicis_component ( component_name VARCHAR(100) NOT NULL, build_number INT NOT NULL, install_date BIGINT NOT NULL, UNIQUE INDEX ( component_name, build_number ) ) ENGINE=InnoDB CHARSET=utf8";
			}
			return "";
		}
		
		public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
			statement.executeUpdate();
			return params;
		}	
	}
	
	static public class Upgrade extends Execution {
		public String getStatement() throws SQLException {
			return "INSERT INTO simplicis_component ( component_name, build_number, install_date ) VALUES ( ?, ?, ? )";
		}
		
		/**
		 * Adds one row per recorded build, stamped with the current time in milliseconds;
		 * buildNumber must be a non-null Number.
		 */
		public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
			String component = (String)params.get("component");
			Number build = (Number)params.get("buildNumber");

			statement.setString(1, component);
			statement.setInt(2, build.intValue());
			statement.setLong(3, System.currentTimeMillis());
			statement.executeUpdate();
			return params;
		}	
	}
	
	/**
	 * Three outcomes: the Build query works and its maximum is returned; it fails but the
	 * application table answers, so postCreate is set and 0 returned; or both fail, so the table
	 * is created and committed and the now-empty table is queried again, yielding 0. Other
	 * persistence failures become a RuntimeException.
	 */
	private int getInstalledVersion(String component) {
		Transaction xaction = Transaction.getInstance();

		try {
			HashMap<String,Object> criteria = new HashMap<String, Object>();
			
			criteria.put("component", component);
			
			Map<String,Object> res;
			
			try { 
				res = xaction.execute(Build.class, criteria); 
			} 
			catch( PersistenceException e ) {
				System.out.println("No component table was identified. Attempting to determine if this is an older upgrade or a new install.");
				try {
					res = xaction.execute(Exist.class, criteria);
					postCreate = true;
					return 0;
				}
				catch( PersistenceException e2 ) {
					System.out.println("This appears to be a clean install of Simplicis, installing...");
					freshInstall = true;
					// The table creation is committed on its own before the build query runs in a
					// new transaction.
					xaction.execute(Create.class, criteria);
					xaction.commit();
					xaction = Transaction.getInstance();
					res = xaction.execute(Build.class, criteria);
				}
			}
			Number build = (Number)res.get("build");

			xaction.commit();

			return build.intValue();
		}
		catch( PersistenceException e ) {
			throw new RuntimeException(e.getMessage());
		}
		finally {
			xaction.rollback();
		}
	}
	/**
	 * Performs the upgrade for all components in the system. The CMS core is upgraded first, then the remaining components in order.
	 * @throws UpgradeException the upgrade could not be completed
	 */
	public void upgrade() throws UpgradeException {
		logger.debug("enter - upgrade()");
		try {
			CMSUpgrade simplicis = null;
			
			synchronized( this ) {
				if( started ) {
					return;
				}
				started = true;
			}
			ArrayList<String> gui = new ArrayList<String>();
			
			// first find installed versions
			for( String component : components ) {
				// A failed resource read is only printed, so the component keeps no target build
				// and no installer or upgrader entry.
				installed.put(component, getInstalledVersion(component));
				try { findUpgrade(component); } catch( IOException e ) { e.printStackTrace(); }
			}
			if( logger.isDebugEnabled() ) {
				logger.debug("INSTALLED: " + installed);
			}
			// The cast requires the simplicis-cms upgrader to be a CMSUpgrade; saveVersion is
			// called on it at the end.
			simplicis = (CMSUpgrade)upgrades.get("simplicis-cms");
			
			/* first pass -- check dependencies */
			for( String component : components ) {
				ComponentUpgrade upgrade = upgrades.get(component);

				if( upgrade != null ) {
					Map<String,Integer> dependencies = upgrade.getDependencies();
					
					// Each dependency passes if either the installed build or the target build
					// reaches the required number. Example: simplicis-cms required 5, installed 3,
					// target 6 passes; target 4 throws. All checks finish before any component is
					// touched.
					for( Map.Entry<String,Integer> dep : dependencies.entrySet() ) {
						int required = dep.getValue().intValue();
						String comp = dep.getKey();
						Number check = installed.get(comp);
						
						// check to see if the currently installed version works
						if( check == null ) {
							check = 0;
						}
						if( required > check.intValue() ) { 
							// check to see if we have a current release installed that would satisfy requirements
							check = builds.get(comp);
							if( check == null || required > check.intValue() ) {
								throw new UpgradeException("Unable to complete upgrade for " + component + ". Required " + comp + " build " + required + " not installed.");
							}
						}
					}
				}
			}
			
			// do the Simplicis CMS first, everything depends on it
			upgrade("simplicis-cms", gui);
			
			// do the rest of the components
			for( String component : components ) {
				if( !component.equals("simplicis-cms") ) {
					upgrade(component, gui);
				}
			}
			// Each UI resource is imported into the Simplicis application; a failed import is
			// printed and the next one still runs.
			for( String rsc : gui ) {
				logger.info("Installing GUI components from " + rsc);
				try { 
					InputStream in = ComponentUpgrader.class.getResourceAsStream(rsc);
					XMLImporter importer = new XMLImporter();
					
					importer.pull(in, ApplicationFactory.getInstance().getApplication(Simplicis.SIMPLICIS_ID), false);
				}
				catch( PersistenceException e ) { System.err.println("Unable to upgrade UI:"); e.printStackTrace(); }
			}
			// allow all components to clean up and post-process
			for( String component : components ) {
				postUpgrade(upgrades.get(component));
			}
			logger.debug("Saving Simplicis version.");
			simplicis.saveVersion();
		}
		finally {
			logger.debug("exit - upgrade()");
		}
	}	
	
	/**
	 * Components that older installs already had; with a 0 version they are not installed unless
	 * this is a fresh install, and go straight to upgrading instead.
	 */
	private boolean isOld(String c) {
		if( c.equals("simplicis-campaigns") ) {
			return true;
		}
		if( c.equals("simplicis-promotions") ) {
			return true;
		}		
		if( c.equals("simplicis-cms") ) {
			return true;
		}
		if( c.equals("simplicis-security-builtin") ) {
			return true;
		}
		if( c.equals("simplicis-security-identity") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * A component with version 0 or none is installed when it has an installer and is new or the
	 * install is fresh; the version then becomes the installer's version. The upgrader then runs
	 * when that version is below the target build. Example: installer version 2, target 4 runs
	 * build upgrades 3 and 4.
	 */
	private void upgrade(String component, Collection<String> gui) throws UpgradeException {
		Integer installedVersion = installed.get(component);
		
		boolean didInstall = false;
		
		if( installedVersion == null || installedVersion.intValue() == 0 ) {
			ComponentInstall install = installs.get(component);
			
			if( install != null ) {
				if( freshInstall || !isOld(component) ) {
					logger.info("Installing " + component + "...");
					Number tmp = builds.get(component);
					int bv;
	
					didInstall = true;
					if( tmp == null ) {
						bv = 0;
					}
					else {
						bv = tmp.intValue();
					}
					String ui;
					try {
						ui = install(component, install, bv);
						installedVersion = install.getVersion();
						installed.put(component, installedVersion);
					}
					catch( PersistenceException e ) {
						e.printStackTrace();
						throw new UpgradeException(e.getMessage());
					}
					if( ui != null ) {
						gui.add(ui);
					}
					logger.info("Done.");
				}
			}
		}
		if( !didInstall || installedVersion != null ) {
			ComponentUpgrade upgrade = upgrades.get(component);

			if( upgrade != null ) {
				logger.debug("Attempting upgrade...");
				// Every listed component has an entry in installed from the first loop of
				// upgrade().
				int iv = installedVersion.intValue();
				Number tmp = builds.get(component);
				int bv;
				
				if( tmp == null ) {
					bv = 0;
				}
				else {
					bv = tmp.intValue();
				}
				// Equal or higher installed builds leave the component untouched.
				if( iv < bv ) {
					String ui;
					try {
						ui = upgrade(component, upgrade, iv, bv);
					}
					catch( PersistenceException e ) {
						e.printStackTrace();
						throw new UpgradeException(e.getMessage());
					}
					if( ui != null ) {
						gui.add(ui);
					}
				}
				logger.debug("Done.");
			}
		}
	}

	/**
	 * Reads key=value lines, skipping blanks, lines starting with '#' and lines with no '='; the
	 * value is everything after the first '=', so "build.number=12" gives target 12. A missing
	 * resource leaves all four maps without an entry for the component.
	 */
	private void findUpgrade(String component) throws IOException {
		InputStream in = ComponentUpgrader.class.getResourceAsStream("/" + component + ".build");
		HashMap<String,Object> config = new HashMap<String,Object>();
		
		if( in == null ) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		
		try {
		while( (line = reader.readLine()) != null ) {
			line = line.trim();
			if( line.length() < 1 || line.startsWith("#") ) {
				continue;
			}
			int idx = line.indexOf("=");
			
			if( idx == -1 ) {
				continue;
			}
			String key = line.substring(0, idx);
			String value;
			
		    if( idx == line.length()-1 ) {
		    	value = "";
		    }
		    else {
		        value = line.substring(idx+1);
		    }
		    config.put(key, value);	
		}
		}
		finally {
			reader.close();
		}
		int build;
		String str = (String)config.get("build.number");
		
		if( str != null ) {
			build = Integer.parseInt(str);
		}
		else {
			build = 0;
		}
		builds.put(component, build);
		
		str = (String)config.get("build.upgrader");
		if( str == null ) {
			upgrades.put(component, null);
		}
		else {
			// A class that cannot be loaded or created is printed and leaves no upgrader entry.
			try { upgrades.put(component, (ComponentUpgrade)Class.forName(str).newInstance()); } catch( Exception e ) { e.printStackTrace(); }
		}
		
		str = (String)config.get("build.installer");
		if( str == null ) {
			installs.put(component, null);
		}
		else {
			try { installs.put(component, (ComponentInstall)Class.forName(str).newInstance()); } catch( Exception e ) { e.printStackTrace(); }
		}
	}

	/**
	 * The installer returns its version, or 0 on failure; only a positive version is recorded in
	 * the component table, and 0 yields no UI.
	 */
	private String install(String component, ComponentInstall install, int bv) throws PersistenceException {
		Transaction xaction = Transaction.getInstance();
		int version = install.install(component, bv);

		if( version > 0 ) {
			try {
				HashMap<String,Object> criteria = new HashMap<String, Object>();
		
				criteria.put("buildNumber", version);
				criteria.put("component", component);
				xaction.execute(Upgrade.class, criteria);
				xaction.commit();
				String ui = install.getUserInterface();
				
				return (!velsanor ? ui : null);
			}
			finally {
				xaction.rollback();
			}
		}
		return null;
	}
	
	/**
	 * Throwable is caught so one component's failing hook does not stop the hooks of those after
	 * it.
	 */
	private void postUpgrade(ComponentUpgrade upgrade) {
		if( upgrade == null ) {
			return;
		}
		try {
			upgrade.postUpgrade();
		} 
		catch( Throwable t ) {
			System.err.println("An error occurred during post-upgrade:");
			t.printStackTrace();
		}
	}

	/**
	 * Serves only as a probe for whether the application table exists; rows are printed and an
	 * empty map is returned.
	 */
	static public class Exist extends Execution {
		public String getStatement() throws SQLException {
			return "SELECT application_id FROM application";
		}
		
		public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
			HashMap<String,Object> state = new HashMap<String,Object>();
			
			results = statement.executeQuery();
			while( results.next() ) {
				System.out.println("Found prior version!");
			}
			return state;
		}	
	}
	
	/**
	 * After the upgrader succeeds, the target build is recorded as installed; with postCreate set,
	 * the component table is first created and committed once, then postCreate is cleared. A
	 * failed upgrader yields null and records nothing.
	 */
	private String upgrade(String component, ComponentUpgrade upgrade, int iv, int bv) throws UpgradeException, PersistenceException {
		Transaction xaction = Transaction.getInstance();

		// The upgrader takes the target build first and the installed build second, and runs the
		// UpgradeN classes for the builds in between.
		if( upgrade.upgrade(bv, iv) ) {
			try {
				HashMap<String,Object> criteria = new HashMap<String, Object>();
		
				if( postCreate ) { // older installs lack the component table, so create it before recording the build
					xaction.execute(Create.class, criteria);
					xaction.commit();
					xaction = Transaction.getInstance();
					postCreate = false;
				}
				criteria.put("buildNumber", bv);
				criteria.put("component", component);
				xaction.execute(Upgrade.class, criteria);
				xaction.commit();
				String ui = upgrade.getUserInterface();

				return (!velsanor ? ui : null);
			}
			finally {
				xaction.rollback();
			}
		}
		return null;
	}
}
