/*
 * Counts distinct user sessions per remote domain for one application over a year, month, day or
 * hour. Each period has a nested AutomatedSql class that builds its query once and binds its
 * parameters, plus a package-level method that fills a criteria map with matching keys, runs that
 * class in a new Transaction and commits. The query joins the session table to the page view table
 * on the session id and filters on the view's application, so a session counts only if it has at
 * least one view in that application. Results come back as a domain to count map.
 */
package com.velsanor.cms.session;

import com.velsanor.cms.Application;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.AutomatedSql;

public class DomainDelegate {
    /**
     * Eagerly created shared instance; the class has no instance fields, so one instance serves
     * every caller.
     */
    static private final DomainDelegate delegate = new DomainDelegate();

    static public DomainDelegate getInstance() {
        return delegate;
    }

    /**
     * Query for a single day; its four placeholders are year, month, day of month, then
     * application, and run must bind them in exactly that order.
     */
    static public class GetDomainBreakdownByDayOfMonth extends AutomatedSql {
        /**
         * Generated SQL text, cached per instance after the first getStatement call.
         */
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append("SELECT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                // count(DISTINCT sessionId) makes a session with many page views count once: two
                // sessions from one domain with three views each give 2, not 6.
                str.append(", count( DISTINCT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" ) FROM ");
                str.append(getIdentifier(getSqlName(UserSession.class)));
                // Comma join; the sessionId equals page view session condition below is what links
                // the rows, and without it every session would pair with every view.
                str.append(",");
                str.append(getIdentifier(getSqlName(PageView.class)));
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryMonth")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryDate")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" = ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.SESSION)));
                str.append(" AND ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.APPLICATION)));
                // Grouping by domain gives one row per distinct remoteDomain value.
                str.append(" = ? GROUP BY ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            // Each key must hold a Number; a missing key makes the intValue or longValue call
            // below throw NullPointerException.
            Number app = (Number)params.get("application");
            Number day = (Number)params.get("entryDate");
            Number month = (Number)params.get("entryMonth");
            Number year = (Number)params.get("entryYear");
            HashMap<String,Object> ans = new HashMap<String,Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            statement.setInt(1, year.intValue());
            statement.setInt(2, month.intValue());
            statement.setInt(3, day.intValue());
            statement.setLong(4, app.longValue());
            results = statement.executeQuery();
            // The breakdown map goes into the answer before it is filled, under the key the
            // delegate methods read back.
            ans.put("results", breakdown);
            while( results.next() ) {
                // Column 1 is the domain and column 2 its distinct session count; GROUP BY makes
                // domains unique per row, so no entry is overwritten, and a NULL domain becomes a
                // null key.
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Returns domain to session count for one day, dom being the day of month; the map is empty
     * when no session matched. The criteria keys must match the names run reads.
     */
    Map<String,Long> getDomainBreakdownByDayOfMonth(Application app, int dom, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        // app must not be null; its id fills the application placeholder.
        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", dom);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetDomainBreakdownByDayOfMonth.class, criteria);

            // Commit comes before reading the results, which are already held in memory in tmp.
            xaction.commit();
            // Unchecked cast; run stored a HashMap of String to Long under this key.
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            // Runs on every path, after a successful commit too, so a failure in execute or commit
            // still rolls the transaction back.
            xaction.rollback();
        }
    }

    /**
     * Same as the day query with an extra entryHour filter; five placeholders in order year,
     * month, day, hour, application.
     */
    static public class GetDomainBreakdownByHour extends AutomatedSql {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append("SELECT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                str.append(", count( DISTINCT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" ) FROM ");
                str.append(getIdentifier(getSqlName(UserSession.class)));
                str.append(",");
                str.append(getIdentifier(getSqlName(PageView.class)));
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryMonth")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryDate")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryHour")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" = ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.SESSION)));
                str.append(" AND ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.APPLICATION)));
                str.append(" = ? GROUP BY ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number app = (Number)params.get("application");
            Number day = (Number)params.get("entryDate");
            Number month = (Number)params.get("entryMonth");
            Number year = (Number)params.get("entryYear");
            // Read from entryHour, the key getDomainBreakdownByHour sets.
            Number hour = (Number)params.get("entryHour");
            HashMap<String,Object> ans = new HashMap<String,Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            statement.setInt(1, year.intValue());
            statement.setInt(2, month.intValue());
            statement.setInt(3, day.intValue());
            // Hour is bound fourth, matching the entryHour placeholder that follows entryDate in
            // the SQL.
            statement.setInt(4, hour.intValue());
            statement.setLong(5, app.longValue());
            results = statement.executeQuery();
            ans.put("results", breakdown);
            while( results.next() ) {
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Arguments run hour, day, month, year, unlike the placeholder order; the criteria map
     * decouples the two. For hour 14, day 3, month 5 the binds are the year, 5, 3, 14, then the
     * application id.
     */
    Map<String,Long> getDomainBreakdownByHour(Application app, int hour, int dom, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", dom);
        criteria.put("entryHour", hour);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetDomainBreakdownByHour.class, criteria);

            xaction.commit();
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            // Rolls back on every path, as in the day method.
            xaction.rollback();
        }
    }

    /**
     * Month query: drops the entryDate filter, leaving three placeholders, year, month,
     * application.
     */
    static public class GetDomainBreakdownByMonth extends AutomatedSql {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append("SELECT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                str.append(", count( DISTINCT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" ) FROM ");
                str.append(getIdentifier(getSqlName(UserSession.class)));
                str.append(",");
                str.append(getIdentifier(getSqlName(PageView.class)));
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryMonth")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" = ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.SESSION)));
                str.append(" AND ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.APPLICATION)));
                str.append(" = ? GROUP BY ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number app = (Number)params.get("application");
            Number month = (Number)params.get("entryMonth");
            Number year = (Number)params.get("entryYear");
            HashMap<String,Object> ans = new HashMap<String,Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            statement.setInt(1, year.intValue());
            statement.setInt(2, month.intValue());
            // Application moves to position 3 because only two date placeholders precede it here.
            statement.setLong(3, app.longValue());
            results = statement.executeQuery();
            ans.put("results", breakdown);
            while( results.next() ) {
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Returns domain to session count over a whole month for the application; empty when nothing
     * matched.
     */
    Map<String,Long> getDomainBreakdownByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetDomainBreakdownByMonth.class, criteria);

            xaction.commit();
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }

    /**
     * Year query: only entryYear filters the sessions, so the placeholders are year then
     * application.
     */
    static public class GetDomainBreakdownByYear extends AutomatedSql {
        private String sql = null;

        @Override
        public synchronized String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();

                str.append("SELECT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                str.append(", count( DISTINCT ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" ) FROM ");
                str.append(getIdentifier(getSqlName(UserSession.class)));
                str.append(",");
                str.append(getIdentifier(getSqlName(PageView.class)));
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("entryYear")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("sessionId")));
                str.append(" = ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.SESSION)));
                str.append(" AND ");
                str.append(getIdentifier(getSqlName(PageView.class), getSqlName(PageView.APPLICATION)));
                str.append(" = ? GROUP BY ");
                str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("remoteDomain")));
                sql = str.toString();
            }
            return sql;
        }

        @Override
        public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
            Number app = (Number)params.get("application");
            Number year = (Number)params.get("entryYear");
            HashMap<String,Object> ans = new HashMap<String,Object>();
            HashMap<String,Long> breakdown = new HashMap<String,Long>();

            statement.setInt(1, year.intValue());
            // Application is the second and last placeholder.
            statement.setLong(2, app.longValue());
            results = statement.executeQuery();
            ans.put("results", breakdown);
            while( results.next() ) {
                breakdown.put(results.getString(1), results.getLong(2));
            }
            return ans;
        }
    }

    /**
     * Returns domain to session count for the whole year, with the same commit then rollback
     * handling as the other period methods.
     */
    Map<String,Long> getDomainBreakdownByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryYear", year);
        try {
            Map<String,Object> tmp = xaction.execute(GetDomainBreakdownByYear.class, criteria);

            xaction.commit();
            return (Map<String,Long>)tmp.get("results");
        }
        finally {
            xaction.rollback();
        }
    }
}
