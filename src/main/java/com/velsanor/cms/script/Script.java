package com.velsanor.cms.script;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.security.auth.Principal;

import java.util.Collection;

import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * <p>
 * Models a reference to a script.
 * </p>
 */
public class Script extends ManagedContent<Script> implements Comparable<Script> {
	private static final long serialVersionUID = -1163070807469376008L;
	/** Index for description field */
	public static final String DESCRIPTION = "description";
	/** Index for key name field */
	public static final String KEY_NAME = "keyName";
	/** Index for name field */
	public static final String NAME = "name";
	/** Index for size field */
	public static final String SIZE = "size";
	/** Index for source field */
	public static final String SOURCE = "source";

	private Translator<String>		description    = null;
	private String			keyName        = null;
	private String			name           = null;
	private Number			size           = null;

	/**
	 * {@inheritDoc}
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Script script) {
		// A null argument sorts before this script. Otherwise scripts order by application, then
		// by name, then by the inherited comparison.
		if( script == null ) {
			return 1;
		}
		if( script == this ) { 
			return 0;
		}
		if( getApplication().equals(script.getApplication()) ) {
			// Both names must be non-null here, or this throws NullPointerException.
			int x = name.compareTo(script.name);

			if( x != 0 ) {
				return x;
			}
			return super.compareTo(script);
		}
		return getApplication().compareTo(script.getApplication());
	}

	/**
	 * Only synchronizes the script with the file system if the file system 
	 * is older than the database.
	 * @see #compile(boolean)
	 * @return <code>true</code> if the script was saved to the file system
	 * @throws PersistenceException the cache could not be persisted correctly
	 */
	public boolean compile() throws PersistenceException {
		return compile(false);
	}
	
	/**
	 * Compiles this script to the file system for immediate access by the app server.
	 * This method checks the file modification date and does not re-compile
	 * anything unless the modification date in the DB is newer than then file time.
	 * @param force forces the compile operation
	 * @return <code>true</code> if the script was saved to the file system
	 * @throws PersistenceException the cache could not be persisted correctly
	 */
	public boolean compile(boolean force) throws PersistenceException {
		String fname = isCurrent() ? getDefaultFileName() : Simplicis.getInstance().getDocumentRoot() + ScriptFactory.getInstance().getLocation(getContentId(), getVersionNumber());
		
		java.io.File file = new java.io.File(fname);
		
		// A script whose file does not exist is always written, whatever force says.
		if( file.exists() ) {
			// An expired script with an existing file is rewritten on every call, even without
			// force.
			if( getState().equals(ContentState.EXPIRED) ) {
				ScriptFactory.getInstance().cacheFile(this, fname, getState(), getSource());
				return true;
			}
			else if( !force ) {
				// A file at least as new as the database copy is left alone. For example, a file
				// time of 5000 ms against a last modified time of 4000 ms skips the write.
				if( file.lastModified() >= this.getLastModified() ) {
					return false;
				}
				if( getState().equals(ContentState.EXPIRED) ) {
					return false;
				}
			}
		}
		ScriptFactory.getInstance().cacheFile(this, fname, getState(), getSource());

		return true;
	}	
	
	public void expire(Transaction xaction, Principal agent, long date) throws PersistenceException {
		ScriptFactory.getInstance().expire(xaction, agent, this, date);
	}
	
	public void flatten(Transaction xaction, Principal agent) throws PersistenceException {
		ScriptFactory.getInstance().flatten(xaction, agent, this);
	}
	/**
	 * Provides the location of the default version of the resource as a fully
	 * qualified file name on the app server's file system.
	 * @return the location of the default version of the resource on the app servers
	 * file system
	 */
	public String getDefaultFileName() {
		return Simplicis.getInstance().getDocumentRoot() + getDefaultLocalUrl();
	}

	/**
	 * Provides the default local (context only) URL for the resource. 
	 * @return the default local (context only) URL for the resource
	 */
	public String getDefaultLocalUrl() {
		return ScriptFactory.getInstance().getLocation(getContentId());
	}

	/**
	 * Retrieves the description for this script.
	 * @return the description for this script
	 */
	public Translator<String> getDescription() {
		return description;
	}
	
	public String getDisplayName() {
		return name;
	}
	
	@Override
	public ManagedContent<Script> getFirstVersion() throws PersistenceException {
		// This takes whatever the collection yields first, not the lowest version number. An empty
		// collection throws NoSuchElementException.
		return getVersions().iterator().next();
	}
	
	@Override
	public ManagedContent<Script> getLastVersion() throws PersistenceException {
		// This returns null when there are no versions. On equal version numbers, the first one
		// met is kept.
		Script last = null;
		
		for( Script v : getVersions() ) {
			if( last == null ) {
				last = v;
			}
			else if( v.getVersionNumber() > last.getVersionNumber() ) {
				last = v;
			}
		}
		return last;
	}
	
	/**
	 * Provides the key name if this script is specifying a key to retrieve 
	 * a script from.
	 * @return The Key name used to retrieve script from
	 */
	public String getKeyName() {
		return keyName;
	}
	/**
	 * Provides the fully qualified file name for this script on the app server's
	 * file system.
	 * @return the fully qualified file name for the script on the app server's
	 * file system
	 */
	public String getFileName() {
		return Simplicis.getInstance().getDocumentRoot() + getLocalUrl();
	}
	
	/**
	 * Provides the local (context only) URL for the resource. This URL will be
	 * different depending on whether you are currently loading the current
	 * version of this resource or an expired version of this resource.
	 * @return the local (context only) URL for the resource
	 */
	public String getLocalUrl() {
	    try {
            if( isCurrent() ) {
                return getDefaultLocalUrl();
            }
            return ScriptFactory.getInstance().getLocation(getContentId(), getVersionNumber());
        } catch (PersistenceException e) {
            System.err.println("The error that follows may cause wrong versions of the script to show up.");
            e.printStackTrace();
            return getDefaultLocalUrl();
        }
	}
	/**
	 * Retrieves the base script name. 
	 * @return the base script name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Provides the size of the script as a integer.
	 * @return the size in bytes of the script
	 */
	public int getSize() {
		// This throws NullPointerException if size was never set, and intValue narrows values
		// beyond int range.
		return size.intValue();
	}
	
	/**
	 * Provides the size of the script as a text string formatted for 
	 * display in HTML.
	 * @return a text string formatted for display in HTML indicating the 
	 * size of the script
	 */
	public String getSizeString() {
		return Simplicis.getSizeString(getSize());
	}
	
	/**
	 * Provides the source code of the script.
	 * @return The source code for the script
	 * @throws PersistenceException The content could not be loaded
	 */
	public String getSource() throws PersistenceException {
		return ScriptFactory.getInstance().getContent(this);
	}
	
	@Override
	public Class<?> getTypeClass() {
		return Script.class;
	}
	
	@Override
	public String getTypeId() {
		return "";
	}
	
	@Override
	public Collection<Script> getVersions() throws PersistenceException {
		return ScriptFactory.getInstance().getVersions(getContentId());
	}
	
	@Override
	protected ManagedContent<Script> modify(Transaction xaction, Principal agent, Memento<Script> memento) throws PersistenceException {
		// A new script is built from the memento's state through the factory instead of changing
		// this object.
		return ScriptFactory.getInstance().create(xaction, agent, memento.getState());
	}
	
	public void remove(Transaction xaction, Principal agent, long date) throws PersistenceException {
		ScriptFactory.getInstance().remove(xaction, agent, this, date);
	}
	
	public void removeVersion(Transaction xaction, Principal agent, long date) throws PersistenceException {
		ScriptFactory.getInstance().removeVersion(xaction, agent, this, date, true);
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}
}
