// Stand-in for com.velsanor.campaign.CampaignFactory from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

import com.velsanor.cms.security.auth.Principal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Keeps the campaigns and campaign groups given to it in memory, by id, for the life of the
 * application. Only standard campaigns can be created, so no referral, search or ad word campaign
 * is ever found.
 */
public class CampaignFactory {
    static private final CampaignFactory factory = new CampaignFactory();

    static public CampaignFactory getInstance() {
        return factory;
    }

    private final Map<Long,Campaign>      campaigns = new ConcurrentHashMap<Long,Campaign>();
    private final Map<Long,CampaignGroup> groups    = new ConcurrentHashMap<Long,CampaignGroup>();

    private CampaignFactory() { }

    /**
     * @param state the campaign's state; campaignId is required
     */
    public Campaign create(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        long id = getId(state, "campaignId");
        Campaign campaign = new Campaign(id, state);

        campaigns.put(id, campaign);
        return campaign;
    }

    /**
     * @param state the group's state; campaignGroupId is required
     */
    public CampaignGroup createGroup(Transaction xaction, Principal agent, Map<String,Object> state) throws PersistenceException {
        long id = getId(state, "campaignGroupId");
        CampaignGroup group = new CampaignGroup(id, state);

        groups.put(id, group);
        return group;
    }

    /**
     * @return none: this stand-in creates no ad word campaigns
     */
    public AdWordCampaign getAdWordCampaign(long adWordCampaignId) {
        return null;
    }

    /**
     * @return the campaign with this id, or null
     */
    public Campaign getCampaign(long campaignId) {
        return campaigns.get(campaignId);
    }

    /**
     * @return the campaign of this type with this id, or null
     */
    public GenericCampaign getCampaign(GenericCampaign.CampaignType type, long id) {
        switch( type ) {
            case STANDARD: return getCampaign(id);
            case REFERRAL: return getReferralCampaign(id);
            case SEARCH: return getSearchCampaign(id);
            default: return getAdWordCampaign(id);
        }
    }

    /**
     * @return the campaign group with this id, or null
     */
    public CampaignGroup getGroup(long campaignGroupId) {
        return groups.get(campaignGroupId);
    }

    /**
     * @return none: this stand-in creates no referral campaigns
     */
    public ReferralCampaign getReferralCampaign(long referralCampaignId) {
        return null;
    }

    /**
     * @return none: this stand-in creates no search campaigns
     */
    public SearchCampaign getSearchCampaign(long searchCampaignId) {
        return null;
    }

    private long getId(Map<String,Object> state, String key) throws PersistenceException {
        Object id = state.get(key);

        if( !(id instanceof Number) ) {
            throw new PersistenceException("No " + key + " given.");
        }
        return ((Number)id).longValue();
    }
}
