// Stand-in for com.velsanor.ad.AdFactory from the unshipped Velsanor ad library (ads are not served).
package com.velsanor.ad;

import com.velsanor.cms.security.auth.Principal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Keeps the ads and ad groups given to it in memory, by id, for the life of the application.
 */
public class AdFactory {
    static private final AdFactory factory = new AdFactory();

    static public AdFactory getInstance() {
        return factory;
    }

    private final Map<Long,Ad>      ads    = new ConcurrentHashMap<Long,Ad>();
    private final Map<Long,AdGroup> groups = new ConcurrentHashMap<Long,AdGroup>();

    private AdFactory() { }

    /**
     * @param state the ad's state; adId is required
     */
    public Ad createAd(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        long id = getId(state, "adId");
        Ad ad = new Ad(id, state);

        ads.put(id, ad);
        return ad;
    }

    /**
     * @param state the group's state; adGroupId is required
     */
    public AdGroup createAdGroup(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        long id = getId(state, "adGroupId");
        AdGroup group = new AdGroup(id, state);

        groups.put(id, group);
        return group;
    }

    /**
     * @return the ad with this id, or null
     */
    public Ad getAd(long adId) {
        return ads.get(adId);
    }

    /**
     * @return the ad group with this id, or null
     */
    public AdGroup getAdGroup(long adGroupId) {
        return groups.get(adGroupId);
    }

    private long getId(Map<String,Object> state, String key) throws PersistenceException {
        Object id = state.get(key);

        if( !(id instanceof Number) ) {
            throw new PersistenceException("No " + key + " given.");
        }
        return ((Number)id).longValue();
    }
}
