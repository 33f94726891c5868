/*
 * Links a menu to a content page by storing the page ID and resolving the Page through PageFactory
 * on each call. Title, synopsis, description, URL and encryption therefore all come from the
 * current page. Only the navigable flag is owned here, and setNavigable persists it through
 * MenuFactory, which also invalidates the cached copy. Equality and hashing rest on the link ID.
 */
package com.velsanor.cms.menu;

import com.velsanor.cms.Linkable;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;

import java.util.HashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

/**
 * <p>Represents a link to a local content page.</p>
 */
public class LocalLink implements Link, Linkable, CachedItem {
	private static final long serialVersionUID = -3295471371336681061L;
	static public final String LINK_ID = "linkId";
	static public final String PAGE = "page";
	static public final String NAVIGABLE = "navigable";
	
	private Number linkId = null;
	private Boolean navigable = null;
	private Number page = null;
	
	public boolean equals(Object ob) {
		if( ob == null ) { return false; }
		if( ob == this ) { return true; }
		if( !getClass().getName().equals(ob.getClass().getName()) ) { return false; }
		LocalLink other = (LocalLink)ob;
		
		return ( getLinkId() == other.getLinkId() );
	}
	
	public Translator<String> getDescription() throws PersistenceException {
		return getPage().getDescription();
	}

	public long getLinkId() {
		return linkId.longValue();
	}

	public String getLocalUrl() {
		try {
			return getPage().getLocalUrl();
		} catch( PersistenceException e ) {
			// A lookup failure yields null instead of propagating, since this method declares no
			// checked exception.
			return null;
		}
	}

	/**
	 * @return the content page to which this page link points
	 */
	public Page getPage() throws PersistenceException {
		// Requires a page ID. getPageId is the variant that reports -1 when none is set.
		return PageFactory.getInstance().getPage(page.longValue());
	}
	
	/**
	 * @return the page ID to which this link points
	 */
	public long getPageId() {
		if( page == null ) { return (-1L); }
		return page.longValue();
	}
	
	public int getReferenceCount() throws PersistenceException {
		return MenuFactory.getInstance().getReferenceCount(this);
	}
	
	public Translator<String> getSynopsis() throws PersistenceException {
		return getPage().getSynopsis();
	}

	public Translator<String> getTitle() throws PersistenceException {
		return getPage().getShortTitle();
	}

	public String getUrl() throws PersistenceException {
		return getPage().getLocalUrl();
	}
	
	public int hashCode() {
		return linkId.hashCode();
	}
	
	public void invalidate() {
		nextSync = (System.currentTimeMillis() + 3000L);
	}
	
	public boolean isEncrypted() {
		try {
			return getPage().isEncrypted();
		} catch( PersistenceException e ) {
			// A page that cannot be loaded is treated as unencrypted.
			return false;
		}
	}
	
	public boolean isFolder() {
		return false;
	}

	public boolean isLocal() {
		return true;
	}

	public boolean isNavigable() {
		// Null counts as not navigable.
		return (navigable != null && navigable);
	}
	
    private transient long nextSync = (-1L);
    
    public boolean isValidForCache() {
        if( nextSync == (-1L) ) {
            Simplicis self = Simplicis.getInstance();
            
            // The expiry is set lazily to now plus the database refresh interval, and invalidate
            // shortens it to three seconds from the call.
            nextSync = (System.currentTimeMillis() + self.getNextDatabaseRefresh());
        }
        return (nextSync > System.currentTimeMillis());
    }

	public void setNavigable(Transaction xaction, boolean nav) throws PersistenceException {
		// The map carries the ID and page along with the new flag, so the update sees the link's
		// full stored state.
		HashMap<String,Object> data = new HashMap<String,Object>();
		
		navigable = new Boolean(nav);
		data.put(LINK_ID, linkId);
		data.put(PAGE, page);
		data.put(NAVIGABLE, navigable);
		MenuFactory.getInstance().update(xaction, this, data);
	}

	public String toString() {
		try {
			return ("-> " + getPage().getName());
		} catch( PersistenceException e ) {
			// If the page cannot be loaded, the raw page ID is shown in place of its name.
			return ("-> " + page);
		}
	}
}
