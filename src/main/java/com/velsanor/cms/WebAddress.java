/*
 * Represents one host address under which an application is served, with nullable boxed ids for
 * its application, home page and theme, and its own locale, SSL and cookie-domain settings. Each
 * getter for a referenced object loads it again through ApplicationFactory, PageFactory or
 * ThemeFactory from the stored id. As an access-control resource it is identified by its address
 * string and its parent is its application. Removal and updates go to ApplicationFactory inside
 * the caller's transaction, and equality and hashing use only addressId.
 */
package com.velsanor.cms;

import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class WebAddress implements Serializable, Resource {
    static private final long serialVersionUID = 2284134855825611548L;
    
    /**
     * String keys matching the names of the fields below.
     */
    static public final String ADDRESS        = "address";
    static public final String ADDRESS_ID     = "addressId";
    static public final String APPLICATION    = "application";
    static public final String COOKIE_DOMAIN  = "cookieDomain";
    static public final String COUNTRY        = "country";
    static public final String HOME_PAGE      = "homePage";
    static public final String LANGUAGE       = "language";
    static public final String THEME          = "theme";
    
    static public final String TRANSLATION_TIER = "translationTier";
    static public final String USING_SSL        = "usingSsl";
    static public final String WEB_SITE         = "webSite";
    
    private String address        = null;
    private Number addressId      = null;
    private Number application    = null;
    private String cookieDomain   = null;
    private String country        = null;
    private Number homePage       = null;
    private String language       = null;
    private Number theme          = null;
    private Number translationTier = null;
    private Boolean usingSsl      = null;
    
    public String getAddress() {
        return address;
    }
    
    /**
     * addressId must be set first, because unboxing a null Number throws NullPointerException.
     */
    public long getAddressId() {
        return addressId.longValue();
    }
    
    public Application getApplication() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }
    
    public String getCookieDomain() {
        if( cookieDomain != null ) {
            return cookieDomain;
        }
        String dom = getDomain();
        
        if( !dom.equals(address) ) {
            return ("." + dom);
        }
        else {
            return dom;
        }
    }
    
    public String getDomain() {
        // String.split takes a regular expression, so the dot must be escaped to split on literal
        // dots.
        String[] parts = address.split("\\.");        
        
        if(parts.length < 3) {
            return address;
        }
        if( parts.length == 4 ) {  // assume ip address
            boolean ipaddy = true;
            
            for( int i=0; i<4; i++ ) {
                try {
                    Integer.parseInt(parts[i]);
                }
                catch( NumberFormatException e ) {
                    ipaddy = false;
                    break;
                }
            }
            if( ipaddy ) {
                return address;
            }
        }
        StringBuffer domain = new StringBuffer();
        
        domain.append(parts[parts.length-2]);
        domain.append(".");
        domain.append(parts[parts.length-1]);
        return domain.toString();        
    }
    
    public Page getHomePage() throws PersistenceException {
        return PageFactory.getInstance().getPage(homePage.longValue());
    }
    
    public long getHomePageId() {
        return homePage.longValue();
    }
    
    /**
     * language must be non-null, while country is optional.
     */
    public Locale getLocale() {
        Locale locale;
        
        if( country == null ) {
            locale = new Locale(language);
        }
        else {
            locale = new Locale(language, country);
        }
        return locale;
    }
    
    /**
     * Wraps the checked PersistenceException in an unchecked RuntimeException that keeps only the
     * message text, not the cause.
     */
    public Application getResourceApplication() {
        try {
            return getApplication();
        }
        catch( PersistenceException e ) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String getResourceClass() {
        return getClass().getName();
    }

    public String getResourceId() {
        return address;
    }
    
    public Resource getResourceParent() {
        return getResourceApplication();
    }
    
    public Theme getTheme() throws PersistenceException {
        if( theme == null ) {
            return null;
        }
        return ThemeFactory.getInstance().getTheme(theme.longValue());
    }
    
    /**
     * Returns -1 as the no-theme value, while getTheme returns null for the same case.
     */
    public long getThemeId() {
        if( theme == null ) {
            return -1L;
        }
        return theme.longValue();
    }
    
    public int getTranslationTier() {
        return translationTier.intValue();
    }
    
    /**
     * The Application is returned as the WebSite, so Application must be a WebSite type.
     */
    public WebSite getWebSite() throws PersistenceException {
        return getApplication();
    }
    
    /**
     * The application's main address is never removable. The comparison uses equals, which matches
     * on addressId.
     */
    public boolean isRemoveable() throws PersistenceException {
        if( getApplication().getMainAddress().equals(this) ) {
            return false;
        }
        return true;
    }
    
    public boolean isUsingSsl() {
        // A null usingSsl counts as false.
        return (usingSsl != null && usingSsl);
    }
    
    public void remove(Transaction xaction, Principal agent) throws PersistenceException {
        ApplicationFactory.getInstance().remove(xaction, agent, this);
    }
    
    public String toString() {
        return ( address + " (" + (isUsingSsl() ? "ssl" : "open") + ")" );
    }
    
    public void update(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        ApplicationFactory.getInstance().update(xaction, agent, this, state);
    }
    
    /**
     * Two addresses are equal when they have the same runtime class and equal addressIds. Two
     * unsaved instances with null ids are also equal to each other.
     */
    public boolean equals(Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        WebAddress that = (WebAddress) o;
        if( addressId != null ? !addressId.equals(that.addressId) : that.addressId != null ) return false;
        return true;
    }
    
    /**
     * Uses addressId only, to stay consistent with equals; a null id hashes to 0.
     */
    public int hashCode() {
        return (addressId != null ? addressId.hashCode() : 0);
    }
}
