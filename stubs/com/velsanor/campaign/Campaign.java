// Stand-in for com.velsanor.campaign.Campaign from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

import com.velsanor.ad.StoredResource;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

/**
 * A standard campaign as imported. Its permission parent is its campaign group, when that group
 * is known.
 */
public class Campaign extends StoredResource implements GenericCampaign {
    public enum Medium { ONLINE_AD, BLOG }

    private final long campaignId;

    Campaign(long campaignId, Map<String,Object> state) {
        super(campaignId, state);
        this.campaignId = campaignId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    /**
     * @return the medium given, ONLINE_AD (the column default) when none was given
     */
    public Medium getMedium() {
        Object m = get("medium");

        if( m instanceof String ) {
            return Medium.valueOf((String)m);
        }
        return (m == null ? Medium.ONLINE_AD : (Medium)m);
    }

    public long getPrimaryKey() {
        return campaignId;
    }

    public Resource getResourceParent() {
        Number group = (Number)get("campaignGroup");

        return (group == null ? null : CampaignFactory.getInstance().getGroup(group.longValue()));
    }

    /**
     * @return comma-separated tags, or null
     */
    public String getTags() {
        return (String)get("tags");
    }

    public CampaignType getType() {
        return CampaignType.STANDARD;
    }
}
