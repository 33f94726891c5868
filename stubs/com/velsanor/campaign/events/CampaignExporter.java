// Stand-in for com.velsanor.campaign.events.CampaignExporter from the unshipped Velsanor campaign library.
package com.velsanor.campaign.events;

import com.velsanor.cms.events.TimedEvent;

import java.util.Collection;

/**
 * Exports nothing: campaigns are not exported in this build. It ignores its parameters.
 */
public class CampaignExporter extends TimedEvent {

    @Override
    public void doEvent() {
    }

    @Override
    public void init(Collection<String> params) {
    }

}
