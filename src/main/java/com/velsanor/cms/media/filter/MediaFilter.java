/*
 * Servlet filter that decides whether a requested media asset may be served and prepares the
 * response before passing it down the filter chain. doFilter resolves the URI through getAsset,
 * which tries a name-based lookup (getAssetByName with getNamedAsset) and falls back to an
 * id-based one (getAssetById). Both parse an optional version and scale suffix with parseExtension
 * and return a MediaRequest. doFilter then runs site, pending, SSL, file-cache, authorization and
 * hook checks in that order, answering with 404, a redirect or 500, and sets cache and download
 * headers before calling the chain. A request attribute marks the first pass so re-entries skip
 * every check, and the CMS session object is kept in the HTTP session.
 */
package com.velsanor.cms.media.filter;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.Action;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;

public class MediaFilter implements Filter {
    static private Logger        logger = Logger.getLogger(MediaFilter.class);

    /**
     * (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig cfg) {
    }

    /**
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /**
     * Result of URI resolution. named is true when the asset was found by name and false when
     * found by numeric id, and the cache calls in doFilter receive it. version stays null unless
     * the URI carried a parseable version, and doFilter passes version != null to the file-cache
     * methods. scale defaults to 100 when the URI gives none.
     */
    static public class MediaRequest {
        public Media   asset;
        public int     scale;
        public Integer version;
        public boolean named;

        public MediaRequest(boolean isNamed, Media media, Integer versionNumber, int scaleFactor) {
            named = isNamed;
            asset = media;
            scale = scaleFactor;
            version = versionNumber;
        }
    }

    /**
     * Override this method to implement any additional control mechanisms you require
     * for controlling access to assets (beyond the standard authorization checks).
     * @param cms the CMS session for the current request
     * @param asset the asset being accessed
     * @return true if access should be allowed and false otherwise
     */
    protected boolean checkAlternativeControls(CMS cms, Media asset) {
        // Default hook allows every asset; a subclass returning false makes doFilter answer 404,
        // and it runs only after the standard READ authorization has passed.
        return true;
    }
    
    /**
     * Builds the download file name for PDF documents in doFilter from the asset name and
     * extension, for example "report" and "pdf" give "report.pdf"; subclasses may override it, and
     * doFilter quotes the result when needed.
     */
    protected String getAssetName(CMS cms, Media asset) {
      return asset.getName() + "." + asset.getExtension();
    }

    /**
     * Request attribute key set on the first pass through this filter, so a later pass of the same
     * request (for example a forward or include) skips straight to the chain.
     */
    static private final String START = MediaFilter.class.getName() + ".filterStart";

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
      logger.info("media filter - starting");
        logger.debug("enter - doFilter(ServletRequest, ServletResponse, FilterChain)");
        try {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) resp;
            Boolean started = (Boolean) request.getAttribute(START);
            CMSSession cms = null;

            try {
                if( started == null ) {
                    request.setAttribute(START, Boolean.TRUE);
                }
                if( started == null ) {
                    long start = System.currentTimeMillis();
                    String uri = request.getRequestURI();
                    String host = request.getHeader("Host");
                    Application site = null;

                    if( logger.isInfoEnabled() ) {
                        logger.info("Media request: " + uri);
                    }
                    MediaRequest mr = getAsset(host, uri);

                    // Unresolvable or unparsable URIs and missing assets all produce the same 404.
                    if( mr == null || mr.asset == null ) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    // For a media group that is not shared, the asset must belong to the site
                    // named by the Host header, unless Simplicis.isVelsanor accepts the asset's
                    // application; a mismatch gives 404.
                    if( !mr.asset.getMediaGroup().isShared() ) {
                        if( site == null ) {
                            site = getSite(host);
                        }                     
                        if( !mr.asset.getApplication().equals(site) && !Simplicis.getInstance().isVelsanor(mr.asset.getApplication()) ) {
                            response.sendError(HttpServletResponse.SC_NOT_FOUND);
                            return;
                        }
                    }
                    // The CMS session object is cached in the HTTP session under this key and
                    // created on the first media request of a session.
                    cms = (CMSSession) request.getSession().getAttribute("com.velsanor.cms.cms");
                    if( cms == null ) {
                        cms = CMSSession.getInstance(request, response);
                        request.getSession().setAttribute("com.velsanor.cms.cms", cms);
                    }
                    // Pending assets are hidden from unauthenticated visitors with a 404 rather
                    // than a 403, so their existence is not revealed.
                    if( mr.asset.isPending() && !cms.getVisitor().isAuthenticated() ) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    cms.getVisitor().visit(request, response);
                    if( mr.asset.isEncrypted() ) {
                        if( site == null ) {
                            site = getSite(host);
                        }
                        // getSite returns null for an unknown host; the asset's own application
                        // then decides whether SSL is required.
                        if( site == null ) {
                            site = mr.asset.getApplication();
                        }
                        if( site.isUsingSsl() && !isSsl(request) ) {
                            String url = mr.asset.getLocalUrl(mr.scale);
                            WebAddress addr = cms.getAddress();

                            if( addr == null ) {
                                addr = cms.getApplication().getMainAddress();
                            }
                            // The redirect goes to https on the session's address, or the
                            // application's main address, with ssl=true added so that isSsl
                            // accepts the next request even if its scheme is not reported as
                            // https; any original query string follows after "&".
                            url = "https://" + addr.getAddress() + url;
                            url = url + "?ssl=true";
                            String q = request.getQueryString();

                            if( q != null ) {
                                url = url + "&" + q;
                            }
                            response.sendRedirect(url);
                            return;
                        }
                    }
                    try {
                        if( logger.isDebugEnabled() ) {
                            logger.debug("Compiling version " + mr.asset.getVersionNumber() + " of " + mr.asset + " to scale: " + mr.scale + " (named=" + mr.named + ")");
                        }
                        // When the cached file for this name, version and scale is missing or
                        // stale, it is written and the client is redirected to the same URI so the
                        // next request finds a current cache; the 20 ms pause comes before the
                        // redirect. The redirect uses the URI alone, without the query string.
                        if( !mr.asset.isFileCacheValid(mr.named, (mr.version != null), mr.scale) ) {
                            logger.debug("Caching...");
                            mr.asset.cacheFile(mr.named, (mr.version != null), mr.scale);
                            if( logger.isDebugEnabled() ) {
                                logger.debug("Redirect URI: " + uri);
                            }
                            try {
                                Thread.sleep(20L);
                            }
                            catch( InterruptedException e ) { /* ignore */
                            }
                            response.sendRedirect(uri);
                            return;
                        }
                        else if( logger.isDebugEnabled() ) {
                            logger.debug("Cache is current.");
                        }
                    }
                    catch( PersistenceException e ) {
                        e.printStackTrace();
                        cms.setException(e);
                        Simplicis.getInstance().sendError(cms, e);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return;
                    }
                    // Authorization runs only for assets that guests cannot read, and denial
                    // returns 404 like a missing asset.
                    if( !mr.asset.isGuestReadable() ) {
                        if( !cms.getVisitor().authorize(Action.READ, mr.asset) ) {
                            logger.debug("Access is denied to this asset.");
                            response.sendError(HttpServletResponse.SC_NOT_FOUND);
                            return;
                        }
                    }
                    if( !checkAlternativeControls(cms, mr.asset) ) {
                        logger.debug("Alternative controls denied asset access.");
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    if( !mr.asset.isCacheable() ) {
                        response.setHeader("Cache-Control", "private,no-cache,no-store,must-revalidate");
                        response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
                        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
                        if( cms.getUserAgent().isInternetExplorer() ) {
                            response.setHeader("Pragma", "public");
                            response.addHeader("Cache-Control", "max-age=0");
                        }
                        else {
                            response.setHeader("Pragma", "no-cache");
                        }
                    }
                    else {
                        response.addHeader("Cache-Control", "max-age=3600");
                    }
                    if( mr.asset.getMediaType().equals(MediaType.DOCUMENT) && mr.asset.getExtension().equalsIgnoreCase("pdf") ) {
                        String fname = getAssetName(cms, mr.asset);

                        // The name is quoted when it contains whitespace, a semicolon, comma,
                        // double quote or backslash. Backslashes are escaped before quotes so the
                        // added escapes are not doubled: a"b becomes "a\"b".
                        if( fname.matches(".*[\\s;,\"\\\\].*") ) {
                            fname = "\"" + fname.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                        }
                        response.setHeader("Content-Disposition", "attachment; filename=" + fname);
                    }
                    chain.doFilter(req, resp);
                    logger.info("ELAPSED TIME FOR " + uri + ": " + (System.currentTimeMillis() - start) + " milliseconds.");
                }
                else {
                  // Re-entrant pass of the same request: every check already ran, so the request
                  // goes straight down the chain.
                  chain.doFilter(req, resp);                    
                }
            }
            catch( Throwable e ) {
                String msg = e.getMessage();

                // A "Broken pipe" message is treated as the client dropping the connection and is
                // ignored silently; any other failure is reported through Simplicis and answered
                // with 500.
                if( msg != null && msg.indexOf("Broken pipe") > -1 ) {
                    return;
                }
                e.printStackTrace();
                Simplicis.getInstance().sendError(cms, e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        finally {
            logger.debug("exit - doFilter(ServletRequest, ServletResponse, FilterChain)");
        }
    }

    protected MediaRequest getAsset(String host, String uri) throws PersistenceException {
        logger.debug("enter - getAsset(String)");
        try {
            // Collapses repeated slashes until none remain, so "/media//image///x" becomes
            // "/media/image/x" before splitting.
            for( ;uri.indexOf("//") != -1;uri = uri.replaceAll("//", "/") ) {
            }
            String[] parts = uri.split("/");

            if( parts.length < 2 ) {
                return null;
            }
            // The last segment loses only its final extension, and the segment before it is the
            // type or application id. For "/media/image/logo.1-50.png", which is "logo.1-50" and
            // mt is "image".
            String which = removeExtension(parts[(parts.length - 1)]);
            String mt = parts[(parts.length - 2)];
            MediaRequest req = getAssetByName(host, uri, mt, which);

            // Name lookup comes first; the id lookup is tried only when the name lookup finds
            // nothing.
            if( req == null || req.asset == null ) {
                req = getAssetById(uri, mt, which);
            }
            return req;
        }
        finally {
            logger.debug("exit - getAsset(String)");
        }
    }

    private String removeExtension(String arg) {
        int i = arg.lastIndexOf(".");

        if( i > -1 ) {
            arg = arg.substring(0, i);
        }
        return arg;
    }

    private MediaRequest getAssetByName(String host, String uri, String tname, String nom) throws PersistenceException {
        logger.debug("enter - getAssetByName(String,String)");
        try {
            Integer version = null;
            int scale = 100;

            if( logger.isDebugEnabled() ) {
                logger.debug("Looking for asset by name (type=" + tname + ",name=" + nom + ").");
            }
            long applicationId;

            // A numeric second-to-last segment is an application id, and the media type then comes
            // from the segment before it. For "/m/image/42/logo", the id is 42 and the type is
            // "image". Otherwise -1 means the site is taken from the Host header.
            try {
                applicationId = Long.parseLong(tname);
                String[] parts = uri.split("/");

                tname = parts[(parts.length - 3)];
            }
            catch( NumberFormatException e ) {
                applicationId = -1L;
            }
            int i = nom.lastIndexOf(".");

            // A suffix after the last dot carries version and scale. "logo.3-50" gives version 3,
            // scale 50 and name "logo"; "logo.-50" gives scale 50 with no version. A suffix
            // without a dash leaves the name unchanged, and an unparseable number keeps its
            // default.
            if( (i != -1) && (i != (nom.length() - 1)) ) {
                String tmp = nom.substring((i+1));
                String[] ext = parseExtension(tmp);
                if (ext != null) {
                    if (ext[0] == null) {
                        version = null;
                    } else {
                        try {
                            version = Integer.valueOf(ext[0]);
                        }
                        catch( NumberFormatException ignore ) {
                        }
                    }
                    if (ext[1] != null) {
                        try {
                            scale = Integer.parseInt(ext[1]);
                        }
                        catch( NumberFormatException ignore ) {
                        } 
                    }
                    nom = nom.substring(0, i);
                }
            } else {
                version = null;
            }
            String requestedName = nom;
            // The requested name is mapped to its stored key name; when the two differ, a copy of
            // the file is written under the requested name below.
            nom = MediaFactory.getInstance().getKeyName(nom);
            if (logger.isDebugEnabled()) {
                logger.debug("Looking for media with name: '" + nom + "'");
            }
            MediaType mt;
            try {
                mt = MediaType.valueOf(tname.toUpperCase());
                if( logger.isDebugEnabled() ) {
                    logger.debug("Looking for media with type: '" + mt + "'");
                }
            }
            catch( IllegalArgumentException e ) {
                logger.info("Request for a media asset with an invalid media type: " + tname);
                return null;
            }
            Media asset = getNamedAsset(host, nom, mt, applicationId, version);
            if( asset != null && !nom.equals(requestedName)) {
                // create the file by this name to cache it for future requests
                StringBuffer location = new StringBuffer(Simplicis.getInstance().getDocumentRoot());
                String docRoot = location.toString();
                boolean shared = true;
                if(applicationId != -1L) { shared = false; }
                location.append(MediaFactory.getInstance().getLocation(asset.getMediaGroup(), requestedName, asset.getExtension(), scale, shared));
                File file = new File(location.toString());
                // The copy is written only when the resolved path stays inside the document root
                // and the file is missing or older than the asset. shared is true only when no
                // application id appeared in the URI.
                if(file != null && isWithin(new File(docRoot), file) && (!file.exists() || file.lastModified() < asset.getLastModified())) {
                    MediaFactory.getInstance().cacheFile(asset, location.toString(), scale);
                }
            }
            if( asset == null ) {
                logger.debug("No such asset exists by name.");
                return null;
            }
            String root = asset.getMediaGroup().getNameBaseUrl() + "/" + tname;

            // The URI must start with the group's name base URL followed by the type, so an asset
            // cannot be reached through another group's path.
            if( !uri.startsWith(root) ) {
                logger.debug("ROOT mismatch: '" + root + "' vs. '" + uri + "'");
                return null;
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("Found: " + asset);
            }
            return new MediaRequest(true, asset, version, scale);
        }
        finally {
            logger.debug("exit - getAssetByName(String,String)");
        }
    }

    /**
     * Compares canonical paths after appending a separator to the base, so "/docs" does not match
     * "/docs2/x"; any IOException counts as outside.
     */
    private boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();

            if( !basePath.endsWith(File.separator) ) {
                basePath = basePath + File.separator;
            }
            return path.startsWith(basePath);
        }
        catch( IOException e ) {
            return false;
        }
    }

    private Media getNamedAsset(String host, String nom, MediaType mt, long applicationId, Integer version) throws PersistenceException {
        Media asset = null;
        
        // Without an application id, the site comes from the Host header and the version is not
        // used. With an id, the lookup asks for the given version, or none when version is null.
        if( applicationId == -1L ) {
            Application app = getSite(host);
            
            asset = MediaFactory.getInstance().getMedia(app, mt, nom, true, true);
        }
        else {
            Application app = ApplicationFactory.getInstance().getApplication(applicationId);

            if( version == null ) {
                asset = MediaFactory.getInstance().getMedia(app, nom, false);
            }
            else {
                asset = MediaFactory.getInstance().getMedia(app, nom, false, version.intValue());
            }
        }
        return asset;
    }

    private MediaRequest getAssetById(String uri, String tname, String id) throws PersistenceException {
        logger.debug("enter getAssetById(String,String,String)");
        try {
            Integer version = null;
            int scale = 100;
            int i = id.lastIndexOf(".");

            // For "123.2-50", the id becomes "123", scale 50 and version 2. Here scale is capped
            // at 100 and falls back to 100 when unparseable. A suffix without a dash leaves the id
            // unchanged, so it then fails to parse and the method returns null.
            if( i > -1 ) {
                String[] ext = parseExtension(id.substring(i+1));
                if (ext != null) {
                    id = id.substring(0, i);
                    try {
                        scale = Integer.parseInt(ext[1]);
                        if( scale > 100 ) {
                            scale = 100;
                        }
                    }
                    catch( NumberFormatException e ) {
                        scale = 100;
                    }
                    if (ext[0] != null) {
                        try {
                            version = Integer.valueOf(ext[0]);
                        }
                        catch( NumberFormatException ignore ) {
                        } 
                    }
                }
            }
            long mid;
            try {
                mid = Long.parseLong(id);
            }
            catch( NumberFormatException e ) {
                return null;
            }
            Media match;
            
            if( version == null ) {
                match = MediaFactory.getInstance().getMedia(mid);
            }
            else {
                match = MediaFactory.getInstance().getMediaByVersion(mid, version.intValue());
            }
            if( match == null ) {
                logger.debug("No asset with matching ID.");
                return null;
            }
            // The id base URL plus the type must prefix the URI, adding a slash only when the base
            // lacks a trailing one.
            String root = match.getMediaGroup().getIdBaseUrl();

            if( root.endsWith("/") ) {
                root = root + tname;
            }
            else {
                root = root + "/" + tname;
            }
            if( !uri.startsWith(root) ) {
                logger.debug("ROOT mismatch: '" + root + "' vs. '" + uri + "'");
                return null;
            }
            return new MediaRequest(false, match, version, scale);
        }
        finally {
            logger.debug("exit - getAssetById(String,String,String)");
        }
    }

    protected Application getSite(String host) throws PersistenceException {
        // A request without a Host header uses the default application. Otherwise any port is
        // stripped and the host is looked up by address, returning null when unknown.
        if( host == null ) {
            return Simplicis.getInstance().getDefaultApplication();
        }
        int idx = host.indexOf(":");

        if( idx != -1 ) {
            host = host.substring(0, idx);
        }
        host = host.trim();
        WebAddress addr = ApplicationFactory.getInstance().getAddress(host);

        if( addr != null ) {
            return addr.getApplication();
        }
        return null;
    }

    protected boolean isSsl(HttpServletRequest request) {
        String value = request.getScheme();

        if( value.equalsIgnoreCase("https") ) {
            return true;
        }
        else {
            // Besides an https scheme, the ssl=true parameter added by the redirect in doFilter
            // also counts as secure.
            value = request.getParameter("ssl");
            if( value != null && value.equals("true") ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a suffix on dashes into version and scale. "3-75" gives ["3","75"], "-75" gives
     * [null,"75"], and "75" or a lone "-" give null, meaning there is no suffix.
     */
    private String[] parseExtension(String ext) {
        if (ext == null) { return null; }
        int i = ext.indexOf("-");
        if (i == -1) { return null; }
        String[] parts;
        
        if( i == 0 ) {
            if( ext.length() == 1 ) {
                return null;
            }
            parts = new String[2];
            parts[0] = null;
            parts[1] = ext.substring(1);
        }
        else {
            parts = ext.split("-");
        }
        return parts; 
    }
}
