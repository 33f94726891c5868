package com.velsanor.cms.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;

/**
 * <p>
 * Performs all upgrades on an individual component to bring it up to the specified build.
 * </p>
 */
abstract public class ComponentUpgrade {
	/**
	 * Default connection probe, passed to every build upgrade as its test statement.
	 */
	static public class Test extends Execution {
		public String getStatement() {
			return "SELECT 1";
		}
	}
	/**
	 * Build upgrades that succeeded, kept in build order for postUpgrade. This list is never
	 * cleared, so repeated upgrade calls keep appending.
	 */
	private ArrayList<BasicUpgrade> performed = new ArrayList<BasicUpgrade>();

	/**
	 * This method may override to provide a set of other component upgrades that this upgrade
	 * depends on. If this method returns a non-empty map, then the ability to perform this
	 * upgrade will depend on having already performed an upgrade of the higher dependencies
	 * @return a non-empty map of component IDs and build numbers if this component requires any dependent components to be updated
	 */
	public Map<String,Integer> getDependencies() {
		return new HashMap<String,Integer>();
	}
	
	public String getPackage() {
		String[] parts = getClass().getName().split("\\.");
		
		if( parts == null || parts.length < 2 ) {
			return null;
		}
		StringBuffer str = new StringBuffer();
		
		for( int i=0; i<parts.length-1; i++ ) {
			if( i > 0 ) {
				str.append(".");
			}
			str.append(parts[i]);
		}
		return str.toString();
	}
	
	/**
	 * @return the execution used to test the connection before performing upgrades
	 */
	public Class<? extends Execution> getTest() {
		return Test.class;
	}
	
	/**
	 * @return the XML for the user interface to be created
	 */
	public String getUserInterface() {
		return null;
	}
	
	/**
	 * Runs the build upgrades (classes named UpgradeN in this package) between the installed
	 * and current versions of this component.
	 * @param current the current version of the component as found in the software 
	 * @param installed the current version of the component as found in the database
	 * @return true unless one of the build upgrades failed
	 * @throws UpgradeException the upgrade could not be completed
	 */
	public boolean upgrade(int current, int installed) throws UpgradeException {
		boolean ok = true;
		
		// Runs builds installed+1 through current inclusive: installed 3 and current 6 run
		// Upgrade4, Upgrade5 and Upgrade6. Nothing runs when installed is at or above current.
		for( int i=installed+1; i<=current; i++ ) {
			String cname= getPackage();
			BasicUpgrade upgrade = null;
			
			if( cname == null ) {
				cname = "Upgrade" + i;
			}
			else {
				cname += ".Upgrade" + i;
			}
			try {
				upgrade = (BasicUpgrade)Class.forName(cname).newInstance();
			}
			catch( ClassNotFoundException ignore ) { }
			catch( Exception e ) {
				e.printStackTrace();
				return false;
			}
			if( upgrade != null ) {
				ok = upgrade.upgrade(getTest());
				if( ok ) {
					performed.add(upgrade);
				}
				else {
					// Stops at the first failed build. Later builds are not attempted, and earlier
					// ones stay in performed.
					return ok;
				}
			}
		}
		return ok;
	}
	
	/**
	 * Called after the component upgrades have been executed. Runs the post-upgrade
	 * processes of every build upgrade performed by this object.
	 */
	public void postUpgrade() {
		for( BasicUpgrade upgrade : performed ) {
			try {
				upgrade.postUpgrade();
			} 
			catch( Throwable t ) {
				t.printStackTrace();
			}
		}
	}
}
