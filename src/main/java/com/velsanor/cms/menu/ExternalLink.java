/*
 * Represents a menu link to an outside URL. It holds its title, synopsis and description as
 * Translator values and asks MenuFactory for its reference count. It is never a folder or local,
 * always reports itself navigable and ignores setNavigable. Cache freshness is tracked in
 * nextSync, which isValidForCache sets lazily and invalidate pulls forward.
 */
package com.velsanor.cms.menu;

import com.velsanor.cms.Simplicis;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class ExternalLink implements Link {
	private static final long serialVersionUID = -1603586584834809114L;
	
	static public final String AVAILABLE = "available";
	
	private Boolean available = null;
	private Translator<String> description = null;
	private Number linkId = null;
	private Translator<String> synopsis = null;
	private Translator<String> title = null;
	private String url = null;
	
	public boolean equals(Object ob) {
		if( ob == null ) { return false; }
		if( ob == this ) { return true; }
		if( !getClass().getName().equals(ob.getClass().getName()) ) { return false; }
		ExternalLink other = (ExternalLink)ob;
		
		// Identity is the link ID alone, and hashCode hashes the same long, so equal links share a
		// hash.
		return ( other.getLinkId() == getLinkId() );
	}

	public Translator<String> getDescription() {
		return description;
	}

	public long getLinkId() {
		return linkId.longValue();
	}

	public int getReferenceCount() throws PersistenceException {
		return MenuFactory.getInstance().getReferenceCount(this);
	}

	public Translator<String> getSynopsis() {
		return synopsis;
	}

	public Translator<String> getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int hashCode() {
		return new Long(getLinkId()).hashCode();
	}
	
	public void invalidate() {
		nextSync = (System.currentTimeMillis() + 3000L);
	}
	
	public boolean isAvailable() {
	    // A missing availability value counts as unavailable.
	    return (available != null && available);
	}

	public boolean isFolder() {
		return false;
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isNavigable() {
		return true;
	}

	/**
	 * Holds -1 until first checked. Being transient, a deserialized copy starts at 0 and so
	 * reports itself stale at once.
	 */
	private transient long nextSync = (-1L);
    
    public boolean isValidForCache() {
        if( nextSync == (-1L) ) {
            Simplicis self = Simplicis.getInstance();
            
            nextSync = (System.currentTimeMillis() + self.getNextDatabaseRefresh());
        }
        return (nextSync > System.currentTimeMillis());
    }

	public void setNavigable(Transaction xaction, boolean nav) throws PersistenceException {
		// NO-OP
	}
}
