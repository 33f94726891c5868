/*
 * Declares the view of a site that CMS code uses: its main and virtual addresses, base URLs and
 * ports, default locale and theme, special pages, license and last-modified time. Several members
 * share their names with members of WebAddress and the access-control Resource accessors, so a
 * site and a single address can be handled the same way.
 */
package com.velsanor.cms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.style.Theme;
import com.velsanor.license.License;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.dasein.persist.PersistenceException;

public interface WebSite {
    public String getAddress();
    public Application getApplication() throws PersistenceException;
    /**
     * Overloads that add an SSL choice and then a specific address.
     */
    public String getBaseUrl();
    public String getBaseUrl(boolean secure);
    public String getBaseUrl(boolean secure, WebAddress address);
    public String getCookieDomain();
    public Locale getDefaultLocale();
    public Theme getDefaultTheme() throws PersistenceException;
    public String getDomain();
    /**
     * Selects the error page by status code.
     */
    public Page getErrorPage(int status) throws PersistenceException;
    public Page getHomePage() throws PersistenceException;
    /**
     * Gives the same last-modified time as a long value and as a Date.
     */
    public long getLastModified();
    public Date getLastModifiedDate();
    public License getLicense();
    public Page getLoginPage() throws PersistenceException;

    public WebAddress getMainAddress();
    public Page getPasswordPage() throws PersistenceException;
    /**
     * The plain and SSL ports are kept apart.
     */
    public int getPort();
    public Application getResourceApplication();
    public String getResourceClass();
    public String getResourceId();
    
    public Resource getResourceParent();
    public String getRoot();
    public int getSslPort();
    public Collection<Locale> getSupportedLanguages();
    public String getUrl(CMS cms, String resource);
    public String getUrl(CMS cms, Linkable object);
    public String getUrl(boolean secure, WebAddress address, Linkable object);
    public int getVendor();
    public int getVendorPrefix();
    /**
     * Looks up an address by host name from the collection returned by getVirtualAddresses.
     */
    public WebAddress getVirtualAddress(String host);

    public Collection<WebAddress> getVirtualAddresses();
    public long getWebSiteId();
    public boolean isUsingSsl();
    public boolean supports(String addr);
}
