/*
 * Keeps one shared instance that owns five persistent stores: one for each of the three link
 * kinds, one for menu items and one for menus, each keyed by its ID field. Menus hold links only
 * through menu item rows, which tie a menu ID to a link ID and carry an item number. Listing,
 * counting references, removing and reordering therefore all work by finding items by menu or by
 * link. A link record is deleted only once no item refers to it, and the update methods route
 * state through a Memento before writing and then invalidate the cached object.
 */
package com.velsanor.cms.menu;

import com.velsanor.cms.Page;
import com.velsanor.cms.content.ManagedContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;

/**
 * A factory for managing menus, links, and menu items.
 */
public class MenuFactory {
	static private final MenuFactory factory = new MenuFactory();
	static private final Logger logger = Logger.getLogger(MenuFactory.class);
	
	static public MenuFactory getInstance() {
		return factory;
	}
	
	private PersistentFactory<ExternalLink> externalLinks = null;
	private PersistentFactory<FolderLink> folderLinks = null;
	private PersistentFactory<LocalLink> localLinks = null;
	private PersistentFactory<MenuItem> menuItems = null;
	private PersistentFactory<Menu> menus = null;

	/**
	 * Built once when the class loads, and the string arrays name each store's key field.
	 */
	private MenuFactory() {
		externalLinks = new PersistentFactory<ExternalLink>(ExternalLink.class, new String[] { "linkId" });
		folderLinks = new PersistentFactory<FolderLink>(FolderLink.class, new String[] { "linkId" });
		localLinks = new PersistentFactory<LocalLink>(LocalLink.class, new String[] { "linkId" });
		menuItems = new PersistentFactory<MenuItem>(MenuItem.class, new String[] { "menuItemId" });
		menus = new PersistentFactory<Menu>(Menu.class, new String[] { "menuId" });
	}
	
	
	ExternalLink createExternalLink(Transaction xaction, Map<String,Object> state) throws PersistenceException {
		Number linkId = (Number)state.get(Link.LINK_ID);
		
		if( linkId == null ) {
			// All three link create methods draw new IDs from the local link store's key sequence,
			// while getLink searches the local, external and folder stores for a given ID.
			linkId = localLinks.getNewKeyValue();
			state.put(Link.LINK_ID, linkId);
		}
		return externalLinks.create(xaction, state);
	}

	FolderLink createFolderLink(Transaction xaction, Map<String,Object> state) throws PersistenceException {
		Number linkId = (Number)state.get(Link.LINK_ID);
		
		if( linkId == null ) {
			linkId = localLinks.getNewKeyValue();
			state.put(Link.LINK_ID, linkId);
		}
		return folderLinks.create(xaction, state);
	}

	LocalLink createLocalLink(Transaction xaction, Map<String,Object> state) throws PersistenceException {
		Number linkId = (Number)state.get(Link.LINK_ID);
		
		if( linkId == null ) {
			linkId = localLinks.getNewKeyValue();
			state.put(Link.LINK_ID, linkId);
		}
		return localLinks.create(xaction, state);
	}

	public Menu createMenu(Transaction xaction, Map<String,Object> state) throws PersistenceException {
		Number id = (Number)state.get(Menu.MENU_ID);
		
		if( id == null ) {
			id = menus.getNewKeyValue();
			state.put(Menu.MENU_ID, id);
		}
		return menus.create(xaction, state);
	}
	
	public Link getLink(long linkId) throws PersistenceException {
		// Tries the local store first, then external, then folder, and returns null if none holds
		// the ID.
		Link link = localLinks.get(Link.LINK_ID, linkId);
		
		if( link == null ) {
			link = externalLinks.get(Link.LINK_ID, linkId);
			if( link == null ) {
				link = folderLinks.get(Link.LINK_ID, linkId);
			}
		}
		return link;
	}
	
	public List<Link> getLinks(Menu menu) throws PersistenceException {
		return getLinks(menu, true);
	}
	
	public List<Link> getLinks(Menu menu, boolean activeOnly) throws PersistenceException {
		// Items are gathered in a TreeSet, so they are iterated in MenuItem's natural order, and
		// items that compare as equal are kept once.
		TreeSet<MenuItem> items = new TreeSet<MenuItem>();
		ArrayList<Link> links = new ArrayList<Link>();
		
		items.addAll(menuItems.find("menu", menu.getMenuId()));
		for( MenuItem item : items ) {
			Link l = item.getLink();
			
			// Items whose link can no longer be found are skipped rather than returned as null.
			if( l == null ) {
				continue;
			}
			// Only local links are filtered, so external links and folders pass even when
			// activeOnly is set. A page with no published version, or one whose published version
			// is EXPIRED, hides its link.
			if( activeOnly && l.isLocal() ) {
				if( activeOnly ) {
					Page p = ((LocalLink)l).getPage();
					Page publishedVersion = p.getPublishedVersion();
					
					if( publishedVersion == null ) {
						continue;
					}
					else if( publishedVersion.getState() == ManagedContent.ContentState.EXPIRED ) {
						continue;
					}
				}
			}
			links.add(l);
		}
		return links;
	}
	
	public Menu getMenu(long menuId) throws PersistenceException {
		return menus.get(Menu.MENU_ID, menuId);
	}
	
	public Collection<Menu> getMenus(Page page) throws PersistenceException {
		// A menu reached through several links or items appears once, because the set orders menus
		// by name and then ID.
		TreeSet<Menu> matches = new TreeSet<Menu>();
		
		for( LocalLink link : localLinks.find(LocalLink.PAGE, page.getContentId()) ) {
			for( MenuItem item : menuItems.find("link", link.getLinkId()) ) {
				matches.add(item.getMenu());
			}
		}
		return matches;
	}

	public int getReferenceCount(Link link) throws PersistenceException {
		return (int)menuItems.count("link", link.getLinkId());
	}
	
	public int getLinkCount(Page page) throws PersistenceException {
		return (int)localLinks.count(LocalLink.PAGE, page.getContentId());
	}

	void remove(Transaction xaction, Menu menu) throws PersistenceException {
		ArrayList<MenuItem> orphans = new ArrayList<MenuItem>();
		boolean linked = false;
		
		// Each linked item goes through removeLink, which may also delete the link record once
		// nothing else refers to it.
		for( MenuItem item : menuItems.find("menu", menu.getMenuId()) ) {
			Link l = item.getLink();
			
			if( l == null ) {
				orphans.add(item);
			}
			else {
				removeLink(xaction, menu, l);
				linked = true;
			}
		}
		// removeLink already deleted the items without a link.
		if( !linked ) {
			for( MenuItem item : orphans ) {
				menuItems.remove(xaction, item);
			}
		}
		menus.remove(xaction, menu);
	}
	
	void removeLink(Transaction xaction, Menu menu, Link link) throws PersistenceException {
		// Read outside the transaction, the count still holds the items removed here.
		int refs = getReferenceCount(link);
		
		for( MenuItem item : menuItems.find("menu", menu.getMenuId()) ) {
			Link l = item.getLink();
			
			// Every item of this menu that points at the link is removed, along with any item
			// whose link is gone, but only the former lower refs. A link used twice here and once
			// in another menu starts at 3 and ends at 1, so its record is kept.
			if( l == null || l.equals(link) ) {
				menuItems.remove(xaction, item);
				if( l != null ) {
					refs--;
				}
			}
		}
		// The record is deleted from the store matching its kind once no items are counted.
		if( link.isLocal() ) {
			LocalLink ll = (LocalLink)link;
			
			if( refs < 1 ) {
				localLinks.remove(xaction, ll);
			}
		}
		else if( link.isFolder() ) {
			FolderLink fl = (FolderLink)link;
			
			if( refs < 1 ) {
				folderLinks.remove(xaction, fl);
			}
		}
		else {
			ExternalLink el = (ExternalLink)link;
			
			if( refs < 1 ) {
				externalLinks.remove(xaction, el);
			}
		}
	}
	
	/**
	 * Saves the ordering of links in a menu. Links currently in the menu that are missing from the
	 * incoming list are removed from the menu; links in the list that are not yet part of the menu
	 * are added.
	 * 
	 * @param xaction the current transaction
	 * @param menu the menu to update
	 * @param links the links in their proper order
	 * @throws PersistenceException
	 */
	void saveLinks(Transaction xaction, Menu menu, Collection<Link> links) throws PersistenceException {
		// In the first pass, any linked item whose link is absent from the new list is removed via
		// removeLink. The dropped list keeps a link from being removed twice when several items
		// share it.
		Collection<MenuItem> items = menuItems.find("menu", menu.getMenuId());
		ArrayList<Link> dropped = new ArrayList<Link>();
		ArrayList<MenuItem> orphans = new ArrayList<MenuItem>();
		int position = 0;
		
		for( MenuItem item : items ) {
			Link target = item.getLink();

			if( target != null && !dropped.contains(target) ) {
				boolean found = false;
				
  			for( Link link : links ) {
  				if( link.equals(target) ) {
  					found = true;
  					break;
  				}
  			}
  			if( !found ) {
  				removeLink(xaction, menu, target);
  				dropped.add(target);
  			}
			}
			else if( target == null ) {
				orphans.add(item);
			}
		}
		// removeLink already deleted the items without a link.
		if( dropped.isEmpty() ) {
			for( MenuItem item : orphans ) {
				menuItems.remove(xaction, item);
			}
		}
		// Items are re-read because the first pass may have deleted some.
		items = menuItems.find("menu", menu.getMenuId());
		for( Link link : links ) {
			MenuItem found = null;
			
			// Positions are 1-based in list order, so for links [B,A] the item of B gets 1 and the
			// item of A gets 2.
			position++;
			for( MenuItem item : items ) {
				Link l = item.getLink();
				
				// There is no break, so if several items hold the link, the last one found is the
				// one renumbered.
				if( l != null && l.equals(link) ) {
					found = item;
				}
			}
			if( found != null) {
				// Items already at the right number are not rewritten. Others pass a state holding
				// only the new itemNumber through a Memento, and the written state is loaded back
				// into the item.
				if( found.getItemNumber() != position ) {
					HashMap<String,Object> state = new HashMap<String,Object>();
					Memento<MenuItem> memento = new Memento<MenuItem>(found);

					state.put("itemNumber", position);
					memento.save(state);
					logger.debug(memento.getState());
					menuItems.update(xaction, found, memento.getState());
					memento.load(memento.getState());
				}
			}
			else {
				// A link with no item in this menu gets a new item with a fresh key at this
				// position.
				HashMap<String,Object> state = new HashMap<String,Object>();
				
				state.put("itemNumber", position);
				state.put("menu", menu.getMenuId());
				state.put("link", link.getLinkId());
				state.put("menuItemId", menuItems.getNewKeyValue());
				logger.debug(state);
				menuItems.create(xaction, state);
			}
		}
	}
	
	void update(Transaction xaction, ExternalLink link, Map<String,Object> state) throws PersistenceException {
		Memento<ExternalLink> memento = new Memento<ExternalLink>(link);
		
		memento.save(state);
		state = memento.getState();
		externalLinks.update(xaction, link, state);
		// Loading the written state back keeps the in-memory link in step with the store, and
		// invalidate limits how long caches keep the old copy.
		memento.load(state);
		link.invalidate();
	}

	void update(Transaction xaction, FolderLink link, Map<String,Object> state) throws PersistenceException {
		Memento<FolderLink> memento = new Memento<FolderLink>(link);
		
		memento.save(state);
		folderLinks.update(xaction, link, memento.getState());
		memento.load(memento.getState());
		link.invalidate();
	}

	void update(Transaction xaction, LocalLink link, Map<String,Object> state) throws PersistenceException {
		Memento<LocalLink> memento = new Memento<LocalLink>(link);
		
		memento.save(state);
		localLinks.update(xaction, link, memento.getState());
		memento.load(memento.getState());
		link.invalidate();
	}

	void update(Transaction xaction, Menu menu, Map<String,Object> state) throws PersistenceException {
		Memento<Menu> memento = new Memento<Menu>(menu);
		
		memento.save(state);
		state = memento.getState();
		menus.update(xaction, menu, state);
		memento.load(state);
		menu.invalidate();
	}
}
