/*
 * Represents a menu entry that groups other links by pointing, through its menu ID, to a Menu that
 * MenuFactory loads on demand. Its listings come from that menu. Its title and description are
 * built lazily in the default locale from the plain name and description, and its synopsis reuses
 * the description. It is never navigable or local, reports "/" as both URLs, and follows the same
 * nextSync cache scheme as the other links.
 */
package com.velsanor.cms.menu;

import com.velsanor.cms.Linkable;
import com.velsanor.cms.Simplicis;

import java.util.ArrayList;
import java.util.Collection;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

/**
 * Provides the ability to contain other links in a menu.
 */
public class FolderLink implements Link, Linkable, CachedItem {
	private static final long serialVersionUID = -2651137158513748694L;
	
	static public final String NAME = "name";
	
	private String description = null;
	private Number linkId = null;
	private Number menu = null;
	private String name = null;
	
	/**
	 * @return the set of links in this page folder, including links that aren't currently
	 * displayed in a menu
	 */
	public Collection<Link> getAllLinks() throws PersistenceException {
		Menu m = getMenu();
		
		// A folder with no menu ID yields a new empty list rather than null.
		if( m == null ) { return new ArrayList<Link>(); }
		return m.getLinks(false);
	}

	private transient Translator<String> mlDescription = null;
	
	public Translator<String> getDescription() throws PersistenceException {
	    // Built once per instance and not serialized, so a deserialized folder rebuilds it from
	    // the stored description.
	    if( mlDescription == null ) {
	        mlDescription = new Translator<String>(Simplicis.getInstance().getDefaultLocale(), description);
	    }
		return mlDescription;
	}

	public long getLinkId() {
		return linkId.longValue();
	}

	public Collection<Link> getLinks() throws PersistenceException {
		Menu m = getMenu();
		
		if( m == null ) { return new ArrayList<Link>(); }
		// Passing true drops local links whose page has no published version or whose published
		// version is expired. getAllLinks passes false and keeps them.
		return m.getLinks(true);
	}

	public String getLocalUrl() {
		return "/";
	}

	public Menu getMenu() throws PersistenceException {
		if( menu == null ) {
			return null;
		}
		return MenuFactory.getInstance().getMenu(menu.longValue());
	}

	public String getName() {
		return name;
	}
	
	public int getReferenceCount() throws PersistenceException {
		return MenuFactory.getInstance().getReferenceCount(this);
	}

	public String getStandardDescription() {
	    return description;
	}
	
	public Translator<String> getSynopsis() throws PersistenceException {
		return getDescription();
	}

	private transient Translator<String> title = null;
	
	public Translator<String> getTitle() throws PersistenceException {
	    if( title == null ) {
	        title = new Translator<String>(Simplicis.getInstance().getDefaultLocale(), name);
	    }
		return title;
	}

	public String getUrl() throws PersistenceException {
		return "/";
	}

	public boolean isEncrypted() {
		return false;
	}

	public boolean isFolder() {
		return true;
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isNavigable() {
		return false;
	}

    private transient long nextSync = (-1L);
    
	public void invalidate() {
		nextSync = (System.currentTimeMillis() + 3000L);
	}
	
    
    public boolean isValidForCache() {
        if( nextSync == (-1L) ) {
            Simplicis self = Simplicis.getInstance();
            
            // The first check sets the expiry to now plus the database refresh interval.
            // invalidate instead caps the remaining life at three seconds.
            nextSync = (System.currentTimeMillis() + self.getNextDatabaseRefresh());
        }
        return (nextSync > System.currentTimeMillis());
    }
}
