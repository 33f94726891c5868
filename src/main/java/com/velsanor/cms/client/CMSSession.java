package com.velsanor.cms.client;

import com.velsanor.campaign.GenericCampaign;
import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.WebSite;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.session.PageView;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.UserSession;
import org.dasein.util.GenericSorter;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.usage.Preferences;
import com.velsanor.cms.usage.Visitor;
import com.velsanor.geocode.GeocodeService;
import com.velsanor.geocode.Location;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.util.BrowseIterator;

/**
 * <p>
 * Provides support for maintaining session information between HTTP requests outside of the normal HTTP session context.
 * With each request, there is a separate session object. This allows a greater balance between the size of the session
 * objects and the persistence elements. Obviously, it is not a design requirement for the elements of the object to be
 * persistable. Hence, it is entirely possible to not release request data from this object until there is reason to
 * believe that particular request data is no longer needed. The code does not currently persist the end of the
 * CMSSession object, but there is no reason (other than small performance improvements) why a CMSSession object could be
 * serialized and the associated values persisted as needed at a later time.
 * </p>
 */
public class CMSSession implements CMS {
  private static final long                serialVersionUID = 8225844749482895827L;
  private static final Logger              logger           = Logger.getLogger(CMSSession.class);

  /**
   * The message is taken from the cause, so the cause must be non-null. The request is null when
   * the exception was set while no page request was current.
   */
  static public class SessionException extends Exception {
    private static final long  serialVersionUID = 5064170870659566088L;
    public Exception           cause            = null;
    public PageRequest         request          = null;

    public SessionException( PageRequest req, Exception cause ) {
      super(cause.getMessage());
      request = req;
      this.cause = cause;
    }
  }

  /**
   * This provides an interface for generating a session based on a given HTTP request.
   * 
   * @param req
   *          the HTTP request
   * @param resp
   *          the HTTP response
   * @return a session for the specified request
   */
  static public CMSSession getInstance( HttpServletRequest req, HttpServletResponse resp ) {
    return new CMSSession(req, resp);
  }

  /** Reflects whether or not this session has been registered with Simplicis */
  private transient boolean                       initialized      = false;

  /**
   * Transient: location and message are not carried when the session is serialized.
   */
  private transient Location                      location         = null;
  private transient String                        message          = null;
  private Long                                    ask              = null;
  private boolean                                 converted        = false;
  private SessionException                        exception        = null;
  private String                                  lastRequestUri   = null;
  /**
   * Set at construction, so a new session counts as active for 30 minutes even before its first
   * recorded request.
   */
  private Number                                  lastRequestTime  = System.currentTimeMillis();
  private long                                    listId           = 0L;
  private Map<Long, BrowseIterator<Object>>       lists            = new HashMap<Long, BrowseIterator<Object>>();
  private Locale                                  locale           = null;
  private Map<String, Object>                     properties       = new HashMap<String, Object>();
  private String                                  referer          = null;
  private PageRequest                             request          = null;
  private Map<String, PageRequest>                requests         = new HashMap<String, PageRequest>();
  private Number                                  session          = null;

  /** The ID of the theme selected for this session */
  private Long                                    theme            = null;
  private UserAgent                               userAgent        = null;
  private UserForm                                userForm         = new UserForm();
  private Number                                  view             = null;
  private Visitor                                 visitor          = null;
  private Map<Number, Map<String, Object>>        wizards          = new HashMap<Number, Map<String, Object>>();
  private long                                    wizardId         = 0;

  /**
   * This constructor always registers with Simplicis and leaves userAgent and visitor null.
   * getTheme tolerates a null visitor. getLocale, and setLocale or setTheme with perm true, need
   * one.
   */
  public CMSSession() {
    initialized = true;
    Simplicis.getInstance().addSession(this);
  }

  /**
   * Creates an anonymous session object. Constructor is hidden so that appropriate initialization code can be handled
   * in the factory methods.
   * 
   * @param req
   *          the request associated with this session
   * @param resp
   *          the response associated with this session
   */
  private CMSSession( HttpServletRequest req, HttpServletResponse resp ) {
    logger.debug("enter - CMSSession(HttpServletRequest, HttpServletResponse)");
    try {
      initialized = true;
      userAgent = UserAgent.getInstance(req);
      visitor = Visitor.getInstance(req, resp);
      // Bots are not registered with Simplicis, and isActive reports them as inactive.
      if( !userAgent.isBot() ) {
        Simplicis.getInstance().addSession(this);
      }
      // The servlet API reads header names without regard to case, so this matches "Referer" as
      // sent.
      referer = req.getHeader("referer");
    }
    finally {
      logger.debug("exit - CMSSession(HttpServletRequest,HttpServletResponse)");
    }
  }

  /**
   * Adds the given data map to the specific wizard transaction.
   * 
   * @param id
   *          the ID of the wizard state object
   * @param state
   *          the wizard state object to add to
   */
  synchronized public void addToWizard( long id, Map<String, Object> state ) {
    // When no state exists for the id, the caller's map itself is stored rather than copied.
    // Otherwise its entries are merged in, and equal keys are overwritten.
    Map<String, Object> tmp = wizards.get(new Long(id));

    if( tmp == null ) wizards.put(new Long(id), state);
    else tmp.putAll(state);
  }

  /**
   * Marks this session as being converted.
   */
  public void convert() {
    converted = true;
  }

  /**
   * Indicates which campaign was used to generate this session.
   * 
   * @return the campaign which was used to generate this session
   */
  public GenericCampaign getCampaign() {
    // Returns null both when no session id is set and when loading fails. A persistence failure is
    // only printed.
    try {
      UserSession session = getSession();

      if( session == null ) return null;
      return session.getCampaign();
    }
    catch( PersistenceException e ) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Clears the session form data. This is equivalent to calling @link{UserForm#clear()} on the session user form.
   */
  public void clear() {
    userForm.clear();
  }

  /**
   * Completes the processing of the page request by this session.
   * 
   * @param req
   *          the page request
   */
  public void complete( PageRequest req ) {
    // A stored exception survives only if it belongs to the request being completed. One with no
    // request, or from another request, is cleared once a non-null request completes.
    synchronized( this ) {
      if( exception != null ) {
        if( exception.request == null && req != null ) exception = null;
        else if( req != null && !exception.request.equals(req) ) exception = null;
      }
    }
    // The exception check and the removal use different locks: this object, then the requests map.
    synchronized( requests ) {
      String uri = req.getUri();

      if( !requests.containsKey(uri) ) return;
      requests.remove(uri);
    }
  }

  /**
   * Creates a wizard storage map and returns its ID.
   * 
   * @param state
   *          the state data which starts the wizard state map
   * @return the ID of the wizard state map returned
   */
  synchronized public long createWizard( Map<String, Object> state ) {
    // Wizard ids are pre-incremented, so the first is 1. Browse list ids start at 0.
    Long id = new Long(++wizardId);

    if( this.wizards == null ) this.wizards = new HashMap<Number, Map<String, Object>>();
    this.wizards.put(id, state);
    return id;
  }

  /**
   * The address under which the user has landed.
   * 
   * @return the address under which the user has landed
   */
  public WebAddress getAddress() {
    if( request == null ) return null;
    return request.getAddress();
  }

  /**
   * The page intended to be processed in the course of processing this request.
   * 
   * @return the page intended to be processed in the course of processing this request
   */
  public Page getAsk() throws PersistenceException {
    if( ask == null ) return null;
    // The page is loaded again on every call. Only its id is kept in the session.
    return PageFactory.getInstance().getPage(ask.longValue());
  }

  /**
   * Gets the browse list specified by the browse list ID. In this case, ID refers to the session-specific identifier for
   * the browse list as opposed to the actual identifier (generated automatically by the @link{BrowseIterator} object.
   * The ID is automatically incremented as browse lists are created.
   * 
   * @param id
   *          the browse list to lookup
   * @return the identified browse iterator object.
   */
  synchronized public BrowseIterator<Object> getBrowseList( long id ) {
    return lists.get(new Long(id));
  }

  /**
   * Returns a new browse list based on the specified collection of items. The list iterator will be sorted in the
   * locale order of the current session.
   * 
   * @param items
   *          items to be browsed
   * @return a new browse iterator
   */
  synchronized public BrowseIterator<Object> getBrowseList( Collection<Object> items ) {
    // Default page size is 20, sorted for the session locale.
    return getBrowseList(items, 20, new GenericSorter( null, getLocale()));
  }

  /**
   * Returns a new browse list based on the specified collection of items. The list iterator will be sorted in the
   * locale order of the current session.
   * 
   * @param items
   *          items to be browsed
   * @param ps
   *          the page size of the iterator
   * @return a new browse iterator
   */
  synchronized public BrowseIterator<Object> getBrowseList( Collection<Object> items, int ps ) {
    return getBrowseList(items, ps, new GenericSorter(null, getLocale()));
  }

  /**
   * Returns a new browse list based on the specified collection of items using the specified sort criterion.
   * 
   * @param items
   *          items to be browsed
   * @param sort
   *          the sort criterion
   * @return a new browse iterator
   */
  synchronized public BrowseIterator<Object> getBrowseList( Collection<Object> items, Comparator sort ) {
    return getBrowseList(items, 20, sort);
  }

  /**
   * Returns a new browse list based on the specified collection of items using the specified sort criterion.
   * 
   * @param items
   *          items to be browsed
   * @param ps
   *          the page size of the iterator
   * @param sort
   *          the sort criterion
   * @return a new browse iterator
   */
  synchronized public BrowseIterator<Object> getBrowseList( Collection<Object> items, int ps, Comparator sort ) {
    // Post-increment: the first browse list of a session gets id 0.
    Long id = new Long(listId++);
    BrowseIterator<Object> list = new BrowseIterator<Object>(id, items, ps, sort);

    lists.put(id, list);
    return list;
  }

  /**
   * The exception generated in processing the page request, if any.
   * 
   * @return the exception generated in processing the page request, if any
   */
  public Exception getException() {
    // Unwraps the SessionException and returns the original cause.
    if( exception != null ) return exception.cause;
    return null;
  }

  /**
   * A data map of form values submitted from the client keyed by the client-specified HTML field value.
   * 
   * @return a data map of form values submitted from the client
   */
  public Map<String, Object> getFormData() {
    return userForm.getData();
  }

  /**
   * A list of form field validation errors generated by form data validation attempts.
   * 
   * @return A list of form field validation errors generated by form data validation attempts
   */
  public Map<String, Exception> getFormErrors() {
    return userForm.getErrors();
  }

  /**
   * A convenience method for getting image HTML defintions.
   * 
   * @param image
   *          the media object identifying the image to be referenced
   * @return the HTML definition of the specified media object
   */
  public String getImageTag( Media image ) {
    // The alt text defaults to the image description. The scale overload applies the same fallback
    // when alt is null.
    return getImageTag(image, image.getDescription(), null, null, null, -1, -1);
  }

  /**
   * A convenience method for getting image HTML defintions.
   * 
   * @param image
   *          the media object identifying the image to be referenced
   * @param alt
   *          the alt tag to attribute to the image
   * @return the HTML definition of the specified media object
   */
  public String getImageTag( Media image, String alt ) {
    return getImageTag(image, alt, null, null, null, -1, -1);
  }

  /**
   * A convenience method for getting image HTML defintions for use in theme-capable pages.
   * 
   * @param image
   *          the media object identifying the image to be referenced
   * @param alt
   *          the alt tag to attribute to the image
   * @param tname
   *          the internal theme name attributed to this image
   * @return the HTML definition of the specified media object
   */
  public String getImageTag( Media image, String alt, String tname ) {
    return getImageTag(image, alt, null, null, tname, -1, -1);
  }

  /**
   * Allows one to request an image to be displayed at a particular size.
   * 
   * @param image
   *          the media object identifying the image to be referenced
   * @param alt
   *          the alt tag to attribute to the image
   * @param tname
   *          the internal theme name attributed to this image
   * @param width
   *          the desired width for the HTML image tag
   * @param height
   *          the desired height for the HTML image tag
   * @return the HTML definition of the specified media object
   */
  public String getImageTag( Media image, String alt, String tname, int width, int height ) {
    return getImageTag(image, alt, null, null, tname, width, height);
  }

  /**
   * Generates the HTML tag to define an image identified by the supplied media object.
   * 
   * @param image
   *          the media object representing the image
   * @param alt
   *          the alternate text to be attributed to this image
   * @param id
   *          the id to attribute to this image
   * @param cls
   *          the style class to be used in displaying this image
   * @param tname
   *          the internal theme name attributed to this image
   * @param height
   *          the desired height of the image
   * @param width
   *          the desired width of the image
   * @return the HTML tag defining the desired image tag
   */
  public String getImageTag( Media image, String alt, String id, String cls, String tname, int width, int height ) {
    int scale;

    // Picks a percentage scale from the requested box. With -1 for both sides, or a size equal to
    // the image's own, the scale is 100. Otherwise the smaller positive ratio wins. For a 200x100
    // image asked for 100x100, hscale is 100 and wscale is 50, so the scale is 50.
    if( height == image.getHeight() && width == image.getWidth() ) scale = 100;
    else {
      if( height == -1 && width == -1 ) scale = 100;
      else {
        int hscale = 0;
        int wscale = 0;

        // A zero or negative image dimension leaves that ratio at 0 instead of dividing by it. A
        // -1 request gives a ratio below 1 (for example -100/200 is 0), so the other side decides.
        if( image.getHeight() > 0 ) hscale = 100 * height / image.getHeight();
        if( image.getWidth() > 0 ) wscale = 100 * width / image.getWidth();
        if( (hscale < wscale && hscale > 0) || wscale < 1 ) scale = hscale;
        else scale = wscale;
      }
    }
    // Caps the scale at 100, so a larger box never enlarges the image beyond its stored size.
    if( scale > 100 ) scale = 100;
    return getImageTag(image, alt, id, cls, tname, scale);
  }

  /**
   * Generates the HTML tag to define an image identified by the supplied media object.
   * 
   * @param image
   *          the media object representing the image
   * @param alt
   *          the alternative text to display for this image
   * @param id
   *          the id to attribute to this image
   * @param cls
   *          the style class to be used in displaying this image
   * @param tname
   *          the internal theme name attributed to this image
   * @param scale
   *          the percentage scale of the image to be generated
   * @return the HTML tag defining the desired image tag
   * @throws NullPointerException
   *           if the image is null
   */
  public String getImageTag( Media image, String alt, String id, String cls, String tname, int scale ) {
    StringBuffer html = new StringBuffer();
    UserAgent ua = getUserAgent();
    int height, width;

    if( scale == 100 ) {
      height = image.getHeight();
      width = image.getWidth();
    }
    else {
      // Integer division truncates: a 101-pixel height at scale 50 becomes 50.
      height = (image.getHeight() * scale) / 100;
      width = (image.getWidth() * scale) / 100;
    }
    // The extension test is case sensitive, so only the exact "png" takes the spacer path, and
    // only for Internet Explorer on Windows.
    boolean png = ua.isInternetExplorer() && ua.isWindows() && image.getExtension().equals("png");
    String location;

    if( png ) { // Use PNG 1x1 spacer to work around Windows IE PNG problem
      location = "/spacer.png";
    }
    else {
      location = getApplication().getUrl(this, image);
      if( scale != 100 && image.isScaleable() ) {
        // Inserts the scale before the last dot: "/m/photo.jpg" at 50 becomes "/m/photo.-50.jpg".
        // The URL must contain a dot. For images that are not scaleable the URL stays unchanged,
        // but the height and width attributes below are still scaled.
        int idx = location.lastIndexOf(".");

        String pre = location.substring(0, idx);

        location = pre + ".-" + scale + "." + image.getExtension();
      }
    }

    html.append("<img src=\"");
    html.append(location);
    // Each optional attribute first closes the previous quoted value, so src, id, class and alt
    // must stay in this order.
    if( id != null ) {
      html.append("\" id=\"");
      html.append(id);
    }
    if( cls != null ) {
      html.append("\" class=\"");
      html.append(cls);
    }
    html.append("\" alt=\"");
    if( alt == null ) html.append(image.getDescription());
    else html.append(alt);
    html.append("\" ");
    if( png ) {
      // In this branch src points at the spacer, and the filter loads the real image URL,
      // stretched to the tag's height and width.
      html.append("style=\"filter: progid:DXImageTransform.Microsoft.AlphaImageLoader(src='");
      html.append(getApplication().getUrl(this, image));
      html.append("', sizingMethod='scale');\" ");
    }
    if( tname != null ) {
      html.append("name=\"");
      html.append(tname);
      html.append("\" ");
    }
    html.append("height=\"" + height + "\" ");
    html.append("width=\"" + width + "\" ");
    html.append("/>");
    return html.toString();
  }

  /**
   * The time of the last request for this session in milliseconds.
   * 
   * @return the time of the last request for this session, or 0 if unknown
   */
  public long getLastRequestTime() {
    if( lastRequestTime == null ) return 0;
    return lastRequestTime.longValue();
  }

  /**
   * @return a date object referencing the time of the last page request
   */
  public Date getLastRequestDate() {
    return new Date(getLastRequestTime());
  }

  /**
   * The last URI requested for this session.
   * 
   * @return the last URI requested for this session
   */
  public String getLastRequestUri() {
    return lastRequestUri;
  }

  /**
   * The locale that most closely matches the accepted languages for this request.
   * 
   * @return the locale that most closely matches the accepted languages
   */
  public Locale getLocale() {
    // Precedence is: the cached locale, then the visitor's stored preference, then a match of the
    // request's accepted locales against the application's supported ones, then the application
    // default. This line dereferences the visitor, so a session without a visitor cannot reach the
    // matching below.
    if( locale == null ) locale = visitor.getPreferences().getLocale();
    Locale loc = locale;

    if( loc != null ) return loc;
    Application app = getApplication();
    Collection<Locale> possibles = app.getSupportedLanguages();
    Locale matched = null;

    if( request != null ) {
      // Accepted locales are scanned in request order. For each one, every supported locale with
      // the same language is considered.
      for( Locale l : (Collection<Locale>) request.getAcceptedLocales() ) {
        for( Locale check : possibles ) {
          if( check.getLanguage().equals(l.getLanguage()) ) {
            String myctry = l.getCountry();
            String cctry = check.getCountry();

            if( myctry == null ) myctry = "";
            if( cctry == null ) cctry = "";
            // The country is compared case sensitively and the variant, below, ignoring case. A
            // full match is cached and returned at once.
            if( myctry.equals(cctry) ) {
              String mv = l.getVariant();
              String cv = check.getVariant();

              if( mv == null ) mv = "";
              if( cv == null ) cv = "";
              if( mv.equalsIgnoreCase(cv) ) {
                locale = check;
                return locale;
              }
              // A country match without a variant match is kept if nothing was chosen yet. It
              // replaces an earlier choice when the request names a variant and this supported
              // locale has none.
              if( loc == null ) {
                loc = check;
                matched = l;
              }
              else {
                if( !mv.equals("") && cv.equals("") ) {
                  loc = check;
                  matched = l;
                }
                else {
                  String c1 = loc.getCountry();
                  String c2 = matched.getCountry();

                  if( c1 == null ) c1 = "";
                  if( c2 == null ) c2 = "";
                  // If the earlier choice's country differs from the accepted locale it matched,
                  // that choice was only a language match, so this country match replaces it.
                  if( !c1.equals(c2) ) {
                    loc = check;
                    matched = l;
                  }
                }
              }
            }
            else {
              // A language-only match is taken only when no candidate exists yet, so the first one
              // found keeps priority among language-only matches.
              if( loc == null ) {
                loc = check;
                matched = l;
              }
            }
          }
        }
      }
    }
    if( loc != null ) {
      // The chosen locale is cached, so later calls skip matching even when a different request
      // becomes current.
      locale = loc;
      return loc;
    }
    locale = app.getDefaultLocale();
    return locale;
  }

  /**
   * Indicates the ISP and location based information for the remote host.
   * 
   * @return detailed information from the Geocode service about the remote host
   */
  public Location getLocation() {
    return location;
  }

  /**
   * Gets any message being handled by this session. Once retrieved, the message is removed from the session unless it
   * is somehow reset by the receiver.
   * 
   * @return select message associated with this user session
   */
  public String getMessage() {
    // The message is returned once and then cleared. A second call returns null unless setMessage
    // is called again.
    if( message != null ) {
      String msg = message;

      message = null;
      return msg;
    }
    return null;
  }

  /**
   * The page being generated in the current request.
   * 
   * @return the page being generated in the current request
   */
  public Page getPage() {
    if( request == null ) return null;
    return request.getPage();
  }

  /**
   * To assist in avoiding thread wait/lock issues, the client request is associated with a particular instance of this
   * session object. If there is no PageRequest already active for the incoming request, one is created using the
   * factory method of that class.
   * 
   * @param req
   *          the request generated by an end user
   * @param resp
   *          the response to the end user
   * @return the appropriate page request object to handle the specified request
   * @throws RequestException
   *           expected errors in generating the page request
   * @throws PersistenceException
   *           an unexpected error retrieving information for the page request
   * @throws IOException
   *           an error writing the page request error to the output stream
   */
  public PageRequest getPageRequest( HttpServletRequest req, HttpServletResponse resp ) throws RequestException,
      IOException, PersistenceException {
    logger.debug("enter - getPageRequest(HttpServletRequest,HttpServletResponse)");
    try {
      String uri = req.getRequestURI();

      if( logger.isDebugEnabled() ) logger.debug("Requesting: " + uri);
      // Locks on the requests map, the same lock complete() uses, so lookup, creation and storing
      // of a request for a URI happen as one step.
      synchronized( requests ) {
        // initialized is transient. A session restored by Java serialization comes back with false
        // and registers itself with Simplicis on its first request here.
        if( !initialized ) {
          logger.debug("Initializing session...");
          Simplicis.getInstance().addSession(this);
          logger.debug("Session initialized.");
          initialized = true;
        }
        if( requests.containsKey(uri) ) {
          logger.debug("Found existing request.");
          PageRequest preq = requests.get(uri);

          if( logger.isDebugEnabled() ) logger.debug("Found: " + preq);
          // An existing request for the same URI is reused only while it is incomplete and was
          // touched within the last 20 seconds (20,000 ms). Otherwise a new one replaces it in the
          // map.
          if( !preq.isComplete() ) {
            long diff = System.currentTimeMillis() - preq.getLastTouch();

            if( diff < (20 * 1000) ) {
              logger.debug("Returning old request.");
              return preq;
            }
          }
        }
        logger.debug("Grabbing new request.");
        PageRequest preq = PageRequest.getRequest(this, req, resp);

        // When the factory yields no request, nothing is stored and no visit is recorded.
        if( preq == null ) return null;
        logger.debug("Storing request.");
        requests.put(uri, preq);
        logger.debug("Visiting.");
        // The visit is recorded only for newly created requests, never for a reused one.
        getVisitor().visit(req, resp, preq.getPage());
        logger.debug("Done.");
        return preq;
      }
    }
    finally {
      logger.debug("exit - getPageRequest(HttpServletRequest,HttpServletResponse)");
    }
  }

  /**
   * Sets up a map that is available for storage of surrogate properties such as user ID, session tags, and other
   * information not normally included in the CMSSession object.
   * 
   * @return the data map that can be used for storing parameters specific to available surrogate elements
   */
  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * The referer associated with this session.
   * 
   * @return the referer associated with this session
   */
  public String getReferer() {
    if( referer == null ) return "";
    return referer;
  }

  public String getRefererHost() {
    String url = getReferer();

    if( url.equals("") ) return "";
    int idx = url.indexOf(":");

    // A colon at the very end is left in place rather than cutting to an empty string.
    if( idx > -1 && idx < url.length() - 1 ) url = url.substring(idx + 1);
    if( url.startsWith("//") && url.length() > 2 ) url = url.substring(2);
    idx = url.indexOf("/");
    if( idx > 0 ) {
      url = url.substring(0, idx);
      return url;
    }
    return "";

  }

  /**
   * An attempt to lookup the domain name under which the remote host is using in its request. For local networks this
   * may be blank. Under no circumstances will this generate null.
   * 
   * @return remote domain or blank string
   */
  public String getRemoteDomain() {
    // location stays null until setLastRequestUri has run, so these return "" before the first
    // recorded request.
    if( location == null ) return "";
    return location.getHostDomain();
  }

  /**
   * An attempt to lookup the hostname under which the remote host is issuing its request. For local networks this may
   * be blank. Under no circumstances will this be null.
   * 
   * @return remote hostname or blank string
   */
  public String getRemoteHost() {
    if( location == null ) return "";
    return location.getHostName();
  }

  /**
   * Retrieves the persistable incarnation of the current session.
   * 
   * @return the session associated with this object or null if no session has been saved
   * @throws PersistenceException
   *           an error occurred in retrieving the underlying session
   */
  public UserSession getSession() throws PersistenceException {
    if( session == null ) return null;
    return SessionFactory.getInstance().getSession(session.longValue());
  }

  public Simplicis getSimplicis() {
    return Simplicis.getInstance();
  }

  /**
   * This theme represents the configured theme for the page being returned. It is a combination of the theme selected
   * via dimensions and user preference.
   * 
   * @return the theme configured for this page session or the default if such a theme is not available. Returns null if
   *         no theme is configured
   * @throws PersistenceException
   *           the theme could not be retrieved from the persistence engine
   */
  public Theme getTheme() throws PersistenceException {
    // The visitor preference is consulted only while no theme id is cached. The Theme itself is
    // fetched from ThemeFactory on each call.
    if( theme == null && visitor != null ) {
      Preferences prefs = visitor.getPreferences();
      Theme t = prefs.getTheme(getApplication());

      if( t != null ) theme = new Long(t.getThemeId());

    }
    Long tid = theme;

    // Without a selected theme, the current application's default applies. With no current
    // request, that is the default application's.
    if( tid == null ) return getApplication().getDefaultTheme();
    return ThemeFactory.getInstance().getTheme(tid.longValue());
  }

  /**
   * The user-agent information associated with this user.
   * 
   * @return the user-agent meta data
   */
  public UserAgent getUserAgent() {
    return userAgent;
  }

  /**
   * The form data collected from the last form submitted to this session.
   * 
   * @return the form data collected from the last form submitted to this session
   */
  public UserForm getUserForm() {
    return userForm;
  }

  /**
   * Retrieves the most recently saved view generated as part of this session. Cannot be trusted to represent the last
   * generated view during a given page request view rendering, but it should reliably reflect the most recent saved page
   * view. The most recent saved page view will virtually always reference the current page request.
   * @throws PersistenceException an error occurred in retrieving the page view from the underlying persistence engine
   * 
   * @return the a reference to the most recently generated page view for this session
   */
  public PageView getView() throws PersistenceException {
    if( view == null ) return null;
    return SessionFactory.getInstance().getPageView(view.longValue());
  }

  /**
   * Gets the most recently saved page view ID without issuing a call to the database.
   * 
   * @return the most recently saved page view ID
   */
  public Number getViewId() {
    return view;
  }

  /**
   * The visitor meta data associated with this user.
   * 
   * @return the visitor meta data
   */
  public Visitor getVisitor() {
    return visitor;
  }

  /**
   * The application that is handling the current request.
   * 
   * @return the application handling the current request
   */
  public Application getApplication() {
    // With no current request (for example after reset()), the default application is used.
    // getLocale, getTheme and getImageTag rely on this.
    if( request == null ) return Simplicis.getInstance().getDefaultApplication();
    return request.getApplication();
  }

  /**
   * The web site that is currently being browsed by this user.
   * 
   * @return the web site currently under use
   */
  public WebSite getWebSite() {
    if( request == null ) return Simplicis.getInstance().getDefaultWebSite();
    return request.getWebSite();
  }

  /**
   * Returns all of the wizard session state information associated with the specified wizard ID.
   * 
   * @param id
   *          the ID of the wizard data to retrieve
   * @return the wizard session state data or null if no such data exists
   */
  synchronized public Map<String, Object> getWizardState( long id ) {
    if( wizards == null ) return null;
    return wizards.get(new Long(id));
  }

  /**
   * Indicates whether or not this session is active for the purpose of garbage collection.
   * 
   * @return true if the session is active
   */
  public boolean isActive() {
    if( userAgent != null && userAgent.isBot() ) return false;
    // Only setLastRequestUri advances lastRequestTime. 30 * 60000 is 1,800,000 ms.
    return (System.currentTimeMillis() - lastRequestTime.longValue()) < (30 * 60000L); // 30 minutes after activity
                                                                                       // causes a session to die
  }

  /**
   * Indicates whether or not this session has been marked as converted.
   * 
   * @return true if this session has been converted
   */
  public boolean isConverted() {
    return converted;
  }

  /**
   * Indicates whether or not there is currently a problem with validation of form data.
   * 
   * @return true if there are errors on the form data
   */
  public boolean isInError() {
    return (userForm.isInError());
  }

  public void reset() {
    // After this, getPage and getAddress return null, and getApplication and getWebSite fall back
    // to Simplicis defaults.
    this.request = null;
  }

  /**
   * Since certain pages may modify this page as needed, the most recent request should match the requests specified for
   * this object. Hence, this ensures that this session and this page request record line up.
   * 
   * @param request
   *          the page request to be associated with this session
   */
  public void setPageRequest( PageRequest request ) {
    this.request = request;
  }

  /** Set the ask to the specified page identifier */
  public void setAsk( Long pid ) {
    ask = pid;
  }

  /**
   * The argument is not read. Any call clears the form data.
   */
  public void setClear( boolean ignored ) {
    clear();
  }

  public void setException( Exception e ) {
    if( e == null ) exception = null;
    else if( e instanceof SessionException ) exception = (SessionException) e;
    else exception = new SessionException(request, e);
  }

  public void setLastRequestUri( String uri, String rem ) {
    // A geocode lookup is done for rem on every call, and location is replaced by its result
    // before the URI and time are recorded.
    location = GeocodeService.getService().getLocation(rem);
    lastRequestUri = uri;
    lastRequestTime = System.currentTimeMillis();
  }

  public void setLocale( Locale loc, boolean perm ) throws PersistenceException {
    // The locale applies to this session at once. With perm it is also stored in the visitor's
    // preferences, which then requires a visitor.
    locale = loc;
    if( perm ) {
      Preferences prefs = visitor.getPreferences();

      prefs.setLocale(loc);
    }
  }

  /**
   * Sets a message on the user session. These are values read from the URI which allow or the system to generate brief
   * messages like, "Your password was reset". The message should not be stored anywhere else. It should be retrieved once
   * (which sets the message to null) and displayed to the end-user. The model-based JSTL feed should display this
   * message only if non-null.
   * 
   * @param msg
   *          a short message to display to the end user
   */
  public void setMessage( String msg ) {
    message = msg;
  }

  public void setSession( UserSession s ) {
    // Only the id is kept. getSession loads the UserSession again on each call.
    session = s.getSessionId();
  }

  public void setTheme( Theme t, boolean perm ) throws PersistenceException {
    // Only the theme id is kept, so t must be non-null. With perm it is also stored in the
    // visitor's preferences for the current application.
    theme = new Long(t.getThemeId());
    if( perm ) {
      Preferences prefs = visitor.getPreferences();

      prefs.setTheme(getApplication(), t);
    }
  }

  public void setViewId( long viewid ) {
    if( viewid == -1 ) view = null;
    else view = viewid;
  }
}
