/*
 * Records page and bot views and answers traffic reports over them. view() queues each page view's
 * state with a reserved id; a saver thread drains that queue, writing each PageView and its
 * query-parameter rows in one transaction, while a parser thread takes session ids from
 * SessionDelegate and parses each session. open() starts both threads and close() stops them,
 * coordinated by the running count and closing flag under this object's monitor. Report methods
 * delegate to SessionDelegate, DomainDelegate or RefererDelegate, or run nested Loader, Counter
 * and AutomatedSql classes over PageView rows matched by application or page and by year, month,
 * date or hour.
 */
package com.velsanor.cms.session;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.UserAgent;
import com.velsanor.cms.report.aggregate.PageViewAggregateService;
import com.velsanor.cms.security.auth.Principal;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.AutomatedSql;
import org.dasein.persist.jdbc.Counter;
import org.dasein.persist.jdbc.Deleter;
import org.dasein.persist.jdbc.Loader;
import org.dasein.util.CalendarWrapper;

/**
 * Only one instance exists: the constructor is private and getInstance returns the static factory
 * field. The views stack and the running/closing pair are the state shared between request
 * threads, the two worker threads and close().
 */
public class SessionFactory {
	static private final Logger logger = Logger.getLogger(SessionFactory.class);
	
	/**
	 * Maps a referring host to a known search engine and pulls the searched words out of that
	 * referrer's query string.
	 */
	static public enum SearchEngine {
		GOOGLE,
		YAHOO,
		MSN;
		
		static public SearchEngine getInstance(String host) {
			String [] parts = host.split("\\.");
			
			// A single-label host such as "localhost" can't name an engine.
			if( parts.length < 2 ) {
				return null;
			}
			String base = parts[parts.length-1];
			
			// Only a ".com" ending or a two-letter country ending is examined.
			if( (base.length() == 3 && base.equals("com")) || base.length() == 2 ) {
				String who = parts[parts.length-2];
				
				if( who.equals("google") ) {
					return GOOGLE;
				}
				else if( who.equals("yahoo") ) {
					return YAHOO;
				}
				else if( who.equals("msn") ) {
					return MSN;
				}
				// A ".com" host, or a two-label country host like "example.de", has no
				// third-to-last label worth checking, so no match here means null.
				if( parts.length < 3 || base.length() == 3 ) {
					return null;
				}
			}
			// Reached only for two-letter endings with three or more labels, where the engine name
			// sits before a second-level label such as "co".
			if( base.length() == 2 && parts.length > 2 ) {
				String who = parts[parts.length-3];

				if( who.equals("google") ) {
					return GOOGLE;
				}
				else if( who.equals("yahoo") ) {
					return YAHOO;
				}
				else if( who.equals("msn") ) {
					return MSN;
				}
			}
			return null;
		}
		
		/**
		 * Returns the URL-decoded value of the first '&'-separated parameter that starts with
		 * prefix and has a non-empty value, or null if none does. Because prefix includes '=',
		 * "q=" matches only a parameter named exactly q, not "as_q". Example: query
		 * "hl=en&q=java+threads" with prefix "q=" gives "java threads".
		 */
		private String getTerms(String prefix, String query) {
			String [] terms = query.split("\\&");
			
			// split drops trailing empty strings, so a query made only of '&' characters gives an
			// empty array; the whole query is then tested as one term.
			if( terms.length < 1 ) {
				terms = new String[1];
				terms[0] = query;
			}
			for( String term : terms ) {
				if( term.startsWith(prefix) ) {
					// An empty value, as in "q=&q=cats", is skipped so a later parameter with the
					// same name can still supply "cats".
					if( term.equals(prefix) ) {
						continue;
					}
					try {
						// Decoding uses UTF-8; the IOException branch covers the
						// unsupported-encoding case, while an IllegalArgumentException from a
						// malformed percent escape is not caught here and reaches the caller.
						return URLDecoder.decode(term.substring(prefix.length()), "UTF-8");
					}
					catch( IOException e ) {
						e.printStackTrace();
						return null;
					}
				}
			}
			return null;
		}
		
		/**
		 * Picks the parameter name per engine: Google reads q and, when that is absent or empty,
		 * the advanced-search as_q; Yahoo reads p; MSN falls to the default and reads q. Example:
		 * GOOGLE with "as_q=red+shoes" returns "red shoes".
		 */
		public String getTerms(String query) {
			switch( this ) {
			case GOOGLE:
				String s = getTerms("q=", query);
				
				if( s == null ) {
					s = getTerms("as_q=", query);
				}
				return s;
			case YAHOO:
				return getTerms("p=", query);
			default:
				return getTerms("q=", query);
			}
		}
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	static private final SessionFactory factory = new SessionFactory();
	
	static public SessionFactory getInstance() { return factory; }
	
	/**
	 * Loader for every PageView of one session, ordered on viewed; the constructor registers it
	 * under the search name "session", which getPageViews uses.
	 */
	static public class FindPageViewsForSession extends Loader {
		public FindPageViewsForSession() {
			setTarget(PageView.class);
			setCriteria(new String[] { "session" });
			setOrder(false, (new String[] { "viewed" }));
		}
	}

    /**
     * BotView rows keyed by botViewId; only viewAsBot writes through it.
     */
    private PersistentFactory<BotView> bots;
    /**
     * Set by close() and read without a lock in both worker loops, hence volatile; once true,
     * open() starts no new threads.
     */
    private volatile boolean closing;
    
	/**
	 * PageView rows keyed by viewId; view() draws ids from it before the row exists, and saveView
	 * later creates the row with that id.
	 */
	private PersistentFactory<PageView> pageViews;
	/**
	 * Query-parameter rows, each pointing at its view through the pageView field.
	 */
	private PersistentFactory<PageViewQuery> queryParams;
	
	/**
	 * Number of started worker threads that have not finished; changed only inside
	 * synchronized(this), and close() waits for it to reach zero.
	 */
	private int running;
	/**
	 * Pending view states pushed by view() and drained by saveViews; guarded by its own monitor,
	 * separate from this object's.
	 */
	private Stack<Map<String,Object>> views;
	
	private SessionFactory() {
		bots = new PersistentFactory<BotView>(BotView.class, "botViewId");
		closing = false;
		pageViews = new PersistentFactory<PageView>(PageView.class, "viewId");
		queryParams = new PersistentFactory<PageViewQuery>(PageViewQuery.class, "queryParamId");
		running = 0;
		views = new Stack<Map<String,Object>>();
		
		// getPageViews looks up a session's views through the "session" search name registered
		// here.
		pageViews.addSearch("session", FindPageViewsForSession.class);
	}
	
	/**
	 * Stops the workers and blocks until they have finished. If none is running it returns at once
	 * without setting closing, so a later open() still starts threads. Otherwise it closes
	 * SessionDelegate, raises closing and polls every 50 ms; wait releases this monitor, which
	 * lets each worker enter synchronized(this) to decrement running. Interrupts are ignored, so
	 * the call returns only once running is zero.
	 */
	public void close() {
		synchronized( this ) {
			if( running == 0 ) {
				return;
			}
		    SessionDelegate.getInstance().close();
			closing = true;

			// Wakes anything waiting on this object; the saver waits on the views monitor instead
			// and notices closing when its 500 ms wait ends.
			notifyAll();
			
			while( running > 0 ) {
				try { wait(50L); }
				catch( InterruptedException ignore ) { }
			}
		}
	}
	
	/**
	 * Passes through to SessionDelegate, as do most session queries below.
	 */
	public Collection<UserSession> getActiveSessions() throws PersistenceException {
		return SessionDelegate.getInstance().getActiveSessions();
	}
	
	/**
	 * Per-domain breakdowns are computed entirely by DomainDelegate.
	 */
	public Map<String,Long> getDomainBreakdownByDayOfMonth(Application app, int dom, int month, int year) throws PersistenceException {
		return DomainDelegate.getInstance().getDomainBreakdownByDayOfMonth(app, dom, month, year);
	}
	
	public Map<String,Long> getDomainBreakdownByHour(Application app, int hour, int dom, int month, int year) throws PersistenceException {
		return DomainDelegate.getInstance().getDomainBreakdownByHour(app, hour, dom, month, year);
	}
	
	public Map<String,Long> getDomainBreakdownByMonth(Application app, int month, int year) throws PersistenceException {
		return DomainDelegate.getInstance().getDomainBreakdownByMonth(app, month, year);
	}
	
	public Map<String,Long> getDomainBreakdownByYear(Application app, int year) throws PersistenceException {
		return DomainDelegate.getInstance().getDomainBreakdownByYear(app, year);
	}

    public UserSession getLastSession(String pid) throws PersistenceException {
        return null;
    }

	/**
	 * Loads one view by its primary key, the id returned earlier by view().
	 */
	public PageView getPageView(long id) throws PersistenceException {
		return pageViews.get("viewId", id);		
	}
	
	/**
	 * Counts views per page for one application on one day. The SQL is assembled once from the
	 * mapped table and column names and cached in the instance under the lock. Its placeholders,
	 * in order, are year, month, date and application, which run() must bind in that order.
	 */
	static public class GetPageViewBreakdownByDayOfMonth extends AutomatedSql {
		private String sql = null;
		
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				str.append("SELECT ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				str.append(", count(*) FROM ");
				str.append(getIdentifier(getSqlName(PageView.class)));
				str.append(" WHERE ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewYear")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewMonth")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewDate")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
				str.append(" = ? GROUP BY ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				sql = str.toString();
			}
			return sql;
		}
		
		/**
		 * Values are read as Number so whatever numeric type the caller boxed can be used. The
		 * result map holds one entry, "results", mapping page id to view count; example rows (12,
		 * 40) and (15, 3) give {12=40, 15=3}.
		 */
		public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
	        Number app = (Number)params.get("application");
	        Number day = (Number)params.get("viewDate");
	        Number month = (Number)params.get("viewMonth");
	        Number year = (Number)params.get("viewYear");
	        HashMap<String,Object> ans = new HashMap<String,Object>();
	        HashMap<Long,Long> breakdown = new HashMap<Long,Long>();

	        // Bind indexes follow the placeholder order in getStatement, not the order the values
	        // were read.
	        statement.setInt(1, year.intValue());
	        statement.setInt(2, month.intValue());
	        statement.setInt(3, day.intValue());
	        statement.setLong(4, app.longValue());
	        results = statement.executeQuery();
	        
	        // The breakdown map is stored before it is filled; it is the same object, so the
	        // entries added below appear in the result.
	        ans.put("results", breakdown);
	        while( results.next() ) {
	            // GROUP BY on page yields one row per page, so no key is overwritten; an empty
	            // result set leaves an empty map.
	            breakdown.put(results.getLong(1), results.getLong(2));
	        }
			return ans;
		}
	}
	
	/**
	 * Runs the query in its own transaction and returns the page-to-count map, empty when the day
	 * has no views. The finally rollback runs on every path, so a failure in execute or commit
	 * still rolls the transaction back before the exception leaves the method.
	 */
	public Map<Long,Long> getPageViewBreakdownByDayOfMonth(Application app, int dom, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Transaction xaction = Transaction.getInstance();
	    Map<String,Object> tmp;
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    try {
	        tmp = xaction.execute(GetPageViewBreakdownByDayOfMonth.class, criteria);
	        xaction.commit();
	        //noinspection unchecked
	        return (Map<Long,Long>)tmp.get("results");
	    }
	    finally {
	        xaction.rollback();
	    }
	}
	
	/**
	 * Same as the day breakdown with an added hour filter; placeholders are year, month, date,
	 * hour and application, in that order.
	 */
	static public class GetPageViewBreakdownByHour extends AutomatedSql {
		private String sql = null;
		
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				str.append("SELECT ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				str.append(", count(*) FROM ");
				str.append(getIdentifier(getSqlName(PageView.class)));
				str.append(" WHERE ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewYear")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewMonth")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewDate")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewHour")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
				str.append(" = ? GROUP BY ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				sql = str.toString();
			}
			return sql;
		}
		
		public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
	        Number app = (Number)params.get("application");
	        Number hour = (Number)params.get("viewHour");
	        Number day = (Number)params.get("viewDate");
	        Number month = (Number)params.get("viewMonth");
	        Number year = (Number)params.get("viewYear");
	        HashMap<String,Object> ans = new HashMap<String,Object>();
	        HashMap<Long,Long> breakdown = new HashMap<Long,Long>();

	        // Index 4 is the hour and index 5 the application, matching where getStatement placed
	        // them.
	        statement.setInt(1, year.intValue());
	        statement.setInt(2, month.intValue());
	        statement.setInt(3, day.intValue());
	        statement.setInt(4, hour.intValue());
	        statement.setLong(5, app.longValue());

	        results = statement.executeQuery();
	        ans.put("results", breakdown);
	        while( results.next() ) {
	            breakdown.put(results.getLong(1), results.getLong(2));
	        }
			return ans;
		}
	}
	
	/**
	 * Each key must match the name run() reads; a missing key leaves null there and its intValue()
	 * call throws.
	 */
	public Map<Long,Long> getPageViewBreakdownByHour(Application app, int hour, int dom, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Transaction xaction = Transaction.getInstance();
	    Map<String,Object> tmp;
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewHour", hour);
	    criteria.put("viewYear", year);
	    try {
	        tmp = xaction.execute(GetPageViewBreakdownByHour.class, criteria);
	        xaction.commit();
	        //noinspection unchecked
	        return (Map<Long,Long>)tmp.get("results");
	    }
	    finally {
	        xaction.rollback();
	    }
	}
	
	/**
	 * Month-level breakdown; placeholders are year, month and application.
	 */
	static public class GetPageViewBreakdownByMonth extends AutomatedSql {
		private String sql = null;
		
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				str.append("SELECT ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				str.append(", count(*) FROM ");
				str.append(getIdentifier(getSqlName(PageView.class)));
				str.append(" WHERE ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewYear")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewMonth")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
				str.append(" = ? GROUP BY ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				sql = str.toString();
			}
			return sql;
		}
		
		public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
	        Number app = (Number)params.get("application");
	        Number month = (Number)params.get("viewMonth");
	        Number year = (Number)params.get("viewYear");
	        HashMap<String,Object> ans = new HashMap<String,Object>();
	        HashMap<Long,Long> breakdown = new HashMap<Long,Long>();

	        statement.setInt(1, year.intValue());
	        statement.setInt(2, month.intValue());
	        statement.setLong(3, app.longValue());
	        results = statement.executeQuery();
	        
	        ans.put("results", breakdown);
	        while( results.next() ) {
	            breakdown.put(results.getLong(1), results.getLong(2));
	        }
			return ans;
		}
	}
	
	/**
	 * Same transaction pattern as the day breakdown; the returned map is empty for a month with no
	 * views.
	 */
	public Map<Long,Long> getPageViewBreakdownByMonth(Application app, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Transaction xaction = Transaction.getInstance();
	    Map<String,Object> tmp;
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    try {
	        tmp = xaction.execute(GetPageViewBreakdownByMonth.class, criteria);
	        xaction.commit();
	        //noinspection unchecked
	        return (Map<Long,Long>)tmp.get("results");
	    }
	    finally {
	        xaction.rollback();
	    }
	}
	
	/**
	 * Year-level breakdown; placeholders are year and application.
	 */
	static public class GetPageViewBreakdownByYear extends AutomatedSql {
		private String sql = null;
		
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				str.append("SELECT ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				str.append(", count(*) FROM ");
				str.append(getIdentifier(getSqlName(PageView.class)));
				str.append(" WHERE ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("viewYear")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("application")));
				str.append(" = ? GROUP BY ");
				str.append(getIdentifier(getSqlName(PageView.class), getSqlName("page")));
				sql = str.toString();
			}
			return sql;
		}
		
		public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
	        Number app = (Number)params.get("application");
	        Number year = (Number)params.get("viewYear");
	        HashMap<String,Object> ans = new HashMap<String,Object>();
	        HashMap<Long,Long> breakdown = new HashMap<Long,Long>();

	        statement.setInt(1, year.intValue());
	        statement.setLong(2, app.longValue());
	        results = statement.executeQuery();
	        
	        ans.put("results", breakdown);
	        while( results.next() ) {
	            breakdown.put(results.getLong(1), results.getLong(2));
	        }
			return ans;
		}
	}
	
	/**
	 * Counts every view of the application in the year, grouped by page.
	 */
	public Map<Long,Long> getPageViewBreakdownByYear(Application app, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Transaction xaction = Transaction.getInstance();
	    Map<String,Object> tmp;
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    try {
	        tmp = xaction.execute(GetPageViewBreakdownByYear.class, criteria);
	        xaction.commit();
	        //noinspection unchecked
	        return (Map<Long,Long>)tmp.get("results");
	    }
	    finally {
	        xaction.rollback();
	    }
	}

	/**
	 * Counts the session's views by its id; the long count is cast to int.
	 */
	public int getPageViewCount(UserSession session) throws PersistenceException {
		return (int)pageViews.count("session", session.getSessionId());
	}
	
	/**
	 * Counts every view ever recorded for the page, with no time filter.
	 */
	public long getPageViewCount(Page p) throws PersistenceException {
	    return pageViews.count("page", p.getContentId());
	}

    /**
     * Counter matching PageView rows on the four named fields; callers' criteria maps must use
     * exactly these keys.
     */
    static public class CountViewsByDayOfMonth extends Counter {
		public CountViewsByDayOfMonth() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * dom is stored as viewDate, the field name the counter's criteria use.
	 */
	public long getPageViewCountByDayOfMonth(Application app, int dom, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByDayOfMonth.class, criteria);
	}
	
	/**
	 * Same day-level count, filtered by page content id instead of application.
	 */
	static public class CountViewsByDayOfMonthForPage extends Counter {
		public CountViewsByDayOfMonthForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	public long getPageViewCountByDayOfMonth(Page p, int dom, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByDayOfMonthForPage.class, criteria);
	}
	
	/**
	 * Adds viewHour to the day-level criteria.
	 */
	static public class CountViewsByHour extends Counter {
		public CountViewsByHour() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewHour", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * Keys must match CountViewsByHour's criteria names; their insertion order here doesn't
	 * matter.
	 */
	public long getPageViewCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewHour", hour);
	    criteria.put("viewDate", date);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByHour.class, criteria);
	}
	
	/**
	 * Hour-level count for a single page.
	 */
	static public class CountViewsByHourForPage extends Counter {
		public CountViewsByHourForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewHour", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	public long getPageViewCountByHour(Page p, int hour, int date, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewHour", hour);
	    criteria.put("viewDate", date);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByHourForPage.class, criteria);
	}
	
	/**
	 * Month-level count across the application.
	 */
	static public class CountViewsByMonth extends Counter {
		public CountViewsByMonth() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewMonth", "viewYear" });
		}
	}	
	public long getPageViewCountByMonth(Application app, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByMonth.class, criteria);
	}
	
	/**
	 * Month-level count for a single page.
	 */
	static public class CountViewsByMonthForPage extends Counter {
		public CountViewsByMonthForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewMonth", "viewYear" });
		}
	}	
	public long getPageViewCountByMonth(Page p, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByMonthForPage.class, criteria);
	}
	
	/**
	 * Year-level count across the application.
	 */
	static public class CountViewsByYear extends Counter {
		public CountViewsByYear() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewYear" });
		}
	}	
	public long getPageViewCountByYear(Application app, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByYear.class, criteria);
	}
	
	/**
	 * Year-level count for a single page.
	 */
	static public class CountViewsByYearForPage extends Counter {
		public CountViewsByYearForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewYear" });
		}
	}	
	public long getPageViewCountByYear(Page p, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewYear", year);
	    // noinspection deprecation
	    return pageViews.count(CountViewsByYearForPage.class, criteria);
	}
	
	/**
	 * Uses the "session" search registered in the constructor, so the views come ordered on
	 * viewed.
	 */
	public Collection<PageView> getPageViews(UserSession session) throws PersistenceException {
		return pageViews.find("session", session.getSessionId());
	}
	
	/**
	 * Loader for all views of an application on one day.
	 */
	static public class FindViewsByDay extends Loader {
		
		public FindViewsByDay() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * The criteria map is unordered, so putting year first has no effect on which rows match.
	 */
	public Collection<PageView> getPageViewsByDayOfMonth(Application app, int day, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    criteria.put("viewMonth", month);
	    criteria.put("viewDate", day);
	    return pageViews.find(FindViewsByDay.class, criteria);
	}
	
	/**
	 * Loader matching one page on one day.
	 */
	static public class FindViewsByDayOfMonthForPage extends Loader {
		
		public FindViewsByDayOfMonthForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * Find all PageViews that occured on the given date AND
	 * were for the given Page.
	 */
	public Collection<PageView> getPageViewsByDayOfMonth(Page p, int dom, int month, int year) throws PersistenceException {
	    // PageStatGroup.getViews lands here when a group carries a day but no hour.
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    return pageViews.find(FindViewsByDayOfMonthForPage.class, criteria);
	}
	
	
	/**
	 * Loader for application views in one hour of one day.
	 */
	static public class FindViewsByHour extends Loader {
		public FindViewsByHour() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewHour", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * Hour and day are both required, so an hour report is always for one specific day.
	 */
	public Collection<PageView> getPageViewsByHour(Application app, int hour, int day, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    criteria.put("viewHour", hour);
	    criteria.put("viewMonth", month);
	    criteria.put("viewDate", day);
	    return pageViews.find(FindViewsByHour.class, criteria);
	}
	
	/**
	 * Loader matching one page in one hour of one day.
	 */
	static public class FindViewsByHourForPage extends Loader {
		public FindViewsByHourForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewHour", "viewDate", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * Finds all PageViews that occured on the given Page, on the given
	 * date AND hour.  
	 */
	public Collection<PageView> getPageViewsByHour(Page p, int hour, int dom, int month, int year) throws PersistenceException {
	    // PageStatGroup.getViews calls this when a group has its hour set.
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewHour", hour);
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    return pageViews.find(FindViewsByHourForPage.class, criteria);
	}
	
	
	/**
	 * Loader for all application views in one month.
	 */
	static public class FindViewsByMonth extends Loader {
		public FindViewsByMonth() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * Month and year must use the same convention as the stored viewMonth and viewYear fields.
	 */
	public Collection<PageView> getPageViewsByMonth(Application app, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    criteria.put("viewMonth", month);
	    return pageViews.find(FindViewsByMonth.class, criteria);
	}
	
	/**
	 * Loader matching one page in one month.
	 */
	static public class FindViewsByMonthForPage extends Loader {
		public FindViewsByMonthForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewMonth", "viewYear" });
		}
	}	
	/**
	 * Find all PageViews that occured in the given month AND
	 * were for the given Page.
	 */
	public Collection<PageView> getPageViewsByMonth(Page p, int month, int year) throws PersistenceException {
	    // Reached from PageStatGroup.getViews for month-level groups, such as those built by
	    // getViewsForMonthAsPageGroup.
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    return pageViews.find(FindViewsByMonthForPage.class, criteria);
	}
	
	/**
	 * Loader for all application views in one year.
	 */
	static public class FindViewsByYear extends Loader {
		public FindViewsByYear() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewYear" });
		}
	}	
	public Collection<PageView> getPageViewsByYear(Application app, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    return pageViews.find(FindViewsByYear.class, criteria);
	}
	
	/**
	 * Loader matching one page in one year.
	 */
	static public class FindViewsByYearForPage extends Loader {
		public FindViewsByYearForPage() {
			setTarget(PageView.class);
			setCriteria(new String[] { "page", "viewYear" });
		}
	}	
	/**
	 * Find all PageViews that occured in the given year AND
	 * were for the given Page.
	 */
	public Collection<PageView> getPageViewsByYear(Page p, int year) throws PersistenceException {
	    // Year-level branch of PageStatGroup.getViews when only the year is set.
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    
	    criteria.put("page", p.getContentId());
	    criteria.put("viewYear", year);
	    return pageViews.find(FindViewsByYearForPage.class, criteria);
	}
	
	/**
	 * Query parameters are linked by the view's id; saveView writes one row per parameter, so a
	 * view that had none returns an empty collection.
	 */
	public Collection<PageViewQuery> getQueryParameters(PageView view) throws PersistenceException {
		return queryParams.find("pageView", view.getViewId());
	}
	
	/**
	 * Referer breakdowns come wholly from RefererDelegate.
	 */
	public Map<String,Long> getRefererBreakdownByDayOfMonth(Application app, int dom, int month, int year) throws PersistenceException {
		return RefererDelegate.getInstance().getBreakdownByDayOfMonth(app, dom, month, year);
	}
	
	public Map<String,Long> getRefererBreakdownByHour(Application app, int hour, int dom, int month, int year) throws PersistenceException {
		return RefererDelegate.getInstance().getBreakdownByHour(app, hour, dom, month, year);
	}
	
	public Map<String,Long> getRefererBreakdownByMonth(Application app, int month, int year) throws PersistenceException {
		return RefererDelegate.getInstance().getBreakdownByMonth(app, month, year);
	}
	
	public Map<String,Long> getRefererBreakdownByYear(Application app, int year) throws PersistenceException {
		return RefererDelegate.getInstance().getBreakdownByYear(app, year);
	}
	
	/**
	 * Looks a session up by id; parseSessions and saveView both use this.
	 */
	public UserSession getSession(long id) throws PersistenceException {
		return SessionDelegate.getInstance().getSession(id);
	}

	public UserSession getSession(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		// A null cms is allowed here; the page passed on is then null.
		return SessionDelegate.getInstance().getSession(cms, ((cms != null) ? cms.getPage() : null), req, resp);
	}
	
	public UserSession getSession(CMS cms, Page p, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		return SessionDelegate.getInstance().getSession(cms, p, req, resp);
	}
	
	/**
	 * Entry and exit counts per page are delegated.
	 */
	public long getSessionCountForEntry(Page p) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountForEntry(p);
	}
	
	public long getSessionCountForExit(Page p) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountForExit(p);
	}
	
	public long getSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountByDayOfMonth(app, date, month, year);
	}
	
	public long getSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountByHour(app, hour, date, month, year);
	}
	
	public long getSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountByMonth(app, month, year);
	}
	
	public long getSessionCountByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountByYear(app, year);
	}
	
	public long getReturningSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getReturningSessionCountByDayOfMonth(app, date, month, year);
	}
	
	public long getReturningSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getReturningSessionCountByHour(app, hour, date, month, year);
	}
	
	public long getReturningSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getReturningSessionCountByMonth(app, month, year);
	}
	
	public long getReturningSessionCountByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getReturningSessionCountByYear(app, year);
	}
	
	public long getNewSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getNewSessionCountByDayOfMonth(app, date, month, year);
	}
	
	public long getNewSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getNewSessionCountByHour(app, hour, date, month, year);
	}
	
	public long getNewSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getNewSessionCountByMonth(app, month, year);
	}
	
	public long getNewSessionCountByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getNewSessionCountByYear(app, year);
	}
	
	public Map<String,Object> getRegionSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getRegionSessionCountByDayOfMonth(app, date, month, year);
	}
	
	public Map<String,Object> getRegionSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getRegionSessionCountByHour(app, hour, date, month, year);
	}
	
	public Map<String,Object> getRegionSessionCountByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
		return SessionDelegate.getInstance().getRegionSessionCountByWeek(app, date, month, year, cw);
	}

	public Map<String,Object> getRegionSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getRegionSessionCountByMonth(app, month, year);
	}
	
	public Map<String,Object> getRegionSessionCountByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getRegionSessionCountByYear(app, year);
	}
	
	public Map<String,Object> getEuropeSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getEuropeSessionCountByDayOfMonth(app, date, month, year);
	}
	
	public Map<String,Object> getEuropeSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getEuropeSessionCountByHour(app, hour, date, month, year);
	}
	
	public Map<String,Object> getEuropeSessionCountByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
		return SessionDelegate.getInstance().getEuropeSessionCountByWeek(app, date, month, year, cw);
	}

	public Map<String,Object> getEuropeSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getEuropeSessionCountByMonth(app, month, year);
	}
	
	public Map<String,Object> getEuropeSessionCountByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getEuropeSessionCountByYear(app, year);
	}

	public Map<String,Object> getOriginByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getOriginByHour(app, hour, date, month, year);
	}
	
	public Map<String,Object> getOriginByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getOriginByDayOfMonth(app, date, month, year);
	}
	
	public Map<String,Object> getOriginByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
		return SessionDelegate.getInstance().getOriginByWeek(app, date, month, year, cw);
	}
	
	public Map<String,Object> getOriginByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getOriginByMonth(app, month, year);
	}
	
	public Map<String,Object> getOriginByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getOriginByYear(app, year);
	}
	
	public Map<String,Object> getSearchTermsByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		// month goes straight into GregorianCalendar, which counts months from zero, so callers
		// must pass a zero-based month. The window starts at the top of the given hour and spans
		// one HOUR_OF_DAY unit.
		return SessionDelegate.getInstance().getSearchTerms(app, new GregorianCalendar(year, month, date, hour, 0), Calendar.HOUR_OF_DAY, 1);
	}
	
	public Map<String,Object> getSearchTermsByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		// Starts at midnight of the given day and spans one day.
		return SessionDelegate.getInstance().getSearchTerms(app, new GregorianCalendar(year, month, date), Calendar.DATE, 1);
	}
	
	/**
	 * The eight days from a week before the given day through that day, as getOriginByWeek counts.
	 */
	public Map<String,Object> getSearchTermsByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
		// GregorianCalendar is lenient by default, so a negative day rolls back into the previous
		// month: date 3 gives day -4, which for a 30-day previous month is its 26th, and eight
		// days from there end on the 3rd.
		return SessionDelegate.getInstance().getSearchTerms(app, new GregorianCalendar(year, month, date - 7), Calendar.DATE, 8);
	}
	
	public Map<String,Object> getSearchTermsByMonth(Application app, int month, int year) throws PersistenceException {
		// Starts on the first of the month and spans one month.
		return SessionDelegate.getInstance().getSearchTerms(app, new GregorianCalendar(year, month, 1), Calendar.MONTH, 1);
	}
	
	public Map<String,Object> getSearchTermsByYear(Application app, int year) throws PersistenceException {
		// Starts on the first day of the year and spans one year.
		return SessionDelegate.getInstance().getSearchTerms(app, new GregorianCalendar(year, Calendar.JANUARY, 1), Calendar.YEAR, 1);
	}

	/**
	 * Counts an application's views within one region on one day by joining each view to its
	 * user_session row. The join text is appended to the statement the Counter base class builds,
	 * and the result is cached in a static field shared by every instance of this class.
	 */
	static public class CountRegionViewsByDayOfMonth extends Counter {
		public CountRegionViewsByDayOfMonth() {
			setTarget(PageView.class);
		}
		
		private static String sql = null;
		
		public synchronized String getStatement() throws SQLException
		{
			if (sql == null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(super.getStatement());
				sb.append(" pv join user_session us on pv.session = us.session_id");
				// Placeholders in order: application, region, date, month, year.
				sb.append(" and pv.application = ? and us.region = ? and view_date = ? and view_month = ? and view_year = ? ");
				sql = sb.toString();
			}
			return sql;
		}
		
		/**
		 * Binds by index rather than in the order read; indexes 1 to 5 must stay in step with the
		 * placeholder list in getStatement. The region string is the Region enum name set by the
		 * caller.
		 */
		@Override
		public void prepare(Map<String, Object> map) throws SQLException {
	        Number vd = (Number)map.get("viewDate");
	        Number vm = (Number)map.get("viewMonth");
	        Number vy = (Number)map.get("viewYear");
	        Number app = (Number)map.get("application");
	        String region = (String)map.get("region");

	        statement.setInt(3, vd.intValue());
	        statement.setInt(4, vm.intValue());
	        statement.setInt(5, vy.intValue());
	        statement.setString(2, region);
	        statement.setInt(1, app.intValue());
		}
	}	
	/**
	 * Runs one count per SessionDelegate.Region, reusing the criteria map and overwriting only
	 * "region" each time. Every region appears in the result keyed by its enum name, including
	 * those with a count of 0.
	 */
	public Map<String,Object> getRegionPageCountByDayOfMonth(Application app, int dom, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Map<String,Object> stateList = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewDate", dom);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    for (SessionDelegate.Region r : SessionDelegate.Region.values())
	    {
	    	criteria.put("region", r.name());
	    	stateList.put(r.name(), pageViews.count(CountRegionViewsByDayOfMonth.class, criteria));
	    	
	    }
	    return stateList;
	}
	
	/**
	 * Hour-level region counter; placeholders are application, region, hour, date, month, year.
	 */
	static public class CountRegionViewsByHour extends Counter {
		public CountRegionViewsByHour() {
			setTarget(PageView.class);
		}
		
		private static String sql = null;
		
		public synchronized String getStatement() throws SQLException
		{
			if (sql == null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(super.getStatement());
				sb.append(" pv join user_session us on pv.session = us.session_id");
				sb.append(" and pv.application = ? and us.region = ? and view_hour = ? and view_date = ? and view_month = ? and view_year = ? ");
				sql = sb.toString();
			}
			return sql;
		}
		
		@Override
		public void prepare(Map<String, Object> map) throws SQLException {
	        Number vh = (Number)map.get("viewHour");
	        Number vd = (Number)map.get("viewDate");
	        Number vm = (Number)map.get("viewMonth");
	        Number vy = (Number)map.get("viewYear");
	        Number app = (Number)map.get("application");
	        String region = (String)map.get("region");
	        
	        statement.setInt(3, vh.intValue());
	        statement.setInt(4, vd.intValue());
	        statement.setInt(5, vm.intValue());
	        statement.setInt(6, vy.intValue());
	        statement.setString(2, region);
	        statement.setInt(1, app.intValue());
		}
	}	
	/**
	 * Same per-region loop as the day version, with viewHour added to the criteria.
	 */
	public Map<String,Object> getRegionPageCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Map<String,Object> stateList = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewHour", hour);
	    criteria.put("viewDate", date);
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    for (SessionDelegate.Region r : SessionDelegate.Region.values())
	    {
	    	criteria.put("region", r.name());
	    	stateList.put(r.name(), pageViews.count(CountRegionViewsByHour.class, criteria));
	    	
	    }
	    return stateList;
	}
	
	/**
	 * Week-level region counter filtering on the entry column between startDate and endDate, both
	 * ends inclusive.
	 */
	static public class CountRegionViewsByWeek extends Counter {
		public CountRegionViewsByWeek() {
			setTarget(PageView.class);
		}
		
		private static String sql = null;
		
		public synchronized String getStatement() throws SQLException
		{
			if (sql == null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(super.getStatement());
				sb.append(" pv join user_session us on pv.session = us.session_id");
				sb.append(" and pv.application = ? and us.region = ? and entry >= ? and entry <= ?");
				sql = sb.toString();
			}
			return sql;
		}
		
		/**
		 * startDate and endDate are read as Number and bound as longs, so cw.getTime() must return
		 * a numeric value.
		 */
		@Override
		public void prepare(Map<String, Object> map) throws SQLException {
	        Number sd = (Number)map.get("startDate");
	        Number ed = (Number)map.get("endDate");
	        Number app = (Number)map.get("application");
	        String region = (String)map.get("region");

	        statement.setLong(3, sd.longValue());
	        statement.setLong(4, ed.longValue());
	        statement.setString(2, region);
	        statement.setInt(1, app.intValue());
		}
	}	
	/**
	 * The week window comes from cw, which is changed: its calendar ends seven days earlier than
	 * when passed in, so a caller reusing cw for another report must reset it.
	 */
	public Map<String,Object> getRegionPageCountByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Map<String,Object> stateList = new HashMap<String,Object>();
	    
	    // The end is read before the calendar moves back; swapping these two steps would make
	    // start and end the same instant.
	    criteria.put("endDate", cw.getTime());
	    // Example: an end at noon on the 10th gives a start at noon on the 3rd.
	    cw.calendar.add(Calendar.DAY_OF_YEAR, -7);
	    criteria.put("startDate", cw.getTime());
	    criteria.put("application", app.getApplicationId());
	    for (SessionDelegate.Region r : SessionDelegate.Region.values())
	    {
	    	criteria.put("region", r.name());
	    	stateList.put(r.name(), pageViews.count(CountRegionViewsByWeek.class, criteria));
	    	
	    }
	    return stateList;
	}
	
	/**
	 * Month-level region counter; placeholders are application, region, month, year.
	 */
	static public class CountRegionViewsByMonth extends Counter {
		public CountRegionViewsByMonth() {
			setTarget(PageView.class);
		}
		
		private static String sql = null;
		
		public synchronized String getStatement() throws SQLException
		{
			if (sql == null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(super.getStatement());
				sb.append(" pv join user_session us on pv.session = us.session_id");
				sb.append(" and pv.application = ? and us.region = ? and view_month = ? and view_year = ? ");
				sql = sb.toString();
			}
			return sql;
		}
		
		@Override
		public void prepare(Map<String, Object> map) throws SQLException {
	        Number vm = (Number)map.get("viewMonth");
	        Number vy = (Number)map.get("viewYear");
	        Number app = (Number)map.get("application");
	        String region = (String)map.get("region");
	        
	        statement.setInt(3, vm.intValue());
	        statement.setInt(4, vy.intValue());
	        statement.setString(2, region);
	        statement.setInt(1, app.intValue());
		}
	}	
	/**
	 * Loops over regions like the other region reports, matching on month and year.
	 */
	public Map<String,Object> getRegionPageCountByMonth(Application app, int month, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Map<String,Object> stateList = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewMonth", month);
	    criteria.put("viewYear", year);
	    for (SessionDelegate.Region r : SessionDelegate.Region.values())
	    {
	    	criteria.put("region", r.name());
	    	stateList.put(r.name(), pageViews.count(CountRegionViewsByMonth.class, criteria));
	    	
	    }
	    return stateList;
	}
	
	/**
	 * Year-level region counter; placeholders are application, region, year.
	 */
	static public class CountRegionViewsByYear extends Counter {
		public CountRegionViewsByYear() {
			setTarget(PageView.class);
		}
		
		private static String sql = null;
		
		public synchronized String getStatement() throws SQLException
		{
			if (sql == null)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(super.getStatement());
				sb.append(" pv join user_session us on pv.session = us.session_id");
				sb.append(" and pv.application = ? and us.region = ? and view_year = ? ");
				sql = sb.toString();
			}
			return sql;
		}
		
		@Override
		public void prepare(Map<String, Object> map) throws SQLException {
	        Number vy = (Number)map.get("viewYear");
	        Number app = (Number)map.get("application");
	        String region = (String)map.get("region");
	        
	        statement.setInt(3, vy.intValue());
	        statement.setString(2, region);
	        statement.setInt(1, app.intValue());
		}
	}	
	/**
	 * One count query per region for the whole year.
	 */
	public Map<String,Object> getRegionPageCountByYear(Application app, int year) throws PersistenceException {
	    HashMap<String,Object> criteria = new HashMap<String,Object>();
	    Map<String,Object> stateList = new HashMap<String,Object>();
	    
	    criteria.put("application", app.getApplicationId());
	    criteria.put("viewYear", year);
	    for (SessionDelegate.Region r : SessionDelegate.Region.values())
	    {
	    	criteria.put("region", r.name());
	    	stateList.put(r.name(), pageViews.count(CountRegionViewsByYear.class, criteria));
	    	
	    }
	    return stateList;
	}

	
	/**
	 * Sessions by principal come from SessionDelegate.
	 */
	public long getSessionCount(Principal p) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCount(p);
	}
	
	public long getSessionCountByDomain(String domain) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionCountByDomain(domain);
	}
	
	public Collection<UserSession> getSessions(Principal p) throws PersistenceException {
		return SessionDelegate.getInstance().getSessions(p);
	}
	
	/**
	 * Date-range session lookup is delegated.
	 */
	public Collection<UserSession> getSessionsBetweenDates(Application app, Calendar startDate, Calendar endDate) throws PersistenceException {
	    return SessionDelegate.getInstance().getSessionsBetweenDates(app, startDate, endDate);
	}
	
	public Collection<UserSession> getSessionsByDomain(String domain) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionsByDomain(domain);
	}
	
	public Collection<UserSession> getSessionsByDay(Application app, int day, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionsByDay(app, day, month, year);
	}
	
	public Collection<UserSession> getSessionsByHour(Application app, int hour, int day, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionsByHour(app, hour, day, month, year);
	}
	
	public Collection<UserSession> getSessionsByMonth(Application app, int month, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionsByMonth(app, month, year);
	}
	
	public Collection<UserSession> getSessionsByYear(Application app, int year) throws PersistenceException {
		return SessionDelegate.getInstance().getSessionsByYear(app, year);
	}
	
	/**
	 * Domain-grouped monthly stats are delegated.
	 */
	public Collection<SessionDelegate.DomainStatGroup> getSessionsByMonthForDomainGroup(Application app, int month, int year) throws PersistenceException {
	    return SessionDelegate.getInstance().getSessionsByMonthForDomainGroup(app, month, year);
	}
	
	/**
	 * Package-private, so only classes in this package, saveView among them, push view state into
	 * a session through SessionDelegate.
	 */
	void modify(UserSession session, Map<String,Object> state) {
		SessionDelegate.getInstance().modify(session, state);
	}
	
	/**
	 * Starts the parser and the saver threads. running is raised under the lock before each thread
	 * starts, so a concurrent close() waits for it; if closing turns true between the two, only
	 * the parser starts. Each call starts a new pair, and running counts all of them.
	 */
	public void open() { 
		synchronized( this ) {
			if( closing ) {
				return;
			}
			running++;
		}
		Thread t = new Thread() {
			public void run() {
				parseSessions();
			}
		};
		
		// Non-daemon, so the JVM doesn't exit while the workers loop; close() is what ends them.
		t.setDaemon(false);
		t.setName("SIMPLICIS SESSION PARSER");
		t.start();
		
		// Re-checks closing, since close() may have run while the first thread was being started.
		synchronized( this ) {
			if( closing ) {
				return;
			}
			running++;
		}
		t = new Thread() {
			public void run() {
				saveViews();
			}
		};
		
		t.setDaemon(false);
		t.setName("SIMPLICIS PAGE VIEW SAVER");
		t.start();
	}
	
	/**
	 * When SessionDelegate is not logging, the parser releases its running slot and exits at once,
	 * so close() doesn't wait on it. Otherwise, until closing is set, it passes an empty list to
	 * clearSessions, parses the session for every id the list then holds, and calls waitForNew
	 * before the next round.
	 */
	private void parseSessions() {
		if( !SessionDelegate.getInstance().isLogging() ) {
			synchronized( this ) {
				running--;
				notifyAll();
			}
			return;
		}
		while( !closing ) {
			ArrayList<Long> list = new ArrayList<Long>();
			
			SessionDelegate.getInstance().clearSessions(list);
			for( long id : list ) {
                UserSession session;

				// Any Throwable is printed and skipped, so one failing session, including a null
				// lookup result, doesn't stop the others or the thread.
				try {
                    session = getSession(id);
                    session.parse();
				}
				catch( Throwable t ) {
					t.printStackTrace();
				}
			}
			SessionDelegate.getInstance().waitForNew();
		}
		// Decrement plus notifyAll lets close() see running reach zero.
		synchronized( this ) {
			running--;
			notifyAll();
		}
	}
	
	/**
	 * Turns one queued view state into stored rows. Exit and entry Numbers go to new Date, so they
	 * are milliseconds since the epoch, and are expanded into year, month, date, hour, minute and
	 * day-of-week fields on the state map, which modify then applies to the session. The PageView
	 * row is built from the exit side: exitPage and the exit time fields. PersistenceException is
	 * printed; any other exception reaches saveViews.
	 */
	@SuppressWarnings("unchecked")
	private void saveView(Map<String, Object> view) {
		Map<String,String> params = (Map<String,String>)view.get("queryParams");
		Number id = (Number)view.get("sessionId");
		
		PageView pgv = null;
		try {

			HashMap<String,Object> pv = new HashMap<String,Object>(); 

			Number exit = (Number)view.get("exit");
			
			// Exit fields are added only when exit is set; otherwise none of the exit keys exist
			// and the view's time fields are stored as null.
			if( exit != null ) {
				CalendarWrapper cal = new CalendarWrapper();
				
				cal.setDate(new Date(exit.longValue()));
				view.put("exitYear", cal.getYear());
				view.put("exitMonth", cal.getMonth());
				view.put("exitDate", cal.getDayOfMonth());
				view.put("exitHour", cal.getHour());
				view.put("exitMinute", cal.getMinute());
				view.put("exitDayOfWeek", cal.getDayOfWeek());
			}
			Number entry = (Number)view.get("entry");
			
			if( entry != null ) {
				CalendarWrapper cal = new CalendarWrapper();
				
				cal.setDate(new Date(entry.longValue()));
				view.put("entryYear", cal.getYear());
				view.put("entryMonth", cal.getMonth());
				view.put("entryDate", cal.getDayOfMonth());
				view.put("entryHour", cal.getHour());
				view.put("entryMinute", cal.getMinute());
				view.put("entryDayOfWeek", cal.getDayOfWeek());
			}
			// sessionId was set by view(), the only producer for the queue, so it is present in
			// every queued state.
			UserSession session = getSession(id.longValue());
			
			modify(session, view);
			// exitPage must be present and resolve to a page; its application supplies the row's
			// application id.
			Number pid = (Number)view.get("exitPage");
			Page p = PageFactory.getInstance().getPage(pid.longValue());
			pv.put("application", p.getApplication().getApplicationId());
			pv.put("session", session.getSessionId());
			pv.put("page", pid);
			pv.put("name", p.getName());
			// viewId is the id reserved in view(), so the stored row carries the id the caller was
			// given.
			pv.put("viewId", view.get("viewId"));
			pv.put("viewed", view.get("exit"));
			pv.put("viewDate", view.get("exitDate"));
			pv.put("viewDayOfWeek", view.get("exitDayOfWeek"));
			pv.put("viewHour", view.get("exitHour"));
			pv.put("viewMinute", view.get("exitMinute"));
			pv.put("viewMonth", view.get("exitMonth"));
			pv.put("viewYear", view.get("exitYear"));
	        Transaction xaction = Transaction.getInstance();
            
	        try {
                // Captured before create so every parameter row links to the same view id.
                Number pvid = (Number)pv.get("viewId");

                pgv = pageViews.create(xaction, pv);
				if( params != null ) {
					HashMap<String,Object> tmp = new HashMap<String,Object>();
					
					for( Map.Entry<String, String> param : params.entrySet() ) {
						// One map is cleared and refilled for each parameter.
						tmp.clear();
						// Each parameter row gets its own key from queryParams.
						tmp.put("queryParamId", queryParams.getNewKeyValue());
						tmp.put("key", param.getKey());
						tmp.put("value", param.getValue());
                        tmp.put("pageView", pvid);
						queryParams.create(xaction, tmp);
					}
				}
	            // One commit covers the view row and all its parameter rows; if any create throws,
	            // commit is skipped and the finally rollback undoes the whole view.
	            xaction.commit();
	        }
	        finally {
	            xaction.rollback();
	        }
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
		}
		// Aggregation runs after the transaction has ended and only when create returned a row;
		// its failure is logged as a warning.
		if( pgv != null ) {
			try {
				new PageViewAggregateService().aggregate(pgv);
			}
			catch( PersistenceException e ) {
				logger.warn(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Under the views lock the saver copies and clears the stack, then saves the copies without
	 * the lock so view() callers aren't blocked by database work; each failure is printed and the
	 * rest still save. When the stack is empty it waits on views in 500 ms steps until work
	 * arrives or closing is set. On shutdown it saves whatever is still queued, then releases its
	 * running slot.
	 */
	private void saveViews() {
		if( !SessionDelegate.getInstance().isLogging() ) {
			synchronized( this ) {
				running--;
				notifyAll();
			}
			return;
		}
		while( !closing ) {
			ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			
			synchronized( views ) {
				// Stack is a Vector, so addAll copies from the bottom up: views are saved oldest
				// first despite push.
				list.addAll(views);
				views.clear();
			}
			for( Map<String,Object> view : list ) {
				try {
					saveView(view);
				}
				catch( Throwable t ) {
					t.printStackTrace();
				}
			}
			synchronized( views ) {
				// The loop re-checks after every wake-up or timeout; the timeout is what lets it
				// notice closing, since close() notifies this object rather than views.
				while( !closing && views.isEmpty() ) {
					try { views.wait(500L); }
					catch( InterruptedException e ) { }
				}
			}
		}
		System.out.println("View monitor shutting down...");
		// The final flush holds the views lock, so view() calls made during it block until it
		// ends.
		synchronized( views ) {
			for( Map<String,Object> view : views ) {
				try {
					saveView(view);
				}
				catch( Throwable t ) {
					t.printStackTrace();
				}
			}
		}
		System.out.println("View monitor closed.");
		// Releasing the slot last means close() returns only after the final flush.
		synchronized( this ) {
			running--;
			notifyAll();
		}
	}
	
	/**
	 * Reserves a view id, adds sessionId and viewId to the caller's state and queues that same map
	 * for the saver, returning the id at once; the row is written later. The map is queued by
	 * reference, so the caller must not change it afterwards. If no key can be drawn it returns -1
	 * and nothing is queued.
	 */
	@SuppressWarnings("unchecked")
	long view(UserSession session, Map<String,Object> state) {
		long id;
		
		try {
			id = pageViews.getNewKeyValue();
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			return -1L;
		}
		state.put("sessionId", session.getSessionId());
		state.put("viewId", id);
		synchronized( views ) {
			views.push(state);
			// Wakes the saver if it is waiting on an empty stack.
			views.notifyAll();
		}
		return id;
	}
	
	/**
	 * One page's view count for a period, plus the period itself; -1 in hour, day, month or year
	 * means that level is not set.
	 */
	static public class PageStatGroup implements Comparable<PageStatGroup> {
		private long count = -1L;
		private int day = -1;
		private int hour = -1;
		private int month = -1;
		private String name = null;
		private long pageId = -1L;
		private int year = -1;
		
        public PageStatGroup(long pid, String nom, long count, int hour, int day, int month, int year) {
        	pageId = pid;
        	name = nom;
        	this.count = count;
        	this.hour = hour;
        	this.day = day;
        	this.month = month;
        	this.year = year;
        }

        /**
         * Orders by count descending, then by name. Example: counts 40 and 12 put the 40 first;
         * equal count and name compare as 0, so a TreeSet keeps only one of the two groups.
         */
        public int compareTo(PageStatGroup stats) {
        	if( stats.count < count ) {
        		return -1;
        	}
        	else if( stats.count > count ) {
        		return 1;
        	}
        	return name.toString().compareTo(stats.name);
        }
        
        public long getCount() { return count; }
        
        public String getName() { return name; }
        
        public Page getPage() throws PersistenceException {
        	return PageFactory.getInstance().getPage(pageId);
        }
        
        public long getPageId() { return pageId; }
        
        /**
         * Picks the narrowest period that is set: hour, then day, then month, then year; with none
         * set it returns an empty list. Each branch also passes the coarser fields, so an hour
         * group needs day, month and year too.
         */
        public Collection<PageView> getViews() throws PersistenceException {
        	if( hour != -1 ) {
        		return SessionFactory.getInstance().getPageViewsByHour(getPage(), hour, day, month, year);
        	}
        	else if( day != -1 ) {
        		return SessionFactory.getInstance().getPageViewsByDayOfMonth(getPage(), day, month, year);
        	}
        	else if( month != -1 ) {
        		return SessionFactory.getInstance().getPageViewsByMonth(getPage(), month, year);
        	}
        	else if( year != -1 ) {
        		return SessionFactory.getInstance().getPageViewsByYear(getPage(), year);
        	}
        	return new ArrayList<PageView>();
        }
	}
	
	/**
	 * Loader returning, for one application and month, each page's name and view count, wrapped as
	 * PageStatGroups.
	 */
	static public class FilterViewsByMonthForPageGroup extends Loader {
		private String sql = null;

		public FilterViewsByMonthForPageGroup() {
			setTarget(PageView.class);
			setCriteria(new String[] { "application", "viewYear", "viewMonth" });
		}
		
		/**
		 * Cached after the first build. Placeholders are application, year and month, the same
		 * order as the setCriteria list; ORDER BY sorts on the count column's alias.
		 */
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql != null ) {
				return sql;
			}
			StringBuffer str = new StringBuffer();
			
			str.append("SELECT ");
			str.append(getIdentifier(getTableName(), getSqlName("page")));
			str.append(", ");
			str.append(getIdentifier(getTableName(), getSqlName("name")));
			str.append(", count(*) AS spl_count_amt FROM ");
			str.append(getIdentifier(getTableName()));
			str.append(" WHERE ");
			str.append(getIdentifier(getTableName(), getSqlName("application")));
			str.append(" = ? AND ");
			str.append(getIdentifier(getTableName(), getSqlName("viewYear")));
			str.append(" = ? AND ");
			str.append(getIdentifier(getTableName(), getSqlName("viewMonth")));
			str.append(" = ? GROUP BY ");
			str.append(getIdentifier(getTableName(), getSqlName("page")));
			str.append(" ORDER BY spl_count_amt DESC");
			sql = str.toString();
			return sql;
		}

		/**
		 * hour and day are absent from the criteria and become -1, so each group's getViews
		 * resolves at month level. prepare binds the params before the query runs; rows are read
		 * as page id, name and count by column position.
		 */
		@Override
		public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
			HashMap<String,Object> map = new HashMap<String,Object>();
			TreeSet<PageStatGroup> stats = new TreeSet<PageStatGroup>();
			Number num = (Number)params.get("viewHour");
			int hour = ((num == null) ? -1 : (num.intValue()));
			num = (Number)params.get("viewDate");
			int day = ((num == null) ? -1 : (num.intValue()));
			num = (Number)params.get("viewMonth");
			int month = ((num == null) ? -1 : (num.intValue()));
			num = (Number)params.get("viewYear");
			int year = ((num == null) ? -1 : (num.intValue()));

			map.put("listing", stats);
			prepare(params);
			results = statement.executeQuery();
			while( results.next() ) {
                long pid = results.getLong(1);
				String name = results.getString(2);
				long count = results.getLong(3);
				
				// The TreeSet sorts by PageStatGroup.compareTo, so the SQL ORDER BY doesn't decide
				// the final order.
				stats.add(new PageStatGroup(pid, name, count, hour, day, month, year));
			}
			return map;
		}
	}
	
	/**
	 * Takes year before month, unlike most methods here, which take month first. Returns the set
	 * built by the loader, sorted by descending count, or an empty set when the month had no
	 * views.
	 */
	@SuppressWarnings("unchecked")
	public Collection<PageStatGroup> getViewsForMonthAsPageGroup(Application app, int year, int month) throws PersistenceException {
    	Map<String,Object> criteria = new HashMap<String,Object>();

    	criteria.put("application", app.getApplicationId());
    	criteria.put("viewYear", year);
    	criteria.put("viewMonth", month);
        Transaction xaction = Transaction.getInstance();
        
        try {
        	criteria = xaction.execute(SessionFactory.FilterViewsByMonthForPageGroup.class, criteria);
        	xaction.commit();
        	return (Collection<PageStatGroup>)criteria.get("listing");
        }
        finally {
        	xaction.rollback();
        }
	}
	
	/**
	 * Writes a bot hit at once in its own transaction instead of queuing it, stamped with the
	 * current time's parts. A missing user agent is stored as a fixed placeholder text. Every
	 * exception is printed and swallowed, so serving the page never fails because of this call.
	 */
	public void viewAsBot(Page page, UserAgent agent) {
        try {
            HashMap<String,Object> state = new HashMap<String,Object>();
            CalendarWrapper now = new CalendarWrapper();
            String ua = agent.getAgent();
            
            if( ua == null ) {
                ua = "--NO AGENT--";
            }
            // The key is drawn before the transaction and is not returned to the caller.
            state.put("botViewId", bots.getNewKeyValue());
            state.put("page", page.getContentId());
            state.put("viewed", now.getDate().getTime());
            state.put("viewDate", now.getDayOfMonth());
            state.put("viewDayOfWeek", now.getDayOfWeek());
            state.put("viewMinute", now.getMinute());
            state.put("viewHour", now.getHour());
            state.put("viewMonth", now.getMonth());
            state.put("viewYear", now.getYear());
            state.put("application", page.getApplication().getApplicationId());
            state.put("userAgent", ua);
            state.put("bot", agent.getBrowserName());
            
            Transaction xaction = Transaction.getInstance();
            
            try {
            	bots.create(xaction, state);
            	xaction.commit();
            }
            finally {
            	xaction.rollback();
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Removes from the underlying persistent store any sessions 
	 * that have an entry timestamp older than the specified 
	 * millisecond time.
	 * @param xaction the current transaction under which this work is performed
	 * @param time age of sessions to remove in milliseconds
	 * @throws PersistenceException an error occurred performing the deletion
	 */
	public void removeOldSessions(Transaction xaction, long time) throws PersistenceException {
		// Works in the caller's transaction; this class neither commits nor rolls it back.
		SessionDelegate.getInstance().removeOldSessions(xaction, time);
	}
	
    /**
     * Deleter for views whose viewed time is at or before the given value.
     */
    static public class RemovePageViews extends Deleter {

        public RemovePageViews() {
            setTarget(PageView.class);
            setCriteria(new Criterion[]{new Criterion("viewed", Operator.LESS_THAN_OR_EQUAL_TO)});
        }

    }

    /**
     * Removes from the underlying persistent store any page views that
     * have a view timestamp at or before the specified millisecond time.
     */
	public void removeOldPageViews(Transaction xaction, long time) throws PersistenceException {
        // The time goes under "viewed", the criterion name; the delete joins the caller's
        // transaction, which the caller must commit.
        Map<String,Object> criteria = new HashMap<String,Object>();

		criteria.put("viewed", time);
		xaction.execute(RemovePageViews.class, criteria);
	}
}
