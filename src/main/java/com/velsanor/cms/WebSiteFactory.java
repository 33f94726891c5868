package com.velsanor.cms;

import java.util.Collection;

import org.dasein.persist.PersistenceException;

/**
 * Factory for the retrieval of websites. This factory hides whether you are dealing
 * with web addresses or web sites. 
 */
public class WebSiteFactory {
    /**
     * Created eagerly at class load, so getInstance needs no locking and always returns this one
     * instance.
     */
    private static WebSiteFactory factory = new WebSiteFactory();
    
    public static WebSiteFactory getInstance() {
        return factory;
    }

    private WebSiteFactory() { }
    
    /**
     * id must not be null, since it is unboxed before the lookup.
     */
    public WebSite getWebSite(Number id) throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(id.longValue());
    }
    
    /**
     * A host name resolves to its WebAddress first, then to the application that owns it.
     */
    public WebSite getWebSite(String addr) throws PersistenceException {
        WebAddress wa = ApplicationFactory.getInstance().getAddress(addr);

        return ApplicationFactory.getInstance().getApplication(wa);
    }
    
    public Collection<? extends WebSite> getWebSites() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplications();
    }
}
