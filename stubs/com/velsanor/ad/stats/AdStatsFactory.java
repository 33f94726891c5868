// Stand-in for com.velsanor.ad.stats.AdStatsFactory from the unshipped Velsanor ad library (ads are not served).
package com.velsanor.ad.stats;

import org.dasein.persist.Transaction;

/**
 * Ad statistics. No ads are served in this build, so no click or impression is ever recorded and
 * the clean-up calls have nothing to drop.
 */
public class AdStatsFactory {
    static private final AdStatsFactory factory = new AdStatsFactory();

    static public AdStatsFactory getInstance() {
        return factory;
    }

    private AdStatsFactory() { }

    /**
     * Drops clicks recorded before the given time; none are recorded.
     */
    public void removeOldClicks(Transaction xaction, long before) {
    }

    /**
     * Drops impressions recorded before the given time; none are recorded.
     */
    public void removeOldImpressions(Transaction xaction, long before) {
    }
}
