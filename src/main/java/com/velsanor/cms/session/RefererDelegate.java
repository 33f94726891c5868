package com.velsanor.cms.session;

import com.velsanor.cms.Application;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.AutomatedSql;

/**
 * Performs referer reporting for user sessions.
 */
public class RefererDelegate {
    /**
     * Created eagerly and holds no per-call state, so one shared instance serves all callers.
     */
    private static final RefererDelegate delegate = new RefererDelegate();

    /**
     * Provides the shared instance.
     * @return a singleton for reporting on referers of sessions
     */
    public static RefererDelegate getInstance() {
        return delegate;
    }

    /**
     * Drills down only on sessions that generated a page view and that took place in the specified day/month/year.
     */
    /*package*/ static public class GetBreakdownByDayOfMonth extends AutomatedSql {
        /**
         * Built once per instance and reused; it depends only on the mapped table and column
         * names, never on the query parameters.
         */
        private String sql = null;

        /**
         * Synchronized so two threads that find sql null do not both build and assign the
         * statement.
         */
        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                final StringBuffer builder = new StringBuffer();

                builder.append("SELECT ");
                // Each result row is one referer domain with its count, which run() reads as
                // column 1 and column 2.
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));
                builder.append(", count(DISTINCT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(")");
                builder.append(" FROM ");
                builder.append(getIdentifier(getSqlName(UserSession.class)));
                builder.append(",");
                // Joining on page views drops sessions that have no page view for the application
                // from the breakdown.
                builder.append(getIdentifier(getSqlName(PageView.class)));
                builder.append(" WHERE ");

                // The placeholder order here (year, month, date, application) must match the
                // setInt/setLong indices in run().
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryMonth")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryDate")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(" = ");
                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("session")));
                builder.append(" AND ");

                // The application filter is applied to the page view, not to the session.
                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
                builder.append(" = ? GROUP BY ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));

                sql = builder.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            // Keys must match the criteria keys set in getBreakdownByDayOfMonth; a missing key
            // gives a null here and a NullPointerException at intValue().
            Number app = (Number)params.get("application");
            Number day = (Number)params.get("entryDate");
            Number month = (Number)params.get("entryMonth");
            Number year = (Number)params.get("entryYear");

            HashMap<String,Object> ans = new HashMap<String, Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            // Indices follow the placeholder order in getStatement(), not the order the parameters
            // are read above.
            statement.setInt(1, year.intValue());
            statement.setInt(2, month.intValue());
            statement.setInt(3, day.intValue());
            statement.setLong(4, app.longValue());

            results = statement.executeQuery();
            // The map is registered before it is filled; the same reference is filled by the loop
            // below.
            ans.put("results", breakdown);

            while (results.next()) {
                // GROUP BY makes each domain appear once, so put() never overwrites. A SQL NULL
                // domain becomes a null key, which HashMap accepts. No rows give an empty map,
                // never null.
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Obtains a breakdown by referer of all sessions for the specified application that took place during the
     * given day of the specified month.
     * @param app the target application
     * @param day the day within the month
     * @param month the month of the year
     * @param year the year
     * @return a mapping of referer domains and number of associated sessions
     * @throws org.dasein.persist.PersistenceException an error occurred running the query
     */
    /*package*/Map<String,Long> getBreakdownByDayOfMonth(Application app, int day, int month, int year) throws PersistenceException {
        // Criteria are matched by key name, so the order of the put calls does not matter.
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", day);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetBreakdownByDayOfMonth.class, criteria);

            // Commit before returning; the finally block always calls rollback as well, so a
            // failure in execute or the cast rolls the transaction back.
            xaction.commit();
            // Unchecked cast; this is the HashMap<String,Long> that run() stored under "results".
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Drills down only on sessions that generated a page view and that took place in the specified hour/day/month/year.
     */
    /*package*/ static public class GetBreakdownByHour extends AutomatedSql {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                final StringBuffer builder = new StringBuffer();

                builder.append("SELECT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));
                builder.append(", count(DISTINCT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(")");
                builder.append(" FROM ");
                builder.append(getIdentifier(getSqlName(UserSession.class)));
                builder.append(",");
                builder.append(getIdentifier(getSqlName(PageView.class)));
                builder.append(" WHERE ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryMonth")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryDate")));
                builder.append(" = ? AND ");

                // The hour condition sits between date and the join, so the bound indices are year
                // 1, month 2, date 3, hour 4, application 5.
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryHour")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(" = ");
                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("session")));
                builder.append(" AND ");

                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
                builder.append(" = ? GROUP BY ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));

                sql = builder.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            // Every key set in getBreakdownByHour, including "entryHour", must be present, or
            // intValue() throws NullPointerException.
            Number app = (Number)params.get("application");
            Number day = (Number)params.get("entryDate");
            Number month = (Number)params.get("entryMonth");
            Number year = (Number)params.get("entryYear");
            Number hour = (Number)params.get("entryHour");

            HashMap<String,Object> ans = new HashMap<String, Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            // Must match the five placeholders in getStatement() in that exact order.
            statement.setInt(1, year.intValue());
            statement.setInt(2, month.intValue());
            statement.setInt(3, day.intValue());
            statement.setInt(4, hour.intValue());
            statement.setLong(5, app.longValue());

            results = statement.executeQuery();
            ans.put("results", breakdown);

            while (results.next()) {
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Obtains a breakdown by referer of all sessions for the specified application that took place during the
     * given hour of the given day of the specified month.
     * @param app the target application
     * @param hour the hour within the day
     * @param day the day within the month
     * @param month the month of the year
     * @param year the year
     * @return a mapping of referer domains and number of associated sessions
     * @throws org.dasein.persist.PersistenceException an error occurred running the query
     */
    /*package*/Map<String,Long> getBreakdownByHour(Application app, int hour, int day, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", day);
        criteria.put("entryHour", hour);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetBreakdownByHour.class, criteria);

            // The finally rollback runs after this commit too, and on any exception.
            xaction.commit();
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Drills down only on sessions that generated a page view and that took place in the specified month and year
     */
    /*package*/ static public class GetBreakdownByMonth extends AutomatedSql {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                final StringBuffer builder = new StringBuffer();

                builder.append("SELECT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));
                builder.append(", count(DISTINCT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(")");
                builder.append(" FROM ");
                builder.append(getIdentifier(getSqlName(UserSession.class)));
                builder.append(",");
                builder.append(getIdentifier(getSqlName(PageView.class)));
                builder.append(" WHERE ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryMonth")));
                builder.append(" = ? AND ");

                // Only year and month restrict the sessions, so the bound indices are year 1,
                // month 2, application 3.
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(" = ");
                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("session")));
                builder.append(" AND ");

                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
                builder.append(" = ? GROUP BY ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));

                sql = builder.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number app = (Number)params.get("application");
            Number month = (Number)params.get("entryMonth");
            Number year = (Number)params.get("entryYear");

            HashMap<String,Object> ans = new HashMap<String, Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            // Indices must stay in step with the three placeholders in getStatement().
            statement.setInt(1, year.intValue());
            statement.setInt(2, month.intValue());
            statement.setLong(3, app.longValue());

            results = statement.executeQuery();
            ans.put("results", breakdown);

            while (results.next()) {
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Obtains a breakdown by referer of all sessions for the specified application that took place during the
     * given specified month.
     * @param app the target application
     * @param month the month of the year
     * @param year the year
     * @return a mapping of referer domains and number of associated sessions
     * @throws org.dasein.persist.PersistenceException an error occurred running the query
     */
    /*package*/Map<String,Long> getBreakdownByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetBreakdownByMonth.class, criteria);

            xaction.commit();
            // Unchecked cast of the map that run() stored under "results".
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Drills down to get all sessions with a page view that took place in the given year
     */
    /*package*/ static public class GetBreakdownByYear extends AutomatedSql {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                final StringBuffer builder = new StringBuffer();

                builder.append("SELECT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));
                builder.append(", count(DISTINCT ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(")");
                builder.append(" FROM ");
                builder.append(getIdentifier(getSqlName(UserSession.class)));
                builder.append(",");
                builder.append(getIdentifier(getSqlName(PageView.class)));
                builder.append(" WHERE ");

                // Year is the only date condition, so the bound indices are year 1, application 2.
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                builder.append(" = ? AND ");

                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                builder.append(" = ");
                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("session")));
                builder.append(" AND ");

                builder.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
                builder.append(" = ? GROUP BY ");
                builder.append(getIdentifier(getSqlName(UserSession.class), getSqlName("refererDomain")));

                sql = builder.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number app = (Number)params.get("application");
            Number year = (Number)params.get("entryYear");

            HashMap<String,Object> ans = new HashMap<String, Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            // Two placeholders only: year then application.
            statement.setInt(1, year.intValue());
            statement.setLong(2, app.longValue());

            results = statement.executeQuery();
            ans.put("results", breakdown);

            while (results.next()) {
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Obtains a breakdown of sessions that took place in the specified year by referer domain.
     * @param app the target application
     * @param year the year
     * @return a mapping of domains and the number of sessions coming from each of those domains
     * @throws org.dasein.persist.PersistenceException an error occurred running the query
     */
    /*package*/Map<String,Long> getBreakdownByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetBreakdownByYear.class, criteria);

            xaction.commit();
            // The finally rollback runs after this commit and on any exception from execute or the
            // cast.
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }
}
