// Stand-in for com.velsanor.ad.Ad from the unshipped Velsanor ad library (ads are not served).
package com.velsanor.ad;

import com.velsanor.cms.security.access.Resource;

import java.util.Map;

/**
 * An ad as imported. Its permission parent is its ad group, when that group is known.
 */
public class Ad extends StoredResource {
    public enum CostModel { CPC }

    public enum Format { IMAGE }

    public enum Style { BANNER }

    public enum Type { AD }

    Ad(long adId, Map<String,Object> state) {
        super(adId, state);
    }

    public Resource getResourceParent() {
        Number group = (Number)get("adGroup");

        return (group == null ? null : AdFactory.getInstance().getAdGroup(group.longValue()));
    }
}
