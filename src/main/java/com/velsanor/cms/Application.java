/*
 * Models one managed web site as a set of persisted attributes, and resolves stored ids and class
 * names into pages, media, address records and security factories through ApplicationFactory,
 * PageFactory, MediaFactory, AttributeDAO and the Simplicis singleton. Properties, virtual
 * addresses, supported languages, SSL use and the access-control factory are loaded lazily into
 * transient fields on first use. invalidate() drops the properties and address caches so the next
 * call reloads them. The getUrl variants decide whether a link must be secure from the page being
 * rendered, then call getBaseUrl, which picks a scheme and host from the main and virtual
 * addresses and adds any non-default port. Equality and hashing use the application id, while
 * ordering is by name and then by id.
 */
package com.velsanor.cms;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;
import com.velsanor.license.License;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.util.Translator;

/**
 * The instance class that represents the site to be operated upon by the content management system.
 */
public class Application implements Serializable, Resource, WebSite, Comparable<Application> {
    /**
     * Attribute keys that name this site's fields. Within this class only LICENSE_KEY and
     * TIMESTAMP are used, as keys in the state map passed to update.
     */
    public static final String ACCESS_CONTROL      = "accessControl";
    public static final String APPLICATION_ID      = "applicationId";
    public static final String AUTHENTICATION      = "authentication";
    public static final String BUILD_VERSION       = "buildVersion";
    public static final String DESCRIPTION         = "description";
    public static final String GROUPS              = "groups";
    public static final String LARGE_ICON          = "largeIcon";
    public static final String LAST_MODIFIED       = "lastModified";
    public static final String LICENSE_KEY         = "licenseKey";
    public static final String LOGIN_PAGE          = "loginPage";
    public static final String INDEX_CONTENT       = "indexContent";
    public static final String MAIN_ADDRESS        = "mainAddress";
    public static final String MAJOR_VERSION       = "majorVersion";
    public static final String MEDIUM_ICON         = "mediumIcon";
    public static final String MINOR_VERSION       = "minorVersion";
    public static final String NAME                = "name";
    public static final String PASSWORD_PAGE       = "passwordPage";
    public static final String PORT                = "port";
    public static final String PROPERTIES          = "properties";
    public static final String SMALL_ICON          = "smallIcon";
    public static final String SSL_PORT            = "sslPort";
    public static final String SUBMINOR_VERSION    = "subminorVersion";
    public static final String TIMESTAMP           = "timestamp";
    public static final String TITLE               = "title";
    public static final String TRACKING            = "tracking";
    public static final String VENDOR              = "vendor";
    
    private static final long serialVersionUID = 2626208779859326869L;
	
	/**
	 * Holds the fully qualified class name of the AccessControlFactory implementation;
	 * authentication below does the same for the AuthenticationFactory.
	 */
	private String accessControl          = null;
    private String authentication         = null;
    private Number applicationId          = null;
    private String buildVersion           = null;
    private Translator<String> description     = null;
    private Boolean indexContent          = null;
    /**
     * The icon, page and vendor fields hold database ids rather than objects; the getters resolve
     * them through the matching factory on each call.
     */
    private Number largeIcon              = null;
    private Number lastModified           = null;
    private String licenseKey             = null;
    private Number loginPage              = null;
    /**
     * A key that ApplicationFactory.getAddress resolves into the main WebAddress record;
     * getAddress returns this raw key, not the resolved record.
     */
    private String mainAddress            = null;
    private String majorVersion           = null;
    private Number mediumIcon             = null;
    private String minorVersion           = null;
    private String name                   = null;
    private Number passwordPage           = null;
    private Number port                   = null;
    private Number smallIcon              = null;
    private Number sslPort                = null;
    private String subminorVersion        = null;
    private Translator<String> title           = null;
    private Boolean tracking              = null;
    private Number vendor                 = null;

	public void addGroup(Group group) throws PersistenceException {
	    ApplicationFactory.getInstance().addGroup(this, group);
	}
	
    /**
     * Orders by name, then by numeric application id, so two sites sharing a name still get a
     * stable order. A null argument sorts before this site.
     */
    public int compareTo(Application app) {
        if( app == null ) {
            return 1;
        }
        if( app == this ) {
            return 0;
        }
        int x = name.compareTo(app.name);
        
        if( x != 0 ) {
            return x;
        }
        
        return new Long(getApplicationId()).compareTo(new Long(app.getApplicationId()));
    }
    
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Compares class names, not Class objects, so copies of the class loaded by different
        // class loaders still compare by id.
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        Application other = (Application)ob; 
        
        return (getApplicationId() == other.getApplicationId());
    }
    
    /**
     * Transient, so after deserialization it is null and is instantiated again on the next call.
     */
    private transient AccessControlFactory acFactory = null;
	
	/**
	 * Creates the factory by reflection from the stored class name through its no-argument
	 * constructor. If loading or construction fails, the trace is printed and null is returned;
	 * acFactory then stays null, so the next call tries again.
	 */
	public AccessControlFactory getAccessControl() {
		if( acFactory == null ) {
		    try {
		        acFactory = (AccessControlFactory)Class.forName(accessControl).newInstance();
            }
		    catch( Exception e ) {
		        e.printStackTrace();
            }
		}
		return acFactory;
	}

    public String getAddress() {
        return mainAddress;
    }
    
    public Collection<? extends Group> getAdmins() throws PersistenceException {
    	return ApplicationFactory.getInstance().getAdminGroups(this);
	}
	
	public Application getApplication() {
		return this;
	}
	
	public long getApplicationId() {
		return applicationId.longValue();
	}
	
	/**
	 * Static, so it is shared by every Application in the JVM. Whichever site calls
	 * getAuthentication first decides the implementation that all sites get back.
	 */
	private static AuthenticationFactory authFactory = null;
	
	public AuthenticationFactory getAuthentication() {
		if( authFactory == null ) {
		    try {
		        authFactory = (AuthenticationFactory)Class.forName(authentication).newInstance();
            }
		    catch( Exception e ) {
		        e.printStackTrace();
            }
		}
		return authFactory;
	}
	
	public String getBaseUrl() {
	    return getBaseUrl(false, null);
	}
	
	public String getBaseUrl(boolean useSsl) {
	    return getBaseUrl(useSsl, null);
	}
	
	/**
	 * Picks the address to link to. A null addr means the main address. Any other addr is replaced
	 * by the equal virtual address, which must also use SSL when useSsl is set; if none matches,
	 * the main address is used.
	 */
	public String getBaseUrl(boolean useSsl, WebAddress addr) {
	    WebAddress main = getMainAddress();
	    String url = null;
	    
	    if( addr == null ) {
	        addr = main;
	    }
	    else if( !addr.equals(main) ) {
	        WebAddress defAddr = main;
	        
	        for( WebAddress virtual : getVirtualAddresses() ) {
	            if( addr.equals(virtual) ) {
	                if( useSsl ) {
	                    if( virtual.isUsingSsl() ) {
	                        defAddr = virtual;
	                        break;
	                    }
	                }
	                else {
	                    defAddr = virtual;
	                    break;
	                }
	            }
	        }
	        addr = defAddr;
	    }
        // When SSL is wanted but the chosen address lacks it, the main address is tried first,
        // then the virtual addresses. The loop has no break, so the last SSL-capable virtual
        // address wins.
        if( useSsl ) {
            if( addr.isUsingSsl() ) {
                url = "https://" + addr.getAddress();
            }
            else if( main.isUsingSsl() ) {
                addr = main;
                url = "https://" + main.getAddress();
            }
            else {
                for( WebAddress virtual : getVirtualAddresses() ) {
                    if( virtual.isUsingSsl() ) {
                        addr = virtual;
                        url = "https://" + virtual.getAddress();
                    }
                }
            }
        }
        // Plain http is used when SSL was not requested or no address supports it.
        if( url == null ) {
            url = "http://" + addr.getAddress();
        }
        if( url.startsWith("https") && sslPort.intValue() != 443 ) {
            url = (url + ":" + sslPort);
        }
        else if( !url.startsWith("https") && port.intValue() != 80 ) {
            url = (url +  ":" + port);
        }
        return url;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	/**
	 * The console is the main address's home page.
	 */
	public Page getConsole() throws PersistenceException {
	    return getHomePage();
	}
	
	public String getContentDirectory() {
		return Simplicis.getInstance().getContentDirectory();
	}
	
	/**
	 * Prefers the cookie domain configured on the main address and falls back to its plain domain
	 * when that is null.
	 */
	public String getCookieDomain() {
        WebAddress main = getMainAddress();
        String domain = main.getCookieDomain();
        
        if( domain == null ) {
            domain = main.getDomain();
        }
        return domain;
	}

	/**
     * The default locale specifies which language to use, for instance, when constructing an 
     * index record for a content item. If documents are being indexed in multiple languages, 
     * the locale is helpful in determining how to analyze the indexed content.
     * @return the default locale for this site on the current domain
	 */
	public Locale getDefaultLocale() {
	    return getMainAddress().getLocale();
	}
	
	public Theme getDefaultTheme() throws PersistenceException {
	    return getMainAddress().getTheme();
	}
	
	public Translator<String> getDescription() {
		return description;
	}

	public String getDomain() {
        return getMainAddress().getDomain();
    }
	
	/**
	 * Error pages are site properties keyed by status code; for example, code 404 reads
	 * "error.page.404". The value is cast to Page, and a missing property yields null.
	 */
	public Page getErrorPage(int code) throws PersistenceException {
	    return (Page)getProperty("error.page." + code);
	}
	
	public Collection<? extends Group> getGroups() throws PersistenceException {
		return ApplicationFactory.getInstance().getGroups(this);
	}

	public Page getHomePage() throws PersistenceException {
	    return getMainAddress().getHomePage();
	}
	
	/**
	 * Returns null without a lookup when no icon id is stored; the medium and small icon getters
	 * follow the same rule.
	 */
	public Media getLargeIcon() throws PersistenceException {
		if( largeIcon == null ) {
			return null;
		}
		return MediaFactory.getInstance().getMedia(largeIcon.longValue());
	}

	public long getLastModified() {
		return lastModified.longValue();
	}
	
	/**
	 * lastModified is treated as milliseconds since the epoch, which is what the Date constructor
	 * expects.
	 */
	public Date getLastModifiedDate() {
	    return new Date(lastModified.longValue());
	}
	
	public License getLicense() {
	    return Simplicis.getInstance().getLicense();
	}

	public String getLicenseKey() {
	    return licenseKey;
	}
	
	public Page getLoginPage() throws PersistenceException {
		if( loginPage == null ) {
			return null;
		}
		return PageFactory.getInstance().getPage(loginPage.longValue());
	}
	
    /**
     * Resolves the stored address key on every call and is not cached. A PersistenceException
     * becomes an unchecked RuntimeException carrying only the message, so callers such as
     * getDomain and getDefaultLocale declare no checked exception.
     */
    public WebAddress getMainAddress() {
        try {
            return ApplicationFactory.getInstance().getAddress(mainAddress);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
	
	public String getMajorVersion() {
		return majorVersion;
	}

	public Media getMediumIcon() throws PersistenceException {
		if( mediumIcon == null ) {
			return null;
		}
		return MediaFactory.getInstance().getMedia(mediumIcon.longValue());
	}
	
	/**
	 * Collects the MIME type of every page template. The TreeSet removes duplicates and returns
	 * them in natural order.
	 */
	public Collection<MimeType> getMimeTypes() throws PersistenceException {
	    TreeSet<MimeType> types = new TreeSet<MimeType>();
	    
	    for( Template template : TemplateFactory.getInstance().getTemplates(Template.TemplateType.PAGE) ) {
	        MimeType mt = template.getMimeType();
	        
	        if( !types.contains(mt) ) {
	            types.add(mt);
	        }
	    }
	    return types;
	}

	public String getMinorVersion() {
	    return minorVersion;
	}
	
	public String getName() {
		return name;
	}
	
	public Collection<? extends Group> getNotifications() throws PersistenceException {
	    return ApplicationFactory.getInstance().getNotificationGroups(this);
	}
	
	public String getPageDirectory() {
		// Each site gets a subdirectory named by its id under the shared page directory; for
		// example, id 7 gives "<pageDirectory>/7".
		return Simplicis.getInstance().getPageDirectory() + "/" + applicationId;
	}
	
	public Page getPasswordPage() throws PersistenceException {
		if( passwordPage == null ) {
			return null;
		}
		return PageFactory.getInstance().getPage(passwordPage.longValue());
	}
	
	public int getPort() {
		return port.intValue();
	}
	
    /**
     * Builds the union of members across all of this site's groups. Order follows first
     * appearance, and a principal that belongs to several groups is listed once, judged by equals.
     */
    public Collection<? extends Principal> getPrincipals() throws PersistenceException {
        ArrayList<Principal> list = new ArrayList<Principal>();
        
        for( Group group : getGroups() ) {
            for( Principal p : group.getMembers() ) {
                if( !list.contains(p) ) {
                    list.add(p);
                }
            }
        }
        return list;
    }
    
    /**
     * Returns null instead of failing when the property map could not be loaded.
     */
    public Object getProperty(String nom) {
        AttributeMap props = getProperties();
        
        return (props == null ? null : props.get(nom));
    }
	
    private transient AttributeMap properties = null;
    
	/**
	 * Loads the attribute map once, keyed by this class and the id string. On a
	 * PersistenceException the trace is printed and null is returned, and loading is retried on
	 * the next call. invalidate() clears the cache.
	 */
	public AttributeMap getProperties() {
	    if( properties == null ) {
	        try {
	            properties = AttributeDAO.getInstance().loadAttributes(getClass(), applicationId.toString());
	        }
	        catch( PersistenceException e ) {
	            e.printStackTrace();
	        }            
	    }
	    return properties;
	}
	
	/**
	 * Unlike getProperties, the type map is read from the store on every call.
	 */
	public DataTypeMap getPropertyTypes() throws PersistenceException {
	    return AttributeDAO.getInstance().loadTypes(getClass(), applicationId.toString());
	}
	
	public Application getResourceApplication() {
	    return this;
	}
	
	public String getResourceClass() {
	    return getClass().getName();
	}
	
	public String getResourceId() {
	    return applicationId.toString();
	}
	
	/**
	 * A site has no parent resource; it is the top of the resource hierarchy.
	 */
	public Resource getResourceParent() {
	    return null;
	}

	public String getRoot() { 
		return Simplicis.getInstance().getDocumentRoot();
	}
	
	public Media getSmallIcon() throws PersistenceException {
		if( smallIcon == null ) {
			return null;
		}
		return MediaFactory.getInstance().getMedia(smallIcon.longValue());
	}
	
	public int getSslPort() {
		return sslPort.intValue();
	}
	
	public String getSubminorVersion() {
	    return subminorVersion;
	}
	private transient Collection<Locale> supportedLanguages = null;
	
	/**
     * The supported languages list reflects which languages are supported by virtual web addresses
     * served by this web site. Be aware that the list returned by this method does NOT represent 
     * all possible languages supported by the site. Some resources are language agnostic and will
     * work in multiple languages or display with no help within the site interface. Rather, these
     * languages are included to support browsers choosing how to localize the content on the site.
     * @return the list of languages supported by this web site
     */
    public Collection<Locale> getSupportedLanguages() {
        // The default locale always comes first. Each distinct locale of a virtual address follows
        // in iteration order. The list is built once per instance; invalidate() does not clear it.
        if( supportedLanguages == null ) {
            Locale loc = getDefaultLocale();
            ArrayList<Locale> langs = new ArrayList<Locale>();
            
            langs.add(loc);
            for( WebAddress addr : getVirtualAddresses() ) {
                loc = addr.getLocale();
                if( !langs.contains(loc) ) {
                    langs.add(loc);
                }
            }
            supportedLanguages = langs;
        }
        return supportedLanguages;
    }
	
	public Translator<String> getTitle() {
		return title;
	}
	
	public String getUrl() throws PersistenceException {
		return getConsole().getRemoteUrl();
	}
	
	/**
	 * A link is secure only when the page being rendered is encrypted. With no CMS context the
	 * link is built for the main address over plain http.
	 */
	public String getUrl(CMS cms, String local) {
        boolean secure;
        
        if( cms == null ) {
            secure = false;
        }
        else {
            Page p = cms.getPage();
            
            if( p == null ) {
                secure = false;
            }
            else {
                secure = p.isEncrypted();
            }
        }
        return getBaseUrl(secure, cms == null ? null : cms.getAddress()) + local;
	}
	
	public String getUrl(CMS cms, Linkable target) {
		boolean secure;
		
		// With no CMS context, secure is set equal to the target's own encryption. getUrl(boolean,
		// ...) then returns the target's local URL unchanged.
		if( cms != null ) {
			Page p = cms.getPage();
			
			if( p == null ) {
				secure = false;
			}
			else {
				secure = p.isEncrypted();
			}
		}
		else {
			secure = target.isEncrypted();
		}
		return getUrl(secure, cms == null ? null : cms.getAddress(), target);
	}
    
	/**
	 * Returns the bare local URL when the current security already matches the target's, since a
	 * relative link keeps the scheme. For example, if secure is false and an encrypted Page is the
	 * target, the result is the https base plus the local URL.
	 */
	public String getUrl(boolean secure, WebAddress addr, Linkable target) {
	    String url = target.getLocalUrl();
		
		if( secure == target.isEncrypted() ) {
			return url;
		}
		// From a secure page, media, stylesheets and pages with a developer layout stay relative
		// and are fetched over the current https connection. If the layout lookup fails, the trace
		// is printed and an absolute URL is built.
		if( secure ) {
		    if( target instanceof Media ) {
                return url;
            }
            else if( target instanceof Page ) {
                Page p = (Page)target;
                
                try {
                    if( p.getLayout().isForDevelopers() ) {
                        return url;
                    }
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                }
            }
            else if( target instanceof Stylesheet ) {
                return url;
            }
		}
        // Content, templates and content types are always linked relatively, whatever their
        // encryption.
        if( target instanceof Content ) {
            return url;
        }
        else if( target instanceof Template ) {
            return url;
        }
        else if( target instanceof ContentType ) {
            return url;
        }
        String base = getBaseUrl(target.isEncrypted(), addr);
		
		return base + url;
	}
	
    /**
     * The "userGuides" property holds the id of a media group. An empty list is returned when that
     * property is absent or the group cannot be found.
     */
    public Collection<Media> getUserGuides() throws PersistenceException {
        Number mgid = (Number)getProperty("userGuides");
        
        if( mgid == null ) {
            return new ArrayList<Media>();
        }
        MediaGroup mg = MediaFactory.getInstance().getMediaGroup(mgid.longValue());
        
        if( mg != null ) {
            return MediaFactory.getInstance().getMediaAssets(mg);
        }
        
        return new ArrayList<Media>();
    }
	
	public int getVendor() {
	    return vendor.intValue();
	}

	public int getVendorPrefix() {
		return Simplicis.getInstance().getVendorPrefix();
	}

	/**
	 * Builds a dotted version string. With every part null it gives "1.0". Major "2", minor null
	 * and build "45" give "2.0 (build 45)". A non-numeric major such as "beta" with no minor gives
	 * just "beta", because the ".0" is only added when the major parses as an integer.
	 */
	public String getVersion() {
	    StringBuffer version = new StringBuffer();
	    
	    if( majorVersion == null ) {
	        version.append("1");
	    }
	    else {
	        version.append(majorVersion);
	    }
		if( minorVersion == null ) {
		    if( majorVersion == null ) {
                version.append(".0");
		    }
		    else {
		        try {
		            Integer v = Integer.valueOf(majorVersion);
		            
		            version.append(".");
		            version.append("0");
		        }
		        catch( NumberFormatException ignore ) {}
		    }
		}
		else {
            version.append(".");
            version.append(minorVersion);		    
		}
		if( subminorVersion != null ) {
		    version.append(".");
		    version.append(subminorVersion);
        }
		if( buildVersion != null ) {
		    version.append(" (build ");
		    version.append(buildVersion);
		    version.append(")");
		}
		return version.toString();
	}
	
	public WebAddress getVirtualAddress(String addr) {
	    for( WebAddress virtual : getVirtualAddresses() ) {
	        // Matching ignores case. A null argument matches nothing and returns null.
	        if( virtual.getAddress().equalsIgnoreCase(addr) ) {
	            return virtual;
	        }
	    }
	    return null;
	}
	
	private transient Collection<WebAddress> virtualAddresses = null;
	
	/**
	 * Loads the address list once and reuses it until invalidate() clears it. A load failure is
	 * rethrown as a RuntimeException rather than cached.
	 */
	public Collection<WebAddress> getVirtualAddresses() {
	    if( virtualAddresses == null ) {
	        try {
                virtualAddresses = ApplicationFactory.getInstance().getAddresses(this);
            }
	        catch( PersistenceException e ) {
                e.printStackTrace();
                throw new RuntimeException("An error occurred loading the virtual addresses, see above trace.");
            }
	    }
	    return virtualAddresses;
	}
	
    public WebSite getWebSite() throws PersistenceException {
        return this;
    }
    
    public long getWebSiteId() {
        return getApplicationId();
    }
    
    private transient int hashCode = -1;
    
    /**
     * Caches the hash of the id, using -1 to mean not yet computed. It hashes the same id that
     * equals compares, so equal sites hash alike.
     */
    public int hashCode() {
        if( hashCode == -1 ) {
            hashCode = new Long(getApplicationId()).hashCode();
        }
        return hashCode;
    }
     
    private transient long nextSync = -1L;
    
	/**
	 * Marks the cache valid for the next 3000 ms, so isValidForCache returns true during that
	 * window. Clearing properties and virtualAddresses forces both to be reloaded on next use.
	 */
	public void invalidate() {
	    nextSync = (System.currentTimeMillis() + 3000L);
		properties = null;
		virtualAddresses = null;
	}
    
    public boolean isAdmin(Group g) throws PersistenceException {
        if( g == null ) {
            return false;
        }
        for( Group group : getAdmins() ) {
            // Compares group ids with equals instead of comparing the Group objects.
            if( group.getGroupId().equals(g.getGroupId()) ) {
                return true;
            }
        }
        return false;
    }
	
	public boolean isExportable() {
		return true;
	}
	
    public boolean isIndexContent() {
        return (indexContent != null && indexContent);
    }
	
    /**
     * A property for the specific content class overrides the site-wide one. For example, for
     * class a.B the key "requireApprovals.a.B" is read first, then "requireApprovals". If both are
     * absent the result is false.
     */
    public boolean isRequiringApprovals(Class<? extends ManagedContent> managedContent) {
        Boolean b = null;
        
        if( managedContent != null ) {
            b = (Boolean)getProperty("requireApprovals." + managedContent.getName());
        }
        if( b == null ) {
            b = (Boolean)getProperty("requireApprovals");
        }
        return (b != null && b);
    }
    
    public boolean isSupportedGroup(Group g) throws PersistenceException {
        return getGroups().contains(g);
    }
    
	public boolean isTracking() {
		return (tracking != null && tracking);
	}
	
	public boolean isValidForCache() {
	    if( nextSync == -1L ) {
	        nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
	    }
		return System.currentTimeMillis() < nextSync;
	}
	
	private transient Boolean usingSsl = null;
	
    /**
     * True when the main address or any virtual address uses SSL. The result is computed once per
     * instance and is not reset by invalidate().
     */
    public boolean isUsingSsl() {
        if( usingSsl == null ) {
            usingSsl = false;
            if( getMainAddress().isUsingSsl() ) {
                usingSsl = true;
            }
            if( !usingSsl ) {
                for( WebAddress addr : getVirtualAddresses() ) {
                    if( addr.isUsingSsl() ) {
                        usingSsl = true;
                        break;
                    }
                }
            }
        }
        return usingSsl;
    }
	
    /**
     * Supported addresses are those found among the virtual addresses, matched without regard to
     * case.
     */
    public boolean supports(String addr) {
        return (getVirtualAddress(addr) != null);
    }
    
	/**
	 * Persists the changed state through the factory. When this site has the Simplicis id, the
	 * Simplicis singleton's own cache is invalidated as well.
	 */
	public void update(Transaction xaction, Principal agent, Map<String, Object> state) throws PersistenceException {
		ApplicationFactory.getInstance().update(xaction, agent, this, state);
        if( this.getApplicationId() == Simplicis.SIMPLICIS_ID) {
        	Simplicis.getInstance().invalidate();
        }
	}
	
	/**
	 * Sends the new key together with the current lastModified under TIMESTAMP. The in-memory key
	 * is only replaced after update returns without throwing, so a failed update leaves the old
	 * key in place.
	 */
	public void setLicenseKey(Transaction xaction, Principal agent, String key) throws PersistenceException {
	    Map<String,Object> state = new HashMap<String,Object>();
	    
	    state.put(LICENSE_KEY, key);
	    state.put(TIMESTAMP, lastModified);
	    update(xaction, agent, state);
	    licenseKey = key;
	}

	public String toString() {
		return name;
	}
}
