/*
 * Counts sessions into five hourly reports declared by the ReportSet annotation: totals, new
 * versus returning visitors, origin, US state and country, all keyed by application. aggregate
 * reloads the session by id and skips it when it has no entry page. Otherwise the session is
 * credited to its entry page's application, and one map is filled, cleared and refilled for each
 * report in turn.
 */
package com.velsanor.cms.report.aggregate;

import com.velsanor.aggregate.AggregateService;
import com.velsanor.aggregate.Column;
import com.velsanor.aggregate.Report;
import com.velsanor.aggregate.ReportSet;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;

@ReportSet(
        name="session",
        period=ReportSet.Period.HOUR,
        reports={
                @Report(name="sessions",
                        columns = {
                                @Column(name="sessions"),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
                @Report(name="visitors",
                        columns = {
                                @Column(name="new"),
                                @Column(name="returning"),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
                @Report(name="origins",
                        columns = {
                                @Column(name="campaign"),
                                @Column(name="direct"),
                                @Column(name="referral"),
                                @Column(name="search"),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
                @Report(name="visitorStates",
                        columns = {
                                @Column(name="sessions"),
                                @Column(name="state", type=Column.Type.ID),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
                @Report(name="visitorCountries",
                        columns = {
                                @Column(name="sessions"),
                                @Column(name="country", type=Column.Type.ID),
                                @Column(name="application", type=Column.Type.ID)
                        }
                ),
        }
)
public class SessionAggregateService extends AggregateService {
    static private final Logger logger = Logger.getLogger(SessionAggregateService.class);

    public SessionAggregateService() { }

    public void aggregate(UserSession session) throws PersistenceException {
        // Fields are read from the stored session fetched by id, not from the object the caller
        // passed in.
        session = SessionFactory.getInstance().getSession(session.getSessionId());
        logger.debug("Checking session id: "+session.getSessionId());
        // The memento is built only so its state can be written to the debug log.
        Memento<UserSession> mem = new Memento(session);
        mem.save(new HashMap<String,Object>());
        logger.debug(mem.getState());

        // sessions without an entry page are not recorded
        if( session.getEntryPage() == null ) {
            return;
        }

        // The session is credited to the application that owns its entry page.
        long app = session.getEntryPage().getApplication().getApplicationId();

        logger.debug("Recording session id: "+session.getSessionId()+" - "+app);

        //update the sessions
        Map<String,Object> sessions = new HashMap<String,Object>();
        sessions.put("sessions", 1);
        sessions.put("application", app);
        aggregate("sessions", sessions);

        //new vs returning
        sessions.clear();
        // "new" is 1 only when priorSessionCount is exactly 1, and "returning" is 1 when it is
        // above 1. For example, a count of 3 gives new 0 and returning 1, and a count of 0 gives 0
        // for both.
        sessions.put("new", session.getPriorSessionCount() == 1 ? 1 : 0);
        sessions.put("returning", session.getPriorSessionCount() > 1 ? 1 : 0);
        sessions.put("application", app);
        aggregate("visitors", sessions);

        //campaign vs direct vs referral vs search
        sessions.clear();
        // The origin flags are not exclusive. A session with both a referer and search terms
        // counts 1 in referral and 1 in search, while direct is 1 only when campaign, referer and
        // search terms are all null.
        sessions.put("campaign", session.getCampaign() != null ? 1 : 0);
        sessions.put("direct", (session.getCampaign() == null && session.getRefererUrl() == null && session.getSearchTerms() == null) ? 1 : 0);
        sessions.put("referral", session.getRefererUrl() != null ? 1 : 0);
        sessions.put("search", session.getSearchTerms() != null ? 1 : 0);
        sessions.put("application", app);
        aggregate("origins", sessions);

        // A state row is written only for US sessions that have a region. The country row below
        // needs only a country code.
        if( session.getRegion() != null && session.getCountryCode() != null && session.getCountryCode().equals("US") ) {
            sessions.clear();

            sessions.put("sessions", 1);
            sessions.put("state", session.getRegion());
            sessions.put("application", app);
            aggregate("visitorStates", sessions);
        }
        if( session.getCountryCode() != null ) {
            sessions.clear();

            sessions.put("sessions", 1);
            sessions.put("country", session.getCountryCode());
            sessions.put("application", app);
            aggregate("visitorCountries", sessions);
        }
    }
}
