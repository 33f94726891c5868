/*
 * Holds one user's named string settings, among them a locale and one theme id per application
 * under keys of the form theme:<applicationId>. Each setter changes the in-memory map and then
 * calls save, which writes the whole map through PreferencesDAO only once a user id has been
 * attached by the two-argument constructor or setPersistent; without one, the settings live only
 * in memory.
 */
package com.velsanor.cms.usage;

import com.velsanor.cms.Application;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.usage.dao.PreferencesDAO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class Preferences implements Serializable {
    static private final long serialVersionUID = 3544952173113849396L;
    static private final String LOCALE = "locale";
    static private final String THEME = "theme";
    
    /**
     * The two-argument constructor keeps the caller's map itself, not a copy.
     */
    private Map<String,String> preferences = null;
    private String userId = null;
    
    public Preferences() {
        preferences = new HashMap<String,String>();
    }
    
    public Preferences(String uid, Map<String,String> prefs) {
        userId = uid;
        preferences = prefs;
    }
    
    public Locale getLocale() {
        String tmp = preferences.get(LOCALE);
        
        if( tmp == null ) {
            return null;
        }
        return Translator.parseLocale(tmp);
    }
    
    public String getPreference(String pref) { 
        return preferences.get(pref); 
    }

    public Map<String,String> getPreferences() {
        // A copy, so changes a caller makes to the returned map do not reach the stored settings
        // or trigger a save.
        return new HashMap<String,String>(preferences);
    }
    
    /**
     * Looks up theme:<applicationId>; for application 7 with theme:7=3 it asks ThemeFactory for
     * theme 3. A missing key, a null value or a non-numeric value gives null.
     */
    public Theme getTheme(Application app) throws PersistenceException {
        Long id = new Long(app.getApplicationId());
        String key = THEME + ":" + id;
        
        if( preferences.containsKey(key) ) {
            String tmp = preferences.get(key);
            
            if( tmp != null ) {
                try { id = Long.valueOf(tmp); }
                catch( NumberFormatException e ) {
                    return null;
                }
                return ThemeFactory.getInstance().getTheme(id.longValue());
            }
        }
        return null;
    }
    
    public boolean isPersistent() {
        return (userId != null);
    }
    
    /**
     * Merges settings from another set without overwriting: only keys absent here with non-null
     * values are copied, and save runs only if at least one was added. For example, with this set
     * {locale=fr} and old {locale=en, theme:7=3}, only theme:7=3 is copied and locale stays fr.
     */
    public void learn(Preferences old) {
        Iterator it = old.preferences.keySet().iterator();
        boolean worthy = false;
        
        while( it.hasNext() ) {
            String key = (String)it.next();
            
            if( key == null ) {
                continue;
            }
            if( preferences.containsKey(key) ) {
                continue;
            }
            String val = old.preferences.get(key);
            
            if( val == null ) {
                continue;
            }
            preferences.put(key, val);
            worthy = true;
        }
        if( worthy ) {
            save();
        }
    }

    public void remove(Transaction xaction) throws PersistenceException {
        if( userId != null ) {
            PreferencesDAO dao = PreferencesDAO.getInstance();
            
            dao.remove(xaction, userId);
        }
    }
    
    /**
     * Each save runs in its own transaction. A PersistenceException is printed and swallowed, and
     * the finally block rolls back whenever commit was not reached, so callers of the setters
     * never see a storage failure.
     */
    private void save() {
        if( userId != null ) {
            Transaction xaction = Transaction.getInstance();
            boolean success = false;
        
            try {
                PreferencesDAO dao = PreferencesDAO.getInstance();
            
                dao.save(xaction, userId, preferences);
                xaction.commit();
                success = true;
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
            }
            finally {
                if( !success ) {
                    xaction.rollback();
                }
            }
        }
    }
    
    public void setLocale(Locale loc) {
        preferences.put(LOCALE, loc.toString());
        save();
    }
    
    /**
     * Attaching an id immediately saves the current in-memory settings under it.
     */
    public void setPersistent(String uid) {
        userId = uid;
        save();
    }
    
    public void setPreference(String key, String val) {
        // A null value deletes the key instead of storing null.
        if( val == null ) {
            preferences.remove(key);
        }
        else {
            preferences.put(key, val);
        }
        save();
    }
    
    public void setTheme(Application app, Theme t) {
        Long aid = new Long(app.getApplicationId());
        Long tid = new Long(t.getThemeId());
        preferences.put(THEME + ":" + aid, tid.toString());
        save();
    }
}
