/*
 * A persisted theme record that exposes its stored fields and looks up its colors, stylesheets,
 * layouts and references through their factories. Create, update and removal are all passed on to
 * ThemeFactory. Field values come in through the persistence layer's state maps, keyed by the
 * string constants declared here. copy builds a new state map from this theme and its colors,
 * finds a free name in the target application, and hands the map to ThemeFactory.create, copying
 * stylesheets as well if asked. Cache validity is tracked in a transient deadline that invalidate
 * moves forward.
 */
package com.velsanor.cms.style;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.reference.ReferenceFactory;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

public class Theme implements Comparable<Theme>, CachedItem, Serializable, Resource {
	private static final long serialVersionUID = 6696241675348167204L;
	/**
	 * Keys of the state maps passed to Memento and the factories; most match the field of the same
	 * name, while TIMESTAMP carries the last-modified time a caller expects when updating.
	 */
	static public final String ACTIVE = "active";
	static public final String APPLICATION = "application";
	static public final String CREATED = "created";
	static public final String CREATED_BY = "createdBy";
	static public final String DESCRIPTION = "description";
	static public final String KEY_NAME = "keyName";
	static public final String LAST_MODIFIED = "lastModified";
	static public final String LAST_MODIFIED_BY = "lastModifiedBy";
	static public final String NAME = "name";
	static public final String SHARED = "shared";
	static public final String THEME_ID = "themeId";
	static public final String TIMESTAMP = "timestamp";

	private Boolean active = null;
	private Number application = null;
	private Number created = null;
	private String createdBy = null;
	private Translator<String> description = null;
	private String keyName = null;
	private Number lastModified = null;
	private String lastModifiedBy = null;
	private String name = null;
	private Boolean shared = null;
	private Number themeId = null;
	
	public Theme() { }

	/**
	 * Orders themes by ascending numeric theme id.
	 */
	public int compareTo(Theme theme) {
		return new Long(getThemeId()).compareTo(new Long(theme.getThemeId()));
	}

	/**
	 * A null targetApplication means this theme's own application, and a null newName means its
	 * current display name.
	 */
	public Theme copy(Transaction xaction, Principal agent, Application targetApplication, String newName, boolean deepCopy) throws PersistenceException {
		ArrayList<Map<String,Object>> clist = new ArrayList<Map<String,Object>>();
		Map<String,Object> state = new HashMap<String,Object>();
		Memento<Theme> memento = new Memento<Theme>(this);
		
		if( targetApplication == null ) {
			targetApplication = getApplication();
		}
		if( newName == null ) {
			newName = getDisplayName();
		}
		// If the name is taken in the target application or by a shared theme, suffixes are tried
		// in order: for "Blue" that is "Copy of Blue", then "Copy of Blue (1)", "Copy of Blue (2)"
		// and so on until one is free.
		Theme theme = ThemeFactory.getInstance().getTheme(targetApplication, newName);
		if( theme != null ) {
			String tmp = "Copy of " + newName;
			int x = 1;
			
			theme = ThemeFactory.getInstance().getTheme(targetApplication, tmp);
			while( theme != null ) {
				tmp = "Copy of " + newName + " (" + x++ + ")";
				theme = ThemeFactory.getInstance().getTheme(targetApplication, tmp);
			}
			newName = tmp;
		}
		state.put(NAME, newName);
		// The name is saved into the memento first, so the state read back from it holds that
		// name.
		memento.save(state);
		state = memento.getState();
		// Identity and audit fields are stripped so that ThemeFactory.create assigns a new id, the
		// current time and the agent as creator and modifier.
		state.remove(CREATED);
		state.remove(CREATED_BY);
		state.remove(LAST_MODIFIED);
		state.remove(LAST_MODIFIED_BY);
		state.remove(THEME_ID);
		state.put(SHARED, false); // copied themes start out private
		// Each color's state loses its id and owning theme, so create gives it a fresh id and
		// links it to the new theme.
		for( Color color : ThemeFactory.getInstance().getColors(this) ) {
			Map<String,Object> cstate = new HashMap<String,Object>();
			Memento<Color> cm = new Memento<Color>(color);
			
			cm.save(cstate);
			cstate = cm.getState();
			cstate.remove("colorId");
			cstate.remove("theme");
			clist.add(cstate);
		}
		state.put("colors", clist);
		theme = ThemeFactory.getInstance().create(xaction, agent, state);
		// Stylesheet copies are prefixed with the new theme's id, so copying "main" into new theme
		// 42 produces "42-main".
		if( deepCopy ) {
			String stylePrefix = theme.getThemeId() + "-";
			
			for( Stylesheet style : getStylesheets() ) {
				style.copy(xaction, agent, theme, stylePrefix + style.getDisplayName());
			}
		}
		return theme;
	}
	
	@Override
	public boolean equals(Object ob) {
		if( ob == null ) {
			return false;
		}	
		if( ob == this ) {
			return true;
		}
		else if( !getClass().getName().equals(ob.getClass().getName()) ){
			return false;
		}
		Theme other = (Theme)ob;
		
		return ( other.getThemeId() == getThemeId() );
	}

	public int getActiveReferenceCount() throws PersistenceException {
		return ReferenceFactory.getInstance().getReferenceCount(this, true);
	}
	
	public Collection<Object> getActiveReferences() throws PersistenceException {
		return ReferenceFactory.getInstance().getReferences(this, true);
	}
	
	public Application getApplication() {
		// The application field holds only an id, which is resolved through ApplicationFactory on
		// every call.
		return ApplicationFactory.getInstance().getApplication(application.longValue());
	}
	
	/**
	 * Colors are keyed by name; if two share a name, the later one returned by getColors replaces
	 * the earlier.
	 */
	public Map<String,Color> getColorPalette() throws PersistenceException {
		HashMap<String,Color> colors = new HashMap<String,Color>();
		
		for( Color color : ThemeFactory.getInstance().getColors(this) ) {
			colors.put(color.getName(), color);
		}
		return colors;
	}

	public long getCreated() {
		return created.longValue();
	}

	public Principal getCreatedBy() throws PersistenceException {
		if( createdBy == null ) {
			return null;
		}
		return SecurityFactory.getInstance().getPrincipalBySystemId(createdBy);
	}
	
	public Date getCreatedDate() {
		return new Date(getCreated());
	}
	
	public Translator<String> getDescription() {
		return description;
	}

	public String getDisplayName() {
		return name;
	}

	public String getKeyName() {
		return keyName;
	}
	
	public long getLastModified() {
		return lastModified.longValue();
	}
	
	public Principal getLastModifiedBy() throws PersistenceException {
		if( lastModifiedBy == null ) {
			return null;
		}
		return SecurityFactory.getInstance().getPrincipalBySystemId(lastModifiedBy);
	}
	
	public Date getLastModifiedDate() {
		return new Date(getLastModified());
	}

	public int getLayoutCount() throws PersistenceException {
		return LayoutFactory.getInstance().getLayoutCount(this);
	}
	
	public Collection<Layout> getLayouts() throws PersistenceException {
		return LayoutFactory.getInstance().getLayouts(this);
	}
	
	/**
	 * Built on the first call from the current name and then reused; being transient, it is
	 * rebuilt after deserialization.
	 */
	private transient Translator<String> backwardsName = null;
	
	/**
	 * Wraps the plain display name in a translator for the default locale.
	 */
	public Translator<String> getName() {
		if( backwardsName == null ) {
			backwardsName = new Translator<String>(Simplicis.getInstance().getDefaultLocale(), this.name);
		}
		return backwardsName;
	}
	
	public int getReferenceCount() throws PersistenceException {
		return ReferenceFactory.getInstance().getReferenceCount(this, false);
	}
	
	public Collection<Object> getReferences() throws PersistenceException {
		return ReferenceFactory.getInstance().getReferences(this, false);
	}

	public Application getResourceApplication() {
		return getApplication();
	}

	public String getResourceClass() {
		return getClass().getName();
	}

	public String getResourceId() {
		return themeId.toString();
	}
	
	public Resource getResourceParent() {
		return null;
	}
	
	public int getStylesheetCount() throws PersistenceException {
		return StylesheetFactory.getInstance().getStylesheetCount(this);
	}
	
	public Collection<Stylesheet> getStylesheets() throws PersistenceException {
		return StylesheetFactory.getInstance().getStylesheets(this);
	}

	public long getThemeId() {
		return themeId.longValue();
	}

	/**
	 * -1 marks the hash as not yet computed; the computed value is the Long hash of the theme id.
	 */
	private transient int hashCode = -1;
	
	@Override
	public int hashCode() {
		if( hashCode == -1 ) {
			hashCode = new Long(getThemeId()).hashCode();
		}
		return hashCode;
	}
	
	/**
	 * The cached item is not expired at once: isValidForCache keeps returning true until three
	 * seconds from now.
	 */
	public void invalidate() {
		nextSync = System.currentTimeMillis() + (3000L);
	}
	
	public boolean isActive() {
		return (active != null && active.booleanValue());
	}
	
	/**
	 * Expireable only when no active references remain, while isRemoveable requires that no
	 * references of any kind remain.
	 */
	public boolean isExpireable() throws PersistenceException {
		return (getActiveReferenceCount() < 1);
	}
	
	public boolean isRemoveable() throws PersistenceException {
		return (getReferenceCount() < 1);
	}
	
	public boolean isShared() {
		return (shared != null && shared.booleanValue());
	}
	
	/**
	 * -1 means no deadline is set yet; the first isValidForCache call takes the application's next
	 * database refresh time.
	 */
	private transient long nextSync = -1L;
	
	public boolean isValidForCache() {
		if( nextSync == -1L ) {
			nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
		}
		return ( System.currentTimeMillis() < nextSync );
	}
	
	/**
	 * This is a soft delete: the factory marks the theme inactive through update, so ts must equal
	 * getLastModified or a DataIntegrityException is thrown.
	 */
	public void remove(Transaction xaction, Principal agent, long ts) throws PersistenceException {
		ThemeFactory.getInstance().remove(xaction, agent, this, ts);
	}

	@Override
	public String toString() {
		return name + " (" + themeId + ")";
	}
	
	/**
	 * The state map must carry TIMESTAMP equal to the current last-modified time; a "colors" entry
	 * replaces all existing colors.
	 */
	public void update(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
		ThemeFactory.getInstance().update(xaction, agent, this, state);
	}
}
