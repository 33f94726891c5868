// Stand-in for com.velsanor.campaign.ReferralCampaign from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

/**
 * A campaign recognised by its referrer. This stand-in creates none.
 */
public interface ReferralCampaign extends GenericCampaign {
    public long getReferralCampaignId();
}
