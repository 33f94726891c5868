// Stand-in for com.velsanor.ad.AdGroup from the unshipped Velsanor ad library (ads are not served).
package com.velsanor.ad;

import com.velsanor.cms.security.access.Resource;

import java.util.Map;

/**
 * A group of ads as imported. It has no permission parent.
 */
public class AdGroup extends StoredResource {
    AdGroup(long adGroupId, Map<String,Object> state) {
        super(adGroupId, state);
    }

    public Resource getResourceParent() {
        return null;
    }
}
