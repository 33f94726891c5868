/*
 * Holds one visitor session's tracked attributes as boxed fields and keeps storage in step with
 * each change by sending a map of changed keys and values to SessionFactory.modify, or to
 * SessionFactory.view for page visits. Campaign, page, session and principal ids are stored as
 * numbers or strings and are resolved when read, through their factories or the application's
 * authentication. Several campaign and tag lookups fall back along the chain of sessions linked by
 * priorSession. setParsing marks a session as pending; parse fills in geocoding, user-agent and
 * referer details, persists them and fires the OnNewSession handler, then clears the mark that
 * isNotParsingOrBlock waits on.
 */
package com.velsanor.cms.session;

import com.velsanor.campaign.AdWordCampaign;
import com.velsanor.campaign.Campaign;
import com.velsanor.campaign.CampaignFactory;
import com.velsanor.campaign.GenericCampaign;
import com.velsanor.campaign.ReferralCampaign;
import com.velsanor.campaign.SearchCampaign;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.UserAgent;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.session.handlers.OnNewSession;
import com.velsanor.geocode.GeocodeService;
import com.velsanor.geocode.Location;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

/**
 * Comparable is implemented by compareTo, whose ordering decides how getPriorSessions' TreeSet
 * sorts and de-duplicates sessions; the CachedItem side is isValidForCache.
 */
public class UserSession implements Serializable, CachedItem, Comparable<UserSession> {
    private static final long serialVersionUID = 9125075457158613928L;
    
    static public final String   SESSION_COOKIE = "VLTALT";
    
    /**
     * Keys for the state maps that the mutators build and pass to SessionFactory; each key's
     * string equals the name of the field below that holds the same value.
     */
    static public final String  AD_WORD_CAMPAIGN = "adWordCampaign";
    static public final String  AREA_CODE = "areaCode";
    static public final String  BROWSER = "browser";
    static public final String  BROWSER_VERSION = "browserVersion";
    static public final String  CAMPAIGN = "campaign";
    static public final String  CITY = "city";
    static public final String  CONVERSION_TIME = "conversionTime";
    static public final String  COUNTRY_CODE = "countryCode";
    static public final String  DMA_CODE = "dmaCode"; 
    static public final String  DURATION = "duration";
    static public final String  ENTRY = "entry";
    static public final String  ENTRY_DATE = "entryDate";
    static public final String  ENTRY_DAY_OF_WEEK = "entryDayOfWeek";
    static public final String  ENTRY_HOUR = "entryHour";
    static public final String  ENTRY_MINUTE = "entryMinute";
    static public final String  ENTRY_MONTH = "entryMonth";
    static public final String  ENTRY_PAGE = "entryPage";
    static public final String  ENTRY_YEAR = "entryYear";
    static public final String  EXIT = "exit";
    static public final String  EXIT_DATE = "exitDate";
    static public final String  EXIT_DAY_OF_WEEK = "exitDayOfWeek";
    static public final String  EXIT_HOUR = "exitHour";
    static public final String  EXIT_MINUTE = "exitMinute";
    static public final String  EXIT_MONTH = "exitMonth";
    static public final String  EXIT_PAGE = "exitPage";
    static public final String  EXIT_YEAR = "exitYear";
    static public final String  FIRST_REQUEST_QUERY = "firstRequestQuery";
    static public final String  FIRST_REQUEST_URI = "firstRequestUri";
    static public final String  IP_ADDRESS = "ipAddress";
    static public final String  LATITUDE = "latitude";
    static public final String  LOGGED_IN = "loggedIn";
    static public final String  LOGGED_OUT = "loggedOut";
    static public final String  LONGITUDE = "longitude";
    static public final String  ORGANIZATION = "organization";
    static public final String  PLATFORM = "platform";
    static public final String  PLATFORM_VERSION = "platformVersion";
    static public final String  POSTAL_CODE = "postalCode";
    static public final String  PRINCIPAL = "principal";
    static public final String  PRIOR_SESSION = "priorSession";
    static public final String  PRIOR_SESSION_CAMPAIGN = "priorSessionCampaign";
    static public final String  REFERER_DOMAIN = "refererDomain";
    static public final String  REFERER_HOST = "refererHost";
    static public final String  REFERER_URL = "refererUrl";
    static public final String  REFERRAL_CAMPAIGN = "referralCampaign";
    static public final String  REGION = "region";
    static public final String  REMOTE_DOMAIN = "remoteDomain";
    static public final String  REMOTE_HOST = "remoteHost";
    static public final String  SEARCH_CAMPAIGN= "searchCampaign";
    static public final String  SEARCH_ENGINE = "searchEngine";
    static public final String  SEARCH_TERMS = "searchTerms";
    static public final String  SESSION_ID = "sessionId";
    static public final String  TAGS = "tags";
    static public final String  USER_AGENT = "userAgent";
    
    /**
     * Null means not yet known. Campaign, page and session fields hold ids resolved through
     * factories on read, and entry, exit, conversionTime, loggedIn and loggedOut hold epoch
     * milliseconds from System.currentTimeMillis.
     */
    private Number      adWordCampaign = null;
    private String      areaCode = null;
    private String      browser = null;
    private String      browserVersion = null;
    private Number      campaign = null;
    private String      city = null;
    private String      countryCode = null;
    private String      dmaCode = null;
    private Number      conversionTime = null;
    private Number      duration = null;
    private Number      entry = null;
    private Number      entryDate = null;
    private Number      entryDayOfWeek = null;
    private Number      entryHour = null;
    private Number      entryMinute = null;
    private Number      entryMonth = null;
    private Number      entryPage = null;
    private Number      entryYear = null;
    private Number      exit = null;
    private Number      exitDate = null;
    private Number      exitDayOfWeek = null;
    private Number      exitHour = null;
    private Number      exitMinute = null;
    private Number      exitMonth = null;
    private Number      exitPage = null;
    private Number      exitYear = null;
    private String      firstRequestQuery = null;
    private String      firstRequestUri = null;
    private String      ipAddress = null;
    private Double      latitude = null;
    private Number      loggedIn = null;
    private Number      loggedOut = null;
    private Double      longitude = null;
    private String      organization = null;
    private String      platform = null;
    private String      platformVersion = null;
    private String      postalCode = null;
    private String      principal = null;
    private Number      priorSession = null;
    private Number      priorSessionCampaign = null;
    private String      refererDomain = null;
    private String      refererHost = null;
    private String      refererUrl = null;
    private Number      referralCampaign = null;
    private String      remoteDomain = null;
    private String      remoteHost = null;
    private String      region = null;
    private Number      searchCampaign = null;
    private SessionFactory.SearchEngine searchEngine = null;
    private String      searchTerms = null;
    private Number      sessionId = null;
    private String      tags = null;
    private String      userAgent = null;

    /**
     * Sessions with no exit time sort before any session that has one. Others ascend by exit
     * milliseconds, with ties broken by session id. In a TreeSet, two sessions with equal exit and
     * id therefore count as one element.
     */
    @Override
    public int compareTo(UserSession other) {
        if( exit == null ) {
            return -1;
        }
        if( other.exit == null ) {
            return 1;
        }        
        int x = new Long(exit.longValue()).compareTo(other.exit.longValue());
        if( x == 0 ) {
            x = new Long(sessionId.longValue()).compareTo(other.sessionId.longValue());
        }
        return x;
    }
    
    /**
     * The id is taken according to the campaign type, and any type other than STANDARD or REFERRAL
     * is cast to SearchCampaign. Whatever the type, the id goes into the campaign field. Example:
     * campaign already 7 and a referral campaign with id 7 converts, so only CONVERSION_TIME is
     * sent; with campaign 5, CAMPAIGN=7 is sent as well.
     */
    public void convert(GenericCampaign cmp) {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Number id;
        
        if( cmp.getType().equals(GenericCampaign.CampaignType.STANDARD) ) {
            id = ((Campaign)cmp).getCampaignId();
        }
        else if( cmp.getType().equals(GenericCampaign.CampaignType.REFERRAL) ) {
            id = ((ReferralCampaign)cmp).getReferralCampaignId();
        }
        else {
            id = ((SearchCampaign)cmp).getSearchCampaignId();
        }
        conversionTime = System.currentTimeMillis();
        state.put(CONVERSION_TIME, conversionTime);
        if( campaign == null || id.longValue() != campaign.longValue() ) {
            campaign = id;
            state.put(CAMPAIGN, campaign);
        }            
        modify(state);      
    }
    
    /**
     * Compares class names rather than Class objects, then compares the primitive session ids,
     * which matches hashCode's use of the session id.
     */
    @Override
    public boolean equals(Object obj) {
        if( obj == null ) {
            return false;
        }
        if( obj == this ) {
            return true;
        }
        if( !getClass().getName().equals(obj.getClass().getName()) ) {
            return false;
        }
        UserSession other = (UserSession)obj;
        
        return (other.getSessionId() == getSessionId());
    }    
    
    /**
     * When this session has no ad-word id, the lookup recurses into prior sessions, one
     * SessionFactory load per hop. It returns the nearest ad-word campaign in the chain, or null
     * when the chain ends without one.
     */
    public AdWordCampaign getAdWordCampaign() throws PersistenceException {
        if( adWordCampaign == null ) {
            UserSession session = getPriorSession();
            
            if( session == null ) {
                return null;
            }
            return session.getAdWordCampaign();
        }
        return CampaignFactory.getInstance().getAdWordCampaign(adWordCampaign.longValue()); 
    }
    
    /**
     * Computed once per loaded instance and not serialized. tag() does not reset it, so a value
     * already computed stays as it was.
     */
    private transient String allTags = null;
    
    public String getAllTags() throws PersistenceException {
        if( allTags == null ) {
            // Starts from the standard-campaign and search-campaign tags, which themselves fall
            // back along the chain. It then appends this session's own tags and those of every
            // prior session.
            String tags = joinTags(joinTags(getCampaignTags(), getSearchTags()), getTags());
            UserSession prior = getPriorSession();
            
            while( prior != null ) {
                tags = joinTags(tags, prior.getTags());
                prior = prior.getPriorSession();
            }
            allTags = tags;
        }
        return allTags;
    }
    
    /**
     * Produces a comma-wrapped join that avoids doubled commas at the seam. Example: first "a,b"
     * and second ",c," gives ",a,b,c,". Both null gives an empty string. A first value of exactly
     * "," contributes nothing.
     */
    private String joinTags(String first, String second) {
        StringBuffer buff = new StringBuffer();
        
        if( first != null ) {
            if( first.startsWith(",") ) {
                if( !first.equals(",") ) {
                    buff.append(first);
                }
            }
            else {
                buff.append(",");
                buff.append(first);
            }
            if( !first.endsWith(",") ) {
                buff.append(",");
            }
        }
        if( second != null ) {
            // The leading comma of the second value is dropped only when the buffer already ends
            // with one; on an empty buffer the second value is appended whole.
            if( buff.length() > 0 && second.startsWith(",") ) {
                if( !second.equals(",") ) {
                    buff.append(second.substring(1));
                }
            }
            else {
                buff.append(second);
            }
            if( !second.endsWith(",") ) {
                buff.append(",");
            }
        }
        return buff.toString();
    }
    
    public String getAreaCode() {
        return areaCode;
    }
    
    public String getBrowser() {
        return browser;
    }
    
    public String getBrowserVersion() {
        return browserVersion;
    }
    
    /**
     * Only this session's own ids are checked, in the order standard, search, referral, ad-word.
     * Each typed getter is reached only when its field is set, so no prior-chain fallback happens
     * here. Failing those, the stored priorSessionCampaign key is tried against every CampaignType
     * in enum order, and the first type whose table holds that key wins.
     */
    public GenericCampaign getCampaign() throws PersistenceException {
        if( campaign != null ) {
            return getStandardCampaign();
        }
        if( searchCampaign != null ) {
            return getSearchCampaign();
        }
        if( referralCampaign != null ) {
            return getReferralCampaign();
        }
        if( adWordCampaign != null ) {
            return getAdWordCampaign();
        }
        if( priorSessionCampaign != null && priorSession != null ) {
            CampaignFactory factory = CampaignFactory.getInstance();
            
            for( GenericCampaign.CampaignType ct : GenericCampaign.CampaignType.values() ) {
                GenericCampaign tmp = factory.getCampaign(ct, priorSessionCampaign.longValue());
                
                if( tmp != null ) {
                    return tmp;
                }
            }
        }
        return null;
    }
    
    /**
     * Goes through getStandardCampaign, so the tags can come from a prior session's standard
     * campaign.
     */
    public String getCampaignTags() throws PersistenceException {
        Campaign c = getStandardCampaign();
        
        if( c != null ) {
            return c.getTags();
        }
        return null;
    }
    
    public String getCity() {
        return city;
    }
    
    /**
     * Stays null until convert records a conversion.
     */
    public Date getConversionTime() {
        if( conversionTime == null ) {
            return null;
        }
        return new Date(conversionTime.longValue());
    }
    
    public String getCountryCode() {
        return countryCode;
    }
    
    public String getDmaCode() {
        return dmaCode;
    }

    /**
     * Requires a tracked visit first; duration is null until visit sets it, and unboxing null
     * would throw.
     */
    public long getDuration() {
        return duration.longValue();
    }

    /**
     * Returns -1 until visit records the first tracked page. isActive and getPriorCampaign compare
     * against this sentinel.
     */
    public long getEntry() {
        if( entry == null ) {
            return -1L;
        }
        return entry.longValue();
    }

    /**
     * The calendar-part getters return 0 when the stored value is null, so 0 also means unknown.
     */
    public int getEntryDate() {
        if( entryDate == null ) {
            return 0;
        }
        return entryDate.intValue();
    }
    
    /**
     * Built from the entry milliseconds, not from the entryDate field.
     */
    public Date getEntryDateOb() {
        if( entry == null ) {
            return null;
        }
        return new Date(getEntry());
    }
    
    public int getEntryDayOfWeek() {
        if( entryDayOfWeek == null ) {
            return 0;
        }
        return entryDayOfWeek.intValue();
    }

    public int getEntryHour() {
        if( entryHour == null ) {
            return 0;
        }
        return entryHour.intValue();
    }

    public int getEntryMinute() {
        if( entryMinute == null ) {
            return 0;
        }
        return entryMinute.intValue();
    }

    public int getEntryMonth() {
        if( entryMonth == null ) {
            return 0;
        }
        return entryMonth.intValue();
    }

    /**
     * Resolves the stored content id through PageFactory on each call, with no caching.
     */
    public Page getEntryPage() throws PersistenceException {
        if( entryPage == null ) {
            return null;
        }
        return PageFactory.getInstance().getPage(entryPage.longValue());
    }

    public int getEntryYear() {
        if( entryYear == null ) {
            return 0;
        }
        return entryYear.intValue();
    }

    public long getExit() {
        if( exit == null ) {
            return -1L;
        }
        return exit.longValue();
    }

    public int getExitDate() {
        if( exitDate == null ) {
            return 0;
        }
        return exitDate.intValue();
    }

    public int getExitDayOfWeek() {
        if( exitDayOfWeek == null ) {
            return 0;
        }
        return exitDayOfWeek.intValue();
    }

    public int getExitHour() {
        if( exitHour == null ) {
            return 0;
        }
        return exitHour.intValue();
    }

    public int getExitMinute() {
        if( exitMinute == null ) {
            return 0;
        }
        return exitMinute.intValue();
    }

    public int getExitMonth() {
        if( exitMonth == null ) {
            return 0;
        }
        return exitMonth.intValue();
    }

    public Page getExitPage() throws PersistenceException {
        if( exitPage == null ) {
            return null;
        }
        return PageFactory.getInstance().getPage(exitPage.longValue());
    }

    public int getExitYear() {
        if( exitYear == null ) {
            return 0;
        }
        return exitYear.intValue();
    }
    
    /**
     * Returns a new map on each call, filled by parseQuery from the stored first-request query.
     */
    public Map<String,String> getFirstRequestQueryParameters() {
        HashMap<String,String> tmp = new HashMap<String,String>();
        
        if( firstRequestQuery != null ) {
            parseQuery(firstRequestQuery, tmp);
        }
        return tmp;
    }
    
    public String getFirstRequestQueryString() {
        return firstRequestQuery;
    }
    
    public String getFirstRequestUri() {
        return firstRequestUri;
    }
    
    /**
     * Recurses one SessionFactory load per prior session and returns this session when no prior
     * exists.
     */
    public UserSession getFirstSession() throws PersistenceException {
        UserSession prior = getPriorSession();
        
        if( prior == null ) {
            return this;
        }
        return prior.getFirstSession();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Returns 0.0f when unknown; parse stores latitude and longitude only when the geocoder gives
     * a non-zero value.
     */
    public float getLatitude() {
        if( latitude == null ) {
            return 0.0f;
        }
        return latitude.floatValue();
    }
    
    public Date getLoggedIn() {
        if( loggedIn == null ) {
            return null;
        }
        return new Date(loggedIn.longValue());        
    }

    public Date getLoggedOut() {
        if( loggedOut == null ) {
            return null;
        }
        return new Date(loggedOut.longValue());        
    }
    
    public float getLongitude() {
        if( longitude == null ) {
            return 0.0f;
        }
        return longitude.floatValue();
    }
    
    public String getOrganization() {
        return organization;
    }
    
    public int getPageViewCount() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewCount(this);
    }
    
    public Collection<PageView> getPageViews() throws PersistenceException {
        return SessionFactory.getInstance().getPageViews(this);
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getPostalCode() {
        return postalCode;
    }
    
    /**
     * The stored value is the principal's system id, looked up again through the current
     * application's authentication on every call.
     */
    public Principal getPrincipal() throws PersistenceException {
        if( principal == null ) {
            return null;
        }
        return Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(principal);
    }
    
    /**
     * Walks back through prior sessions. If a prior session has a campaign, it is returned only
     * when that session never converted; a converted one yields null. If the prior session has no
     * campaign and it exited more than 30 days ago (2,592,000,000 ms), the walk stops with null;
     * otherwise it continues from that session's own prior.
     */
    private GenericCampaign getPriorCampaign() throws PersistenceException {
        if( priorSession != null ) {
            UserSession session = SessionFactory.getInstance().getSession(priorSession.longValue());
            
            if( session != null ) {
                GenericCampaign gc = session.getCampaign();
                
                if( gc != null ) {
                    if( session.conversionTime == null ) {
                        return gc;
                    }
                    else {
                        return null;
                    }
                }
                else {
                    // The L suffixes keep the product in long; in int, 2,592,000,000 would
                    // overflow past 2,147,483,647. A prior session without an exit gives getExit()
                    // of -1, so the difference exceeds the limit and the walk stops.
                    if( System.currentTimeMillis()-session.getExit() > (1000L*60L*60L*24L*30L) ) {
                        return null;
                    }
                    else {
                        return session.getPriorCampaign();
                    }
                }
            }
        }
        return null;
    }
    
    public UserSession getPriorSession() throws PersistenceException {
        if( priorSession == null ) {
            return null;
        }
        return SessionFactory.getInstance().getSession(priorSession.longValue());
    }
    
    /**
     * -1 means not yet computed. The field is transient, so each loaded instance counts again.
     */
    private transient int priorSessionCount = -1;
    
    /**
     * The count includes this session, so a session with no priors gives 1 and one with two priors
     * gives 3.
     */
    public int getPriorSessionCount() throws PersistenceException {
        if( priorSessionCount == -1 ) {
            UserSession prior = getPriorSession();
            int count = 1;
        
            while( prior != null ) {
                count++;
                prior = prior.getPriorSession();
            }
            priorSessionCount = count;
        }
        return priorSessionCount;
    }
    
    /**
     * A weak reference lets the garbage collector drop the cached set under memory pressure;
     * getPriorSessions rebuilds it when get() returns null.
     */
    private transient WeakReference<TreeSet<UserSession>> priorSessions = null;
    
    @SuppressWarnings("unchecked")
    public Collection getPriorSessions() throws PersistenceException {
        TreeSet<UserSession> sessions = null;
        
        if( priorSessions != null ) {
            sessions = priorSessions.get();
        }
        if( sessions == null ) {
            UserSession prior = getPriorSession();
            
            sessions = new TreeSet<UserSession>();
            sessions.add(this);
            while( prior != null ) {
                sessions.add(prior);
                prior = prior.getPriorSession();
            }
            priorSessions = new WeakReference<TreeSet<UserSession>>(sessions);
        }
        return sessions;
    }
        
    public String getRefererDomain() {
        return refererDomain;
    }

    public String getRefererHost() {
        return refererHost;
    }

    public String getRefererUrl() {
        return refererUrl;
    }

    /**
     * Same fallback pattern as getAdWordCampaign: the nearest referral campaign set in this
     * session or a prior one.
     */
    public ReferralCampaign getReferralCampaign() throws PersistenceException {
        if( referralCampaign == null ) {
            UserSession session = getPriorSession();
            
            if( session == null ) {
                return null;
            }
            return session.getReferralCampaign();
        }
        return CampaignFactory.getInstance().getReferralCampaign(referralCampaign.longValue());
    }
    
    public String getRegion() {
        return region;
    }
    
    public String getRemoteDomain() {
        return remoteDomain;
    }
    
    public String getRemoteHost() {
        return remoteHost;
    }
    
    /**
     * Falls back through prior sessions until one has a search-campaign id.
     */
    public SearchCampaign getSearchCampaign() throws PersistenceException {
        if( searchCampaign == null ) {
            UserSession session = getPriorSession();
            
            if( session == null ) {
                return null;
            }
            return session.getSearchCampaign();
        }
        return CampaignFactory.getInstance().getSearchCampaign(searchCampaign.longValue());
    }
    
    public SessionFactory.SearchEngine getSearchEngine() {
        return searchEngine;
    }
    
    public String getSearchTags() throws PersistenceException {
        SearchCampaign sc = getSearchCampaign();
        
        if( sc != null ) {
            return sc.getTags();
        }
        return null;
    }
    
    public String getSearchTerms() {
        return searchTerms;
    }

    /**
     * Requires sessionId to be set; equals, hashCode and compareTo's tie-break all unbox it.
     */
    public long getSessionId() {
        return sessionId.longValue();
    }
    
    /**
     * Falls back through prior sessions. getCampaignTags and getAllTags rely on this to inherit
     * tags from an earlier session's campaign.
     */
    public Campaign getStandardCampaign() throws PersistenceException {
        if( campaign == null ) {
            UserSession session = getPriorSession();
            
            if( session == null ) {
                return null;
            }
            return session.getStandardCampaign();
        }
        return CampaignFactory.getInstance().getCampaign(campaign.longValue());
    }
    
    public String getTags() {
        return tags;
    }
    
    /**
     * Returns null once this session has converted. Otherwise it looks only at prior sessions
     * through getPriorCampaign, never at this session's own campaign.
     */
    public GenericCampaign getUnconvertedCampaign() throws PersistenceException {
        if( conversionTime != null ) {
            return null;
        }
        return getPriorCampaign();
    }
    
    /**
     * Parsed lazily from the raw userAgent string by getUserAgent and not serialized; parse reads
     * browser and platform details from it.
     */
    private transient UserAgent uaObject = null;
    
    public UserAgent getUserAgent() {
        if( uaObject == null ) {
            uaObject = UserAgent.getInstance(userAgent);
        }
        return uaObject;
    }
    
    /**
     * Yields a user id only for a registered principal; anonymous or unknown visitors give null.
     */
    public String getVisitor() throws PersistenceException {
        Principal p = getPrincipal();
        
        if( p != null && p.isRegistered() ) {
            return p.getUserId();
        }
        return null;
    }

    /**
     * -1 marks the hash as not computed. Long.hashCode folds the id's two halves, so id 42 hashes
     * to 42.
     */
    private transient int hashCode = -1;
    
    @Override
    public int hashCode() {
        if( hashCode == -1 ) {
            hashCode = new Long(getSessionId()).hashCode();
        }
        return hashCode;
    }
    
    /**
     * Millisecond deadline until which a cached copy of this session stays usable; -1 means it has
     * not been set yet.
     */
    private transient long nextSync = -1L;
    
    /**
     * Sets the deadline 3000 ms ahead, so caches treat this instance as current for three more
     * seconds.
     */
    void invalidate() {
        nextSync = (System.currentTimeMillis()+3000L);
    }
    
    /**
     * Uses the later of entry and exit and reports activity within the last 30 minutes (1,800,000
     * ms). With no tracked visit, both are -1, the difference exceeds the limit and the result is
     * false.
     */
    public boolean isActive() {
        long last = getEntry();
        
        if( last < getExit() ) {
            last = getExit();
        }
        long diff = System.currentTimeMillis()-last;
                
        if( diff > 1800000L ) {
            return false;
        }
        return true;
    }

    /**
     * Requires a login time and no logout time.
     */
    public boolean isAuthenticated() {
        return (loggedIn != null && loggedOut == null);
    }
    
    /**
     * Polls the parsing flag every 20 ms for at most 50 rounds, about one second. It returns true
     * once parse has finished, or false if parsing is still under way when the rounds run out.
     * Interrupts are swallowed and polling continues.
     */
    public boolean isNotParsingOrBlock() {
        int count = 0;
        
        while( parsing && count < 50 ) {
            count++;
            try { Thread.sleep(20L); } catch( InterruptedException e ) { }
        }
        return !parsing;
    }
    
    private transient boolean parsing = false;
    
    public boolean isParsing() {
        return parsing;
    }
    
    /**
     * The first call takes the deadline from Simplicis' next database refresh. After that, only
     * invalidate moves it, so once the deadline passes this stays false until invalidate runs
     * again.
     */
    public boolean isValidForCache() {
        if( nextSync < 0L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        } 
        return (nextSync > System.currentTimeMillis());
    }
    
    /**
     * Stores the principal and login time. If no prior session is linked, it links the principal's
     * last session. Then, if a prior session exists, no prior campaign is stored and that prior
     * session has a campaign, it stores getPriorCampaign's primary key. A persistence failure is
     * printed, and whatever state was gathered is still written.
     */
    public void login(Principal p) {
        SessionFactory factory = SessionFactory.getInstance();
        HashMap<String,Object> state = new HashMap<String,Object>();
        
        principal = p.getSystemId();
        loggedIn = System.currentTimeMillis();
        state.put(PRINCIPAL, principal);
        state.put(LOGGED_IN, loggedIn);
        try {
            if( priorSession == null ) {
                UserSession tmp = factory.getLastSession(principal);
                
                if( tmp != null ) {
                    priorSession = tmp.getSessionId();
                    state.put(PRIOR_SESSION, priorSession);
                }
            }
            if( priorSession != null && priorSessionCampaign == null ) {
                UserSession tmp = factory.getSession(priorSession.longValue());
                GenericCampaign cmp = tmp.getCampaign();
                
                if( cmp != null ) {
                    GenericCampaign pc = getPriorCampaign();
                    
                    if( pc != null ) {
                        priorSessionCampaign = pc.getPrimaryKey();
                        state.put(PRIOR_SESSION_CAMPAIGN, priorSessionCampaign);
                    }
                }
            }
        } 
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        modify(state);
    }
    
    /**
     * Sets and persists only the logout time; loggedIn is left as it is.
     */
    public void logout() {
        HashMap<String,Object> state = new HashMap<String,Object>();

        loggedOut = System.currentTimeMillis();
        state.put(LOGGED_OUT, loggedOut);
        modify(state);
    }
    
    /**
     * Synchronized on this session, so concurrent mutators hand their maps to SessionFactory one
     * at a time.
     */
    private synchronized void modify(Map<String,Object> state) {
        SessionFactory.getInstance().modify(this, state);
    }
    
    /**
     * A remoteHost that is already set means this session was parsed, so it returns at once. The
     * finally block still clears the parsing flag, whether parse returns early, completes or
     * throws, so waiters in isNotParsingOrBlock are released.
     */
    void parse() {
        try {
            if( remoteHost != null ) {
                return;
            }
            Location location = GeocodeService.getService().getLocation(ipAddress);
            
            areaCode = location.getAreaCode();
            city = location.getCity();
            countryCode = location.getCountryCode();
            dmaCode = location.getDmaCode();
            // A zero coordinate from the geocoder is treated as unknown and leaves the field null.
            if( location.getLatitude() != 0.0 ) {
                latitude = (double)location.getLatitude();
            }
            if( location.getLongitude() != 0.0 ) {
                longitude = (double)location.getLongitude();
            }
            organization = location.getOrganization();
            postalCode = location.getPostalCode();
            region = location.getState();
            remoteHost = location.getHostName();
            remoteDomain = location.getHostDomain();

            UserAgent agent = getUserAgent();
            
            browser = agent.getBrowserName();
            browserVersion = agent.getBrowserVersion();
            platform = agent.getOperatingSystemName();
            platformVersion = agent.getOperatingSystemVersion();
            // Fills refererHost and refererDomain from refererUrl before they are copied into the
            // state map below.
            parseReferer();
            
            HashMap<String,Object> state = new HashMap<String,Object>();
            
            state.put(AREA_CODE, areaCode);
            state.put(CITY, city);
            state.put(COUNTRY_CODE, countryCode);
            state.put(DMA_CODE, dmaCode);
            state.put(LATITUDE, latitude);
            state.put(LONGITUDE, longitude);
            state.put(ORGANIZATION, organization);
            state.put(POSTAL_CODE, postalCode);
            state.put(REGION, region);
            state.put(REMOTE_HOST, remoteHost);
            state.put(REMOTE_DOMAIN, remoteDomain);
            state.put(BROWSER, browser);
            state.put(BROWSER_VERSION, browserVersion);
            state.put(PLATFORM, platform);
            state.put(PLATFORM_VERSION, platformVersion);
            state.put(REFERER_HOST, refererHost);
            state.put(REFERER_DOMAIN, refererDomain);
            // Persists the parsed details before the OnNewSession handler runs, so the handler
            // receives this session with every field already filled.
            modify(state);
            HandlerFactory.getInstance().exec(OnNewSession.class, "onNewSession", this);
        }
        finally {
            parsing = false;
        }
    }
    
    /**
     * Splits on "&" and then on "=", keeping only pieces with exactly one key and one value;
     * values are not URL-decoded. Example: "a=1&b&c=x=y&a=3" gives {a=3}: b and c are dropped, and
     * the later a replaces the earlier one.
     */
    private void parseQuery(String query, Map<String,String> params) {
        if( query == null ) {
            return;
        }
        assert(params != null);
        String[] parts = query.split("&");
        
        // String.split drops trailing empty strings, so a query made only of "&" characters yields
        // no parts. The whole query is then tried as one piece.
        if( parts.length < 1 ) {
            parts = new String[1];
            parts[0] = query;
        }
        for( String part : parts ) {
            String[] pair = part.split("=");
            
            if( pair.length == 2 ) {
                params.put(pair[0], pair[1]);
            }
        }
    }
    
    private void parseReferer() {
        if( refererUrl != null && refererUrl.length() > 0 ) {
            // strip protocol
            int idx = refererUrl.indexOf(":");
            String tmp;
            
            if( idx > -1 && idx != (refererUrl.length()-1) ) {
                tmp = refererUrl.substring(idx+1);
            }
            else {
                tmp = refererUrl;
            }
            while( tmp.startsWith("/") ) {
                if( tmp.length() == 1 ) {
                    tmp = "";
                }
                else {
                    tmp = tmp.substring(1);                
                }
            }
            // A colon before any slash marks a port, and the host ends there; otherwise the host
            // ends at the first slash, if there is one.
            idx = tmp.indexOf(":");
            if( idx != -1 && (tmp.indexOf("/") == -1 || idx < tmp.indexOf("/")) ) {
                tmp = tmp.substring(0, idx);
            }
            else {
                idx = tmp.indexOf("/");
                if( idx != -1 ) {
                    tmp = tmp.substring(0, idx);
                }
            }
            refererHost = tmp;
            String[] parts = refererHost.split("\\.");
            
            // A host with one or two labels, such as "example.de", is its own domain.
            if( parts.length < 3 ) {
                refererDomain = refererHost;
            }
            else if( parts.length == 4 ) {
                boolean ok = true;
                
                for( String p : parts ) {
                    try {
                        Integer.parseInt(p);
                    }
                    catch( NumberFormatException e ) {
                        ok = false;
                        break;
                    }
                }
                if( ok ) {
                    refererDomain = refererHost;
                }
                else {
                    String root = parts[parts.length-1];
                
                    if( root.length() == 2 ) {
                        String tld = parts[parts.length-2];
                        if( tld.equals("co") || tld.equals("com") ) {
                            refererDomain = parts[parts.length-3] + "." + tld + "." + root;
                        }
                        else {
                            refererDomain = tld + "." + root;
                        }
                    }
                    else {
                        refererDomain = parts[parts.length-2] + "." + root;
                    }
                }
            }
            else if( parts.length < 3 ) {
                refererDomain = parts[parts.length-2] + "." + parts[parts.length-1];
            }
            else {
                String root = parts[parts.length-1];
                
                if( root.length() == 2 ) {
                    String tld = parts[parts.length-2];
                    if( tld.equals("co") || tld.equals("com") ) {
                        refererDomain = parts[parts.length-3] + "." + tld + "." + root;
                    }
                    else {
                        refererDomain = tld + "." + root;
                    }
                }
                else {
                    refererDomain = parts[parts.length-2] + "." + parts[parts.length-1];
                }
            }
        }
    }
    
    /**
     * Each setCampaign overload records only its own campaign type's id and persists that single
     * key. Conversion time and the other campaign ids are left unchanged.
     */
    public void setCampaign(AdWordCampaign cmp) {
        HashMap<String,Object> state = new HashMap<String,Object>();

        adWordCampaign = cmp.getAdWordCampaignId();
        state.put(AD_WORD_CAMPAIGN, adWordCampaign);
        modify(state);
    }
    
    public void setCampaign(Campaign cmp) {
        HashMap<String,Object> state = new HashMap<String,Object>();

        campaign = cmp.getCampaignId();
        state.put(CAMPAIGN, campaign);
        modify(state);
    }
    
    public void setCampaign(ReferralCampaign cmp) {
        HashMap<String,Object> state = new HashMap<String,Object>();

        referralCampaign = cmp.getReferralCampaignId();
        state.put(REFERRAL_CAMPAIGN, referralCampaign);
        modify(state);
    }
    
    public void setCampaign(SearchCampaign cmp) {
        HashMap<String,Object> state = new HashMap<String,Object>();

        searchCampaign = cmp.getSearchCampaignId();
        state.put(SEARCH_CAMPAIGN, searchCampaign);
        modify(state);
    }
    
    /**
     * Marks the session as pending so isNotParsingOrBlock waits; parse clears the mark when it
     * finishes.
     */
    void setParsing() {
        parsing = true;
    }

    /**
     * Returns -1 when the page or its application does not track, or when the page belongs to the
     * application returned by Simplicis. Otherwise it returns what SessionFactory.view returns.
     */
    public long visit(Page p, String uri, String query) {
        if( !p.isTracking() ) {
            return -1L;
        }
        if( !p.getApplication().isTracking() ) {
            return -1L;
        }
        if( p.getApplication().getApplicationId() == Simplicis.getInstance().getApplication().getApplicationId() ) {
            return -1;
        }
        HashMap<String,Object> state = new HashMap<String,Object>();
        
        // The first tracked visit sets entry and exit to the same page and time with duration 0.
        // Later visits move only the exit side. Example: entry at 1,000,000 ms and a visit at
        // 1,045,000 ms give a duration of 45,000.
        if( entryPage == null ) {
            entryPage = p.getContentId();
            entry = System.currentTimeMillis();
            exitPage = entryPage;
            exit = entry;
            duration = 0L;
        }
        else {
            long now = System.currentTimeMillis();
            
            duration = (now-entry.longValue());
            exitPage = p.getContentId();
            exit = now;
        }
        state.put(ENTRY_PAGE, entryPage);
        state.put(ENTRY, entry);
        state.put(EXIT_PAGE, exitPage);
        state.put(EXIT, exit);
        state.put(DURATION, duration);
        if( query != null ) {
            HashMap<String,String> params = new HashMap<String,String>();
            
            parseQuery(query, params);
            // Query parameters go under the literal key "queryParams", which is not one of the
            // field constants, so they accompany the view without being stored as a session field.
            state.put("queryParams", params);
        }
        
        return SessionFactory.getInstance().view(this, state);
    }
    
    /**
     * Builds a comma-wrapped list: no existing tags and ["a","b"] give ",a,b,". Tags are appended
     * without removing duplicates. The new value is stored in the tags field and passed in the
     * state map.
     */
    public void tag(String[] tagList) {
        HashMap<String,Object> state = new HashMap<String,Object>();
        String t = tags;
        
        // A stored value of "" or "," counts as having no tags, so the result begins with a single
        // comma instead of gaining a second one. Example: ",x," plus ["y"] gives ",x,y,".
        if( t != null && (t.length() < 1 || t.equals(",")) ) {
            t = null;
        }
        if( t == null ) {
            t = ",";
        }
        for( String tag : tagList ) {
            t = t + tag + ",";
        }
        tags = t;
        state.put(TAGS, t);
        modify(state);
    }
}
