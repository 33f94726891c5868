/*
 * Resolves, creates and stores UserSession records for CMS requests, and answers reporting queries
 * over them. A request enters through getSession, which calls findSession: that reuses the session
 * whose ID sits in the HTTP session or in the VLTALT cookie when it is active and not logged out,
 * and otherwise calls createSession, then writes the cookie through setSessionCookie.
 * createSession inserts the row and pushes the new ID onto a stack guarded by its own monitor; a
 * consumer drains it with waitForNew and clearSessions, and close sets a flag that ends those
 * waits. The nested Loader, Counter, Deleter and Execution subclasses supply SQL and parameter
 * binding for counts and listings by hour, day, month, year, week, region, country code, origin,
 * domain and search terms.
 */
package com.velsanor.cms.session;

import com.velsanor.campaign.GenericCampaign;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.security.auth.Principal;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.Execution;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.AutomatedSql;
import org.dasein.persist.jdbc.Counter;
import org.dasein.persist.jdbc.Deleter;
import org.dasein.persist.jdbc.Loader;
import org.dasein.util.CalendarWrapper;

/**
 * Singleton: the constructor is private and getInstance hands out the one eagerly built instance,
 * so its fields are shared by every request thread and by the consumer of new session IDs.
 */
public class SessionDelegate {
	/**
	 * Built when the class loads; the constructor registers the "exit" search before any caller
	 * can reach the factory.
	 */
	static private final  SessionDelegate delegate  =  new SessionDelegate();
	static public SessionDelegate getInstance() { return delegate; }
	
	/**
	 * Loader for sessions still considered open: the criterion set here produces "exit >= ?", and
	 * getStatement widens it with an OR on a null exit column, so rows that never recorded an exit
	 * are returned as well. getActiveSessions runs it with a threshold time and then filters the
	 * rows again in Java.
	 */
	public static class FindActiveSessions extends Loader {
		public FindActiveSessions() {
			super.setTarget(UserSession.class);
			super.setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion("exit", AutomatedSql.Operator.GREATER_THAN_OR_EQUAL_TO) });
		}
		/**
		 * Cached SQL for this loader instance, built on the first getStatement call and reused
		 * afterwards; being transient, it is not carried through serialization.
		 */
		private transient String sql = null;
		
		@Override
		public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				// The superclass statement already ends in the condition generated from the exit
				// criterion, so the text appended after it reads as "... exit >= ? OR <table>.exit
				// IS NULL". With a single criterion there is no other condition for the OR to bind
				// against.
				str.append(super.getStatement(conn));
				str.append(" OR ");
				// getIdentifier combines the SQL table name of UserSession with the SQL column
				// name of the exit field, so the null test names the same column as the generated
				// criterion.
				str.append(getIdentifier(getSqlName(UserSession.class), getSqlName("exit")));
				str.append(" IS NULL");
				sql = str.toString();
			}
			return sql;
		}
	}

	/**
	 * Each constant's name() is bound as the region parameter in the region count queries and
	 * becomes a key of the maps those methods return, in declaration order of iteration.
	 */
	public enum Region { 
		AK, AL, AR, AZ, CA, CO, CT, DC, DE, FL, GA, HI, IA, ID, IL, IN, KS, KY,
		LA, MA, MD, ME, MI, MN, MO, MS, MT, NC, ND, NE, NH, NJ, NM, NV, NY,
		OH, OK, OR, PA, RI, SC, SD, TN, TX, UT, VA, VI, VT, WA, WI, WV, WY };
	
	/**
	 * Each constant's name() is used as the country code value in the Europe count methods and as
	 * the key of their result maps.
	 */
	public enum Europe {
		AL, AD, AT, BY, BE, BA, BG, HR, CY, CZ, DK, UK, EE, FI, FR, DE, GR, 
		HU, IS, IE, IT, LV, LI, LT, LU, MD, MK, MO, NL, NO, PL, PT, RO, SM, 
		SK, SI, ES, SE, CH, TR, UA, RU, CS };
			
	/**
	 * Set to true only by close, while holding the newSessions monitor; waitForNew reads it under
	 * the same monitor to stop waiting.
	 */
	private       boolean  closing      = false;
	/**
	 * Starts true and is only read in the code shown; when false, getSession returns null without
	 * looking up or creating anything.
	 */
	private       boolean  logging      = true;
	/**
	 * IDs of sessions created since the last clearSessions, oldest at the bottom. The stack object
	 * is also the monitor for closing and the object on which createSession notifies and
	 * waitForNew waits.
	 */
	private       Stack<Long>          newSessions = new Stack<Long>();
	/**
	 * Persistence factory for UserSession keyed on sessionId; most loads, counts, creates and
	 * updates here go through it, with the query classes passed to its find and count methods.
	 */
	private       PersistentFactory<UserSession> sessions    = new PersistentFactory<UserSession>(UserSession.class, new String [] {"sessionId"});
	/**
	 * Instantiates a default delegate.
	 */
	private SessionDelegate() {
		// Ties the "exit" field to FindActiveSessions so the factory knows the custom loader for
		// that search.
		sessions.addSearch("exit", FindActiveSessions.class);
	}
	
	/**
	 * Adds all of the new session IDs pending processing to the specified list
	 * and empties the current new sessions list.
	 * @param list the set to add all of the new list of session IDs to
	 */
	void clearSessions(Collection<Long> list) {
		// The copy and the clear happen under one lock, so a createSession push cannot land
		// between them and be cleared without being copied.
		synchronized( newSessions ) {
			// Stack iterates by index from the bottom, so IDs are added to the list oldest first;
			// duplicates are kept if the caller's collection keeps them.
			for( long id : newSessions ) {
				list.add(id);
			}
			newSessions.clear();
		}
	}
	
	/**
	 * Closes down session loging.
	 */
	void close() {
		System.out.println("Closing down session logging.");
		// Holding the monitor for the whole shutdown keeps createSession from pushing while
		// pending sessions are parsed. The pending IDs are parsed but not removed from the stack.
		synchronized( newSessions ) {
			closing = true;
			for( long id : newSessions ) {
				// Each session is handled in its own try, so a failing lookup or parse, including
				// a null result from getSession, is printed and the loop moves on to the next ID.
				try {
					UserSession session = getSession(id);
					
					session.parse();
				}
				catch( Throwable t ) {
					t.printStackTrace();
				}
			}
			// Wakes any thread blocked in waitForNew; its loop then sees closing set to true and
			// returns even if the stack is empty.
			newSessions.notifyAll();
		}
		System.out.println("Session logging closed down.");
	}
	

	/**
	 * Gets the IP address for the specified request. By default, this is simply the remote
	 * host for the request. Your Application implementation may provide more details on how
	 * to get the IP address if a particular header needs to be read instead.
	 * @param req the request from which to get the IP address
	 * @return the IP address for the request
	 */
	public String getIpAddress(HttpServletRequest req) {
		// The application property "headers.remoteHost" names a request header to read the client
		// address from. If the property is unset, or the request lacks that header, the servlet's
		// remote host is used instead; a present header value is returned verbatim, without
		// splitting or trimming.
		String ip = (String)Simplicis.getInstance().getApplication().getProperty("headers.remoteHost");
		
		if( ip == null ) {
			ip = req.getRemoteHost();
		}
		else {
			ip = req.getHeader(ip);
			if( ip == null ) {
				ip = req.getRemoteHost();
			}
		}
		return ip;
	}

	/**
	 * Creates a new user session for the current servlet request for the specified page.
	 * @param page the page on which the session starts
	 * @param req the request that starts the session
	 * @param prior the user session that preceded the current session
	 * @return a newly recorded session
	 * @throws PersistenceException an error occurred creating the session
	 */
	UserSession createSession(Page page, HttpServletRequest req, UserSession prior) throws PersistenceException {
        // Builds the column map for the new row, inserts it in its own transaction, and only after
        // the commit queues the ID for the consumer. The keys put here are the field names the
        // factory maps to columns, and the reporting queries later filter on several of them.
        HashMap<String,Object> state = new HashMap<String,Object>();
		// req.getSession() creates an HTTP session when none exists. The CMS object may be absent
		// from it, in which case no principal is recorded.
		CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");
        CalendarWrapper now = new CalendarWrapper();
        String referer = req.getHeader("referer");
        // The key is allocated before the insert so that it can go into the state map and be
        // pushed onto the stack afterwards.
        long id = sessions.getNewKeyValue();
		String ip = getIpAddress(req);
        
        // A prior session links this row to the visitor's earlier one; the returning-session
        // counters select rows with prior_session set, and the new-session counters select rows
        // without it. The prior's unconverted campaign key is carried over when there is one.
        if( prior != null ) {
        	GenericCampaign campaign = prior.getUnconvertedCampaign();
        	
            state.put("priorSession", prior.getSessionId());
            if( campaign != null ) {
             	state.put("priorSessionCampaign", campaign.getPrimaryKey());
            }
        }
        state.put("ipAddress", ip);
        state.put("firstRequestUri", req.getRequestURI());
        state.put("firstRequestQuery", req.getQueryString());
        state.put("sessionId", id);
        // A new session starts with zero duration; later updates go through modify.
        state.put("duration", 0);
        state.put("refererUrl", referer);
        // Only a non-empty referer is parsed. A referer that is not a valid URL raises
        // MalformedURLException, a subclass of IOException, which is printed, and the session is
        // still created without search fields.
        if( referer != null && referer.length() > 0 ) {
            try {
                Search search = Search.getSearch(new URL(referer));
                
                if( search != null ) {
                    state.put("searchEngine", search.getSearchEngine());
                    state.put("searchTerms", search.getTerms());
                }
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
        }
        // The entry time and its broken-down parts all come from the same CalendarWrapper, so they
        // agree with each other. The reporting queries filter on the separate entry hour, date,
        // month and year columns with plain equality instead of computing them from the timestamp.
        state.put("entry", now.getTime());
        state.put("entryMonth", now.getMonth());
        state.put("entryDate", now.getDayOfMonth());
        state.put("entryDayOfWeek", now.getDayOfWeek());
        state.put("entryHour", now.getHour());
        state.put("entryMinute", now.getMinute());
        state.put("entryYear", now.getYear());
		// Without a page, entryPage stays unset; the reporting queries join or subselect on
		// entry_page against page_version, so such sessions drop out of every application-filtered
		// count.
		if( page != null ) {
			state.put("entryPage", page.getContentId());
		}
		// A principal is stored only for an authenticated visitor with a non-null principal;
		// getLastSession, getSessionCount and getSessions look sessions up by this value.
		if( cms != null && cms.getVisitor().isAuthenticated() ) {
			Principal p = cms.getVisitor().getPrincipal();
			
			if( p != null ) {
				state.put("principal", p.getSystemId());
			}
		}
        String tmp = req.getHeader("user-agent");
        
        // A request without a user-agent header is stored as the literal "Unknown" rather than a
        // null column.
        if( tmp == null ) {
            tmp = "Unknown";
        }
        state.put("userAgent", tmp);
        // The rollback in finally covers a failure in create or commit; the same create or
        // execute, commit, then finally rollback pattern appears in modify and in the domain-group
        // queries.
        Transaction xaction = Transaction.getInstance();
        
        try {
            UserSession session = sessions.create(xaction, state);
            
            xaction.commit();
            // Marked before its ID is pushed, so a consumer woken by the push always sees a
            // session already in the parsing state.
            session.setParsing();
            // Pushing and notifying under the monitor wakes a thread in waitForNew at once instead
            // of after its 500 ms timeout.
            synchronized( newSessions ) {
            	newSessions.push(session.getSessionId());
            	newSessions.notifyAll();
            }
            return session;
        }
        finally {
            xaction.rollback();
        }
	}
	
	/**
	 * Retrieves the list of current sessions that are active, using a thirty minute session timeout.
	 * @return the list of current active sessions
	 * @throws PersistenceException an error occurred trying to load the sessions
	 */
	Collection<UserSession> getActiveSessions() throws PersistenceException {
		// Thirty minutes in milliseconds, computed in long arithmetic: 1000 * 60 * 30 = 1,800,000.
		// For a current time of 10,000,000 ms the threshold is 8,200,000, and a session whose exit
		// is at or after it counts as active.
		long threshold = System.currentTimeMillis() - (1000l * 60l * 30l);
		HashMap<String,Object> criteria = new HashMap<String,Object>();
		
		criteria.put("exit", threshold);
		Collection<UserSession> tmp = sessions.find(FindActiveSessions.class, criteria);
		Collection<UserSession> list = new ArrayList<UserSession>();
		
		// The loader also returns rows whose exit column is null; this pass keeps a session only
		// if getExit is -1 or at or after the threshold, so the returned list can be shorter than
		// the query result.
		for( UserSession session : tmp ) {
			if( session.getExit() == -1 || session.getExit() >= threshold ) {
				list.add(session);
			}
		}
		return list;
	}
	
	/**
	 * Get the most recent active or previous session for the cms user.
	 * @param pid the system ID of the principal
	 * @return the most recent log
	 * @throws PersistenceException an error occurred getting the session list or determining the
	 * most recent session
	 */
	public UserSession getLastSession(String pid) throws PersistenceException {
		// Loads every session for the principal and keeps the one with the greatest entry time; on
		// equal entries the first one seen stays. No matching sessions gives null.
		UserSession last = null;
		
		for( UserSession session : sessions.find("principal", pid) ) {
			if( last == null || last.getEntry() < session.getEntry() ) {
				last = session;
			}
		}
		return last;
	}
	
	/**
	 * Gets the user session that corresponds to the specific session ID.
	 * @param id the system ID of the session to load
	 * @return the loaded session or <code>null</code> if the session does not exist
	 * @throws PersistenceException error occurred loading up the session
	 */
	UserSession getSession(long id) throws PersistenceException {
		// Looks up by the factory's key field, sessionId.
		return sessions.get("sessionId", id);
	}
	
	/**
	 * lookup by cookie
	 * @param req the HTTP request to check for a session cookie
     * @param resp the HTTP response to which a cookie may be written that represents the current session
	 * @return the user session or <code>null</code> if one could not be found 
	 * @throws PersistenceException error occurred while attempting to retrieve the saved session
	 */
	private UserSession findSession(CMS cms, Page p, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		// Lookup order: the ID stored in the HTTP session by setSessionCookie, then the IDs listed
		// in the VLTALT cookie, and finally a new session. The attribute is read as a Number,
		// since setSessionCookie stores the session's ID there.
		Number tmp = (Number)req.getSession().getAttribute("sessionId");
		UserSession session = null;
		
		if( tmp != null ) {
			session = getSession(tmp.longValue());
		}
		// Reuse requires an active session that has not logged out; the cookie is rewritten even
		// then, which renews its max age and folds this session's entry into it.
		if( session != null && session.isActive() && session.getLoggedOut() == null ) {
			setSessionCookie(cms, req, resp, session);
			return session;
		}
        // The VLTALT value is a comma-separated list of entries, each "sessionId#address", for
        // example "42#addrA,17#addrB". An entry becomes a candidate only when it has exactly two
        // parts, its address is known to ApplicationFactory and its ID parses as a long.
        Cookie cookies[] = req.getCookies();
        
        if( cookies != null ) {
            for( Cookie cookie : cookies ) {
                if( cookie.getName().equals("VLTALT") ) {
                	String val = cookie.getValue();
                	
                	if( val != null ) {
                		ArrayList<Long> candidates = new ArrayList<Long>();
                		String[] tmps = val.split(",");
                		
                		if( tmps == null || tmps.length < 1 ) {
                			tmps = new String[1];
                			tmps[0] = val;
                		}
                		for( String data : tmps ) {
                			String[] parts = data.split("#");
                			
                			if( parts.length == 2 ) {
                				// A PersistenceException from this lookup is not caught here; it
                				// leaves findSession, and getSession then prints it and returns
                				// null.
                				WebAddress option = ApplicationFactory.getInstance().getAddress(parts[1]);
                				
                				if( option != null ) {
                    				try {
                						candidates.add(Long.parseLong(parts[0]));
                				}
                					catch( NumberFormatException ignore ) {
                						// ignore
                					}
                				}
                			}
                		}
                		// Candidates are tried in cookie order and the first one that is active
                		// and not logged out is returned at once. Otherwise session ends up
                		// holding the last candidate that exists, or keeps the inactive session
                		// found through the HTTP session when no candidate exists.
                		for( long candidate : candidates ) {
                			UserSession s = getSession(candidate);
                		
                			if( s != null ) {
                                if( s.isActive() && s.getLoggedOut() == null ) {
                                	setSessionCookie(cms, req, resp, s);
                                	return s;
                                }
                                session = s;
                			}
                		}
                	}
                }
            }
        }
        if( session == null ) {
        	String referer = req.getHeader("referer");
        	
        	if( referer != null ) {
        		WebAddress wa;
        		
        		try {
        			wa = ApplicationFactory.getInstance().getAddress(new URI(referer));
        		}
        		catch( URISyntaxException e ) {
        			wa = null;
        		}
        	}
        }
        // No earlier session: start fresh. An earlier session still active but logged out: start
        // fresh with no prior link. Any other earlier session, meaning an inactive one: start a
        // new session that records it as prior, so it is counted as returning. For example, cookie
        // entry 17 pointing to an expired session gives a new row whose priorSession is 17.
        if( session == null ) {
        	session = createSession(p, req, null);
        }
        else if( session.isActive() && session.getLoggedOut() != null ) {
            session = createSession(p, req, null);
        }
        else {
            session = createSession(p, req, session);
        }
        // The new session's ID is written into the cookie and the HTTP session so the next request
        // takes the fast path at the top of this method.
        setSessionCookie(cms, req, resp, session);
        return session;
	}
	
	/**
	 * Chooses the site address for the cookie, then writes a VLTALT value whose first entry is
	 * this session and which also keeps entries for addresses this installation does not know.
	 * Finally it records the session ID in the HTTP session for findSession.
	 */
	private void setSessionCookie(CMS cms, HttpServletRequest req, HttpServletResponse resp, UserSession session) {
    	String currentValue = "";
    	WebAddress addr = null;
    	Cookie cookie = null;
    	
    	if( cms != null ) {
    		addr = cms.getAddress();
    	}
    	Cookie[] cookies = req.getCookies();
    	
    	if( cookies != null ) {
        	// When the request carries several VLTALT cookies, the last one in the array is the
        	// one updated.
        	for( Cookie c : req.getCookies() ) {
        		if( c != null && c.getName().equals("VLTALT") ) {
        			cookie = c;
        			currentValue = c.getValue();
        		}
        	}
    	}
    	// Without a CMS address, the Host header is resolved through ApplicationFactory. The
    	// header is passed as sent, so a host that includes a port must be known in that form to
    	// match.
    	if( addr == null ) {
    		String host = req.getHeader("host");
    		
    		if( host != null ) {
        		try {
        			addr = ApplicationFactory.getInstance().getAddress(host);
        		} 
        		catch( PersistenceException e ) {
        			e.printStackTrace();
        			if( cms != null ) {
        				addr = cms.getApplication().getMainAddress();
        			}
        		}
    		}
    	}
    	// Last fallback before addr is dereferenced for the cookie value and domain: the CMS
    	// application's main address, or the default application's main address when there is no
    	// CMS.
    	if( addr == null ) {
    		if( cms == null ) {
    			addr = Simplicis.getInstance().getDefaultApplication().getMainAddress();
    		}
    		else {
    			addr = cms.getApplication().getMainAddress();
    		}
    	}
    	// With no existing cookie, the value holds only this session, for example "42#addrA".
    	if( cookie == null ) {
    		cookie = new Cookie("VLTALT", String.valueOf(session.getSessionId()) + "#" + addr.getAddress());
    	}
    	else {
    		// The rebuilt value puts the current session first, then keeps only the old entries
    		// whose address this installation does not know. Example: an old value of
    		// "17#addrA,99#addrZ" where addrA is known and addrZ is not, with new session 42 at
    		// addrA, becomes "42#addrA,99#addrZ". Old entries for known addresses, including the
    		// previous entry for this address, are dropped, and so are blank or malformed entries.
    		String[] entries = currentValue.split(",");
    		StringBuffer nv = new StringBuffer();
    		
    		nv.append(String.valueOf(session.getSessionId()) + "#" + addr.getAddress());
    		// A value made only of commas splits to an empty array; the whole value is then tried
    		// as one entry, has no two-part form, and nothing is kept.
    		if( entries.length < 1 ) {
    			entries = new String[1];
    			entries[0] = currentValue;
    		}
    		for( String entry : entries ) {
    			if( entry.trim().length() > 0 ) {
        			String[] parts = entry.split("#");
        			
        			if( parts.length == 2 ) {
        				WebAddress option;
						try {
							option = ApplicationFactory.getInstance().getAddress(parts[1]);
            				
            				if( option == null ) {
                				// keep entries for addresses unknown to this installation
                				nv.append(",");
                				nv.append(entry);
            				}
						} 
						catch( PersistenceException e ) {
							e.printStackTrace();
						}
        			}
    			}
    		}
    		cookie.setValue(nv.toString());
    	}
        // The cookie domain comes from the chosen address, the max age from the global setting,
        // and path "/" sends the cookie with every request to the site.
        cookie.setDomain(addr.getCookieDomain());
        cookie.setMaxAge(Simplicis.getInstance().getCookieAge());
        cookie.setPath("/");
        resp.addCookie(cookie);
        req.getSession().setAttribute("sessionId", session.getSessionId());
	}
	
	/**
	 * The session delegate is responsible for determining what user session is associated with the
	 * current request, for the specified page. That might entail checking whether or not the user currently
	 * has an active session or if not creating a new session on behalf of the user for the current site address.
	 * In looking for sessions, your implementation of the session delegate may, for example, check for session
	 * cookies, check the HTTP session, check the source address of the request, etc. If at any point an error
	 * occurs calling this method, then return null to the caller. Note that your implementation of the session
	 * delegate should never throw an error.
	 * @param cms the CMS of the current visitor, if any
	 * @param p the requested page
	 * @param req the current request
     * @param resp the response to which the session cookie is written
	 * @return the user session associated with this request
	 */
	UserSession getSession(CMS cms, Page p, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		// With logging turned off no session is looked up or created, and no cookie is touched.
		if( !logging ) {
			System.err.println("Session logging has been turned off, no session available.");
			return null;
		}
		// A PersistenceException from lookup, creation or cookie resolution is printed and turned
		// into a null result; runtime exceptions are not caught and still reach the caller.
		try {
            UserSession session = findSession(cms, p, req, resp);
            
            // Attaches the resolved session to the visitor's CMS so later code in the request can
            // reach it.
            if( cms != null ) {
                cms.setSession(session);
            }
            return session;
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Counts all user sessions associated with the specified principal.
	 * @param p the principal for which to count sessions
	 * @return the number of user sessions associated with the principal
	 * @throws PersistenceException
	 */
	long getSessionCount(Principal p) throws PersistenceException {
		// Counts rows whose principal column equals the principal's system ID, the value
		// createSession stores for authenticated visitors.
		return sessions.count("principal", p.getSystemId());
	}
	
	/**
	 * Counts the number of user sessions that started on the supplied page.
	 * @param p the page by which sessions should be filtered
	 * @return the number of sessions that started on the page
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountForEntry(Page p) throws PersistenceException {
		// Counts rows whose entryPage equals the page's content ID; sessions created without a
		// page never match.
		return sessions.count("entryPage", p.getContentId());
	}
	
	/**
	 * Counts the number of user sessions that ended on the supplied page.
	 * @param p the page for which to count sessions
	 * @return the number of sessions that ended on the page
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountForExit(Page p) throws PersistenceException {
		// Counts on exitPage, which createSession does not set, so only sessions later updated
		// with an exit page are counted.
		return sessions.count("exitPage", p.getContentId());
	}
	
	/**
	 * Counts the number of sessions associated with the specified domain. The domain represents a
	 * network-type address.
	 * @param domain represents the entire remote domain for the request
	 * @return the number of sessions origianting from the specified domain
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountByDomain(String domain) throws PersistenceException {
		// Counts on remoteDomain, another column createSession does not fill; it only matches rows
		// updated with a domain afterwards.
		return sessions.count("remoteDomain", domain);
	}
	
    /**
     * Counter whose statement is the superclass count followed by " u join page_version p ...";
     * since the appended text starts with the alias u, it relies on the superclass statement
     * ending at the table name. No criteria are set on this class, so every placeholder comes from
     * the appended text and is bound in prepare.
     */
    public static class CountSessionsByDayOfMonth extends Counter {
        public CountSessionsByDayOfMonth() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_date = ? and u.entry_month = ? and u.entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Binds the four placeholders in the order they appear in the SQL: date, month, year,
         * application. A map lacking any of these keys fails with a NullPointerException when its
         * value is unboxed.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryDate = (Number)map.get("entryDate");
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryDate.intValue());
            statement.setInt(2, entryMonth.intValue());
            statement.setInt(3, entryYear.intValue());
            statement.setLong(4, application.longValue());
        }
    }
	
	/**
	 * Counts how many sessions spanned the specified day.
	 * @param date the day of the month, starting at 1
	 * @param month the month, January is 0, December is 11
	 * @param year the four-digit year for which to lookup the number of sessions that occurred on the specified day
	 * @return the number of sessions that occurred on this day
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
		// The map keys must match the ones prepare reads; month follows the convention stored at
		// creation, which the Javadoc gives as January 0.
		HashMap<String,Object> criteria = new HashMap<String,Object>();
		
		criteria.put("application", app.getApplicationId());
		criteria.put("entryDate", date);
		criteria.put("entryMonth", month);
		criteria.put("entryYear", year);
		return sessions.count(CountSessionsByDayOfMonth.class, criteria);
	}
	
    /**
     * Same join as the day counter with the hour added as the first condition; the statement is
     * built in the two-argument getStatement, starting from the superclass statement for the
     * connection.
     */
    public static class CountSessionsByHour extends Counter {
        public CountSessionsByHour() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement(Connection connection, Map<String, Object> state) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement(connection));
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_hour = ? and u.entry_date = ? and u.entry_month = ? and u.entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: hour, date, month, year, application. For example hour 14 of day 3,
         * month 5, year Y binds 14, 3, 5, Y and the application ID.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryHour = (Number)map.get("entryHour");
            Number entryDate = (Number)map.get("entryDate");
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryHour.intValue());
            statement.setInt(2, entryDate.intValue());
            statement.setInt(3, entryMonth.intValue());
            statement.setInt(4, entryYear.intValue());
            statement.setLong(5, application.longValue());
        }
    }
    
	/**
	 * Counts how many sessions spanned the specified hour.
	 * @param hour the hour for which to lookup the number of sessions that occurred on the specified day
	 * @param date the day of the month, starting at 1
	 * @param month the month, January is 0, December is 11
	 * @param year the four-digit year for which to lookup the number of sessions that occurred on the specified day
	 * @return the number of sessions that occurred on this hour for the specified day, month and year
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
		// Counts the application's sessions that entered during that hour; the hour is matched
		// against the stored entry hour exactly.
		HashMap<String,Object> criteria = new HashMap<String,Object>();
		
		criteria.put("application", app.getApplicationId());
		criteria.put("entryHour", hour);
		criteria.put("entryDate", date);
		criteria.put("entryMonth", month);
		criteria.put("entryYear", year);
		return sessions.count(CountSessionsByHour.class, criteria);
	}
    
    /**
     * Month-level counter: the appended join filters on entry month, entry year and the
     * application of the entry page.
     */
    public static class CountSessionsByMonth extends Counter {
        public CountSessionsByMonth() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement(Connection connection, Map<String, Object> state) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement(connection));
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_month = ? and u.entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: month, year, application.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryMonth.intValue());
            statement.setInt(2, entryYear.intValue());
            statement.setLong(3, application.longValue());
        }
    }

	/**
	 * Counts how many sessions spanned the specified month.
	 * @param month the month, January is 0, December is 11
	 * @param year the four-digit year for which to lookup the number of sessions that occurred on the specified day
	 * @return the number of sessions that occurred on this month of the specified year
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
		// Counts the application's sessions whose entry fell in the given month and year.
		HashMap<String,Object> criteria = new HashMap<String,Object>();
		
		criteria.put("application", app.getApplicationId());
		criteria.put("entryMonth", month);
		criteria.put("entryYear", year);
		return sessions.count(CountSessionsByMonth.class, criteria);
	}
    
    /**
     * Year-level counter with two placeholders: entry year, then application.
     */
    public static class CountSessionsByYear extends Counter {
        public CountSessionsByYear() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement(Connection connection, Map<String, Object> state) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement(connection));
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: year, application.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryYear.intValue());
            statement.setLong(2, application.longValue());
        }
    }

	/**
	 * Counts how many sessions spanned the specified year.
	 * @param year the four-digit year for which to lookup the number of sessions that occurred on the specified day
	 * @return the number of sessions that occurred on the specified year
	 * @throws PersistenceException an error occurred counting the sessions
	 */
	long getSessionCountByYear(Application app, int year) throws PersistenceException {
		// Counts the application's sessions whose entry fell in the given year.
		HashMap<String,Object> criteria = new HashMap<String,Object>();
		
		criteria.put("application", app.getApplicationId());
		criteria.put("entryYear", year);
		return sessions.count(CountSessionsByYear.class, criteria);
	}
	
	/**
	 * Gets all of the user sessions that are associated with the specified principal.
	 * @param p the principal for which to lookup user sessions
	 * @return the list of user sessions in which the principal authenticated
	 * @throws PersistenceException an error occurred fetching the user session
	 */
	Collection<UserSession> getSessions(Principal p) throws PersistenceException {
		// Returns every session stored with this principal's system ID, the same set
		// getSessionCount counts.
		return sessions.find("principal", p.getSystemId());
	}
	
	/**
	 * Gets all of the user sessions have occurred due to a visitor from the specified domain. A 
	 * domain is the text that appears to the right of an IP address in a reverse lookup.
	 * @param domain the domain that should be used to lookup sessions
	 * @return the list of sessions associated with the specified domain
	 * @throws PersistenceException an error occurred fetching the sessions
     * @see #getActiveSessions()
	 */
	Collection<UserSession> getSessionsByDomain(String domain) throws PersistenceException {
		return sessions.find("remoteDomain", domain);
	}
	
    /**
     * Loader joined to page_version on the entry page. The SQL is rebuilt on every call and
     * qualified with the table name rather than an alias. Both bounds are strict, so for start
     * 1000 and end 2000 an entry at 1000 or 2000 is excluded and one at 1500 is returned.
     */
    public static class FindSessionsBetweenDates extends Loader {
        public FindSessionsBetweenDates() {
            super.setTarget(UserSession.class);
        }
        public String getStatement(Connection connection, Map<String, Object> state) throws SQLException {
            StringBuffer sb = new StringBuffer();
            
            sb.append(super.getStatement(connection));
            sb.append(" join page_version p on ");
            sb.append(getTableName());
            sb.append(".entry_page = p.content_id where ");
            sb.append(getTableName());
            sb.append(".entry > ?");
            sb.append(" and ");
            sb.append(getTableName());
            sb.append(".entry < ?");
            sb.append(" and p.application = ?");
            return sb.toString();
        }
        @Override
        public void prepare(Map<String,Object> state) throws SQLException {
            Number startDate = (Number)state.get("startDate");
            Number endDate = (Number)state.get("endDate");
            Number application = (Number)state.get("application");
            
            statement.setLong(1, startDate.longValue());
            statement.setLong(2, endDate.longValue());
            statement.setLong(3, application.longValue());
        }
    }
    
	/**
	 * This loads all of the user sessions that started between the specified dates, exclusively.
	 * @param startDate the earliest date for sessions to include in the sessions
	 * @param endDate the latest date for sessions to include in the session list 
	 * @return the complete list of matching user sessions
	 * @throws PersistenceException an error occurred fetching the user sessions
	 */
	Collection<UserSession> getSessionsBetweenDates(Application app, Calendar startDate, Calendar endDate) throws PersistenceException {
        // Both calendars are converted to epoch milliseconds for the entry comparison; neither
        // calendar is modified.
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("startDate", startDate.getTimeInMillis());
        criteria.put("endDate", endDate.getTimeInMillis());
        criteria.put("application", app.getApplicationId());
        return sessions.find(FindSessionsBetweenDates.class, criteria);
	}
    
    /**
     * Loader for one day: the join restricts to the application through the entry page, and the
     * table-qualified conditions match the stored entry date, month and year.
     */
    public static class FindSessionsByDay extends Loader {
        public FindSessionsByDay() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" join page_version p on ");
                str.append(getTableName());
                str.append(".entry_page = p.content_id where ");
                str.append(getTableName());
                str.append(".entry_date = ? and ");
                str.append(getTableName());
                str.append(".entry_month = ? and ");
                str.append(getTableName());
                str.append(".entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: date, month, year, application.
         */
        @Override
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryDate = (Number)map.get("entryDate");
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryDate.intValue());
            statement.setInt(2, entryMonth.intValue());
            statement.setInt(3, entryYear.intValue());
            statement.setLong(4, application.longValue());
        }
    }

	/**
	 * Loads all user sessions that began on the specified day.
	 * @param day the day of the month starting at 1
	 * @param month the month starting at 0
	 * @param year the four-digit year for which to lookup the session
	 * @return a list of sessions that matches the specified day
	 * @throws PersistenceException an error occurred fetching the user session
	 */
	Collection<UserSession> getSessionsByDay(Application app, int day, int month, int year) throws PersistenceException {
        // The argument named day is stored under the "entryDate" key that prepare reads.
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("entryDate", day);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        criteria.put("application", app.getApplicationId());
        return sessions.find(FindSessionsByDay.class, criteria);
	}
    
    /**
     * Loader for one hour of one day, matching stored entry hour, date, month and year plus the
     * application of the entry page.
     */
    public static class FindSessionsByHour extends Loader {
        public FindSessionsByHour() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" join page_version p on ");
                str.append(getTableName());
                str.append(".entry_page = p.content_id where ");
                str.append(getTableName());
                str.append(".entry_hour = ? and ");
                str.append(getTableName());
                str.append(".entry_date = ? and ");
                str.append(getTableName());
                str.append(".entry_month = ? and ");
                str.append(getTableName());
                str.append(".entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: hour, date, month, year, application.
         */
        @Override
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryHour = (Number)map.get("entryHour");
            Number entryDate = (Number)map.get("entryDate");
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryHour.intValue());
            statement.setInt(2, entryDate.intValue());
            statement.setInt(3, entryMonth.intValue());
            statement.setInt(4, entryYear.intValue());
            statement.setLong(5, application.longValue());
        }
    }

	/**
	 * Loads all user sessions that began during the specified hour of the specified day.
	 * @param hour the hour of the day for which to lookup the sessions
	 * @param day the day of the month starting at 1
	 * @param month the month starting at 0
	 * @param year the four-digit year for which to lookup the session
	 * @return a list of sessions that matches the specified hour
	 * @throws PersistenceException an error occurred fetching the user session
	 */
	Collection<UserSession> getSessionsByHour(Application app, int hour, int day, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("entryHour", hour);
        criteria.put("entryDate", day);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        criteria.put("application", app.getApplicationId());
        return sessions.find(FindSessionsByHour.class, criteria);
	}
	
    /**
     * Loader for one month of one year, restricted to the application through the entry page.
     */
    public static class FindSessionsByMonth extends Loader {
        public FindSessionsByMonth() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" join page_version p on ");
                str.append(getTableName());
                str.append(".entry_page = p.content_id where ");
                str.append(getTableName());
                str.append(".entry_month = ? and ");
                str.append(getTableName());
                str.append(".entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: month, year, application.
         */
        @Override
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryMonth.intValue());
            statement.setInt(2, entryYear.intValue());
            statement.setLong(3, application.longValue());
        }
    }

	/**
	 * Loads all user sessions that began during the specified month.
	 * @param month the month starting at 0
	 * @param year the four-digit year for which to lookup the session
	 * @return a list of sessions that matches the specified day
	 * @throws PersistenceException an error occurred fetching the user session
	 */
	Collection<UserSession> getSessionsByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        criteria.put("application", app.getApplicationId());
        return sessions.find(FindSessionsByMonth.class, criteria);
	}
    
    /**
     * Loader for a whole year, restricted to the application through the entry page.
     */
    public static class FindSessionsByYear extends Loader {
        public FindSessionsByYear() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" join page_version p on ");
                str.append(getTableName());
                str.append(".entry_page = p.content_id where ");
                str.append(getTableName());
                str.append(".entry_year = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        /**
         * Placeholder order: year, application.
         */
        @Override
        public void prepare(Map<String, Object> map) throws SQLException {
            Number entryYear = (Number)map.get("entryYear");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryYear.intValue());
            statement.setLong(2, application.longValue());
        }
    }
    
	/**
	 * Loads all sessions that started during the specified year.
	 * @param year the year to filter returned sessions
	 * @return all sessions that started in the specified year
	 * @throws PersistenceException an error occurred fetching the user session
	 */
	Collection<UserSession> getSessionsByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("entryYear", year);
        criteria.put("application", app.getApplicationId());
        return sessions.find(FindSessionsByYear.class, criteria);
	}
	
	/**
	 * Indicates whether or not session logging is turned on.
	 * @return <code>true</code> if session logging is enabled;
	 * <code>false</code> otherwise
	 */
	boolean isLogging() {
		return logging;
	}
	
	/**
	 * Modifies the specified session, saving the supplied state values to it.
	 * @param session the session to modify
	 * @param state the new state values for the session
	 */
	void modify(UserSession session, Map<String,Object> state) {
		// Reloads the session by ID so the update starts from its stored values rather than from
		// the caller's copy, applies the supplied values through a memento, commits, and
		// invalidates the loaded session. A PersistenceException is printed and not reported to
		// the caller, so a failed update looks like a successful one.
		Transaction xaction = Transaction.getInstance();
		
		try {
			session = getSession(session.getSessionId());
			// Locks the singleton so concurrent modifications are applied one at a time; this is a
			// different monitor from the one guarding newSessions.
			synchronized( this ) {
				Memento<UserSession> memento = new Memento<UserSession>(session);
				
				// The caller's map is changed: the session's key is added so the update targets
				// this row, and update then writes the state returned by the memento, not the
				// caller's original map.
				state.put("sessionId", session.getSessionId());
				memento.save(state);
				state = memento.getState();
				sessions.update(xaction, session, state);
				xaction.commit();
				session.invalidate();
			}
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
		}
		finally {
			xaction.rollback();
		}
	}
	
	/**
	 * Waits for at least one new session to arrive before returning.
	 */
	void waitForNew() {
		// Returns once the stack holds an ID or close has run. The 500 ms timed wait makes the
		// loop re-check even without a notify, and interrupts are ignored so the wait continues.
		synchronized( newSessions ) {
			while( !closing && newSessions.isEmpty() ) {
				try { newSessions.wait(500l); } catch( InterruptedException ignore ) { }
			}
		}
	}
	
	/**
	 * One row of a per-domain grouping: the domain, its session count and the time fields of the
	 * query that produced it, where -1 marks a field the query did not use. getSessions uses those
	 * fields to fetch the sessions behind the count.
	 */
	public static class DomainStatGroup implements Comparable<DomainStatGroup> {
		private long application = -1L;
		private long count       = -1L;
		private int day    = -1;
		private int hour   = -1;
		private int month  = -1;
		private String domain = null;
		private int year   = -1;
		
		/**
		 * Only the application's ID is kept; the application object itself is looked up again when
		 * needed.
		 */
		public DomainStatGroup(Application app, String dom, long count, int hour, int day, int month, int year) {
			this.application = app.getApplicationId();
			this.domain = dom;
			this.count = count;
			this.hour = hour;
			this.day = day;
			this.month = month;
			this.year = year;
		}
		
		/**
		 * Orders by count descending, then non-null domains before a null domain, then domains
		 * alphabetically. Counts 5 and 3 put the 5 first. In the TreeSet used by the domain-group
		 * queries, two groups with equal count and equal domain compare as 0, so only one of them
		 * is kept.
		 */
		public int compareTo(DomainStatGroup stats) {
			if( stats.count < count ) {
				return -1;
			}
			if( stats.count > count ) {
				return 1;
			}
			if( domain == null ) {
				return (stats.domain == null ? 0 : 1);
			}
			if( stats.domain == null ) {
				return -1;
			}
			return domain.toString().compareTo(stats.domain);
		}
		
		public Application getApplication() {
			// Resolves the stored application ID on every call.
			return ApplicationFactory.getInstance().getApplication(application);
		}
		
		public long getCount() {
			return count;
		}
		
		public String getDomain() {
			return domain;
		}
		
		/**
		 * A null domain matches sessions whose remote domain is null; otherwise the match is an
		 * exact string comparison.
		 */
		private Collection<UserSession> filterByDomain(Collection<UserSession> list) {
			Collection<UserSession> matches = new ArrayList<UserSession>();
			
			for( UserSession session : list ) {
				if( domain == null ? session.getRemoteDomain() == null : domain.equals(session.getRemoteDomain()) ) {
					matches.add(session);
				}
			}
			return matches;
		}
		
		/**
		 * Uses the finest time field that is set: hour, then day, then month, then year, and
		 * filters the loaded sessions down to this domain. The hour path also passes day, month
		 * and year, so those must be set too. A group from a day query has hour -1 and day set, so
		 * it reloads that day's sessions; with every field at -1 the result is an empty list.
		 */
		public Collection<UserSession> getSessions() throws PersistenceException {
            if( hour != -1) {
                return filterByDomain(SessionDelegate.getInstance().getSessionsByHour(getApplication(), hour, day, month, year));
            }
            if( day != -1 ) {
                return filterByDomain(SessionDelegate.getInstance().getSessionsByDay(getApplication(), day, month, year));
            }
            if( month != -1 ) {
                return filterByDomain(SessionDelegate.getInstance().getSessionsByMonth(getApplication(), month, year));
            }
            if( year != -1 ) {
                return filterByDomain(SessionDelegate.getInstance().getSessionsByYear(getApplication(), year));
            }
			return new ArrayList<UserSession>();
		}
	}
	
	/**
	 * Base grouping query: selects the remote domain and count(*) aliased spl_count_amt;
	 * subclasses append the WHERE, the application subquery and the GROUP BY. run binds the
	 * criteria, binds the application after them, and returns a map whose "listing" entry is a
	 * TreeSet of DomainStatGroup.
	 */
	public static class FilterSessionsForDomainGroup extends Loader {
		public FilterSessionsForDomainGroup() {
			super.setTarget(UserSession.class);
		}

		/**
		 * Each class in this hierarchy keeps its own private cached string, so the base text and a
		 * subclass's full text are cached separately.
		 */
		private String sql = null;
		
		@Override
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				str.append("SELECT ");
				str.append(getIdentifier(getTableName(), getSqlName("remoteDomain")));
				str.append(", ");
				str.append("count(*) AS spl_count_amt FROM ");
				str.append(getIdentifier(getTableName()));
				sql = str.toString();
			}
			return sql;
		}
		
		@Override
		public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws SQLException {
			HashMap<String,Object> map = new HashMap<String,Object>();
			TreeSet<DomainStatGroup> stats = new TreeSet<DomainStatGroup>();
			// The application ID is required; without it the unboxing when binding it throws a
			// NullPointerException.
			Number aid = (Number)params.get("application");
			// Each time field stays -1 when absent from the parameters, and the values are copied
			// into every group so its getSessions knows which query granularity to use.
			Number num = (Number)params.get("entryHour");
			int hour = -1;
            int day = -1;
            int month = -1;
            int year= -1;
            long count;
			String name;
			
			if( num != null ) {
				hour = num.intValue();
			}
            num = (Number)params.get("entryDate");
            if( num != null ) {
                day = num.intValue();
            }
            num = (Number)params.get("entryMonth");
            if( num != null ) {
                month = num.intValue();
            }
            num = (Number)params.get("entryYear");
            if( num != null ) {
                year = num.intValue();
            }
			map.put("listing", stats);
			// prepare binds the criteria to placeholders 1 through n, and the application takes n
			// + 1. The day subclass has three criteria, so the application goes to placeholder 4,
			// the subquery's "application = ?".
			prepare(params);
			statement.setLong(getCriteria().size() + 1, aid.longValue());
			results = statement.executeQuery();
			while( results.next() ) {
				// Column 1 is the grouped remote domain and column 2 the count, matching the
				// SELECT order of the base statement.
				name = results.getString(1);
				count = results.getLong(2);
				stats.add(new DomainStatGroup(ApplicationFactory.getInstance().getApplication(aid.longValue()), name, count, hour, day, month, year));
			}
			return map;
		}
	}
    
    /**
     * The criteria order year, month, date must match the order of the placeholders in the WHERE
     * clause built below, since the base run binds them by position.
     */
    public static class FilterSessionsByDayForDomainGroup extends FilterSessionsForDomainGroup {
        public FilterSessionsByDayForDomainGroup() {
            setCriteria(new String[] { "entryYear", "entryMonth", "entryDate" });
        }
        
        private String sql = null;
        
        @Override
        synchronized public String getStatement(Connection conn) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement(conn));
                str.append(" WHERE ");
                str.append(getIdentifier(getTableName(), getSqlName("entryYear")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getTableName(), getSqlName("entryMonth")));
                str.append(" = ? AND ");
                str.append(getIdentifier(getTableName(), getSqlName("entryDate")));
                // The application is matched through a subquery on page_version rather than a
                // join. The ORDER BY sorts the rows, but the TreeSet in run orders them again by
                // compareTo.
                str.append(" = ? AND entry_page IN (SELECT content_id FROM page_version WHERE application = ?) GROUP BY ");
                str.append(getIdentifier(getTableName(), getSqlName("remoteDomain")));
                str.append(" ORDER BY spl_count_amt DESC");
                sql = str.toString();
            }
            return sql;
        }
    }
    
    /**
     * Runs the day grouping in its own transaction and returns the sorted groups for the
     * application and day; the map entry is cast without a check.
     */
    public Collection<DomainStatGroup> getSessionsByDayForDomainGroup(Application app, int day, int month, int year) throws PersistenceException {
        Map<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", day);
        criteria.put("entryYear", year);
        criteria.put("entryMonth", month);
        Transaction xaction = Transaction.getInstance();
        
        try {
            // The criteria map is replaced by the map that run returns, which holds the "listing"
            // entry.
            criteria = xaction.execute(FilterSessionsByDayForDomainGroup.class, criteria);
            xaction.commit();
            return (Collection<DomainStatGroup>)criteria.get("listing");
        }
        finally {
            xaction.rollback();
        }
    }
    
	/**
	 * Month-level variant: criteria year then month, so the application subquery takes placeholder
	 * 3.
	 */
	public static class FilterSessionsByMonthForDomainGroup extends FilterSessionsForDomainGroup {
		public FilterSessionsByMonthForDomainGroup() {
			setCriteria(new String[] { "entryYear", "entryMonth" });
		}
		
		private String sql = null;
		
		@Override
		synchronized public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				StringBuffer str = new StringBuffer();
				
				str.append(super.getStatement(conn));
				str.append(" WHERE ");
				str.append(getIdentifier(getTableName(), getSqlName("entryYear")));
				str.append(" = ? AND ");
				str.append(getIdentifier(getTableName(), getSqlName("entryMonth")));
				str.append(" = ? AND entry_page IN (SELECT content_id FROM page_version WHERE application = ?) GROUP BY ");
				str.append(getIdentifier(getTableName(), getSqlName("remoteDomain")));
				str.append(" ORDER BY spl_count_amt DESC");
				sql = str.toString();
			}
			return sql;
		}
	}
	
	/**
	 * Same flow as the day grouping, limited to one month of one year.
	 */
	public Collection<DomainStatGroup> getSessionsByMonthForDomainGroup(Application app, int month, int year) throws PersistenceException {
		Map<String,Object> criteria = new HashMap<String,Object>();
		
		criteria.put("application", app.getApplicationId());
		criteria.put("entryYear", year);
		criteria.put("entryMonth", month);
		Transaction xaction = Transaction.getInstance();
		
		try {
			criteria = xaction.execute(FilterSessionsByMonthForDomainGroup.class, criteria);
			xaction.commit();
			return (Collection<DomainStatGroup>)criteria.get("listing");
		}
		finally {
			xaction.rollback();
		}
	}
    
    /**
     * Counts sessions created with a prior session. The criteria set here give the superclass
     * statement a WHERE with three equality placeholders, so the appended " and ..." extends that
     * clause and the application becomes placeholder 4.
     */
    public static class CountReturningSessionsByDayOfMonth extends Counter {
        public CountReturningSessionsByDayOfMonth() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear" });
        }
        /**
         * Static, so the string is built once and shared by every instance of this class.
         */
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is not null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            // The superclass binds the three criteria first; the application goes to placeholder
            // 4, one past them.
            super.prepare(params);
            statement.setLong(4, ((Number)params.get("application")).longValue());
        }
    }
    
    /**
     * @throws PersistenceException an error occurred counting the sessions
     */
    long getReturningSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
        // Counts returning sessions, those stored with a prior session, for the application on the
        // given day.
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        return sessions.count(CountReturningSessionsByDayOfMonth.class, criteria);
    }
    
    /**
     * Hour-level returning counter: four criteria, so the application is placeholder 5.
     */
    public static class CountReturningSessionsByHour extends Counter {
        public CountReturningSessionsByHour() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear" });
        }
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is not null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            // Placeholder 5 follows the hour, date, month and year criteria bound by the
            // superclass.
            statement.setLong(5, ((Number)params.get("application")).longValue());
        }
    }
    
    /**
     * @throws PersistenceException an error occurred counting the sessions
     */
    long getReturningSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryHour", hour);
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        return sessions.count(CountReturningSessionsByHour.class, criteria);
    }
    
    /**
     * Month-level returning counter: two criteria, so the application is placeholder 3.
     */
    public static class CountReturningSessionsByMonth extends Counter {
        public CountReturningSessionsByMonth() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryMonth", "entryYear" });
        }
        private static transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is not null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            statement.setLong(3, ((Number)params.get("application")).longValue());
        }
    }
	
    /**
     * @throws PersistenceException an error occurred counting the sessions
     */
    long getReturningSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        return sessions.count(CountReturningSessionsByMonth.class, criteria);
    }
    
    /**
     * Year-level returning counter: one criterion, so the application is placeholder 2.
     */
    public static class CountReturningSessionsByYear extends Counter {
        public CountReturningSessionsByYear() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryYear" });
        }
        private static transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is not null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            statement.setLong(2, ((Number)params.get("application")).longValue());
        }
    }

    /**
     * Counts the application's returning sessions in the given year.
     */
    long getReturningSessionCountByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryYear", year);
        return sessions.count(CountReturningSessionsByYear.class, criteria);
    }
    
    /**
     * Counts first-time sessions, those created without a prior session, mirroring the returning
     * counters with "prior_session is null"; for the same criteria, the two counts together cover
     * every session whose entry page belongs to the application.
     */
    public static class CountNewSessionsByDayOfMonth extends Counter {
        public CountNewSessionsByDayOfMonth() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear" });
        }
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            // Three criteria precede it, so the application is placeholder 4.
            statement.setLong(4, ((Number)params.get("application")).longValue());
        }
    }
    
    /**
     * @throws PersistenceException an error occurred counting the sessions
     */
    long getNewSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        return sessions.count(CountNewSessionsByDayOfMonth.class, criteria);
    }
    
    /**
     * Hour-level new-session counter: four criteria, application at placeholder 5.
     */
    public static class CountNewSessionsByHour extends Counter {
        public CountNewSessionsByHour() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear" });
        }
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            statement.setLong(5, ((Number)params.get("application")).longValue());
        }
    }
    
    /**
     * @throws PersistenceException an error occurred counting the sessions
     */
    long getNewSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryHour", hour);
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        return sessions.count(CountNewSessionsByHour.class, criteria);
    }
    
    /**
     * Month-level new-session counter: two criteria, application at placeholder 3.
     */
    public static class CountNewSessionsByMonth extends Counter {
        public CountNewSessionsByMonth() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryMonth", "entryYear" });
        }
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            statement.setLong(3, ((Number)params.get("application")).longValue());
        }
    }
    
    /**
     * @throws PersistenceException an error occurred counting the sessions
     */
    long getNewSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        return sessions.count(CountNewSessionsByMonth.class, criteria);
    }
    
    /**
     * Year-level new-session counter: one criterion, application at placeholder 2.
     */
    public static class CountNewSessionsByYear extends Counter {
        public CountNewSessionsByYear() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryYear" });
        }
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and prior_session is null and entry_page in (select content_id from page_version where application = ?)");
                sql = sb.toString();
            }
            return sql;
        }

        @Override
        public void prepare(Map<String,Object> params) throws SQLException {
            super.prepare(params);
            statement.setLong(2, ((Number)params.get("application")).longValue());
        }
    }

    /**
     * Counts the application's new sessions in the given year.
     */
    long getNewSessionCountByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put("application", app.getApplicationId());
        criteria.put("entryYear", year);
        return sessions.count(CountNewSessionsByYear.class, criteria);
    }
    
    /*for the map ----------------------------------------------------------------------------*/
    
    public static class CountRegionSessionsByMonth extends Counter {
        /**
         * Region counter for one month: the appended join filters on entry month, entry year,
         * region and the application of the entry page, bound in that order.
         */
        public CountRegionSessionsByMonth() {
            super.setTarget(UserSession.class);
        }
        
        private transient String sql = null;
        
        public String getStatement(Connection connection, Map<String, Object> state) throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement(connection));
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_month = ? and u.entry_year = ? and u.region = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder order: month, year, region name, application.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear = (Number)map.get("entryYear");
            String region = (String)map.get("region");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryMonth.intValue());
            statement.setInt(2, entryYear.intValue());
            statement.setString(3, region);
            statement.setLong(4, application.longValue());
        }

    }
    
    /**
     * Runs one count per Region constant, overwriting the "region" key each time while the other
     * criteria stay fixed; the result maps each constant's name to its count, so it always has one
     * entry per constant, zero counts included.
     */
    Map<String, Object> getRegionSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> stateList  =  new HashMap<String, Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        for(Region r  : Region.values()) {
            criteria.put("region", r.name());
            stateList.put(r.name(),  sessions.count(CountRegionSessionsByMonth.class, criteria));
        }
        return stateList;
    }
    
    /**
     * Region counter for one day: date, month, year, region, application.
     */
    public static  class CountRegionSessionsByDayOfMonth extends Counter {
        public CountRegionSessionsByDayOfMonth() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_date = ? and u.entry_month = ? and u.entry_year = ? and u.region = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }

        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryDate  = (Number)map.get("entryDate");
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear  = (Number)map.get("entryYear");
            String region = (String)map.get("region");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryDate.intValue());
            statement.setInt(2, entryMonth.intValue());
            statement.setInt(3, entryYear.intValue());
            statement.setString(4, region);
            statement.setLong(5, application.longValue());
        }
    }

    
     /**
      * One count per Region constant for the given day, keyed by the constant's name.
      */
     Map<String, Object> getRegionSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> stateList  =  new HashMap<String, Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        
        for(Region r  : Region.values()) {
            criteria.put("region", r.name());
            stateList.put(r.name(),  sessions.count(CountRegionSessionsByDayOfMonth.class, criteria));
        }
        return stateList;
    }
      
    
    /**
     * Region counter for one hour of one day, with six placeholders bound in prepare.
     */
    public static  class CountRegionSessionsByHour extends Counter {
        public CountRegionSessionsByHour() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement(connection));
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_hour = ? and u.entry_date = ? and u.entry_month = ? and u.entry_year = ? and u.region = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }

        /**
         * Placeholder order: hour, date, month, year, region name, application.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number entryHour  = (Number)map.get("entryHour");
            Number entryDate  = (Number)map.get("entryDate");
            Number entryMonth = (Number)map.get("entryMonth");
            Number entryYear  = (Number)map.get("entryYear");
            String region = (String)map.get("region");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryHour.intValue());
            statement.setInt(2, entryDate.intValue());
            statement.setInt(3, entryMonth.intValue());
            statement.setInt(4, entryYear.intValue());
            statement.setString(5, region);
            statement.setLong(6, application.longValue());
        }
    }

    
     /**
      * One count per Region constant for the given hour, keyed by the constant's name.
      */
     Map<String, Object> getRegionSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> stateList  =  new HashMap<String, Object>();
       
        criteria.put("application", app.getApplicationId());
        criteria.put("entryHour", hour);
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        
        for(Region r  : Region.values()) {
            criteria.put("region", r.name());
            stateList.put(r.name(),  sessions.count(CountRegionSessionsByHour.class, criteria));
        }
        return stateList;
    }
    

    
    /**
     * Region counter for a whole year: year, region, application.
     */
    public static  class CountRegionSessionsByYear extends Counter {
        public CountRegionSessionsByYear() {
            super.setTarget(UserSession.class);
        }
        private transient String sql;
        
        public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer str = new StringBuffer();
                
                str.append(super.getStatement());
                str.append(" u join page_version p on u.entry_page = p.content_id where u.entry_year = ? and u.region = ? and p.application = ?");
                sql = str.toString();
            }
            return sql;
        }

        public void prepare(Map<String, Object> map) throws SQLException {
            Number entryYear  = (Number)map.get("entryYear");
            String region = (String)map.get("region");
            Number application = (Number)map.get("application");
            
            statement.setInt(1, entryYear.intValue());
            statement.setString(2, region);
            statement.setLong(3, application.longValue());
        }
    }

    /**
     * One count per Region constant for the given year, keyed by the constant's name.
     */
    Map<String, Object> getRegionSessionCountByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> stateList  =  new HashMap<String, Object>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("entryYear", year);
        for(Region r  : Region.values()) {
            criteria.put("region", r.name());
            stateList.put(r.name(),  sessions.count(CountRegionSessionsByYear.class, criteria));
        }
        return stateList;
    }
    
    /**
     * Region counter over an entry-time window with inclusive bounds, so sessions entering exactly
     * at the start or end time are counted.
     */
    public static  class CountRegionSessionsByWeek extends Counter {
    public CountRegionSessionsByWeek() {
        super.setTarget(UserSession.class);
    }
    private transient String sql;
    
    public String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append(super.getStatement());
            str.append(" u join page_version p on u.entry_page = p.content_id where u.region = ? and u.entry >= ? and u.entry <= ? and p.application = ?");
            sql = str.toString();
        }
        return sql;
    }

    /**
     * Placeholder order: region name, start, end, application.
     */
    public void prepare(Map<String, Object> map) throws SQLException {
        Number startDate  = (Number)map.get("startDate");
        Number endDate  = (Number)map.get("endDate");
        String region = (String)map.get("region");
        Number application = (Number)map.get("application");
        
        statement.setString(1, region);
        statement.setLong(2, startDate.longValue());
        statement.setLong(3, endDate.longValue());
        statement.setLong(4, application.longValue());
    }
}
    
    /**
     * The window ends at cw's time and starts seven days earlier; cw is moved back in place, so
     * the caller's calendar is left seven days earlier. For cw at noon on day 15, the window runs
     * from noon on day 8 to noon on day 15.
     */
    Map<String, Object> getRegionSessionCountByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> stateList  =  new HashMap<String, Object>();
        
        criteria.put("endDate", cw.getTime());
        cw.calendar.add(Calendar.DAY_OF_YEAR,-7);
        criteria.put("startDate", cw.getTime());
        criteria.put("application", app.getApplicationId());
    for(Region r  : Region.values()) {
        criteria.put("region", r.name());
        stateList.put(r.name(),  sessions.count(CountRegionSessionsByWeek.class, criteria));
    }
    return stateList;
}
    
    /*for the map ----------------------------------------------------------------------------*/
    
    public static class CountEuropeSessionsByMonth extends Counter {
        /**
         * No SQL is overridden; the three criteria alone drive the generated count, matching entry
         * month, entry year and country code.
         */
        public CountEuropeSessionsByMonth() {
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryMonth", "entryYear", "countryCode"});
        }
    }
    
    /**
     * One count per Europe constant, with the constant's name as the country code and as the key
     * of the result map.
     */
    Map<String, Object> getEuropeSessionCountByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> europeList  =  new HashMap<String, Object>();
        
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        for(Europe e  : Europe.values()) {
            criteria.put("countryCode", e.name());
            europeList.put(e.name(),  sessions.count(CountEuropeSessionsByMonth.class, criteria));
        }
        return europeList;
    }
    
    /**
     * Criteria-only counter matching entry date, month, year and country code.
     */
    public static class CountEuropeSessionsByDayOfMonth extends Counter {
        public CountEuropeSessionsByDayOfMonth() {
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear", "countryCode"});
        }
    }
    
     /**
      * One count per Europe constant for the given day, keyed by the constant's name.
      */
     Map<String, Object> getEuropeSessionCountByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> europeList  =  new HashMap<String, Object>();
        
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        for(Europe e  : Europe.values()) {
            criteria.put("countryCode", e.name());
            europeList.put(e.name(),  sessions.count(CountEuropeSessionsByDayOfMonth.class, criteria));
        }
        return europeList;
    }
    
    /**
     * Criteria-only counter matching entry hour, date, month, year and country code.
     */
    public static class CountEuropeSessionsByHour extends Counter {
        public CountEuropeSessionsByHour() {
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear", "countryCode"});
        }
    }
    
    /**
     * One count per Europe constant for the given hour, keyed by the constant's name.
     */
    Map<String, Object> getEuropeSessionCountByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> europeList  =  new HashMap<String, Object>();
      
        criteria.put("entryHour", hour);
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        
        for(Europe e  : Europe.values()) {
            criteria.put("countryCode", e.name());
            europeList.put(e.name(),  sessions.count(CountEuropeSessionsByHour.class, criteria));
        }
        return europeList;
    }
    
    /**
     * Criteria-only counter matching entry year and country code.
     */
    public static class CountEuropeSessionsByYear extends Counter {
        public CountEuropeSessionsByYear() {
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "entryYear", "countryCode"});
        }
    }

    /**
     * One count per Europe constant for the given year, keyed by the constant's name.
     */
    Map<String, Object> getEuropeSessionCountByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> europeList  =  new HashMap<String, Object>();

        criteria.put("entryYear", year);
        
        for(Europe e  : Europe.values()) {
            criteria.put("countryCode", e.name());
            europeList.put(e.name(),  sessions.count(CountEuropeSessionsByYear.class, criteria));
        }
        return europeList;
    }
    
    /**
     * The country code criterion is placeholder 1; the appended range compares a day key year *
     * 10000 + month * 100 + date. Since month * 100 stays below 10000 and date below 100, keys
     * sort like calendar days: year 3, month 0, day 5 gives 30005, which is less than year 3,
     * month 11, day 28 at 31128.
     */
    public static class CountEuropeSessionsByWeek extends Counter {
        public CountEuropeSessionsByWeek() {
            super.setTarget(UserSession.class);
            super.setCriteria(new String[] { "countryCode"});
        }
        private static transient String sql = null;

        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and (entry_year * 10000 + entry_month * 100 + entry_date) >= ? and (entry_year * 10000 + entry_month * 100 + entry_date) <= ?");
                sql = sb.toString();
            }
            return sql;
        }
        
        /**
         * The country code is read from the "region" key, the one getEuropeSessionCountByWeek
         * fills, and bound to placeholder 1; the range keys fill 2 and 3.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number startDate  = (Number)map.get("startDate");
            Number startMonth  = (Number)map.get("startMonth");
            Number startYear  = (Number)map.get("startYear");
            Number endDate = (Number)map.get("endDate");
            Number endMonth = (Number)map.get("endMonth");
            Number endYear = (Number)map.get("endYear");
            String region = (String)map.get("region");
            
            statement.setInt(2, startYear.intValue() * 10000 + startMonth.intValue() * 100 + startDate.intValue());
            statement.setInt(3, endYear.intValue() * 10000 + endMonth.intValue() * 100 + endDate.intValue());
            statement.setString(1, region);
        }
    }
    
    /**
     * The start day comes from cw after moving it back seven days, which changes the caller's
     * calendar; the end day comes from the arguments. Both bounds are inclusive, so when cw held
     * day 15 the range covers days 8 through 15, eight days.
     */
    Map<String, Object> getEuropeSessionCountByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> europeList  =  new HashMap<String, Object>();
        
        cw.calendar.add(Calendar.DATE, -7);
        criteria.put("startDate", cw.getDayOfMonth());
        criteria.put("startMonth", cw.getMonth());
        criteria.put("startYear", cw.getYear());
        criteria.put("endDate", date);
        criteria.put("endMonth", month);
        criteria.put("endYear", year);
        
        for(Europe e  : Europe.values()) {
            criteria.put("region", e.name());
            europeList.put(e.name(),  sessions.count(CountEuropeSessionsByWeek.class, criteria));
        }
        return europeList;
    }

    /*session origin counts ----------------------------------------*/
    
    public static class GetCampaignOrigin extends Counter {
        public GetCampaignOrigin() {
            super.setTarget(UserSession.class);
        }
        
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" AND campaign IS NOT NULL");
                sql = sb.toString();
            }
            return sql;
        }
    }
    
    /**
     * Search origin: no campaign but search terms present, which createSession stores when Search
     * recognises the referer.
     */
    public static class GetSearchOrigin extends Counter {
        public GetSearchOrigin() {
            super.setTarget(UserSession.class);
        }
        
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" AND campaign IS NULL AND search_terms IS NOT NULL");
                sql = sb.toString();
            }
            return sql;
        }
    }
    
    /**
     * Referral origin: a referer URL with neither campaign nor search terms.
     */
    public static class GetReferalOrigin extends Counter {
        public GetReferalOrigin() {
            super.setTarget(UserSession.class);
        }
        
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" AND campaign IS NULL AND search_terms IS NULL AND referer_url IS NOT NULL");
                sql = sb.toString();
            }
            return sql;
        }
    }
    
    /**
     * Direct origin: no campaign, no search terms and no referer URL.
     */
    public static class GetDirectOrigin extends Counter {
        public GetDirectOrigin() {
            super.setTarget(UserSession.class);
        }
        
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" AND campaign IS NULL AND search_terms IS NULL AND referer_url IS NULL");
                sql = sb.toString();
            }
            return sql;
        }
    }
    
    /**
     * Criteria for one hour of one day; the bare origin classes set none, and these constructors
     * supply the WHERE that their appended condition extends.
     */
    public static class GetDirectOriginByHour extends GetDirectOrigin {
        public GetDirectOriginByHour() {
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    public static class GetReferalOriginByHour extends GetReferalOrigin {
        public GetReferalOriginByHour() {
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    public static class GetSearchOriginByHour extends GetSearchOrigin {
        public GetSearchOriginByHour() {
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    public static class GetCampaignOriginByHour extends GetCampaignOrigin {
        public GetCampaignOriginByHour() {
            super.setCriteria(new String[] { "entryHour", "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    /**
     * Criteria for one day: date, month, year.
     */
    public static class GetDirectOriginByDayOfMonth extends GetDirectOrigin {
        public GetDirectOriginByDayOfMonth() {
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    public static class GetReferalOriginByDayOfMonth extends GetReferalOrigin {
        public GetReferalOriginByDayOfMonth() {
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    public static class GetSearchOriginByDayOfMonth extends GetSearchOrigin {
        public GetSearchOriginByDayOfMonth() {
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    public static class GetCampaignOriginByDayOfMonth extends GetCampaignOrigin {
        public GetCampaignOriginByDayOfMonth() {
            super.setCriteria(new String[] { "entryDate", "entryMonth", "entryYear" });
        }
    }
    
    /**
     * Criteria for one month: month, year.
     */
    public static class GetDirectOriginByMonth extends GetDirectOrigin {
        public GetDirectOriginByMonth() {
            super.setCriteria(new String[] { "entryMonth", "entryYear" });
        }
    }
    
    public static class GetReferalOriginByMonth extends GetReferalOrigin {
        public GetReferalOriginByMonth() {
            super.setCriteria(new String[] { "entryMonth", "entryYear" });
        }
    }
    
    public static class GetSearchOriginByMonth extends GetSearchOrigin {
        public GetSearchOriginByMonth() {
            super.setCriteria(new String[] { "entryMonth", "entryYear" });
        }
    }
    
    public static class GetCampaignOriginByMonth extends GetCampaignOrigin {
        public GetCampaignOriginByMonth() {
            super.setCriteria(new String[] { "entryMonth", "entryYear" });
        }
    }
    
    /**
     * Criteria for one year only.
     */
    public static class GetDirectOriginByYear extends GetDirectOrigin {
        public GetDirectOriginByYear() {
            super.setCriteria(new String[] { "entryYear" });
        }
    }
    
    public static class GetReferalOriginByYear extends GetReferalOrigin {
        public GetReferalOriginByYear() {
            super.setCriteria(new String[] { "entryYear" });
        }
    }
    
    public static class GetSearchOriginByYear extends GetSearchOrigin {
        public GetSearchOriginByYear() {
            super.setCriteria(new String[] { "entryYear" });
        }
    }
    
    public static class GetCampaignOriginByYear extends GetCampaignOrigin {
        public GetCampaignOriginByYear() {
            super.setCriteria(new String[] { "entryYear" });
        }
    }
    
    /**
     * The entryYear criterion becomes placeholder 1 ("entry_year >= ?"), and the appended day-key
     * range uses placeholders 2 and 3, encoded like the Europe week counter.
     */
    public static class GetDirectOriginByWeek extends GetDirectOrigin {
        public GetDirectOriginByWeek() {
            super.setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion("entryYear", AutomatedSql.Operator.GREATER_THAN_OR_EQUAL_TO) });
        }
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and (entry_year * 10000 + entry_month * 100 + entry_date) >= ? and (entry_year * 10000 + entry_month * 100 + entry_date) <= ?");
                sql = sb.toString();
            }
            return sql;
        }
        
        /**
         * Placeholder 1 gets the start year for the entryYear criterion; placeholders 2 and 3 get
         * the start and end day keys.
         */
        public void prepare(Map<String,Object> map) throws SQLException {
            Number startDate  = (Number)map.get("startDate");
            Number startMonth  = (Number)map.get("startMonth");
            Number startYear  = (Number)map.get("startYear");
            Number endDate = (Number)map.get("endDate");
            Number endMonth = (Number)map.get("endMonth");
            Number endYear = (Number)map.get("endYear");
            
            statement.setInt(1, startYear.intValue());
            statement.setInt(2, startYear.intValue() * 10000 + startMonth.intValue() * 100 + startDate.intValue());
            statement.setInt(3, endYear.intValue() * 10000 + endMonth.intValue() * 100 + endDate.intValue());
        }
    }
    
    /**
     * Same week window and binding as the direct variant, applied to referral origin.
     */
    public static class GetReferalOriginByWeek extends GetReferalOrigin {
        public GetReferalOriginByWeek() {
            super.setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion("entryYear", AutomatedSql.Operator.GREATER_THAN_OR_EQUAL_TO) });
        }
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and (entry_year * 10000 + entry_month * 100 + entry_date) >= ? and (entry_year * 10000 + entry_month * 100 + entry_date) <= ?");
                sql = sb.toString();
            }
            return sql;
        }
        
        public void prepare(Map<String,Object> map) throws SQLException {
            Number startDate  = (Number)map.get("startDate");
            Number startMonth  = (Number)map.get("startMonth");
            Number startYear  = (Number)map.get("startYear");
            Number endDate = (Number)map.get("endDate");
            Number endMonth = (Number)map.get("endMonth");
            Number endYear = (Number)map.get("endYear");
            
            statement.setInt(1, startYear.intValue());
            statement.setInt(2, startYear.intValue() * 10000 + startMonth.intValue() * 100 + startDate.intValue());
            statement.setInt(3, endYear.intValue() * 10000 + endMonth.intValue() * 100 + endDate.intValue());
        }
    }
    
    /**
     * Same week window and binding, applied to search origin.
     */
    public static class GetSearchOriginByWeek extends GetSearchOrigin {
        public GetSearchOriginByWeek() {
            super.setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion("entryYear", AutomatedSql.Operator.GREATER_THAN_OR_EQUAL_TO) });
        }
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and (entry_year * 10000 + entry_month * 100 + entry_date) >= ? and (entry_year * 10000 + entry_month * 100 + entry_date) <= ?");
                sql = sb.toString();
            }
            return sql;
        }
        
        public void prepare(Map<String,Object> map) throws SQLException {
            Number startDate  = (Number)map.get("startDate");
            Number startMonth  = (Number)map.get("startMonth");
            Number startYear  = (Number)map.get("startYear");
            Number endDate = (Number)map.get("endDate");
            Number endMonth = (Number)map.get("endMonth");
            Number endYear = (Number)map.get("endYear");
            
            statement.setInt(1, startYear.intValue());
            statement.setInt(2, startYear.intValue() * 10000 + startMonth.intValue() * 100 + startDate.intValue());
            statement.setInt(3, endYear.intValue() * 10000 + endMonth.intValue() * 100 + endDate.intValue());
        }
    }
    
    /**
     * Same week window and binding, applied to campaign origin.
     */
    public static class GetCampaignOriginByWeek extends GetCampaignOrigin {
        public GetCampaignOriginByWeek() {
            super.setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion("entryYear", AutomatedSql.Operator.GREATER_THAN_OR_EQUAL_TO) });
        }
        private transient String sql = null;
        
        @Override
        synchronized public String getStatement() throws SQLException {
            if( sql == null ) {
                StringBuffer sb = new StringBuffer();
                
                sb.append(super.getStatement());
                sb.append(" and (entry_year * 10000 + entry_month * 100 + entry_date) >= ? and (entry_year * 10000 + entry_month * 100 + entry_date) <= ?");
                sql = sb.toString();
            }
            return sql;
        }
        
        public void prepare(Map<String,Object> map) throws SQLException {
            Number startDate  = (Number)map.get("startDate");
            Number startMonth  = (Number)map.get("startMonth");
            Number startYear  = (Number)map.get("startYear");
            Number endDate = (Number)map.get("endDate");
            Number endMonth = (Number)map.get("endMonth");
            Number endYear = (Number)map.get("endYear");
            
            statement.setInt(1, startYear.intValue());
            statement.setInt(2, startYear.intValue() * 10000 + startMonth.intValue() * 100 + startDate.intValue());
            statement.setInt(3, endYear.intValue() * 10000 + endMonth.intValue() * 100 + endDate.intValue());
        }
    }
    
    
     /**
      * Runs all four origin counters with the same criteria and returns them under the keys
      * campaigns, search, referral and direct.
      */
     Map<String, Object> getOriginByHour(Application app, int hour, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> originChart  =  new HashMap<String, Object>();
        
        criteria.put("entryHour", hour);
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        
        originChart.put("campaigns", sessions.count(GetCampaignOriginByHour.class, criteria));
        originChart.put("search", sessions.count(GetSearchOriginByHour.class, criteria));
        originChart.put("referral", sessions.count(GetReferalOriginByHour.class, criteria));
        originChart.put("direct", sessions.count(GetDirectOriginByHour.class, criteria));
        
        return originChart;
    }
     
     /**
      * Four origin counts for one day, under the same keys.
      */
     Map<String, Object> getOriginByDayOfMonth(Application app, int date, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> originChart  =  new HashMap<String, Object>();
        
        criteria.put("entryDate", date);
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        
        originChart.put("campaigns", sessions.count(GetCampaignOriginByDayOfMonth.class, criteria));
        originChart.put("search", sessions.count(GetSearchOriginByDayOfMonth.class, criteria));
        originChart.put("referral", sessions.count(GetReferalOriginByDayOfMonth.class, criteria));
        originChart.put("direct", sessions.count(GetDirectOriginByDayOfMonth.class, criteria));
        
        return originChart;
    }
    
     /**
      * Four origin counts for one month, under the same keys.
      */
     Map<String, Object> getOriginByMonth(Application app, int month, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> originChart  =  new HashMap<String, Object>();
        
        criteria.put("entryMonth", month);
        criteria.put("entryYear", year);
        
        originChart.put("campaigns", sessions.count(GetCampaignOriginByMonth.class, criteria));
        originChart.put("search", sessions.count(GetSearchOriginByMonth.class, criteria));
        originChart.put("referral", sessions.count(GetReferalOriginByMonth.class, criteria));
        originChart.put("direct", sessions.count(GetDirectOriginByMonth.class, criteria));
        
        return originChart;
    }
     
     /**
      * Four origin counts for one year, under the same keys.
      */
     Map<String, Object> getOriginByYear(Application app, int year) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> originChart  =  new HashMap<String, Object>();
        
        criteria.put("entryYear", year);
        
        originChart.put("campaigns", sessions.count(GetCampaignOriginByYear.class, criteria));
        originChart.put("search", sessions.count(GetSearchOriginByYear.class, criteria));
        originChart.put("referral", sessions.count(GetReferalOriginByYear.class, criteria));
        originChart.put("direct", sessions.count(GetDirectOriginByYear.class, criteria));
        
        return originChart;
    }
     
    /**
     * Moves cw back seven days, changing the caller's calendar, to get the start day; the end day
     * comes from the arguments, and the four week counters share the same criteria.
     */
    Map<String, Object> getOriginByWeek(Application app, int date, int month, int year, CalendarWrapper cw) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> originChart  =  new HashMap<String, Object>();
        
        cw.calendar.add(Calendar.DATE, -7);
        criteria.put("startDate", cw.getDayOfMonth());
        criteria.put("startMonth", cw.getMonth());
        criteria.put("startYear", cw.getYear());
        criteria.put("endDate", date);
        criteria.put("endMonth", month);
        criteria.put("endYear", year);
        
        originChart.put("campaigns", sessions.count(GetCampaignOriginByWeek.class, criteria));
        originChart.put("search", sessions.count(GetSearchOriginByWeek.class, criteria));
        originChart.put("referral", sessions.count(GetReferalOriginByWeek.class, criteria));
        originChart.put("direct", sessions.count(GetDirectOriginByWeek.class, criteria));
        
        return originChart;
    }
    
/*this Search terms piece of code will list top 10 search terms */
    public static class GetSearchTerms extends Execution {
        public String getStatement() throws SQLException { 
            if(sql==null) {
               sql = "SELECT search_terms, COUNT(search_terms) AS score FROM user_session WHERE search_terms IS NOT NULL AND entry >= ? AND entry < ? AND entry_page IN (SELECT content_id FROM page_version WHERE application = ?) GROUP BY search_terms ORDER BY score DESC;";
            }
            return sql;
        }
        
        public Map<String, Object> run(Transaction xaction, Map<String, Object> state) throws SQLException, PersistenceException {
            Map<String, Object> resultsHash  =  new HashMap<String, Object>();
            Collection<String> terms  =  new ArrayList<String>();
            // Placeholder order: start inclusive, end exclusive, application.
            statement.setLong(1, ((Number)state.get("start")).longValue());
            statement.setLong(2, ((Number)state.get("end")).longValue());
            statement.setLong(3, ((Number)state.get("application")).longValue());
            results = statement.executeQuery();
            long counter = 0;
            // next() is evaluated before the counter test, so the counter goes 0 to 9 and admits
            // ten rows; on the eleventh pass next() advances once more and counter++ < 10 fails,
            // ending the loop. Fewer rows give fewer terms.
            while(results.next() && counter++<10) {
                terms.add(results.getString("search_terms"));
            }
            // The result is a list of at most ten terms, most frequent first, stored under the
            // shared TOP_SEARCHES key that getSearchTerms reads back.
            resultsHash.put(TOP_SEARCHES, terms);
            return resultsHash;
        }
        private static String sql = null;
        public static final String TOP_SEARCHES = "Top Searches";
    }
    
    /**
     * The top searches of the application's sessions that entered from start up to start plus
     * amount of the calendar field.
     */
    Map<String, Object> getSearchTerms(Application app, Calendar start, int field, int amount) throws PersistenceException {
        // The end of the window is start plus amount of the given Calendar field, computed by
        // changing start itself, so the caller's calendar is left at the end time. For start at
        // midnight, field DAY_OF_MONTH and amount 7, the window covers seven days from that
        // midnight, the end excluded.
        Map<String,Object> criteria = new HashMap<String,Object>();
        Map<String, Object> searchChart  =  new HashMap<String, Object>();
        
        Collection<String> terms  =  null;
        Transaction xaction = null;
        criteria.put("application", app.getApplicationId());
        criteria.put("start", start.getTimeInMillis());
        start.add(field, amount);
        criteria.put("end", start.getTimeInMillis());
        try {
            xaction = Transaction.getInstance();
            criteria = xaction.execute(GetSearchTerms.class, criteria);
            terms = (Collection<String>)criteria.get(GetSearchTerms.TOP_SEARCHES);
            xaction.commit();
        } finally {
            xaction.rollback();
            criteria = null;
        }
        
        searchChart.put(GetSearchTerms.TOP_SEARCHES, terms);
        
        return searchChart;
    }



    /**
     * Deletes every session whose entry time is at or before the given time.
     */
    public static class RemoveSessions extends Deleter {
        public RemoveSessions() {
            super();
            super.setTarget(UserSession.class);
            super.setCriteria(new AutomatedSql.Criterion[] { new AutomatedSql.Criterion( "entry", AutomatedSql.Operator.LESS_THAN_OR_EQUAL_TO ) });
        }
    }
    
    /**
     * Runs inside the caller's transaction and neither commits nor rolls back, so the caller
     * decides whether the delete sticks.
     */
    public void removeOldSessions(Transaction xaction, long time) throws PersistenceException {
        Map<String,Object> criteria = new HashMap<String,Object>();
        
        criteria.put("entry", time);
        xaction.execute(RemoveSessions.class, criteria);
    }
    
 }
