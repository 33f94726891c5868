/*
 * A singleton that stores themes and their colors through two PersistentFactory instances keyed by
 * themeId and colorId. create and update take a state map whose optional "colors" entry holds one
 * map per color; the theme row is written first, then each color row is linked to it by theme id.
 * Name lookups go through a lowercased key name. Removal is a soft delete that goes through
 * update's timestamp check.
 */
package com.velsanor.cms.style;

import com.velsanor.cms.Application;
import com.velsanor.cms.security.auth.Principal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;

public class ThemeFactory {
    static private final ThemeFactory factory = new ThemeFactory();
    
    static public ThemeFactory getInstance() {
        return factory;
    }
    
    private ThemeFactory() { }

    private PersistentFactory<Color> colors = new PersistentFactory<Color>(Color.class, new String[] { "colorId" });

    private PersistentFactory<Theme> themes = new PersistentFactory<Theme>(Theme.class, new String[] { Theme.THEME_ID });
	
	public Theme create(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
		// The colors list is read up front; it is written only after the theme row exists.
		Collection<Map<String,Object>> clist = (Collection<Map<String,Object>>)state.get("colors");
		Number id = (Number)state.get(Theme.THEME_ID);
		long now = System.currentTimeMillis();

		if( id == null ) {
			id = themes.getNewKeyValue();
			state.put(Theme.THEME_ID, id);
		}
		String themeName = (String)state.get(Theme.NAME);
		
		// The key name is always derived from the name, so "Blue" and "BLUE" both get the key
		// "blue".
		state.put(Theme.KEY_NAME, getKeyName(themeName));
		// Audit defaults are filled only when absent; a new theme gets CREATED set to now and
		// LAST_MODIFIED equal to CREATED, and the agent, if given, as both creator and modifier.
		if( !state.containsKey(Theme.CREATED) ) {
			state.put(Theme.CREATED, new Long(now));
		}
		if( !state.containsKey(Theme.LAST_MODIFIED) ) {
			state.put(Theme.LAST_MODIFIED, state.get(Theme.CREATED));
		}
		if( !state.containsKey(Theme.CREATED_BY) && agent != null ) {
			state.put(Theme.CREATED_BY, agent.getSystemId());
		}
		if( !state.containsKey(Theme.LAST_MODIFIED_BY) && agent != null ) {
			state.put(Theme.LAST_MODIFIED_BY, agent.getSystemId());
		}
		Theme theme = themes.create(xaction, state);
		if( clist != null ) {
			for( Map<String,Object> color : clist ) {
				// Colors without an id get a fresh key, and every color is pointed at this theme's
				// id.
				if( !color.containsKey("colorId") ) {
					color.put("colorId", colors.getNewKeyValue());
				}
				color.put("theme", id);
				colors.create(xaction, color);
			}
		}
		return theme;
	}
	
	public long generateThemeId() throws PersistenceException {
		return themes.getNewKeyValue();
	}
	
	public Collection<Color> getColors(Theme theme) throws PersistenceException {
		return colors.find("theme", theme.getThemeId());
	}
	
	/**
	 * Uses String.toLowerCase with the default locale; getTheme and getThemes(String) match on
	 * this form.
	 */
	public String getKeyName(String nom) {
		return nom.toLowerCase();
	}
	
	public Theme getTheme(long id) throws PersistenceException {
		return themes.get(Theme.THEME_ID, id);
	}
	
	/**
	 * Returns the first theme, in find order, that either is shared or belongs to app, so a shared
	 * theme from another application can be returned.
	 */
	public Theme getTheme(Application app, String nom) throws PersistenceException {
		for( Theme theme : themes.find(Theme.KEY_NAME, getKeyName(nom)) ) {
			if( theme.isShared() ) {
				return theme;
			}
			if( theme.getApplication().equals(app) ) {
				return theme;
			}
		}
		return null;
	}
	
	public int getThemeCount() throws PersistenceException {
		// The long count from the persistence layer is narrowed to int.
		return (int)themes.count();
	}
	
	public int getThemeCount(boolean active) throws PersistenceException {
		return (int)themes.count(Theme.ACTIVE, active);
	}

	public int getThemeCount(Application app) throws PersistenceException {
		return (int)themes.count(Theme.APPLICATION, app.getApplicationId());
	}
	
	public Collection<Theme> getThemes() throws PersistenceException {
		return this.themes.list();
	}
	
	public Collection<Theme> getThemes(boolean active) throws PersistenceException {
		return themes.find(Theme.ACTIVE, active);
	}

	public Collection<Theme> getThemes(Application app) throws PersistenceException {
		return themes.find(Theme.APPLICATION, app.getApplicationId());
	}
	
	public Collection<Theme> getThemes(String nom) throws PersistenceException {
		return themes.find(Theme.KEY_NAME, getKeyName(nom));
	}
	
	void remove(Transaction xaction, Principal agent, Color color) throws PersistenceException {
		colors.remove(xaction, color);
	}
	
	/**
	 * Soft delete: sets active to false and passes ts on as TIMESTAMP so update's concurrency
	 * check applies.
	 */
	void remove(Transaction xaction, Principal agent, Theme theme, long ts) throws PersistenceException {
		HashMap<String,Object> state = new HashMap<String,Object>();

		state.put(Theme.ACTIVE, false);
		state.put(Theme.TIMESTAMP, new Long(ts));
		update(xaction, agent, theme, state);
	}
	
	void update(Transaction xaction, Principal agent, Theme theme, Map<String,Object> state) throws PersistenceException {
		Collection<Map<String,Object>> clist = (Collection<Map<String,Object>>)state.get("colors");
		Number ts = (Number)state.get(Theme.TIMESTAMP);
		long id = theme.getThemeId();

		// Optimistic concurrency check: the caller's timestamp must equal the stored last-modified
		// time; TIMESTAMP is required, because a missing value fails when it is unboxed here.
		if( ts.longValue() != theme.getLastModified() ) {
			throw new DataIntegrityException("Someone modified this theme while your were editing it.");
		}
		// When colors are supplied, every existing color is deleted and invalidated, then
		// recreated from the list; if the state has no colors entry, the existing colors stay as
		// they are.
		if( clist != null ) {
			for( Color color : getColors(theme) ) {
				remove(xaction, agent, color);
				color.invalidate();
			}
		}
		state.put(Theme.THEME_ID, id);
		if( !state.containsKey(Theme.LAST_MODIFIED) ) {
			state.put(Theme.LAST_MODIFIED, System.currentTimeMillis());
		}
		if( !state.containsKey(Theme.LAST_MODIFIED_BY) && agent != null ) {
			state.put(Theme.LAST_MODIFIED_BY, agent.getSystemId());
		}
		
		Memento<Theme> memento = new Memento<Theme>(theme);
		
		memento.save(state);
		state = memento.getState();
		// The key name is recomputed from the name in the memento's resulting state, so it follows
		// a rename.
		String themeName = (String)state.get(Theme.NAME);

		state.put(Theme.KEY_NAME, getKeyName(themeName));
		themes.update(xaction, theme, state);
		if( clist != null ) {
			for( Map<String,Object> color : clist ) {
				Number colorId = (Number)color.get("colorId");
				
				// A color id that is missing or below 1 is treated as new and given a fresh key.
				if( colorId == null || colorId.longValue() < 1L ) {
					color.put("colorId", colors.getNewKeyValue());
				}
				color.put("theme", id);
				colors.create(xaction, color);
			}
		}
		// Moves the theme's cache deadline so cached copies expire shortly after this write.
		theme.invalidate();
	}
}
