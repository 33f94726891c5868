/*
 * Resolves an incoming servlet request to a CMS page and then tracks that page request while it is
 * processed. getRequest maps the Host header to an application and address, falling back to a
 * default when the host is unknown. It sorts the URI into stylesheet, error-page, page-directory
 * or home-page handling and builds a PageRequest that carries the SSL flag and the accepted
 * locales matched against the site's languages. execute then applies password-change, compile, SSL
 * and access checks before the page may be rendered. enter and exit keep a reference count whose
 * first entry stamps the start time and whose final exit completes the request on its CMS session.
 */
package com.velsanor.cms.client;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.WebSite;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class PageRequest implements Serializable {
    private static final long serialVersionUID = 3256999947718243635L;

    static private final Logger logger = Logger.getLogger(PageRequest.class);

    /**
     * Bot user agents get the URL back unchanged, so no servlet session rewriting is applied for
     * them; otherwise the redirect flag chooses between the redirect and the plain form of the
     * servlet URL encoder.
     */
    static public String encodeUrl(CMS cms, HttpServletResponse resp, String url, boolean redirect) {
        if( cms.getUserAgent().isBot() ) {
            return url;
        }        
        if( redirect ) {
            return resp.encodeRedirectURL(url);
        }
        return resp.encodeURL(url);
    }

    /**
     * Counter shared by all requests; it is only read and incremented inside the synchronized
     * getCallerId.
     */
    private static long nextCallerId = 1;
    /**
     * Returns the request's "callerId" attribute when one is set; otherwise it hands out the next
     * counter value without storing it, so each call on a request lacking the attribute takes a
     * new number.
     */
    private static synchronized long getCallerId(HttpServletRequest req) {
        Long idx = (Long)req.getAttribute("callerId");
        if( idx == null ) {
            idx = nextCallerId++;
        }
        return idx;
    }
    
    /**
     * Every log line is prefixed with the caller id and URI so that interleaved lines from
     * concurrent requests can be grouped.
     */
    private static void info(long cid, String uri, String msg) {
        logger.info(cid + " (" + uri + "): " + msg);
    }
    
    /**
     * @return the desired page request, or <code>null</code> if the request is not to be served as a page.
     */
    static public PageRequest getRequest(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws RequestException, IOException {
        long cidx = getCallerId(req);
        
        info(cidx, req.getRequestURI(), "getPageRequest()");
        logger.debug("enter - getRequest(CMS, HttpServletRequest, HttpServletResponse)");
        try {
            // The session's pending exception is saved and then cleared, so a persistence failure
            // during resolution can be detected at the not-found check; the saved value is
            // restored just before a successful return.
            Exception current_exception = cms.getException();
            String host = req.getHeader("Host");
            String uri = req.getRequestURI();
            boolean error = false;
            Page target;
            WebAddress addr;
            String remote;
            String orig;
            Application app;

            remote = null;
            target = null;
            orig = uri;

            info(cidx, uri, "Clearing exception.");
            cms.setException(null);
            if( logger.isDebugEnabled() ) {
                logger.debug("Creating request for " + host + ":" + uri);
            }
            info(cidx, uri, "Getting remote host...");
            // The property names a request header to read the remote host from; when the property
            // is unset, or the header is absent, the container's remote host is used instead.
            String tmp = (String)Simplicis.getInstance().getApplication().getProperty("headers.remoteHost");
            if( tmp == null) {
                remote = req.getRemoteHost();
            } else {
                remote = req.getHeader(tmp);
                if( remote == null ) {
                    remote = req.getRemoteHost();
                }
            }
            info(cidx, uri, "Remote host: " + remote);

            // Error and stylesheet requests are not recorded as the visitor's last request URI.
            if( !orig.startsWith("/error/") && !orig.startsWith("/style") ) {
                cms.setLastRequestUri(orig, remote);
            }
            
            info(cidx, uri, "Target host: " + host);
            // Without a Host header the main application and its main address are used.
            if( host == null ) {
                logger.debug("No host was specified, using the default web site.");
                
                app = Simplicis.getInstance().getApplication();
                addr = app.getMainAddress();
            } else {
                info(cidx, uri, "Checking out host");
                // Drops any port so the lookup sees only the host name, e.g. "host:8080" becomes
                // "host".
                int idx = host.indexOf(":");
                
                if( idx != -1 ) {
                    host = host.substring(0, idx);
                }
                try {
                    host = host.trim();

                    addr = ApplicationFactory.getInstance().getAddress(host);
                    if( addr != null ) {
                        app = addr.getApplication();
                    } else {
                        app = null;
                    }
                } catch ( PersistenceException e ) {
                    e.printStackTrace();                    
                    app = null;
                    addr = null;
                }
                if( app == null ) {
                    logger.warn("Unable to load the desired web site (" + host + "), using the default web site.");

                    // The fallback here is the default application, which is a separate accessor
                    // from the main application used when no Host header is sent.
                    app = Simplicis.getInstance().getDefaultApplication();
                    addr = app.getMainAddress();
                }
                info(cidx, uri, "Got application: " + app + "/" + addr);
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("Looking for page from site: " + app.getName());
            }
            // The root and /default.jsp are turned into a null URI, which later selects the home
            // page.
            if( uri.equals("/") || uri.equals("/default.jsp") ) {
                uri = null;
            }
            info(cidx, uri, "Looking for uri: " + uri);
            if( uri != null ) {
                info(cidx, uri, "Parsing uri.");
                String[] path = uri.split("\\/");
                
                path = uri.split("\\/");
                // Splitting "/pages/x.jsp" yields ["", "pages", "x.jsp"] (length 3), while "/x" or
                // "/x/" yields only two elements because trailing empty strings are dropped, so
                // single-segment URIs are not served as pages.
                if( path.length < 3 ) {
                    return null;
                }
                info(cidx, uri, "Checking if style.");
                // For a stylesheet such as "/style/12.css", the name splits into ["12", "css"] and
                // id 12 is looked up. If the sheet compiles, a format exception carrying the URI
                // is thrown; otherwise, or when the id is not numeric, null is returned. Names
                // that do not split into exactly two parts fall through and end as not found.
                if( path[1].equals("style") ) {
                    String[] parts = path[path.length-1].split("\\.");
                    
                    if( parts.length == 2 ) {
                        try {
                            Long id = Long.valueOf(parts[0]);
                            Stylesheet ss = StylesheetFactory.getInstance().getStylesheet(id);
                            if( ss != null && ss.compile() ) {
                                throw new RequestFormatException(uri);
                            }
                            return null;
                        } catch ( PersistenceException e ) {
                            e.printStackTrace();
                            return null;                            
                        } catch( NumberFormatException e ) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    info(cidx, uri, "Done with style.");
                } else if( path[1].equals("error") ) {
                    // "/error/404.jsp" becomes uri "404" with extension ".jsp", and the lookup
                    // below then parses 404 as the error code; any other extension, or none, is
                    // not served.
                    String ext = null;

                    uri = path[path.length-1];
                    int i = uri.lastIndexOf(".");
                    if( i > -1 ) {
                        ext = uri.substring(i);
                        uri = uri.substring(0, i);
                    }
                    if( ext == null || !ext.equals(".jsp") ) {
                        return null;
                    }
                    error = true;
                } else if( !uri.startsWith(Simplicis.getInstance().getPageDirectory()) ) {
                    if( uri.startsWith("/script") ) {
                        return null;
                    } else {
                        throw new RequestNotFoundException("");
                    }
                } else {
                    info(cidx, uri, "Parsing page.");
                    // A page URI without the .jsp suffix is rejected with a format exception whose
                    // URI has the suffix appended, e.g. "/pages/about" becomes "/pages/about.jsp".
                    if( !uri.endsWith(".jsp") ) {
                        uri += ".jsp";
                        throw new RequestFormatException(uri);
                    }
                    try {
                        // An active page is served; a pending page is served only to an
                        // authenticated visitor; any other page is dropped so that the request
                        // ends as not found. Replacing uri with the page name keeps it non-null,
                        // which skips the home-page lookup below.
                        target = PageFactory.getInstance().getPageForUrl(uri);
                        if( target != null ) {
                            if( target.isActive() ) {
                                uri = target.getName();
                            } else if ( target.isPending() && cms.getVisitor().isAuthenticated() ) {
                                uri = target.getName();
                            } else {
                                target = null;
                            }
                        }
                    } catch ( PersistenceException e ) {
                        // Recording the exception on the session makes the final check throw a
                        // RequestException instead of a plain not-found.
                        logger.error(e);
                        e.printStackTrace();
                        cms.setException(e);
                        target = null;
                    }
                    info(cidx, uri, "Done parsing page.");
                }
            }
            if( uri == null ) {
                try {
                    // The address's home page is preferred, and the application's home page is
                    // used only when no address was resolved.
                    if( addr == null ) {
                        target = app.getHomePage();
                    } else {
                        target = addr.getHomePage();
                    }
                    if( logger.isDebugEnabled() ) {
                        logger.debug("Home page is: " + target);
                    }
                } catch ( PersistenceException e ) {
                    logger.error(e);
                    e.printStackTrace();
                    cms.setException(e);
                    // On failure the 500 error is sent here, and null is returned so that no page
                    // is served for this request.
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return null;
                }
            } else {
                info(cidx, uri, "Doing database lookup.");
                try {
                    // Only error URIs are looked up at this point, since page-directory URIs were
                    // already resolved above. The error page comes from the session's application,
                    // not the one resolved from the Host header, and an unparsable code or a
                    // missing error page returns null.
                    if( error ) {
                        Integer code;

                        try {
                            code = Integer.valueOf(uri);
                            target = cms.getApplication().getErrorPage(code);
                        } catch ( NumberFormatException e ) {
                            return null;
                        }
                        if( target == null ) {
                            return null;
                        }
                    }
                } catch ( PersistenceException e ) {
                    logger.error(e);
                    e.printStackTrace();
                    cms.setException(e);
                    target = null;
                }
            }
            // A missing page with a recorded exception becomes a RequestException wrapping that
            // exception; otherwise it is a not-found exception carrying the original URI.
            if( target == null ) {
                logger.debug("Unable to find desired page.");
                if( cms.getException() != null ) {
                    logger.error(cms.getException());
                    cms.getException().printStackTrace();
                    throw new RequestException(cms.getException());
                }
                if( logger.isDebugEnabled() ) {
                    logger.debug("404: " + orig);
                }
                throw new RequestNotFoundException(orig);
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("Found page: " + target);
            }
            info(cidx, uri, "Loading preq...");
            PageRequest preq = new PageRequest();
    
            preq.address = addr;
            preq.session = cms;
            preq.application = app;
            // Stores the original request URI, not the page name that uri may have been replaced
            // with.
            preq.uri = orig;
            preq.query = req.getQueryString();
            preq.page = target;
            preq.acceptedLocales = new ArrayList<Locale>();
            
            info(cidx, uri, "Figuring out encryption...");
            // SSL counts as on when the scheme is https or when the request carries ssl=true. The
            // latter is the parameter that execute appends on its SSL redirect.
            tmp = req.getScheme();
            if( tmp.equalsIgnoreCase("https") ) {
                preq.ssl = true;
            } else {
                tmp = req.getParameter("ssl");
                if( tmp != null && tmp.equals("true") ) {
                    preq.ssl = true;
                } else {
                    preq.ssl = false;
                }
            }
            info(cidx, uri, "SSL: " + preq.ssl);
            // Builds a map from language to a map of country (or null) to supported Locale. Each
            // requested locale, in the client's order, takes the exact language-and-country match,
            // else the language-only entry, else any entry of that language. For example, with
            // supported en, en_GB and fr, a browser sending en-US, fr-CA, de yields [en, fr], and
            // de is dropped.
            tmp = req.getHeader("Accept-language");
            info(cidx, uri, "Looking up accept languages.");
            if( tmp != null && tmp.length() > 0 ) {
                HashMap<String,Map<String,Locale>> langs = new HashMap<String,Map<String,Locale>>();
                Enumeration en = req.getLocales();

                for( Locale loc : app.getSupportedLanguages() ) {
                    String ctry = loc.getCountry();

                    // Locale reports a missing country as an empty string; normalizing it to null
                    // makes the language-only locale sit under the null key.
                    if( ctry != null && ctry.length() < 1 ) {
                        ctry = null;
                    }
                    Map<String,Locale> map = langs.get(loc.getLanguage());

                    if( map == null ) {
                        map = new HashMap<String,Locale>();
                        langs.put(loc.getLanguage(), map);
                    }
                    map.put(ctry, loc);
                }
                while( en.hasMoreElements() ) {
                    Locale loc = (Locale)en.nextElement();
                    if( langs.containsKey(loc.getLanguage()) ) {
                        Map m = langs.get(loc.getLanguage());
                        String ctry = loc.getCountry();
                        
                        if( ctry != null && ctry.length() < 1 ) {
                            ctry = null;
                        }
                        Locale l = (Locale)m.get(ctry);
                        if( l == null ) {
                            if( ctry != null ) {
                                l = (Locale)m.get(null);
                            }
                            if( l == null && m.size() > 0 ) {
                                // Takes whichever country key the HashMap iterates first, so the
                                // choice among several regional variants is not ordered.
                                ctry = (String)m.keySet().iterator().next();
                                l = (Locale)m.get(ctry);
                            }
                        }
                        // Two requested locales can resolve to the same supported one, e.g. en-US
                        // and en-AU both to en, and both are added.
                        if( l != null ) {
                            preq.acceptedLocales.add(l);
                        }
                    }
                }
            }
            info(cidx, uri, "Locales: " + preq.acceptedLocales);
            // Puts back the exception that was pending before this call, so the clearing at the
            // start only affects this resolution.
            cms.setException(current_exception);
            return preq;
        } finally {
            // Runs on every exit, including thrown exceptions and null returns.
            info(cidx, req.getRequestURI(), "getPageRequest()");
            logger.debug("exit - getRequest(CMS, HttpServletRequest, HttpServletResponse)");
        }
    }
    
    /**
     * Stores the page's content id in the session under the "ask" attribute and clears the request
     * before sending 403; preq and its page must be non-null.
     */
    static public void sendForbidden(PageRequest preq, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        logger.debug("enter - sendForbidden(PageRequest, HttpServletRequest, HttpServletResponse)");
        try {
            Long id = new Long(preq.getPage().getContentId());
          	int code = HttpServletResponse.SC_FORBIDDEN;
          	
          	req.getSession().setAttribute("com.velsanor.cms.ask", id);
          	preq.clear();
            resp.sendError(code);
        } finally {
            logger.debug("exit - sendForbidden(PageRequest, HttpServletRequest, HttpServletResponse)");
        }
    }
    
    /**
     * Unlike sendForbidden, this accepts a null request; the "ask" attribute is then set to null,
     * which under the servlet API removes it.
     */
    static public void sendNotFound(PageRequest preq, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        logger.debug("enter - sendNotFound(PageRequest, HttpServletRequest, HttpServletResponse)");
        try {
            Long id;
            
            if(preq == null) {
                id = null;
            } else {
                id = new Long(preq.getPage().getContentId());
            }
            req.getSession().setAttribute("com.velsanor.cms.ask", id);
            if( preq != null ) {
                preq.clear();
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } finally {
            logger.debug("exit - sendNotFound(PageRequest, HttpServletRequest, HttpServletResponse)");
        }
    }
    
    private Collection<Locale> acceptedLocales = null;
    private WebAddress address = null;
    private Application application = null;
    /**
     * end stays -1 until exit completes the request, and isComplete depends on it.
     */
    private long end = -1L;
    private long lastTouch = -1L;
    private Page page = null;
    private String query = null;
    /**
     * Net number of enter calls minus exit calls.
     */
    private int referenceCount = 0;
    private CMS session = null;
    private boolean ssl = false;
    /**
     * Set by the first enter; -1 means the request has not started, which getDuration reports as
     * 0.
     */
    private long start = -1L;
    private String uri = null;

    /**
     * Instances are created only through getRequest.
     */
    private PageRequest() { }
    
    /**
     * Forces the count to 1 and hands the request to the session as complete; end is not set here,
     * so isComplete() stays false afterwards.
     */
    public void clear() {
        logger.debug("enter - clear()");
        try {
            referenceCount = 1;
        } finally {
            logger.debug("exit - clear()");
        }
        session.complete(this);
    }
    
    /**
     * Every call refreshes lastTouch, but only the call that finds the count at 0 stamps start and
     * returns true. For example, a first enter returns true with count 1 and a nested enter
     * returns false with count 2.
     */
    public boolean enter() throws RequestFormatException {
        logger.info("Starting...");
        logger.debug("enter - enter()");
        try {
            boolean res = false;
        
            lastTouch = System.currentTimeMillis();
            if( referenceCount == 0 ) {
                if( logger.isInfoEnabled() ) {
                    logger.info("Starting: " + getUri());
                }
                start = lastTouch;
                res = true;
            }
            referenceCount++;
            if( logger.isDebugEnabled() ) {
                logger.debug("Current RC: " + referenceCount);
            }
            return res;
        } finally {
            logger.info("Started.");
            logger.debug("exit - enter()");
        }
    }

    /**
     * Returns true only when the page may be rendered; each false return means a redirect or an
     * error has already been sent on the response.
     */
    public boolean execute(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, PersistenceException {
        long cidx = getCallerId(request);


        info(cidx, request.getRequestURI(), "enter - execute()");
        logger.debug("enter - execute(HttpServletRequest, HttpServletResponse)");
        try {
            info(cidx, request.getRequestURI(), "Is password change required?");
            if(session.getVisitor().isPasswordChangeRequired()){
                info(cidx, request.getRequestURI(), "Changing password.");
                // A site without its own password page borrows the main application's page, but
                // only when both use an equal authentication factory.
                Page p = getApplication().getPasswordPage();
                if( p == null ) {
                    AuthenticationFactory pf = getApplication().getAuthentication();
                    AuthenticationFactory sf = Simplicis.getInstance().getApplication().getAuthentication();
                    if( pf.equals(sf) ) {
                        p = Simplicis.getInstance().getApplication().getPasswordPage();
                    }
                }
                if( p != null ) {
                    long id = p.getContentId();
                    // Redirecting is skipped when the visitor is already on the password page, and
                    // the redirect parameter carries the page they asked for.
                    if( id != getPage().getContentId() ) {
                        String url = getApplication().getUrl(session, p);
                        url = url + "?redirect=" + getPage().getContentId();
                        url = encodeUrl(session, response, url, true);
                        response.sendRedirect(url);
                        return false;
                    }
                }
            }
            info(cidx, request.getRequestURI(), "Not.");
    
            Page target;
            
            try {
                target = getPage();
                // When the requested file name differs from the page's current name, the page is
                // written under the old name.
                if( isNameChange(target, request.getRequestURI()) ) {
                	cacheRenamedPage(target, request.getRequestURI());
                }
                info(cidx, request.getRequestURI(), "Page: " + target);
                // A page whose compile() returns true is answered with a redirect back to the
                // original URI plus any query, so the next request is served afresh.
                if( target.compile() ) {
                    info(cidx, request.getRequestURI(), "Compiled");
                    String tmp = getUri();
                    String q = getQuery();
                    
                    if( q == null ) {
                        response.sendRedirect(tmp);
                        return false;
                    } else {
                        tmp = tmp + "?" + q;
                        tmp = encodeUrl(session, response, tmp, true);
                        response.sendRedirect(tmp);
                        return false;
                    }
                }
                info(cidx, request.getRequestURI(), "Not compiling.");
            } catch ( PersistenceException e ) {
                int c = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                
                session.setException(e);
                response.sendError(c);
                e.printStackTrace();
                return false;
            }
            info(cidx, request.getRequestURI(), "Checking encryption...");
            // An encrypted page on an SSL-enabled site is redirected to its remote URL with
            // ssl=true followed by the original query; getRequest reads that parameter back as
            // SSL.
            if( target.isEncrypted() && getApplication().isUsingSsl() ) {
                info(cidx, request.getRequestURI(), "is encrypted, checking connection");
                if( !isSsl() ) {
                    info(cidx, request.getRequestURI(), "Not using SSL, redirecting...");
                    String url = target.getRemoteUrl();
                    String q = request.getQueryString();

                    url = url + "?ssl=true";
                    if( q != null ) {
                        url = url + "&" + q;
                    }
                    url = encodeUrl(session, response, url, true);
                    response.sendRedirect(url);
                    return false;
                }
            }
            info(cidx, request.getRequestURI(), "Checking resource...");
            Resource rsc = getPage();
            info(cidx, request.getRequestURI(), "Resource: " + rsc);
            logger.debug("Checking access.");
            info(cidx, request.getRequestURI(), "Checking guest rights...");
            // Access passes when the page is guest-readable or the visitor may READ it. Otherwise
            // a visitor lacking MENU rights is sent 404 unless this is the address's home page; an
            // authenticated visitor gets 403; an anonymous visitor is redirected to login.
            if( !target.isGuestReadable() && !session.getVisitor().authorize(Action.READ, rsc) ) {
                info(cidx, request.getRequestURI(), "Not allowed, checking real permissions.");
                request.getSession().setAttribute("com.velsanor.cms.ask", target.getContentId());
                if( !session.getVisitor().authorize(Action.MENU, rsc) && getPage().getContentId() != getAddress().getHomePageId()) {
                    info(cidx, request.getRequestURI(), "NOT FOUND");
                    sendNotFound(this, request, response);
                    return false;
                } else {
                    if( session.getVisitor().isAuthenticated() ) {
                        info(cidx, request.getRequestURI(), "FORBIDDEN");
                        sendForbidden(this, request, response);
                        return false;
                    } else {
                        info(cidx, request.getRequestURI(), "OK");
                        Page p = getApplication().getLoginPage();

                        info(cidx, request.getRequestURI(), "Getting URL...");
                        String url = getApplication().getUrl(session, p);
                        info(cidx, request.getRequestURI(), "URL: " + url);

                        // The login URL carries ref with the page's content id plus every original
                        // parameter encoded as UTF-8, so a query a=1&a=2 is passed on as &a=1&a=2.
                        url = url + "?ref=" + getPage().getContentId();
                        Enumeration en = request.getParameterNames();

                        while (en.hasMoreElements()) {
                            String nom = (String) en.nextElement();
                            for( String val : request.getParameterValues(nom) ) {
                                url = url + "&" + URLEncoder.encode(nom, "utf8") + "=" + URLEncoder.encode(val, "utf8");
                            }
                        }
                        info(cidx, request.getRequestURI(), "With params: " + url);
                        url = encodeUrl(session, response, url, true);
                        info(cidx, request.getRequestURI(), "Encoded: " + url);
                        if( logger.isDebugEnabled() ) {
                            logger.debug("Redirecting to: " + url);
                        }
                        response.sendRedirect(url);
                        info(cidx, request.getRequestURI(), "Redirecting.");
                        return false;
                    }
                }
            }
            info(cidx, request.getRequestURI(), "Done.");
            return true;
        } finally {
            info(cidx, request.getRequestURI(), "exit - execute()");
            logger.debug("exit - execute(HttpServletRequest, HttpServletResponse)");
        }
    }

    /**
     * A request that is already complete returns true and leaves the count unchanged. Otherwise
     * the count drops by one, and only the drop to 0 or below completes the request and stamps
     * end. For example, after two enters the first exit returns false and the second returns true.
     */
    public boolean exit() {
        logger.debug("enter - exit()");
        try {
            if( isComplete() ) {
                logger.warn("PREMATURE COMPLETION!!!");
                return true;
            }
            referenceCount--;
            if( logger.isDebugEnabled() ) {
                logger.debug("Current RC: " + referenceCount);
            }
            if( referenceCount >= 1 ) {
                return false;
            }
            session.complete(this);
            end = System.currentTimeMillis();
            if( logger.isInfoEnabled() ) {
                logger.info("ELAPSED TIME FOR " + uri + ": " + getDuration() + " milliseconds.");
            }
            return true;
        } finally {
            logger.debug("exit - exit()");
        }
    }
    
    public Collection getAcceptedLocales() {
        return acceptedLocales;
    }
    
    public WebAddress getAddress() {
        return address;
    }
    
    public Application getApplication() {
        return application;
    }

    /**
     * Returns 0 before start, the running time while not ended, and end minus start afterwards,
     * e.g. start 1000 and end 1250 gives 250.
     */
    public long getDuration() {
        if( start < 0L ) {
            return 0L;
        }
        long fin;
        
        if( end < 0L ) {
            fin = System.currentTimeMillis();
        } else {
            fin = end;
        }
        return (fin-start);
    }
    
    public long getEnd() {
        return end;
    }
    
    public long getLastTouch() {
        return lastTouch;
    }
    
    public Page getPage() {
        return page;
    }
    
    public String getQuery() {
        return query;
    }

    public int getReferenceCount() {
        return referenceCount;
    }
    
    public CMS getSession() {
        return session;
    }
    
    public long getStart() {
        return start;
    }
    
    public String getUri() {
        return uri;
    }
    
    /**
     * Returns the same object as getApplication, typed as a WebSite.
     */
    public WebSite getWebSite() {
        return application;
    }
    
    /**
     * end is set only by exit, so this is true only after the final exit.
     */
    public boolean isComplete() {
        return (end > -1L);
    }
    
    public boolean isSsl() {
        return ssl;
    }
    
    /**
     * Writes the page passed in to a file with the old name.
     */
    public void cacheRenamedPage(Page p, String name) {
    	logger.debug("enter - cacheRenamedPage(Page, String)");
    	PageFactory factory = PageFactory.getInstance();
    	
		StringBuffer sb = new StringBuffer();
		sb.append(Simplicis.getInstance().getDocumentRoot());
		sb.append("/");
		sb.append(name);
		
		try {
			// cache the page only if no file exists under that name yet
			File f = new File(sb.toString());
			File root = new File(String.valueOf(Simplicis.getInstance().getDocumentRoot()));
			if(!isWithin(root, f)){
				logger.warn("Not caching " + name + " outside of the document root");
			}else if(!f.exists()){
				factory.cacheFile(p, sb.toString());
				logger.debug("Cached " + name + " using page " + p);
			}else{
				logger.debug("No need to cache " + name + " using page " + p);
			}
		} catch ( PersistenceException e ) {
			System.out.println("Error caching renamed page " + p + " in PageRequest.cacheRenamedPage");
			e.printStackTrace();
		} catch ( IOException e ) {
			System.out.println("Error caching renamed page " + p + " in PageRequest.cacheRenamedPage");
			e.printStackTrace();
		}
		logger.debug("exit - cacheRenamedPage(Page, String)");
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator stops a
     * sibling such as "/var/www2" from matching the base "/var/www".
     */
    private static boolean isWithin(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        if( !b.endsWith(File.separator) ) {
            b = b + File.separator;
        }
        return path.startsWith(b);
    }
    
    /**
     * Compares the text between the last "/" and the first "." with the page name, so
     * "/pages/old.jsp" against a page named "new" is a change. It returns false when there is no
     * "/" or when the first dot comes before the last slash, e.g. "/a.b/page".
     */
    public static boolean isNameChange(Page p, String pathName){
    	logger.debug("enter - isNameChange(Page, String)");
		boolean nameChanged = false;
    	if(pathName.lastIndexOf("/") > -1){
    		if(pathName.indexOf(".") > pathName.lastIndexOf("/")){
	    		String newName = pathName.substring(pathName.lastIndexOf("/") + 1, pathName.indexOf("."));
	                if(!newName.equals(p.getName())){
	                	nameChanged = true;
	                }
    		}
    	}
		logger.debug("exit - isNameChange(Page, String)");
    	return nameChanged;
    }
    
    public String toString() {
        // The millis figure is the raw end minus start, so unlike getDuration it only gives the
        // elapsed time once both are set.
        return ("Request for " + uri + " (" + isComplete() + "/" + start + "/" + end + "/" + (end - start) + " millis/" + getReferenceCount() + ")");
    }
}
