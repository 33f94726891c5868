/*
 * Sends each newly created user session to a fresh SessionAggregateService. Persistence failures
 * are logged as warnings and are not thrown to the caller.
 */
package com.velsanor.cms.report.aggregate;

import com.velsanor.cms.session.UserSession;
import com.velsanor.cms.session.handlers.OnNewSession;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class AggregateSession extends OnNewSession {
    static private final Logger logger = Logger.getLogger(AggregateSession.class);

    public void onNewSession(UserSession session) {
        try {
            (new SessionAggregateService()).aggregate(session);
        }
        catch( PersistenceException e ) {
            logger.warn(e.getMessage(), e);
        }
    }
}
