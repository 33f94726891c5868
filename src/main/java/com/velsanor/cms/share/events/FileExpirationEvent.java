package com.velsanor.cms.share.events;

import com.velsanor.cms.events.TimedEvent;
import com.velsanor.cms.share.ExtranetFactory;

import java.util.Collection;

import org.dasein.persist.PersistenceException;

/**
 * <p>Event used to clean files that have expired from the system.</p>
 */
public class FileExpirationEvent extends TimedEvent {
    @Override
    public void doEvent() {
        try {
            ExtranetFactory.getInstance().clean();
        } catch( PersistenceException e ) {
            setException(e);
        }
    }

    @Override
    public void init(Collection params) {
        // NO OP
    }
}
