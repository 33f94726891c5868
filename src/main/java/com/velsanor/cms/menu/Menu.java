/*
 * Holds the ordered links of one menu and edits them through MenuFactory, which stores each
 * placement as a menu item. Reads go through getLinks(), which loads all links, published or not,
 * once and keeps them in a transient field. Editing methods call invalidate and clear that field
 * after saving, so the next read reloads. setLink and setLinks create or update the link records
 * first, then hand the full ordered list to MenuFactory.saveLinks, which rewrites the item
 * numbers.
 */
package com.velsanor.cms.menu;

import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.CachedItem;

/**
 * <p>A list of links that is organized hierarchically around folders.</p>
 */
public class Menu implements Comparable<Menu>, CachedItem, Serializable {
	private static final long serialVersionUID = 4139744155848444398L;
	
	static public final String LINKS = "links";
	static public final String MENU_ID = "menuId";
	static public final String NAME = "name";
	
	private Number menuId = null;
	private String name = null;
	
	public int compareTo(Menu other) {
		if( other == null ) { return 1; }
		
		// Sorts by name, and the ID breaks ties so distinct menus sharing a name stay distinct in
		// sorted sets.
		int x = name.compareTo(other.name);
		
		if( x == 0 ) {
			x = new Long(getMenuId()).compareTo(other.getMenuId());
		}
		return x;
		
	}
	
	public boolean equals(Object ob) {
		if( ob == null ) { return false; }
		if( ob == this ) { return true; }
		if( !getClass().getName().equals(ob.getClass().getName()) ) { return false; }
		Menu other = (Menu)ob;
		
		return ( getMenuId() == other.getMenuId() );
	}
	
	public Link getLink(long linkId) {
		for( Link link : getLinks() ) {
			if( linkId == link.getLinkId() ) {
				return link;
			}
		}
		return null;
	}

	transient private Collection<Link> links = null;
	
	public Collection<Link> getLinks() {
		try {
			// Only a successful load is cached. On failure the trace is printed and an empty list
			// is returned uncached, so the next call retries.
			if( links == null ) {
				links = getLinks(false);
			}
			return links;
		} catch( PersistenceException e ) {
			e.printStackTrace();
			return new ArrayList<Link>();
		}
	}
	
	public Collection<Link> getLinks(boolean activeOnly) throws PersistenceException {
		return MenuFactory.getInstance().getLinks(this, activeOnly);
	}
	
	public Collection<LocalLink> getLocalLinks() {
		ArrayList<LocalLink> list = new ArrayList<LocalLink>();
		
		for( Link link : getLinks() ) {
			// The cast relies on LocalLink being the only link class here whose isLocal is true.
			// getRemoteLinks likewise excludes local links and folders before casting to
			// ExternalLink.
			if( link.isLocal() ) {
				list.add((LocalLink)link);
			}
		}
		return list;
	}

	public long getMenuId() {
		return menuId.longValue();
	}

	public String getName() {
		return name;
	}
	
	public Collection<ExternalLink> getRemoteLinks() {
		ArrayList<ExternalLink> list = new ArrayList<ExternalLink>();
		
		for( Link link : getLinks() ) {
			if( !link.isLocal() && !link.isFolder() ) {
				list.add((ExternalLink)link);
			}
		}
		return list;
	}
	
	public int getSize() {
		return getLinks().size();
	}
	
	transient private long nextSync = (-1L);
	
	public void invalidate() {
		nextSync = (System.currentTimeMillis() + 3000L);
	}
	
	public boolean isValidForCache() {
		if( nextSync == (-1L) ) {
			Simplicis self = Simplicis.getInstance();
			
			nextSync = (System.currentTimeMillis() + self.getNextDatabaseRefresh());
		}
		return (nextSync > System.currentTimeMillis());
	}
	
	public void remove(Transaction xaction) throws PersistenceException {
		invalidate();
		MenuFactory.getInstance().remove(xaction, this);
	}

	public void removeLink(Transaction xaction, long linkId) throws PersistenceException {
		invalidate();
		for( Link link : getLinks() ) {
			// Only the first link with the ID is removed. If none matches, nothing is saved,
			// though the menu has already been invalidated.
			if( link.getLinkId() == linkId ) {
				MenuFactory.getInstance().removeLink(xaction, this, link);
				links = null;
				return;
			}
		}
		// NO-OP
	}
	
	public void removeLink(Transaction xaction, Page p) throws PersistenceException {
		invalidate();
		for( Link link : getLinks() ) {
			if( link.isLocal() ) {
				LocalLink ll = (LocalLink)link;
				long id = ll.getPageId();
				
				if( p.getContentId() == id ) {
					MenuFactory.getInstance().removeLink(xaction, this, link);
					links = null;
					return;
				}
			}
		}
	}
	
	public void setLink(Transaction xaction, Map<String,Object> state) throws PersistenceException {
		// The state must carry itemNumber, the 1-based target position, or intValue fails below. A
		// missing page entry marks the link as external.
		Number num = (Number)state.get("itemNumber");
		Number pid = (Number)state.get("page");
		boolean external = ( pid == null );
		
		invalidate();
		// No link ID means a new link, and the create call assigns an ID and writes it back into
		// state.
		if( state.get(Link.LINK_ID) == null ) {
			Link link;
			
			if( external ) {
				link = MenuFactory.getInstance().createExternalLink(xaction, state);
			}
			else {
				link = MenuFactory.getInstance().createLocalLink(xaction, state);
			}
			setLink(xaction, true, num.intValue(), link);
		}
		else {
			Number lid = (Number)state.get(Link.LINK_ID);
			Link link = MenuFactory.getInstance().getLink(lid.longValue());
			
			// An ID that matches no stored link still creates one, keeping the supplied ID.
			if( link == null ) {
				if( external ) {
					link = MenuFactory.getInstance().createExternalLink(xaction, state);
				}
				else {
					link = MenuFactory.getInstance().createLocalLink(xaction, state);
				}
			}
			if( link.isLocal() ) {
				LocalLink ll = (LocalLink)link;
				
				MenuFactory.getInstance().update(xaction, ll, state);
			}
			else if( link.isFolder() ) {
				FolderLink fl = (FolderLink)link;
				
				MenuFactory.getInstance().update(xaction, fl, state);
			}
			else {
				ExternalLink el = (ExternalLink)link;
				
				MenuFactory.getInstance().update(xaction, el, state);
			}
			setLink(xaction, true, num.intValue(), link);
		}
		invalidate();
	}
	
	public void setLink(Transaction xaction, boolean force, int num, Link link) throws PersistenceException {
		ArrayList<Link> tmp = new ArrayList<Link>();
		int ln = 1;
		
		invalidate();
		// Copies the current order without the target link, counting positions from 1 so that ln
		// matches the target's existing slot.
		for( Link l : (links == null ? getLinks(false) : links) ) {
			if( l.equals(link) ) { 
				// Without force, a link already at the requested position leaves the menu
				// untouched and nothing is saved.
				if( ln == num && !force ) {
					return;
				}
			}
			else {
				tmp.add(l);
			}
			ln++;
		}
		// Turns the 1-based position into a clamped index. With [A,B,C] and C moved to 1, tmp is
		// [A,B], num becomes 0 and the saved order is [C,A,B]. A value of 0 or less inserts first,
		// and a value past the end appends.
		if( num < 1 ) {
			num = 0;
		}
		else if( num > tmp.size() ) {
			num = tmp.size();
		}
		else {
			num--;
		}
		tmp.add(num, link);
		MenuFactory.getInstance().saveLinks(xaction, this, tmp);
		links = null;
	}
	
	public void setLinks(Transaction xaction, Collection<Map<String,Object>> list) throws PersistenceException {
		ArrayList<Link> newLinks = new ArrayList<Link>();

		invalidate();
		for( Map<String,Object> link : list ) {
			// Every entry needs a link ID. Unknown IDs are created as local or external links,
			// depending on whether a page is given.
			Number linkId = (Number)link.get(Link.LINK_ID);
			Link l = MenuFactory.getInstance().getLink(linkId.longValue());
			Number pid = (Number)link.get("page");

			if( l == null ) {
				if( pid == null ) {
					l = MenuFactory.getInstance().createExternalLink(xaction, link);
				}
				else {
					l = MenuFactory.getInstance().createLocalLink(xaction, link);
				}
			}
			else {
				if( pid == null ) {
					// Existing folders are left as they are, and external links ignore
					// setNavigable, so only local links change here.
					if( !l.isFolder() ) {
						ExternalLink el = (ExternalLink)l;
						
						el.setNavigable(xaction, (Boolean)link.get(Link.NAVIGABLE));
					}
				}
				else {
					LocalLink ll = (LocalLink)l;
					
					ll.setNavigable(xaction, (Boolean)link.get(Link.NAVIGABLE));
				}
			}
			newLinks.add(l);
		}
		MenuFactory.getInstance().saveLinks(xaction, this, newLinks);
		links = null;
	}
	
	public void update(Transaction xaction, Map<String,Object> state) throws PersistenceException {
		MenuFactory.getInstance().update(xaction, this, state);
	}
	
	public String toString() {
		return name;
	}
	
}
