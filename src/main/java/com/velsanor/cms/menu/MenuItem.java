package com.velsanor.cms.menu;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

/**
 * Maps the menu item database table. A menu consists of one or more links tied to menu items that identify their
 * order and placement in the menu. One link can occur in more than one menu item.
 */

public class MenuItem implements Comparable<MenuItem>, CachedItem, Serializable {

    private static final long serialVersionUID = -3423564797410274505L;

    /**
     * The item_number column name. (type: Integer). The item number indicates the sort order the item can be found
     * within a menu
     */
    public static final String ITEM_NUMBER = "itemNumber";

    /**
     * The link column name. (type: Long) link is the id of the link connected to this menu item.
     */
    public static final String LINK = "link";

    /**
     * The menu column name. (type: Long) menu is the id of the menu to which this menu item belongs
     */
    public static final String MENU = "menu";

    /**
     * The menu_item_id column name. (type: Long) menu_item_id is the primary key of the menu item table
     */
    public static final String MENU_ITEM_ID = "menuItemId";

    /**
     * The field that stores the order in which the menu item appears in a menu.
     */
    private Number itemNumber      = null;

    /**
     * The identifier of the link that connected to this menu item.
     */
    private Number link      = null;

    /**
     * The identifier of the menu to which this menu item belongs.
     */
    private Number menu      = null;

    /**
     * The primary key of the menu_item table.
     */
    private Number menuItemId  = null;

    /**
     * Compares this menu item to another menu item for the purpose of sorting menu items.
     * @param item the menu item to which this item is being compared
     * @return <code>-1</code> if the current menu item comes before the passed in menu item,
     *      0 if they are equal in sort order, and 1 if this menu item comes after the passed
     *      in menu item
     */
    public int compareTo(MenuItem item) {
        // Orders by menu id, then item number, then primary key, so items of one menu sort
        // together in display order and two distinct items compare equal only when their ids
        // match, which agrees with equals. A null menu or item number throws NullPointerException.
        int x = new Long(menu.longValue()).compareTo(Long.valueOf(item.menu.longValue()));

        if( x == 0 ) {
            x = new Integer(itemNumber.intValue()).compareTo(Integer.valueOf(item.itemNumber.intValue()));
            if( x == 0 ) {
                return new Long(getMenuItemId()).compareTo(Long.valueOf(item.getMenuItemId()));
            }
        }
        return x;
    }

    /**
     * Two menu items are the same if they have the same id.
     * @param ob object being tested for sameness
     * @return true if menu items have the same id, false if not
     */
    @Override
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Requires the exact same class name, so an instance of a subclass is never equal to a
        // MenuItem.
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        MenuItem other = (MenuItem)ob;

        // Both sides are primitive longs, so this compares values, not references.
        return (other.getMenuItemId() == getMenuItemId());
    }

    /**
     * @return the sort order of the link within the menu
     */
    public int getItemNumber() {
        // Unboxes the field, so an item whose item number was never set throws
        // NullPointerException.
        return itemNumber.intValue();
    }

    /**
     * @return the link connected to this menu item
     */
    public Link getLink() throws PersistenceException {
        return MenuFactory.getInstance().getLink(link.longValue());
    }

    /**
     * @return the menu this item belongs to.
     */
    public Menu getMenu() throws PersistenceException {
        return MenuFactory.getInstance().getMenu(menu.longValue());
    }

    /**
     * The unique (primary key) identifier for this item.
     * @return the unique identifier of the menu item
     */
    public long getMenuItemId() {
        return menuItemId.longValue();
    }

    /**
     * The hash code of this item is the same as the hash code of its unique identifier.
     * @return hash code of this item
     */
    @Override
    public int hashCode() {
        // Built from the id alone, matching equals, so equal items always share a hash bucket.
        return new Long(getMenuItemId()).hashCode();
    }

    /**
     * Marks this item to expire from the cache a few seconds from now.
     */
    public void invalidate() {
        // Shortens the cache lifetime to three seconds. For example, calling this at 10,000 ms
        // makes isValidForCache false from 13,000 ms.
        nextSync = System.currentTimeMillis() + 3000L;
    }

    /**
     * The value -1 means no expiry has been set yet. Being transient, a deserialized copy holds 0
     * instead, so it reports invalid on its first check.
     */
    private transient long nextSync = -1;

    /**
     * {@inheritDoc}
     */
    public boolean isValidForCache() {
        // The expiry window starts at the first cache check, not at construction, and lasts the
        // configured database refresh interval.
        if( nextSync == -1 ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }
    
    /**
     * toString returns the menu and the link
     * @return string
     */
    @Override
    public String toString() {
        // Prints the raw ids, or "null" for a field that is unset.
        return menu + "/" + link;
    }
}
