package com.velsanor.cms.style;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * A stylesheet is a versioned resource belonging to a theme.
 * 
 */
public class Stylesheet extends ManagedContent<Stylesheet> implements Comparable<Stylesheet> {
	private static final long serialVersionUID = 2553667587487957608L;
	
	/**
	 * Each constant equals either a field name in this class or a key in the state map that copy()
	 * builds.
	 */
	public static final String DESCRIPTION  = "description";
    public static final String KEY_NAME     = "keyName";
    public static final String NAME         = "name";
    public static final String SIZE         = "size";
    public static final String SOURCE       = "source";
    public static final String THEME        = "theme";

	private Translator<String> description = null;
	private String keyName = null;
	private String name = null;
	private Number size = null;
	private Number theme = null;
	
	/**
	 * Checks to see if this version of the stylesheet has been compiled into the server and does so 
	 * if it needs to be. True is returned when a compilation has been made. False is returned if 
	 * there was no compilation because one was already there.
	 * @return true if compilation was required and made
	 * @throws PersistenceException could not access persistence store to perform this operation.
	 */
	public boolean compile() throws PersistenceException {
	    // The file is written when a file exists and the stylesheet is expired, or when the file
	    // is missing or older than either this version or its theme. An expired stylesheet with no
	    // file gets none.
	    String fname = Simplicis.getInstance().getDocumentRoot() + (isCurrent() ? getDefaultLocalUrl() : StylesheetFactory.getInstance().getLocation(getContentId(), getVersionNumber()));
	    File file = new File(fname);
	    
	    if( file.exists() ) {
            // This is checked before the timestamps, so an expired stylesheet always overwrites an
            // existing file, whatever its age.
            if( getState().equals(ContentState.EXPIRED) ) {
                StylesheetFactory.getInstance().cacheFile(this, fname, getState(), StylesheetFactory.getInstance().getContent(this));
                return true;
            }
	        Theme t = getTheme();

	        // The file is kept only if it is at least as new as both this version and its theme,
	        // so a theme change alone forces a rewrite.
	        if( file.lastModified() >= getLastModified() ) {
	            // With no theme, only this stylesheet's own time decides.
	            if( t == null || file.lastModified() >= t.getLastModified() ) {
	                return false;
	            }
	        }
	    }
        else if( getState().equals(ContentState.EXPIRED) ) {
            // Nothing is written for an expired stylesheet that has no file yet.
            return false;
        }
	    StylesheetFactory.getInstance().cacheFile(this, fname, getState(), StylesheetFactory.getInstance().getContent(this));
	    return true;
	}
	
	/**
	 * Copies this version of the stylesheet
	 * @param xaction a transaction opened on the data store
	 * @param agent the agent doing the copying
	 * @param targetTheme the version of the theme to which this stylesheet is being copied
	 * @param newName the name of the cloned stylesheet; a "Copy of" name is generated if it matches an existing stylesheet
	 * @return the clone version of this stylesheet
	 * @throws PersistenceException an error occurred while cloning the stylesheet
	 */
	public Stylesheet copy(Transaction xaction, Principal agent, Theme targetTheme, String newName) throws PersistenceException {
		Memento<Stylesheet> memento = new Memento<Stylesheet>(this);
		Map<String,Object> state = new HashMap<String,Object>();
		Application app = targetTheme.getApplication();
        Stylesheet style;
		
		// A null name falls back to this stylesheet's display name. That name collides whenever
		// the target application already has a stylesheet with it.
		if( newName == null ) {
		    newName = getDisplayName();
		}
		style = StylesheetFactory.getInstance().getStylesheet(app, newName);
		if( style != null ) {
		    // Candidates run "Copy of X", then "Copy of X (1)", "Copy of X (2)" and so on. The
		    // first one not found in the target application is taken.
		    String tmp = "Copy of " + newName;
		    int x = 1;
		    
		    style = StylesheetFactory.getInstance().getStylesheet(app, tmp);
		    while( style != null ) {
		        tmp = "Copy of " + newName + " (" + (x++) + ")";
                style = StylesheetFactory.getInstance().getStylesheet(app, tmp);
		    }
		    newName = tmp;
		}
		// These are the overrides for the copy: target application and theme, the chosen name with
		// its derived key name, and shared set to false.
		state.put("application", app.getApplicationId());
        state.put(Stylesheet.NAME, newName);
        state.put(Stylesheet.KEY_NAME, StylesheetFactory.getInstance().getKeyName(newName));
		state.put(Stylesheet.THEME, targetTheme.getThemeId());
		state.put("shared", false);
		// getName() returns a Translator here, so its string form goes into the note, followed by
		// this content id and version id.
		state.put("versionNotes", "Copy of " + getName() + " (" + getContentId() + "/" + getVersionId() + ")");
		memento.save(state);
		state = memento.getState();
		// The source's approval, creation and version identity entries are dropped from the state,
		// so create() does not receive them.
		state.remove("approved");
		state.remove("approvedBy");
		state.remove("created");
		state.remove("createdBy");
		state.remove("contentId");
		state.remove("versionId");
		state.remove("versionNumber");
		// Metadata and source are added directly. If the source cannot be loaded, the error
		// is thrown and no copy is created.
		state.put("metaData", getMetaData());
		state.put(Stylesheet.SOURCE, StylesheetFactory.getInstance().getContent(this));
		style = StylesheetFactory.getInstance().create(xaction, agent, state);
		return style;
	}

	/**
	 * Expires this stylesheet at the specified timestamp
	 * @param xaction a transaction open to the data store
	 * @param agent the agent expiring the stylesheet
	 * @param ts the time at which the stylesheet is to expire
	 * @throws PersistenceException an error occurred while expiring this stylesheet
	 */
	public void expire(Transaction xaction,Principal agent, long ts) throws PersistenceException {
		StylesheetFactory.getInstance().expire(xaction, agent, this, ts);
	}
	
	/**
	 * Flattens the versions of this stylesheet.
	 * @param xaction a transaction open to the data store
	 * @param agent the agent flattening the versions
	 * @throws PersistenceException an error occurred while flattening this stylesheet
	 */
	public void flatten(Transaction xaction, Principal agent) throws PersistenceException {
		StylesheetFactory.getInstance().flatten(xaction, agent, this);
	}
	
	/**
	* Returns the name of the file mapped to the current version of this stylesheet.
	* @return the file name of this stylesheet
	*/
	public String getDefaultFileName() {
		return Simplicis.getInstance().getDocumentRoot() + getDefaultLocalUrl();
	}
	
	/**
	* Provides the canonical URL path to this stylesheet handling the current version.
	* @return the canonical URL path for this stylesheet
	*/
	public String getDefaultLocalUrl() {
		return StylesheetFactory.getInstance().getLocation(getContentId());
	}

	/**
	 * Identifies the explanation for this stylesheet in the locales of the application.
	 * @return the explanation for this stylesheet
	 */
	public Translator<String> getDescription() {
		return this.description;
	}
	
	/**
	* Returns the name of this stylesheet.
	* @return the name of this stylesheet
	*/
	public String getDisplayName() {
		return name;
	}
	
	/**
	 * Locates the version of a stylesheet with the earliest version number among all versions of the 
	 * stylesheet. Unlike traditional versioning information, these versions can be out of order so 
	 * it is important to use this method rather than looking at version id.
	 * @return the version of the stylesheet with the earliest version number
	 * @throws PersistenceException an error occurred while identifying the version
	 */
	@Override
	public ManagedContent<Stylesheet> getFirstVersion() throws PersistenceException {
		// This returns null when there are no versions. When version numbers are equal, the first
		// one iterated wins.
		Stylesheet first = null;
		
		for( Stylesheet v : getVersions() ) {
		    if( first == null ) {
		        first = v;
		    }
		    else if( v.getVersionNumber() < first.getVersionNumber() ) {
		        first = v;
		    }
		}
		return first;
	}

	/**
	 * Locates the version of the stylesheet with the latest version number among all versions of the 
	 * stylesheet. Unlike traditional versioning information, these versions can be out of order so 
	 * it is important to use this method rather than looking at version id.
	 * @return the version of the stylesheet with the latest version number
	 * @throws PersistenceException an error occured while identifying the version
	 */
	@Override
	public ManagedContent<Stylesheet> getLastVersion() throws PersistenceException {
		// This returns null when there are no versions. Ties keep the first one iterated.
		Stylesheet last = null;
		
		for( Stylesheet v : getVersions() ) {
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
	 * This is the identifying key name in the database for this stylesheet within a given theme.
	 * @return the identifying key name for this stylesheet
	 */
	public String getKeyName() {
		return keyName;
	}
	
	/**
	 * Returns the name of the file mapped to this stylesheet. If the current version is being requested, 
	 * the current path is returned. If a specific version is being requested, the file returned is
	 * the one purely mapped to this version.
	 * @return the file name of this stylesheet
	 */
	public String getFileName() {
		return Simplicis.getInstance().getDocumentRoot() + getLocalUrl();
	}
	
	/**
	 * Returns the canonical URL path to this stylesheet. If the current version is being accessed,
	 * this fetches the current name of the stylesheet. If an archived version is being accessed,
	 * the returned URL can be used to access the archived version.
	 * @return the canonical URL path for this stylesheet
	 * @see #getRemoteUrl()
	 */
	public String getLocalUrl() {
		try {
			// The current version maps to a location by content id alone. Other versions get a
			// location that also carries the version number.
			if( isCurrent() ) {
				return getDefaultLocalUrl();
			}
			return StylesheetFactory.getInstance().getLocation(getContentId(), getVersionNumber());
		}
		catch( PersistenceException e ) {
			// On failure the current-version location is returned, so an archived version can
			// resolve to the current file.
			System.err.println("The error that follows may cause wrong versions of the stylesheet to show up.");
			e.printStackTrace();
			return getDefaultLocalUrl();			
		}
	}

    private transient Translator<String> backwardsName = null;

	/**
	 * Provides the name of the stylesheet as a translation in the default locale.
	 * @return a translations of the name for this stylesheet
	 */
	public Translator<String> getName() {
	    // The Translator is built lazily from the raw name in the default locale. It is transient,
	    // so a deserialized copy rebuilds it.
	    if( backwardsName == null ) {
	        backwardsName = new Translator<String>(Simplicis.getInstance().getDefaultLocale(), name);
	    }
		return backwardsName;
	}
	
	/**
	 * Identifies the published version of this stylesheet.
	 * @return the published version of this stylesheet
	 * @throws PersistenceException an error occurred while identifying the published version
	 */
	@Override
	public Stylesheet getPublishedVersion() throws PersistenceException {
		return StylesheetFactory.getInstance().getPublishedVersion(this);
	}

	/**
	 * Builds the complete URL to this stylesheet from the base URL of the default application
	 * and the local URL of this stylesheet.
	 * 
	 * @return the complete URL (including the server base) to this stylesheet
	 * @throws PersistenceException an error occurred while defining the URL	 
	 * @see #getLocalUrl()
	 */
	public String getRemoteUrl() throws PersistenceException {
		// The base URL always comes from the default application, not the theme's, and
		// isEncrypted() chooses its variant.
		Application app = Simplicis.getInstance().getDefaultApplication();
		StringBuffer tmp = new StringBuffer();
		
		tmp.append(app.getBaseUrl(isEncrypted()));
		tmp.append(getLocalUrl());
		return tmp.toString();
	}

	/**
	 * This is the size of the stylesheet in bytes.
	 * @return the size of the stylesheet in bytes
	 */
	public int getSize() {
		// This unboxes the stored size, so an unset size throws NullPointerException.
		return size.intValue();
	}
	
	/**
	 * Returns the size of this stylesheet as reported by <code>getSize()</code> in readable form. 
	 * @return the size of this stylesheet
	 */
	public String getSizeString() {
		return Simplicis.getSizeString(getSize());
	}
	
	/**
	 * Retrieves the source code for this stylesheet
	 * @return the source code for this stylesheet, or an empty string if it could not be loaded
	 */
	public String getSource() {
		// An empty string stands for a load failure as well as for empty source.
		try {
			return StylesheetFactory.getInstance().getContent(this);
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * This is the unique identifier for this stylesheet.
	 * @return the unique identifier for this stylesheet
	 */
	public long getStylesheetId() {
		return getContentId();
	}
	
	/**
	 * This identifies the theme to which this style sheet refers.
	 * @return the theme in which this style sheet occurs
	 * @throws PersistenceException an error occurred while attempting to locate the theme
	 */
	public Theme getTheme() throws PersistenceException {
		return (theme == null ? null : ThemeFactory.getInstance().getTheme(theme.longValue()));
	}

	/**
	 * Identifies the class of objects from the type management framework that this object is identified with.
	 * @see com.velsanor.cms.content.ManagedContent#getTypeClass()
	 */
	@Override
	public Class<?> getTypeClass() {
		return Stylesheet.class;
	}

	/**
	 * Stylesheets do not have a type id associated with them.
	 * @see com.velsanor.cms.content.ManagedContent#getTypeId()
	 */
	@Override
	public String getTypeId() {
		return "";
	}

	/**
	 * A version is a stored revision of a stylesheet. Version numbers are inherently out of order, so
	 * you must use <code>getVersionNumber()</code> to identify the natural order of the versions.
	 * @return all versions derivative of the same family to which this stylesheet belongs
	 * @throws PersistenceException an error occurred while accessing the stylesheet
	 */
	@Override
	public Collection<Stylesheet> getVersions() throws PersistenceException {
		return StylesheetFactory.getInstance().getVersions(getContentId());
	}
	
	/**
	 * No stylesheets can be expired if there are any layouts associated with them.
	 * @return true if this stylesheet can be expired
	 * @throws PersistenceException an error occurred while determining associations
	 */
	@Override
	public boolean isExpireable() throws PersistenceException {
		// Any layout counted by getLayoutCount(this, false) blocks expiry, and only a count of
		// zero allows it.
		return (LayoutFactory.getInstance().getLayoutCount(this, false) < 1);
	}
	
	/**
	 * No stylesheets can be removed if there are any layouts associated with them.
	 * @return true if this stylesheet can be removed from the database of styles
	 * @throws PersistenceException an error occurred while determining associations
	 */
	@Override
	public boolean isRemoveable() throws PersistenceException {
		// This uses the same rule as isExpireable(): a single counted layout blocks removal.
		return (LayoutFactory.getInstance().getLayoutCount(this, false) < 1);
	}
	
	/**
	 * Creates a new version of this stylesheet from the state held by the memento.
	 * @param xaction an open transaction to the database
	 * @param agent the agent doing the updating
	 * @param memento a memento representing a modification to this stylesheet
	 * @return the version of the stylesheet resulting from this modification
	 * @throws PersistenceException an error occurred while carrying out the modifications
	 */
	@Override
	protected ManagedContent<Stylesheet> modify(Transaction xaction,Principal agent, Memento<Stylesheet> memento) throws PersistenceException {
		// The memento's state goes to create() rather than to an update, and the version it
		// returns is the result.
		return StylesheetFactory.getInstance().create(xaction, agent, memento.getState());
	}
	
	/**
	 * Removes this stylesheet from the data store
	 * @param xaction an open transaction to the data store
	 * @param agent the agent doing the removal
	 * @param ts the timestamp to use for the removal
	 * @throws PersistenceException an error occurred while removing the stylesheet
	 */
	public void remove(Transaction xaction,Principal agent, long ts) throws PersistenceException {
		StylesheetFactory.getInstance().remove(xaction, agent, this, ts);
	}

	/**
	 * Removes this version of the stylesheet from the data store
	 * @param xaction an open transaction to the data store
	 * @param agent the agent removing the stylesheet
	 * @param ts the timestamp for the removal
	 * @throws PersistenceException could not remove the version
	 */
	public void removeVersion(Transaction xaction,Principal agent, long ts) throws PersistenceException {
		StylesheetFactory.getInstance().removeVersion(xaction, agent, this, ts, true);
	}
	
	/**
	 * Returns a string representation of this stylesheet. The <code>toString()</code> function does 
	 * not provide stylesheet data.
	 * @return a string representation of this stylesheet
	 */
	@Override
	public String toString() {
		// This gives name and content id only, for example "main (42)". The source is not loaded
		// here.
		return name + " (" + getContentId() + ")";
	}
}
