// Stand-in for com.velsanor.campaign.GenericCampaign from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

/**
 * Any kind of campaign a session can carry.
 */
public interface GenericCampaign {
    /**
     * Declaration order is the order in which an untyped campaign id is looked up.
     * STANDARD is a Campaign, REFERRAL a ReferralCampaign and every other type a SearchCampaign.
     */
    public enum CampaignType { STANDARD, REFERRAL, SEARCH, ADWORD }

    public long getPrimaryKey();

    public CampaignType getType();
}
