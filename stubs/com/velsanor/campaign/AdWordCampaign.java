// Stand-in for com.velsanor.campaign.AdWordCampaign from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

/**
 * A search campaign bought as ad words. This stand-in creates none.
 */
public interface AdWordCampaign extends SearchCampaign {
    public long getAdWordCampaignId();
}
