// Stand-in for com.velsanor.campaign.SearchCampaign from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

/**
 * A campaign recognised by search terms. This stand-in creates none.
 */
public interface SearchCampaign extends GenericCampaign {
    public long getSearchCampaignId();

    /**
     * @return comma-separated tags, or null
     */
    public String getTags();
}
