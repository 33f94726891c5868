// Stand-in for com.velsanor.campaign.CampaignGroup from the unshipped Velsanor campaign library.
package com.velsanor.campaign;

import com.velsanor.ad.StoredResource;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

/**
 * A group of campaigns as imported. It has no permission parent.
 */
public class CampaignGroup extends StoredResource {
    CampaignGroup(long campaignGroupId, Map<String,Object> state) {
        super(campaignGroupId, state);
    }

    public Resource getResourceParent() {
        return null;
    }
}
