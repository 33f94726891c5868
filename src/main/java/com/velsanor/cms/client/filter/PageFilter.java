/*
 * Wraps each HTTP request in the CMS page life cycle. It finds or creates a CMSSession in the HTTP
 * session, then, locked on that session, it builds a PageRequest, records a visit or bot view,
 * checks the license, executes the page, notifies access handlers, sets caching headers and may
 * answer 304 before passing on down the chain. A request attribute holding the URI marks requests
 * already handled here, so a later pass of the same request for the same URI goes straight to the
 * chain. License state lives in static fields shared by every request and filter instance.
 */
package com.velsanor.cms.client.filter;

import com.velsanor.cms.Application;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.client.PageRequest;
import com.velsanor.cms.client.RequestFormatException;
import com.velsanor.cms.client.RequestNotFoundException;
import com.velsanor.cms.events.Handler;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.handlers.OnAccess;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.UserSession;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class PageFilter implements Filter {
    static private final Logger logger = Logger.getLogger(PageFilter.class);

    /**
     * Path of the error page: a failure while serving this URI gets 503 instead of 500.
     */
    static private final String FAILSAFE = "/error/500.jsp";
    
	/**
	 * Number of requests served while the license check fails; reset to zero by a passing check.
	 */
	private static int   licenseCount = 0;
	/**
	 * Last result stored by isLicenseValid, exposed through getLicenseState.
	 */
	private static int   licenseState = 0;
	/**
	 * Epoch millis before which checkLicenseState skips the full check; zero forces a check on the
	 * first request.
	 */
	private static long  nextLicense  = 0L;
	/**
	 * Result codes of checkLicenseState; isLicenseValid accepts OK and SUSPECT, so only INVALID
	 * blocks normal pages.
	 */
	final public static int LICENSE_OK          = 0;
	final public static int LICENSE_SUSPECT     = 1;
	final public static int LICENSE_INVALID     = 2;
	
	/**
	 * Filled by init and called after each successful page execution for a visitor who is not a
	 * bot.
	 */
	private static Collection<OnAccess> accessHandlers = new ArrayList<OnAccess>();
	
	/**
	 * Collects every handler registered under the OnAccess class name; each is cast, so a
	 * registered handler of another type makes init throw ClassCastException.
	 */
	public void init(FilterConfig cfg) {
		for( Handler h : HandlerFactory.getInstance().getHandlers(OnAccess.class.getName()) ) {
			accessHandlers.add((OnAccess)h);
		}
	}
	
	/**
	 * A null preq skips the fast path and always runs the full check. Any level other than 10101
	 * counts as unlicensed and returns SUSPECT until the count passes 100, or INVALID at once when
	 * no license is set. Example: with licenseCount at 100 the test 100 > 100 fails, the count
	 * becomes 101 and SUSPECT is returned; the next failing call sees 101 > 100 and returns
	 * INVALID.
	 */
	private int checkLicenseState(PageRequest preq) {
		if( preq != null && preq.getStart() < nextLicense ) {
			return LICENSE_OK;
		}
        int lv = Simplicis.getInstance().isEgkorostelnoAdno(Simplicis.Component.CMS);

        if( lv != 10101 ) {
        	logger.warn("**** SIMPLICIS INSTALLATION IS NOT LICENSED ****");
        	if( licenseCount > 100 || Simplicis.getInstance().getLicense() == null ) {
        		logger.error("Simplicis has stopped serving pages.");
        		return LICENSE_INVALID;
        	}
        	licenseCount++;
        	logger.warn("Simplicis will cease serving pages after " + (100-licenseCount) + " page requests.");
        	return LICENSE_SUSPECT;
        }
		// A passing check defers the next one by 3,600,000 ms (one hour) and clears the failure
		// count.
		nextLicense = System.currentTimeMillis() + (1000L*60L*60L);
		licenseCount = 0;
		return LICENSE_OK;
	}
	
	public void destroy() {
	    // nothing to do here
	}

	/**
	 * Request attribute name, built on first use from the runtime class name plus ".filter.start",
	 * so a subclass gets its own key.
	 */
	private String START = null;
	
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		logger.debug("enter - doFilter(ServletRequest, ServletResponse, FilterChain)");
	    HttpServletRequest  request  = (HttpServletRequest)req;
	    HttpServletResponse response = (HttpServletResponse)resp;

	    try {
            if( START == null ) {
                START = getClass().getName() + ".filter.start";
            }
            String start = (String)request.getAttribute(START);
        
            // The attribute counts only when it holds this exact URI; a pass for another URI is
            // treated as new and gets full processing.
            if( start != null && !start.equals(request.getRequestURI()) ) {
                start = null;
            }
            
            // Pass-through branch: errors whose message contains "Broken pipe" are dropped
            // silently. Others are reported, then runtime exceptions are rethrown as is and
            // checked ones wrapped in a ServletException carrying only the message.
            if( start != null ) {
                try {
                    chain.doFilter(req, resp);
                }
                catch( Exception e ) {
                    String msg = e.getMessage();
                    
                    if( msg != null && msg.indexOf("Broken pipe") > -1 ) {
                        return;
                    }
                    System.err.println("An error occurred in the servlet chain.");
                    Simplicis.getInstance().sendError(null, e);
                    e.printStackTrace();
                    if( e instanceof RuntimeException ) {
                        throw (RuntimeException)e;
                    }
                    throw new ServletException(e.getMessage());
                }
                return;
            }
            CMSSession session = null;
           
            // Set before any session work so later passes of this request for the same URI take
            // the pass-through branch.
            request.setAttribute(START, request.getRequestURI());
	    
	        try {
    		    // Shared session key
    	        synchronized( PageFilter.class ) {
    	            session = (CMSSession)request.getSession().getAttribute("com.velsanor.cms.cms");

    	            if( session == null ) {
    	                logger.debug("Starting new session.");
    	                session = CMSSession.getInstance(request, response);
    	                request.getSession().setAttribute("com.velsanor.cms.cms", session);
    	            }
    	        }
	        }
	        catch( Exception e ) {
	            Simplicis.getInstance().sendError(session , e);
	            e.printStackTrace();
	            // Creation may fail before session is assigned, hence the null check before
	            // recording the exception.
	            if( session != null ) {
	                session.setException(e);
	            }
	            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	            return;
	        }
	        logger.debug("Locking session.");
            // Serializes all requests of one CMSSession, since reset, setPageRequest, setViewId
            // and setAsk change state those requests share.
            synchronized(session) {
                PageRequest preq = null;

                logger.debug("ENTERING SYNCHRONOUS BLOCK");
                try {
                    session.reset();

                    preq = getPageRequest(chain, request, response, session);
                    logger.debug("Requesting: " + preq);
                    // Null means getPageRequest has already answered the request or passed it down
                    // the chain.
                    if( preq == null ) {
                        logger.debug("No page request, completing filter.");
                        return;
                    }
                    session.setPageRequest(preq);
                    UserSession userSession;
                    long viewId;

                    logger.debug("Checking botness...");
                    // Visitors who are not bots get a user session and a recorded visit whose id
                    // becomes the view id. Bots get view id -1 and a null userSession, which later
                    // skips the access handlers.
                    if( !session.getUserAgent().isBot() ) {
                        logger.debug("Visitor is not a bot.");
                        userSession = SessionFactory.getInstance().getSession(session, preq.getPage(), request, response);
                        if( logger.isDebugEnabled() ) {
                            logger.debug("USER SESSION: " + userSession);
                        }
                        viewId = userSession.visit(preq.getPage(), request.getRequestURI(), request.getQueryString());
                        if( logger.isDebugEnabled() ) {
                            logger.debug("VIEW ID=" + viewId);
                        }
                    }
                    else {
                        logger.debug("Visitor is a bot.");
                        viewId = -1L;
                        userSession = null;
                        SessionFactory.getInstance().viewAsBot(preq.getPage(), session.getUserAgent());
                    }
                    session.setViewId(viewId);
                    preq.enter();

                    Application app = session.getApplication();

                    logger.debug("Checking license validity.");
                    // With an invalid license only one remedy page may run: the license manager
                    // for admins, the default application's console for other authenticated users,
                    // the login page for anyone else. Any other page is redirected there.
                    if( !isLicenseValid(preq) ) {
                        String pn = preq.getPage().getName();
                        String allowed;

                        logger.debug("Invalid license, redirecting to a remedy page.");
                        if( session.getVisitor().isAdmin(app) ) {
                            allowed = "cms_license_mgr";
                        }
                        else if( session.getVisitor().isAuthenticated() ) {
                            allowed = Simplicis.getInstance().getDefaultApplication().getConsole().getName();
                        }
                        else {
                            allowed = "cms_login";
                        }
                        if( logger.isDebugEnabled() ) {
                            logger.debug("Remedy page is: " + allowed);
                        }
                        if( !pn.equals(allowed) ) {
                            String url = PageFactory.getInstance().getLocation(allowed);

                            if( logger.isDebugEnabled() ) {
                                logger.debug("Redirecting to: " + url);
                            }
                            preq.clear();
                            response.sendRedirect(url);
                            return;
                        }
                        if( logger.isDebugEnabled() ) {
                            logger.debug("Current page " + pn + " is " + allowed);
                            logger.debug("Executing the page as requested.");
                        }
                        // The remedy page runs without the ask value or access handlers. Setting
                        // the attribute to null removes it, so a later pass of this request for
                        // the same URI is processed in full.
                        if( !preq.execute(request, response) ) {
                            logger.debug("Execution of page request was disallowed.");
                            request.setAttribute(START, null);
                            preq.clear();
                            return;
                        }
                        logger.debug("Page execution successful.");
                    }
                    else {
                        // The ask value is one-shot: it is copied into the CMS session and removed
                        // from the HTTP session, so only this request sees it.
                        Long ask = (Long)request.getSession().getAttribute("com.velsanor.cms.ask");

                        if (logger.isDebugEnabled()){
                            logger.debug("Current ask is: " + ask);
                        }
                        session.setAsk(ask);
                        request.getSession().setAttribute("com.velsanor.cms.ask", null);
                        logger.debug("Executing page request.");
                        if( !preq.execute(request, response) ) {
                            logger.debug("Execution of page request was disallowed.");
                            request.setAttribute(START, null);
                            preq.clear();
                            return;
                        }
                        logger.debug("Page request execution completem notifying handlers.");
                        if( userSession != null ) {
                            // Each handler failure is logged without its cause and swallowed, so
                            // the remaining handlers still run and the page still completes.
                            for( OnAccess handler : accessHandlers ) {
                                try {
                                    handler.onAccess(session, userSession, preq, request);
                                }
                                catch( Throwable t ) {
                                    logger.error("An error occurred in processing an access handler.");
                                }
                            }
                        }

                        logger.debug("Page execution successful.");
                    }
                    if( !preq.getPage().isCacheable() && !session.getUserAgent().isInternetExplorer() ) {
                        logger.debug("Page is not cacheable, disabling browser caching.");
                        response.setHeader("Cache-Control", "private,no-cache,no-store,must-revalidate");
                        response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
                        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
                        response.setHeader("Pragma", "no-cache");
                    }
                    else if( !preq.getPage().isCacheable() && session.getUserAgent().isInternetExplorer() ) {
                        logger.debug("Setting cache control for Internet Explorer");
                        response.addHeader("Cache-Control", "cache, must-revalidate");
                        response.setHeader("Pragma", "public");
                    }
                    else {
                        logger.debug("Setting max-age=3600 (one hour)");
                        response.addHeader("Cache-Control", "max-age=3600");
                    }

                    String ims = request.getHeader("If-Modified-Since");

                    if( ims != null ) {
                        try {
                            // A date the pattern can't parse is ignored and the page is served
                            // normally.
                            SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ");
                            Date date = fmt.parse(ims);

                            // One second of slack covers the whole-second precision of HTTP dates.
                            // Example: lastModified 10,500 ms and a header of 10,000 ms give
                            // 10,000 >= 9,500, so 304 is sent and the chain is skipped.
                            if( date.getTime() >= (preq.getPage().getLastModified()-1000L) ) {
                                logger.debug("Sending not modified.");
                                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                                return;
                            }
                        }
                        catch( ParseException ignore ) {
                            // can safely fail
                        }
                    }
                    if( logger.isDebugEnabled() ) {
                        logger.debug("FILTER CHAIN - Executing: " + chain);
                    }
                    // The rest of the chain renders the page between preq.enter and preq.exit.
                    chain.doFilter(req, resp);
                    logger.debug("FILTER CHAIN - Done.");
                    preq.exit();
                    logger.debug("Completed page filter: " + preq);
                }
                catch( RequestFormatException e ) {
                    String uri = e.getUri();
                    
                    if( preq != null ) {
                        preq.clear();
                    }
                    // A format error carrying a URI becomes a redirect; without one the error is
                    // reported and answered with 500.
                    if( uri != null ) {
                        response.sendRedirect(uri);
                        return;
                    }
                    Simplicis.getInstance().sendError(session, e);
                    session.setException(e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                catch( Exception e ) {
                    String msg = e.getMessage();

                    if( preq != null ) {
                        preq.clear();
                    }
                    // A "Broken pipe" message is dropped without reporting or a response; the page
                    // request is cleared first in every case.
                    if( msg != null && msg.indexOf("Broken pipe") > -1 ) {
                        return;
                    }
                    e.printStackTrace();
                    try {
                        Simplicis.getInstance().sendError(session, e);

                        int c;
                        if( request.getRequestURI().equals(FAILSAFE) ) {
                            c = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                        }
                        else {
                            c = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                        }
                        session.setException(e);
                        response.sendError(c);
                        return;
                    }
                    catch( Throwable t ) {
                        t.printStackTrace();
                    }
                }
            }
            logger.debug("LEAVING SYNCHRONOUS BLOCK");
	    }
	    finally {
	        logger.debug("exit - doFilter(ServletRequest, ServletResponse, FilterChain)");
	    }
	}

	/**
	 * Returns the static value stored by the most recent isLicenseValid call on any instance, not
	 * a fresh check.
	 */
	public int getLicenseState() {
		return licenseState;
	}

	/**
	 * Returns null whenever the response has already been handled: a redirect for a format error
	 * with a URI, 404 for a missing page, 500 for any other failure, or a pass down the chain when
	 * the session yields no page request. A format error without a URI leaves preq null and so
	 * also goes down the chain.
	 */
	private PageRequest getPageRequest(FilterChain chain, HttpServletRequest req, HttpServletResponse resp, CMSSession session)
	throws IOException, ServletException, PersistenceException {
		logger.debug("enter - getPageRequest(FilterChain, HttpServletRequest, HttpServletResponse, CMSSession)");
		
	    PageRequest preq = null;
	    
	    try {
		    try {
		        logger.debug("Getting request from CMSSession.");
		        preq = session.getPageRequest(req, resp);
		        if( preq != null ) {
		            logger.debug("NEW PREQ: " + preq);
		        }
		    }
		    catch( RequestFormatException e ) {
		        String uri = e.getUri();
		    
		        if( uri != null ) {
		            logger.debug("Sending a redirect to: " + uri);
		            resp.sendRedirect(uri);
		            return null;
		        }
		    }
		    catch( RequestNotFoundException e ) {
		        // preq is still null here, since the exception came from the call meant to assign
		        // it.
		        PageRequest.sendNotFound(preq, req, resp);
		        return null;
		    }
		    catch( Exception e ) {
		        e.printStackTrace();
		        Simplicis.getInstance().sendError(session, e);
		        logger.error("Sending internal error: " +e.getMessage());
		        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		        return null;
		    }
		    if( preq == null ) {
		        logger.debug("Executing filter due to null request...");
		        chain.doFilter(req, resp);
		        logger.debug("Done.");
		        return null;
		    }
		    if( logger.isDebugEnabled() ) {
		        logger.debug("Returning: " + preq);
		    }
	        return preq;
	    }
	    finally {
	        logger.debug("exit - getPageRequest(FilterChain, HttpServletRequest, HttpServletResponse, CMSSession)");
	    }
	}
	/**
	 * Stores the state for getLicenseState before reporting it; SUSPECT counts as valid, so pages
	 * keep being served while the failure count runs.
	 */
	private boolean isLicenseValid(PageRequest preq) {
	    logger.debug("enter - isLicenseValid(PageRequest)");
	    
	    try {
	        licenseState = checkLicenseState(preq);
	        return (licenseState == LICENSE_OK || licenseState == LICENSE_SUSPECT);
	    }
	    finally {
	        logger.debug("exit - isLicenseValid(PageRequest)");
	    }
	}
}
