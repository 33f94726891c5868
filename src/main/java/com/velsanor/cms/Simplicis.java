/*
 * Central singleton for the CMS runtime. Its getters read settings from the application with id
 * SIMPLICIS_ID and fall back to built-in defaults when a property is missing. It tracks live CMS
 * sessions through weak references guarded by sessionLock. It enables components by license:
 * revalidate fills licenseCheck from the license's product list, and isEgkorostelnoAdno and
 * Component.getCurrentBuild consult it. Errors are buffered per notification group and emailed
 * once the notification interval has passed. The Component enum loads per-component build
 * properties from the classpath and runs and ends their startup classes.
 */
package com.velsanor.cms;

import com.velsanor.campaign.Campaign;
import com.velsanor.campaign.GenericCampaign;
import com.velsanor.campaign.ReferralCampaign;
import com.velsanor.campaign.SearchCampaign;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.events.Startup;
import com.velsanor.cms.events.TimedEventListener;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.license.InvalidLicenseException;
import com.velsanor.license.License;
import com.velsanor.license.validation.Validator;
import com.velsanor.markup.MarkupCompiler;
import com.velsanor.markup.MarkupFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.AutomatedSql;

/**
 * Simplicis is an organizing class that enables direct and easy access to various components need by any procedural
 * steps that build up the Simplicis fabric.
 */
public class Simplicis {
    /**
     * Defaults for the site directories, used when the matching application property is absent or
     * names an existing regular file. Each is resolved against getDocumentRoot and starts with
     * "/"; MEDIA_DIRECTORY "/" means the document root itself.
     */
    static public final String CONTENT_DIRECTORY           = "/content";
    static public final String CT_DIRECTORY                = "/ct";
    static public final String MEDIA_DIRECTORY             = "/";
    static public final String PAGE_DIRECTORY              = "/page";
    static public final String SCRIPT_DIRECTORY            = "/script";
    static public final String STYLESHEET_DIRECTORY        = "/style";
    static public final String TEMPLATE_DIRECTORY          = "/template";

    static public final long  DEFAULT_CACHE_REFRESH        = 60000L; // 60 seconds
    static public final int   DEFAULT_COOKIE_AGE           = 315360000; // 10 years
    /**
     * Milliseconds, so 300000 is five minutes; getDatabaseRefresh returns it and
     * getNextDatabaseRefresh jitters it.
     */
    static public final long  DEFAULT_DB_REFRESH           = 300000L;
    static public final int   MAX_ENVIRONMENT_PREFIX       = 9;
    static public final int   MAX_VENDOR_PREFIX            = 9222;
    /**
     * Id of the application that getApplication resolves; every property getter in this class
     * reads through that application.
     */
    static public final long  SIMPLICIS_ID                 = 1100000000000001L;

    /**
     * Each constant maps to a tag through getComponentTag. The tag names the classpath build
     * resource and the database row read by getCurrentBuild, and toString returns it. License
     * product lists are matched against the constant names, not the tags.
     */
    static public enum Component {
        CMS, CAMPAIGNS, FEEDS, BLOGS, NETWORKS, SECURITY, IDENTITY,
        ADS, GEOCODE, PROSPECTS, EVENTS, MESSAGING, SALES_PITCH,
        COLLABORATION, SURVEYS, CONTACT, ECOMMERCE, CHAT, MARKUP, LOYALTY,
        SEARCH, AGGREGATE;

        /**
         * One map shared by every constant, filled by start only after a startup class has been
         * created and started successfully; it is not synchronized.
         */
        static private HashMap<Component,Startup> startups = new HashMap<Component,Startup>();

        /**
         * Does nothing when start never ran for this constant or failed before recording its
         * Startup.
         */
        public void end() {
            Startup startup = startups.get(this);

            if( startup != null ) {
                startup.end();
            }
        }

        /**
         * Per-constant cache filled on the first successful getProperty; it stays null while the
         * resource is missing, so each later call looks it up again.
         */
        private Properties properties = null;

        /**
         * Loads "/<tag>.build" through TimedEventListener's class loader, so CMS reads
         * "/simplicis-cms.build". Returns null when that resource does not exist, otherwise the
         * value from the cached Properties.
         */
        public String getProperty(String key) {
            if( properties == null ) {
                try {
                    InputStream input = TimedEventListener.class.getResourceAsStream("/" + getComponentTag() + ".build");
                    Properties  props = new Properties();

                    // Returning before caching means a resource added later is still found on a
                    // later call.
                    if( input == null ) {
                        return null;
                    }
                    try {
                        props.load(input);
                    }
                    finally {
                        // Closing in finally releases the stream even when load throws.
                        input.close();
                    }
                    properties = props;
                }
                catch( IOException e ) {
                    e.printStackTrace();
                }
            }
            return properties.getProperty(key);
        }

        /**
         * The default branch gives every path through the switch a return value, as the compiler
         * requires; it is not reached for the constants declared here.
         */
        public String getComponentTag() {
            switch( this ) {
                case CMS:            return "simplicis-cms";
                case CAMPAIGNS:      return "simplicis-campaigns";
                case FEEDS:          return "simplicis-syndication";
                case BLOGS:          return "simplicis-blogs";
                case NETWORKS:       return "simplicis-networks";
                case SECURITY:       return "simplicis-security-builtin";
                case IDENTITY:       return "simplicis-security-identity";
                case ADS:            return "simplicis-promotions";
                case GEOCODE:        return "simplicis-geocode";
                case PROSPECTS:      return "simplicis-crm";
                case EVENTS:         return "simplicis-events";
                case MESSAGING:      return "simplicis-messaging";
                case SALES_PITCH:    return "simplicis-portal";
                case COLLABORATION:  return "simplicis-collaboration";
                case SURVEYS:        return "simplicis-survey";
                case CONTACT:        return "simplicis-email";
                case ECOMMERCE:      return "simplicis-ecommerce";
                case CHAT:           return "simplicis-chat";
                case MARKUP:         return "simplicis-markup";
                case LOYALTY:        return "simplicis-loyalty";
                case SEARCH:         return "simplicis-search";
                case AGGREGATE:      return "simplicis-aggregate";
                default:             return "unknown";
            }
        }

        /**
         * Statement class run by Transaction.execute. The query text is built once with
         * getIdentifier so the table and column names are quoted for the database in use, then
         * cached in sql.
         */
        static public class SimplicisBuild extends AutomatedSql {
            private String sql = null;

            public String getStatement() throws SQLException {
                if( sql == null ) {
                    StringBuffer builder = new StringBuffer();

                    builder.append("SELECT ");
                    builder.append(getIdentifier("build_number"));
                    builder.append(" FROM ");
                    builder.append(getIdentifier("simplicis_component"));
                    builder.append(" WHERE ");
                    builder.append(getIdentifier("component_name"));
                    builder.append(" = ?");
                    sql = builder.toString();
                }
                return sql;
            }

            /**
             * Binds the component tag, scans every matching row and keeps the largest build
             * number. For rows 3, 7 and 5 it returns 7; with no rows, or only negative values, the
             * result is 0 because max starts there.
             */
            public Map<String, Object> run(Transaction xaction, Map<String, Object> params) throws PersistenceException, SQLException {
                HashMap<String,Object> state = new HashMap<String,Object>();
                String component = (String)params.get("component");
                int max = 0;

                // statement and results are inherited from AutomatedSql, not declared in this
                // class.
                statement.setString(1, component);
                results = statement.executeQuery();
                while( results.next() ) {
                    int value = results.getInt(1);

                    if( value > max ) {
                        max = value;
                    }
                }
                // The build is always stored as an Integer, so the caller reads it as a Number.
                state.put("build", max);
                return state;
            }
        }

        /**
         * Returns 0 without querying unless isEgkorostelnoAdno reports 10101 for this constant;
         * otherwise runs SimplicisBuild for this tag. A PersistenceException is printed and
         * rethrown as an unchecked RuntimeException.
         */
        public int getCurrentBuild() {
            try {
                Transaction xaction = Transaction.getInstance();

                try {
                    // The license gate sits inside the try so the finally rollback still runs on
                    // this early return.
                    if( Simplicis.getInstance().isEgkorostelnoAdno(this) != 10101 ) {
                        return 0;
                    }

                    Map<String,Object> criteria = new HashMap<String,Object>();

                    criteria.put("component", getComponentTag());
                    criteria = xaction.execute(SimplicisBuild.class, criteria);
                    // Commit runs before the result is read; the finally rollback runs afterwards
                    // on every path, including after this commit.
                    xaction.commit();
                    Number num = (Number)criteria.get("build");

                    if( num == null ) {
                        return 0;
                    }
                    return num.intValue();
                }
                finally {
                    xaction.rollback();
                }
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
                throw new RuntimeException("An error occurred retrieving the build number.");
            }
        }

        /**
         * E.g. CMS with "menu" and "xml" gives "/velsanor/menu.simplicis-cms.xml".
         */
        public String getResourceName(String resource, String ext) {
            return "/velsanor/" + resource + "." + getComponentTag() + "." + ext;
        }

        /**
         * Instantiates the class named by the build.startup property through its no-argument
         * constructor, calls start, and only then records it for end. A missing property does
         * nothing. Any exception (class not found, failed cast, failing start) is printed and
         * swallowed, leaving nothing recorded.
         */
        public void start() {
            String cname = getProperty("build.startup");

            try {
                if( cname != null ) {
                    Startup startup = (Startup)Class.forName(cname).newInstance();

                    startup.start();
                    startups.put(this, startup);
                }
            }
            catch( Exception e ) {
                System.err.println("Error executing startup for " + getComponentTag() + " (" + cname + "):");
                e.printStackTrace();
            }
        }

        /**
         * Returns the tag rather than the constant name, so Component.valueOf cannot parse this
         * string.
         */
        public @Override String toString() {
            return getComponentTag();
        }
    }

    /**
     * Immutable value built once by getEnvironment.
     */
    private static class SimplicisEnvironment implements Environment {
        private static final long serialVersionUID = 3545517296471978547L;

        private String name = null;
        private int    prefix = 0;
        private Vendor vendor = null;

        public SimplicisEnvironment(String envName, int envPrefix, Vendor envVendor) {
            this.name = envName;
            this.prefix = envPrefix;
            this.vendor = envVendor;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getPrefix() {
            return prefix;
        }

        @Override
        public Vendor getVendor() {
            return vendor;
        }
        
    }

    /**
     * The instance is created when the class loads; the private constructor keeps it the only one.
     */
    static public Simplicis getInstance() {
        return simplicis;
    }

    /**
     * Thresholds mix 1024 and 1000 and every division truncates. Below 1024 there is no suffix;
     * 5000 gives 5000/1024 = "4K"; 2048000 gives 2048000/1024/1000 = "2M"; from 1024000000 the
     * result is in G.
     */
    static public String getSizeString(long sz) {
        if( sz < 1024 ) {
            return String.valueOf(sz);
        }
        else if( sz < 1024*1000 ) {
            return (int)(sz/1024) + "K";
        }
        else if( sz < 1024*1000*1000 ) {
            return (int)(sz/1024/1000) + "M";
        }
        else {
            return (int)(sz/1024/1000/1000) + "G";
        }
    }

    /**
     * Peak number of reachable sessions, updated only when clearSessions runs; addSession does not
     * touch it.
     */
    private int                       highSessions           = 0;
    /**
     * Components that revalidate has marked licensed; this class only ever stores true.
     */
    private Map<Component,Boolean>    licenseCheck           = new HashMap<Component,Boolean>();
    private Environment               environment            = null;
    private License                   license                = null;
    /**
     * Weak references let abandoned CMS sessions be garbage collected. clearSessions replaces the
     * whole list, and all reads and writes hold sessionLock.
     */
    private ArrayList<WeakReference<CMS>> sessions           = new ArrayList<WeakReference<CMS>>();
    private final Object              sessionLock            = new Object();
    private Collection<Locale>        supportedLanguages     = null;

    /**
     * Shared source of jitter for getNextDatabaseRefresh.
     */
    private final static Random    random   = new Random();
    private final static Simplicis simplicis = new Simplicis();

    private Simplicis() { }

    /**
     * Bot sessions are never tracked, so they appear in no count or broadcast. Resetting the count
     * to -1 makes the next getActiveSessionCount recount. Any Throwable is printed rather than
     * propagated.
     */
    public void addSession(CMS session) {
        if( session.getUserAgent().isBot() ) {
            return;
        }
        try {
            synchronized( sessionLock ) {
                sessions.add(new WeakReference<CMS>(session));
            }
            activeSessionCount = -1;
        }
        catch( Throwable ignore ) {
            ignore.printStackTrace();
        }
    }

    /**
     * Builds a new list holding only references whose session is still reachable, then raises
     * highSessions if the survivors outnumber it. Inactive but reachable sessions are kept, unlike
     * in getActiveSessions. The swap and refill happen under sessionLock, so no other thread sees
     * the partly filled list.
     */
    public void clearSessions() {
        synchronized( sessionLock ) {
        ArrayList<WeakReference<CMS>> list = new ArrayList<WeakReference<CMS>>();
        ArrayList<WeakReference<CMS>> tmp = sessions;

        sessions = list;
        for( WeakReference<CMS> ref : tmp ) {
            if( ref == null ) {
                continue;
            }
            CMS session = ref.get();
            if( session == null ) {
                continue;
            }
            list.add(ref);
        }
        int sz = list.size();
        if( sz > highSessions ) {
            highSessions = sz;
        }
        activeSessionCount = -1;
        }
    }
    private transient int activeSessionCount = -1;
    /**
     * -1 means the cached count is stale. A
     * RuntimeException on the first pass is retried once after 100 ms. A second failure
     * propagates.
     */
    public int getActiveSessionCount() {
        if( activeSessionCount == -1 ) {
            try {
                int x = getActiveSessions().size();
                activeSessionCount = x;
            }
            catch( RuntimeException e ) {
                // try again
                try { Thread.sleep(100L); }catch( InterruptedException e2) { }
                // An interrupt during the 100 ms pause is swallowed and the retry still runs.
                int x = getActiveSessions().size();
                activeSessionCount = x;
            }
        }
        return activeSessionCount;
    }
    /**
     * Copies reachable, active sessions under sessionLock so callers can iterate without holding
     * the lock. As a side effect it refreshes activeSessionCount. Collected references stay in the
     * list until clearSessions prunes them.
     */
    public Collection<CMS> getActiveSessions() {
        ArrayList<CMS> list = new ArrayList<CMS>();
        synchronized( sessionLock ) {
        for( WeakReference<CMS> ref : sessions ) {
            if( ref == null ) {
                continue;
            }
            CMS session = ref.get();
            if( session == null || !session.isActive() ) {
                continue;
            }
            list.add(session);
        }
        }
        activeSessionCount = list.size();
        return list;
    }

    /**
     * Looked up through the factory on every call; this class keeps no copy.
     */
    public Application getApplication() {
        ApplicationFactory factory = ApplicationFactory.getInstance();
        
        return factory.getApplication(SIMPLICIS_ID);
    }
    
    /**
     * Milliseconds; the property must hold a Number or the cast fails.
     */
    public long getCacheRefresh() {
        Number num = (Number)getApplication().getProperty("cacheRefresh");

        if( num == null ) {
            return DEFAULT_CACHE_REFRESH;
        }
        return num.longValue();
    }

    /**
     * Groups active sessions by campaign id. STANDARD uses the campaign id and REFERRAL the
     * referral campaign id, while every other type is cast to SearchCampaign. Sessions without a
     * campaign go under the null key, which HashMap allows. Two sessions in campaign 42 and one
     * with none give {42=[a, b], null=[c]}.
     */
    public Map<Long,Collection<CMS>> getCampaignSessions() {
        HashMap<Long,Collection<CMS>> map = new HashMap<Long,Collection<CMS>>();


        for( CMS session : getActiveSessions() ) {
            GenericCampaign cmp = session.getCampaign();
            Long key;

            if( cmp == null ) {
                key = null;
            }
            else if( cmp.getType().equals(GenericCampaign.CampaignType.STANDARD) ) {
                key = ((Campaign)cmp).getCampaignId();
            }
            else if( cmp.getType().equals(GenericCampaign.CampaignType.REFERRAL) ) {
                key = ((ReferralCampaign)cmp).getReferralCampaignId();
            }
            else {
                key = ((SearchCampaign)cmp).getSearchCampaignId();
            }
            Collection<CMS> list;

            if( !map.containsKey(key) ) {
                list = new ArrayList<CMS>();
                map.put(key, list);
            }
            else {
                list = map.get(key);
            }
            list.add(session);
        }
        return map;
    }

    public Page getConsole() throws PersistenceException {
        return getApplication().getConsole();
    }
    
    /**
     * A configured value gains a leading "/" if it lacks one, so "docs" becomes "/docs", and
     * trailing slashes are kept. If that path exists under the document root as a regular file,
     * CONTENT_DIRECTORY is used instead; a path that does not exist is returned as given.
     */
    public String getContentDirectory() {
        String dir = (String)getApplication().getProperty("directory.content");
        
        if( dir == null ) {
            dir = CONTENT_DIRECTORY;
        }
        else {
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = CONTENT_DIRECTORY;
                file = new File(getDocumentRoot() + dir);
            }
        }
        return dir;
    }
    /**
     * Same normalization as getContentDirectory, using the directory.contentType property and
     * falling back to CT_DIRECTORY.
     */
    public String getContentTypeDirectory() {
        String dir = (String)getApplication().getProperty("directory.contentType");
        
        if( dir == null ) {
            dir = CT_DIRECTORY;
        }
        else {
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = CT_DIRECTORY;
                file = new File(getDocumentRoot() + dir);
            }
        }
        return dir;
    }
    
    /**
     * Resolution chain is campaignCookieAge, then cookieAge, then DEFAULT_COOKIE_AGE, all in
     * seconds.
     */
    public int getCampaignCookieAge() {

        Number num = (Number)getApplication().getProperty("campaignCookieAge");

        if( num == null ) {
            return getCookieAge();
        }
        return num.intValue();

    }
    
    public int getCookieAge() {
        Number num = (Number)getApplication().getProperty("cookieAge");

        if( num == null ) {
            return DEFAULT_COOKIE_AGE;
        }
        return num.intValue();
    }

    /**
     * Accepts either a String or a Number. A String that is not numeric makes Long.parseLong throw
     * NumberFormatException to the caller. A value of -1 is passed through getNextDatabaseRefresh
     * unchanged.
     */
    public long getDatabaseRefresh() {
        Object val = getApplication().getProperty("databaseRefresh");

        if( val == null ) {
            return DEFAULT_DB_REFRESH;
        }
        if( val instanceof String ) {
            return Long.parseLong((String)val);
        }
        return ((Number)val).longValue();
    }

    /**
     * Any Number type is normalized to Long. If the configured id resolves to nothing, application
     * 1 is tried instead; if the id was already 1 and is missing, null is returned.
     */
    public Application getDefaultApplication() {
        Number       appid   = (Number)getApplication().getProperty("defaultApplication");
        ApplicationFactory factory = ApplicationFactory.getInstance();
        
        if( appid == null ) {
            appid = new Long(1L);
        }
        else if( !(appid instanceof Long) ) {
            appid = new Long(appid.longValue());
        }
        Long id = (Long)appid;
        Application app = factory.getApplication(id);
        
        if( app == null && id != 1L ) {
            app = factory.getApplication(new Long(1L));
        }
        return app;
    }

    public Locale getDefaultLocale() {
        return getApplication().getDefaultLocale();
    }

    public Application getDefaultWebSite() {
        return getDefaultApplication();
    }

    /**
     * The default is a relative path, so java.io.File resolves it against the JVM's working
     * directory.
     */
    public String getDocumentRoot() {
        String root = (String)getApplication().getProperty("documentRoot");

        if( root == null ) {
            root = "../site/content";
        }
        return root;
    }

    /**
     * Built once under the instance lock and cached, so later property changes are not seen.
     * Missing properties default to "Development" with prefixes 0. Any exception while reading
     * them, including a property of the wrong type failing its cast, yields "Migration" with both
     * prefixes 0.
     */
    public Environment getEnvironment() {
        synchronized( this ) {
            if( environment == null ) {
                String envName;
                Number envPrefix, vendorPrefixNum;

                try {
                    Application app         = getApplication();
                    Map         props       = app.getProperties();
    
                    envName = (String)props.get("environment.name");
                    if( envName == null ) {
                        envName = "Development";
                    }
                    envPrefix = (Number)props.get("environment.prefix");
                    if( envPrefix == null ) {
                        envPrefix = new Integer(0);
                    }
                    vendorPrefixNum = (Number)props.get("environment.vendor.prefix");
                    if( vendorPrefixNum == null ) {
                        vendorPrefixNum = new Integer(0);
                    }
                }
                catch( Exception e ) {
                    // This is to account for being in migration phase
                    envName = "Migration";
                    envPrefix = vendorPrefixNum = new Integer(0);
                }
                
                // Copied into a final local so the anonymous Vendor can capture it.
                final int vendorPrefix = vendorPrefixNum.intValue();
                Vendor vendor = new Vendor() {

                    private static final long serialVersionUID = 4050768182430349111L;

                    @Override
                    public int getPrefix() {
                        return vendorPrefix;
                    }
                    
                };
                environment = new SimplicisEnvironment(envName, envPrefix.intValue(), vendor);
            }
        }
        return environment;
    }

    public String getEnvironmentName() {
        return getEnvironment().getName();
    }
    
    public int getEnvironmentPrefix() {
        return getEnvironment().getPrefix();
    }
    
    /**
     * Collects the pages behind the console's local, navigable links; the LocalLink cast depends
     * on isLocal being true.
     */
    public Collection getGalleries() throws PersistenceException {
        Collection links = getConsole().getLinks();
        Iterator   it    = links.iterator();
        Collection galleries = new ArrayList();

        while( it.hasNext() ) {
            Link link = (Link)it.next();

            if( link.isLocal() && link.isNavigable() ) {
                galleries.add(((LocalLink)link).getPage());
            }
        }
        return galleries;
    }

    public int getHighSessions() {
        return highSessions;
    }

    /**
     * Null until revalidate has completed successfully.
     */
    public License getLicense() {
        return license;
    }

    /**
     * Reads /license.txt from the classpath line by line; each line ends with "\n" whatever its
     * original line ending.
     */
    public String getLicenseText() throws IOException {
        InputStream in = Simplicis.class.getResourceAsStream("/license.txt");
        StringBuffer builder = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        
        while( (line = reader.readLine()) != null ) {
            builder.append(line);
            builder.append("\n");
        }
        return builder.toString();
    }
    /**
     * Cached until invalidate clears it.
     */
    private static transient String mediaIdRoot = null;
    /**
     * Tries directory.media.id, then directory.media, then MEDIA_DIRECTORY. It adds a leading "/",
     * falls back to "/" when the path names a regular file, and strips trailing slashes while
     * keeping a bare "/". "media/" becomes "/media/" and then "/media".
     */
    public String getMediaIdRoot() {
        if( mediaIdRoot == null ) {
            String dir = (String)getApplication().getProperty("directory.media.id");
            
            if( dir == null ) {
                dir = (String)getApplication().getProperty("directory.media");

                if( dir == null ) {
                    dir = MEDIA_DIRECTORY;
                }
            }
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = MEDIA_DIRECTORY;
            }
            while( dir.endsWith("/") && !dir.equals("/") ) {
                dir = dir.substring(0, dir.length()-1);
            }
            mediaIdRoot = dir;
        }
        return mediaIdRoot;
    }
    private transient String mediaNameRoot = null;
    /**
     * Like getMediaIdRoot, but an empty property also defaults to "/media", and "/media" is the
     * fallback when the path names a regular file.
     */
    public String getMediaNameRoot() {
        if( mediaNameRoot == null ) {
            String dir = (String)getApplication().getProperty("directory.media.name");
            
            if( dir == null || dir.equals("") ) {
                dir = "/media";
            }
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = "/media";
            }
            while( dir.endsWith("/") && !dir.equals("/") ) {
                dir = dir.substring(0, dir.length()-1);
            }
            mediaNameRoot = dir;
        }
        return mediaNameRoot;
    }
    /**
     * Since isUsingNamedMediaUrls defaults to true, the name root is used unless the property is
     * set to false.
     */
    public String getMediaRoot() {
        if( isUsingNamedMediaUrls() ) {
            return getMediaNameRoot();
        }
        else {
            return getMediaIdRoot();
        }
    }

    /**
     * Schedules now plus the refresh period plus jitter. nextInt() % (db/10) can be negative,
     * giving a magnitude below db/10, and its sign is then flipped at random. With 300000 the
     * result falls between 270000 and 330000 ms from now; -1 is returned unchanged.
     */
    public long getNextDatabaseRefresh() {
        long db = getDatabaseRefresh();
        if( db == -1L ) {
            return -1L;
        }
        long t = System.currentTimeMillis() + db;
        long jitter = random.nextInt() % (db/10);
        
        if( (random.nextInt() % 2) == 0 ) {
            jitter = -jitter;
        }
        return t + jitter;
    }

    /**
     * Seconds, matching Message.diff, with 300 (five minutes) as the default.
     */
    public int getNotificationInterval() {
        Number prop = (Number)getApplication().getProperty("notificationInterval");

        if( prop == null ) {
            return 300;
        }
        return prop.intValue();
    }

    /**
     * Same normalization as getContentDirectory, using the directory.page property and falling
     * back to PAGE_DIRECTORY.
     */
    public String getPageDirectory() {
        String dir = (String)getApplication().getProperty("directory.page");
        
        if( dir == null ) {
            dir = PAGE_DIRECTORY;
        }
        else {
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = PAGE_DIRECTORY;
                file = new File(getDocumentRoot() + dir);
            }
        }
        return dir;
    }

    /**
     * Same normalization as getContentDirectory, using the directory.script property and falling
     * back to SCRIPT_DIRECTORY.
     */
    public String getScriptDirectory() {
        String dir = (String)getApplication().getProperty("directory.script");

        if( dir == null ) {
            dir = SCRIPT_DIRECTORY;
        }
        else {
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = SCRIPT_DIRECTORY;
                file = new File(getDocumentRoot() + dir);
            }
        }
        return dir;
    }
    
    /**
     * Used as the mail server when building every error email.
     */
    public String getSmtpHost() {
        String host = (String)getApplication().getProperty("smtpHost");

        if( host == null ) {
            return "localhost";
        }
        return host;
    }

    /**
     * Milliseconds since the epoch, as recorded by TimedEventListener.
     */
    public long getStartTime() {
        return TimedEventListener.getStartTime();
    }

    public Date getStartTimeDate() {
        return new Date(getStartTime());
    }

    /**
     * Same normalization as getContentDirectory, using the directory.stylesheet property and
     * falling back to STYLESHEET_DIRECTORY.
     */
    public String getStylesheetDirectory() {
        String dir = (String)getApplication().getProperty("directory.stylesheet");
        
        if( dir == null ) {
            dir = STYLESHEET_DIRECTORY;
        }
        else {
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = STYLESHEET_DIRECTORY;
                file = new File(getDocumentRoot() + dir);
            }
        }
        return dir;
    }

    private transient ArrayList<Currency> currencies = null;
    /**
     * Collects each distinct currency used by the JVM's available locales. Locales that
     * Currency.getInstance rejects with IllegalArgumentException, such as those without a country,
     * are skipped. The list is cached for the life of the instance.
     */
    public Collection<Currency> getSupportedCurrencies() throws PersistenceException {
        if( currencies == null ) {
            ArrayList<Currency> list = new ArrayList<Currency>();

            for( Locale loc : Locale.getAvailableLocales() ) {
                Currency curr;

                try { curr = Currency.getInstance(loc); }
                catch( IllegalArgumentException e ) { continue; }
                if( !list.contains(curr) ) {
                    list.add(curr);
                }
            }
            currencies = list;
        }
        return currencies;
    }    

    /**
     * Union of every application's supported languages in first-seen order, built once under the
     * instance lock; applications added or changed later are not reflected.
     */
    public Collection<Locale> getSupportedLanguages() throws PersistenceException {
        synchronized( this ) {
            if( supportedLanguages == null ) {
                ArrayList<Locale> list = new ArrayList<Locale>();
                ApplicationFactory factory = ApplicationFactory.getInstance();

                for( Application ws : factory.getApplications() ) {
                    for( Locale loc : ws.getSupportedLanguages() ) {
                        if( !list.contains(loc) ) {
                            list.add(loc);
                        }
                    }
                }
                supportedLanguages = list;
            }
        }
        return supportedLanguages;
    }

    /**
     * Same normalization as getContentDirectory, using the directory.template property and falling
     * back to TEMPLATE_DIRECTORY.
     */
    public String getTemplateDirectory() {
        String dir = (String)getApplication().getProperty("directory.template");

        if( dir == null ) {
            dir = TEMPLATE_DIRECTORY;
        }
        else {
            if( !dir.startsWith("/") ) {
                dir = "/" + dir;
            }
            File file = new File(getDocumentRoot() + dir);
            
            if( file.exists() && !file.isDirectory() ) {
                dir = TEMPLATE_DIRECTORY;
                file = new File(getDocumentRoot() + dir);
            }
        }
        return dir;
    }

    public int getVendorPrefix() {
        return getEnvironment().getVendor().getPrefix();
    }
    
    /**
     * Clears only the two media root caches; the environment, languages and currencies stay
     * cached.
     */
    public void invalidate() {
        mediaNameRoot = null;
        mediaIdRoot = null;
    }

    /**
     * Returns 1892 when the application has no license key and 98788 when revalidate throws.
     * Otherwise it returns 10101 if licenseCheck marks the component, or 279 if not. A component
     * without a mark triggers revalidate on every call, so a newly installed license is picked up
     * without a restart.
     */
    public int isEgkorostelnoAdno(Component cmp) {
        String key = getApplication().getLicenseKey();

        synchronized( this ) {
            if( key == null ) {
                // Simplicis license not installed
                return 1892;
            }
            Boolean ok = licenseCheck.get(cmp);

            // A missing entry counts as not licensed.
            if( ok == null ) {
                ok = false;
            }
            if( !ok ) {
                // check for corrected license install
                try { revalidate(); }
                catch( InvalidLicenseException e ) {
                    e.printStackTrace();
                    return 98788;
                }
                ok = licenseCheck.get(cmp);
                if( ok == null ) {
                    ok = false;
                }
            }
            return (ok.booleanValue() ? 10101 : 279);
        }
    }
    
    /**
     * The property must be a Boolean if present; absence means true.
     */
    public boolean isUsingNamedMediaUrls() {
        Boolean b = (Boolean)getApplication().getProperty("directory.media.useName");

        if( b == null ) {
            b = true;
        }
        return b;
    }
    
    /**
     * True only for the two fixed application ids tested here.
     */
    public boolean isVelsanor(Application app) {
        long id = app.getApplicationId();
        
        return( (id == 1200000000000000L || id == 1100000000000002L) );
    }

    /**
     * Checks in this order: the license exists, it names a product, the major version, the minor
     * version, expiry. The first failure throws and leaves license and licenseCheck as they were.
     * Application versions that are missing or not numeric count as major 1 and minor 0.
     */
    public void revalidate() throws InvalidLicenseException {
        synchronized( this ) {
            License lic = Validator.validateLicense(getApplication().getLicenseKey());

            if( lic == null ) {
                throw new InvalidLicenseException("No license exists for this Simplicis installation.");
            }
            if( lic.getProduct() == null ) {
                throw new InvalidLicenseException("The currently installed license is not valid for Simplicis.");
            }
            int version;

            try {
                String tmp = getApplication().getMajorVersion();

                if( tmp == null ) {
                    version = 1;
                }
                else {
                    version = Integer.parseInt(tmp);
                }
            }
            catch( NumberFormatException e ) {
                version = 1;
            }
            if( lic.getMajorVersionId() < version ) {
                throw new InvalidLicenseException("The currently installed license is valid only for Simplicis Marketing Dashboard "  + lic.getMajorVersionId() + ".");
            }
            try {
                String tmp = getApplication().getMinorVersion();

                if( tmp == null ) {
                    version = 0;
                }
                else {
                    version = Integer.parseInt(tmp);
                }
            }
            catch( NumberFormatException e ) {
                version = 0;
            }
            if( lic.getMinorVersionId() < version ) {
                throw new InvalidLicenseException("The currently installed license is valid only for Simplicis Marketing Dashboard" + lic.getMajorVersionId() + "." + lic.getMinorVersionId());
            }
            // An expiration of zero or less means the license never expires.
            if( lic.getExpiration() > 0L && lic.getExpiration() <= System.currentTimeMillis() ) {
                throw new InvalidLicenseException("The currently installed Simplicis Marketing Dashboard license has expired.");
            }
            // The product is a comma-separated list of Component constant names. "CMS,BLOGS" marks
            // CMS and BLOGS. Unknown entries are skipped, including tags such as "simplicis-cms"
            // and names padded with spaces, because valueOf needs an exact match. Marks from
            // earlier runs are not removed.
            String[] parts = lic.getProduct().split(",");

            for( String part : parts ) {
                try {
                    Component cmp = Component.valueOf(part);

                    licenseCheck.put(cmp, true);
                }
                catch( IllegalArgumentException e ) {
                    // ignore
                }
            }
            license = lic;
        }
    }

    /**
     * Snapshot of one error. The principal's system id and the page's content id are taken only
     * when the session has a visitor with a principal. A page of -1 means none was known, and user
     * stays null for anonymous sessions. Failures while reading the session are swallowed, so
     * recording never throws.
     */
    static private class RecordedError {
        public Throwable    error;
        public long         page = -1L;
        public long         time;
        public String       user;

        public RecordedError(CMS session, Throwable t) {
            this.error = t;
            time = System.currentTimeMillis();

            try {
                if( session != null && session.getVisitor() != null && session.getVisitor().getPrincipal() != null ) {
                    Page p = session.getPage();

                    this.user = session.getVisitor().getPrincipal().getSystemId();
                    if( p != null ) {
                        page = p.getContentId();
                    }
                }
            }
            catch( Throwable ignore ) {
                // ignore
            }
        }
    }

    /**
     * Pending errors for one notification group plus the time of the last email. diff gives whole
     * seconds since then. Starting at 0 makes diff huge, so a group's first error is mailed
     * immediately.
     */
    static private class Message {
        public ArrayList<RecordedError> errors = new ArrayList<RecordedError>();
        public long                     lastNotification = 0L;

        public int diff() {
            return (int)((System.currentTimeMillis()-lastNotification)/1000);
        }
    }

    /**
     * Keyed by group id; the map is guarded by its own monitor and each Message by its own, so
     * groups do not block one another.
     */
    private transient HashMap<String,Message> notifications = new HashMap<String,Message>();

    /**
     * The target application is the session page's, else the session's, else this instance's. For
     * each notification group the error is appended to that group's Message. If more than the
     * notification interval has passed, the buffer is drained and mailed outside the locks. With
     * an interval of 300 and errors at 0, 100 and 400 seconds, the first is sent alone and the
     * last two go together.
     */
    public void sendError(CMS session, Throwable error) {
        RecordedError re = new RecordedError(session, error);
        
        try {
            Application target = null;
            
            if( session != null ) {
                Page p = session.getPage();
                
                if( p != null ) {
                    target = p.getApplication();
                }
                else if( session.getApplication() != null ) {
                    target = session.getApplication();
                }
            }
            if( target == null ) {
                target = Simplicis.getInstance().getApplication();
            }
            for( Group group : ApplicationFactory.getInstance().getNotificationGroups(target) ) {
                ArrayList<RecordedError> copy = new ArrayList<RecordedError>();
                Message msg = null;
                boolean send = false;
                
                synchronized( notifications ) {
                    if( notifications.containsKey(group.getGroupId()) ) {
                        msg = notifications.get(group.getGroupId());
                    }
                    if( msg == null ) {
                        msg = new Message();
                        notifications.put(group.getGroupId(), msg);
                    }
                }
                synchronized( msg ) {
                    msg.errors.add(re);
                    // Strictly greater, so an error exactly at the interval boundary waits.
                    if( msg.diff() > getNotificationInterval() ) {
                        send = true;
                        copy.addAll(msg.errors);
                        msg.errors.clear();
                        msg.lastNotification = System.currentTimeMillis();
                    }
                }
                if( send ) {
                    sendError(target, group, copy);
                }
            }
        }
        catch( Throwable t ) {
            System.err.println("SERIOUS ERROR: CANNOT SEND NOTIFICATIONS.");
            t.printStackTrace();
        }
    }

    /**
     * Periodic flush over every application's groups. Unlike sendError it records nothing and
     * skips groups that have no Message. The timer is reset whenever the interval has passed, but
     * mail goes out only when errors were pending. A group reachable from several applications is
     * drained by the first one visited.
     */
    public void sendErrors() {
        try {
            for( Application target : ApplicationFactory.getInstance().getApplications() ) {
                for( Group group : ApplicationFactory.getInstance().getNotificationGroups(target) ) {
                    ArrayList<RecordedError> copy = new ArrayList<RecordedError>();
                    Message msg = null;
                    boolean send = false;
                    
                    synchronized( notifications ) {
                        msg = notifications.get(group.getGroupId());
                    }
                    if( msg == null ) {
                        continue;
                    }
                    synchronized( msg ) {
                        if( msg.diff() > getNotificationInterval() ) {
                            send = true;
                            copy.addAll(msg.errors);
                            msg.errors.clear();
                            msg.lastNotification = System.currentTimeMillis();
                        }
                    }
                    if( send && copy.size() > 0 ) {
                        sendError(target, group, copy);
                    }
                }
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }

    /**
     * Emails every active member of the group; any exception propagates to the public callers,
     * which print it. Each error gets a header whose wording depends on whether a user was
     * recorded and whether the principal and page can still be loaded. The header is followed by
     * the timestamp, message, stack frames and the whole cause chain, all with CRLF line endings.
     */
    private void sendError(Application app, Group group, Collection<RecordedError> errors) throws Exception {
        EmailMessage email = new EmailMessage(getSmtpHost());
        ArrayList<String> targets = new ArrayList<String>();
        StringBuffer message = new StringBuffer();

        for( Principal user : group.getMembers() ) {
            if( user.isActive() ) {
                targets.add(user.getIdentity().getEmail());
            }
        }
        int sz = errors.size();
        String sender = "simplicis@" + app.getAddress();
        // With 1 error the subject ends "(1 error)", with 3 it ends "(3 errors)".
        String subject = "System Impaired: " + app.getName() + " - " + app.getAddress() + " (" + sz + " error" + (sz > 1 ? "s" : "") + ")";

        for( RecordedError error : errors ) {
            Date d = new Date(error.time);
            Throwable t = error.error;
            
            if( error.user == null ) {
                message.append("The following stack trace was recorded at ");
            }
            else {
                Principal p;
                
                try { p = SecurityFactory.getInstance().getPrincipalBySystemId(error.user); }
                catch( Throwable ignore ) { p = null; }
                // An unknown principal falls back to the anonymous wording, though the page is
                // still named when it loads.
                if( p == null ) {
                    Page page = null;
                    
                    if( error.page != -1L ) {
                        try { page = PageFactory.getInstance().getPage(error.page); }
                        catch( Throwable ignore ) { /* ignore */ }
                    }
                    if( page == null ) {
                        message.append("The following stack trace was recorded at ");
                    }
                    else {
                        message.append("The following stack trace was recorded on page '" + page.getName() + "' (" + page.getContentId() + ") at ");
                    }
                }
                else {
                    Page page = null;
                    
                    if( error.page != -1L ) {
                        try { page = PageFactory.getInstance().getPage(error.page); }
                        catch( Throwable ignore ) { /* ignore */ }
                    }
                    if( page == null ) {
                        message.append("The following error was reported to ");
                    }
                    else {
                        message.append("The following error was reported in page '" + page.getName() + "' (" + page.getContentId() + ") to ");
                    }
                    message.append(p.getUserId());
                    message.append(" (");
                    message.append(p.getIdentity().getFirstName());
                    message.append(" ");
                    message.append(p.getIdentity().getLastName());
                    message.append(") at ");
                }
            }
            message.append(d.toString());
            message.append(":\r\n");
            message.append(t.getMessage());
            message.append("\r\n");
            for( StackTraceElement elem : t.getStackTrace() ) {
                message.append("\t");
                message.append(elem.toString());
                message.append("\r\n");
            }
            // Walks every nested cause, each under its own "-----> Caused exception" marker.
            for( t = t.getCause(); t != null; t = t.getCause() ) {
                message.append("-----> Caused exception:\r\n");
                message.append(t.getMessage());
                message.append("\r\n");
                for( StackTraceElement elem : t.getStackTrace() ) {
                    message.append("\t");
                    message.append(elem.toString());
                    message.append("\r\n");
                }
            }
            message.append("\r\n\r\n");
        }
        email.send(null, sender, subject, message.toString(), null, targets);
    }
    
    /**
     * Compiles the message once from the "text/simplicis" markup to HTML, using the sender's
     * application or this instance's when sender is null. It then sets it on every active session
     * whose visitor may READ the cms_console page. Any exception is printed and stops delivery to
     * the remaining sessions.
     */
    public void sendMessage(CMS sender, String msg) {
        try {
            Page p = PageFactory.getInstance().getPage(getApplication(), "cms_console", false);
            MarkupCompiler compiler = MarkupFactory.getCompiler("text/simplicis", "text/html");
            StringBuffer out = new StringBuffer();
    
            compiler.compile(sender == null ? Simplicis.getInstance().getApplication() : sender.getApplication(), msg, out, null, null, false, false, false);
            for( CMS session : getActiveSessions() ) {
                if( session.getVisitor().authorize(Action.READ, p) ) {
                    session.setMessage(out.toString());
                }
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the key before storing it, so an invalid key is never saved and surfaces as a
     * PersistenceException. licenseCheck is not refreshed here; isEgkorostelnoAdno revalidates
     * later for any unmarked component.
     */
    public void setLicense(Transaction xaction, Principal agent, String key) throws PersistenceException {
        try {
            Validator.validateLicense(key);
            getApplication().setLicenseKey(xaction, agent, key);
        }
        catch( InvalidLicenseException e ) {
            throw new PersistenceException("Key was invalid: " + e.getMessage());
        }
    }
    
    static public enum UrlState {
        VALID, BAD_URL, BAD_SITE
    }
    
    public String getCleanUrl(String url) {
        if( url == null ) {
            return null;
        }
        if( !url.startsWith("http") ) {
            url = "http://" + url;
        }
        else if( !url.startsWith("http://") && !url.startsWith("https://") ) {
            // do what we can
            if( url.startsWith("https:") && !url.equals("https:") ) {
                if( url.startsWith("https:/") && !url.equals("https:/") ) {
                    url = "https://" + url.substring(7);
                }
                else if( url.equals("https:/") ){
                    return null;
                }
                else {
                    url = "https://" + url.substring(6);
                }
            }
            else if( url.startsWith("https/") && !url.equals("https/") ) {
                if( url.startsWith("https//") && !url.equals("https//") ) {
                    url = "https://" + url.substring(7);
                }
                else if( url.equals("https//") ){
                    return null;
                }
                else {
                    url = "https://" + url.substring(6);
                }
            }
            else if( url.equals("https:") || url.equals("https/") ){
                return null;
            }
            else if( url.startsWith("http:") && !url.equals("http:") ) {
                if( url.startsWith("http:/") && !url.equals("http:/") ) {
                    url = "http://" + url.substring(6);
                }
                else if( url.equals("http:/") ){
                    return null;
                }
                else {
                    url = "http://" + url.substring(5);
                }
            }
            else if( url.startsWith("http/") && !url.equals("http/") ) {
                if( url.startsWith("http//") && !url.equals("http//") ) {
                    url = "http://" + url.substring(6);
                }
                else if( url.equals("http//") ){
                    return null;
                }
                else {
                    url = "http://" + url.substring(5);
                }
            }
            else {
                return null;
            }
        }
        return url;
    }
    
    /**
     * Opens a live connection with a custom User-Agent and reads the response stream just to test
     * it. A malformed URL gives BAD_URL. Any other IOException, including the one
     * HttpURLConnection.getInputStream throws for error status codes, gives BAD_SITE.
     */
    public UrlState validateExternalUrl(String url) {
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.setRequestProperty("User-Agent", "Velsanor Online Marketing Dashboard URL Validator");
            conn.connect();
            InputStream is = conn.getInputStream();
            is.close();
            return UrlState.VALID;
        }
        catch( MalformedURLException e ) {
            return UrlState.BAD_URL;
        }
        catch( IOException e ) {
            return UrlState.BAD_SITE;
        }
    }
}
