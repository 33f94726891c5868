// Stand-in for com.velsanor.campaign.stats.CampaignStatsFactory from the unshipped Velsanor campaign library.
package com.velsanor.campaign.stats;

import com.velsanor.cms.Application;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Campaign counts for one application and one day, read from the sessions in user_session.
 * A session belongs to the application when it has a page view there (as in DomainDelegate), and
 * to the day by its entry date. The values are bound exactly as given: the month follows the
 * entry_month convention of the stored sessions.
 */
public class CampaignStatsFactory {
    static private final CampaignStatsFactory factory = new CampaignStatsFactory();

    static public CampaignStatsFactory getInstance() {
        return factory;
    }

    private CampaignStatsFactory() { }

    /**
     * Builds "FROM user_session, page_view WHERE <the day, the application>" with the parameters
     * year, month, day, application in that order.
     */
    static private String getDaySessions(Execution ex) throws SQLException {
        StringBuilder str = new StringBuilder();

        str.append(" FROM ");
        str.append(ex.getIdentifier("user_session"));
        str.append(", ");
        str.append(ex.getIdentifier("page_view"));
        str.append(" WHERE ");
        str.append(ex.getIdentifier("user_session", "entry_year"));
        str.append(" = ? AND ");
        str.append(ex.getIdentifier("user_session", "entry_month"));
        str.append(" = ? AND ");
        str.append(ex.getIdentifier("user_session", "entry_date"));
        str.append(" = ? AND ");
        str.append(ex.getIdentifier("user_session", "session_id"));
        str.append(" = ");
        str.append(ex.getIdentifier("page_view", "session"));
        str.append(" AND ");
        str.append(ex.getIdentifier("page_view", "application"));
        str.append(" = ? AND ");
        str.append(ex.getIdentifier("user_session", "campaign"));
        str.append(" IS NOT NULL");
        return str.toString();
    }

    static private void prepareDay(Execution ex, Map<String,Object> params) throws SQLException {
        ex.statement.setInt(1, ((Number)params.get("entryYear")).intValue());
        ex.statement.setInt(2, ((Number)params.get("entryMonth")).intValue());
        ex.statement.setInt(3, ((Number)params.get("entryDate")).intValue());
        ex.statement.setLong(4, ((Number)params.get("application")).longValue());
    }

    /**
     * Counts the converted sessions of each campaign. DISTINCT because the join repeats a session
     * once per page view.
     */
    static public class GetConversionBreakdownByDayOfMonth extends Execution {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                sql = "SELECT " + getIdentifier("user_session", "campaign") + ", COUNT( DISTINCT " +
                      getIdentifier("user_session", "session_id") + " )" + getDaySessions(this) +
                      " AND " + getIdentifier("user_session", "conversion_time") + " IS NOT NULL GROUP BY " +
                      getIdentifier("user_session", "campaign");
            }
            return sql;
        }

        @Override
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
            HashMap<String,Object> ans = new HashMap<String,Object>();
            HashMap<Long,Long> breakdown = new HashMap<Long,Long>();

            prepareDay(this, params);
            results = statement.executeQuery();
            ans.put("results", breakdown);
            while( results.next() ) {
                breakdown.put(results.getLong(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Counts the sessions of each campaign. DISTINCT as above.
     */
    static public class GetResponseBreakdownByDayOfMonth extends GetConversionBreakdownByDayOfMonth {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                sql = "SELECT " + getIdentifier("user_session", "campaign") + ", COUNT( DISTINCT " +
                      getIdentifier("user_session", "session_id") + " )" + getDaySessions(this) + " GROUP BY " +
                      getIdentifier("user_session", "campaign");
            }
            return sql;
        }
    }

    /**
     * Counts the sessions that came with a campaign. DISTINCT as above.
     */
    static public class GetResponseCountByDayOfMonth extends Execution {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                sql = "SELECT COUNT( DISTINCT " + getIdentifier("user_session", "session_id") + " )" + getDaySessions(this);
            }
            return sql;
        }

        @Override
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
            HashMap<String,Object> ans = new HashMap<String,Object>();

            prepareDay(this, params);
            results = statement.executeQuery();
            ans.put("results", (results.next() ? results.getLong(1) : 0L));
            return ans;
        }
    }

    /**
     * @param day the day of the month
     * @return converted sessions per campaign id (campaigns without any are absent), never null
     */
    @SuppressWarnings("unchecked")
    public Map<Long,Long> getCampaignConversionBreakdownByDayOfMonth(Application app, int day, int month, int year) throws PersistenceException {
        return (Map<Long,Long>)query(GetConversionBreakdownByDayOfMonth.class, app, day, month, year);
    }

    /**
     * @param day the day of the month
     * @return sessions per campaign id (campaigns without any are absent), never null
     */
    @SuppressWarnings("unchecked")
    public Map<Long,Long> getCampaignResponseBreakdownByDayOfMonth(Application app, int day, int month, int year) throws PersistenceException {
        return (Map<Long,Long>)query(GetResponseBreakdownByDayOfMonth.class, app, day, month, year);
    }

    /**
     * @param day the day of the month
     * @return the number of sessions of the day that came with any campaign
     */
    public long getCampaignResponseCountByDayOfMonth(Application app, int day, int month, int year) throws PersistenceException {
        return (Long)query(GetResponseCountByDayOfMonth.class, app, day, month, year);
    }

    private Object query(Class<? extends Execution> cls, Application app, int day, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", day);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(cls, criteria);

            xaction.commit();
            return tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }
}
