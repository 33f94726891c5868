/*
 * Scheduled job whose setup and run steps both do nothing.
 */
package com.velsanor.cms.events;

import java.util.Collection;

public class Indexer extends TimedEvent {

    @Override
    public void doEvent() {
    }

    @Override
    public void init(Collection params) {
    }

}
