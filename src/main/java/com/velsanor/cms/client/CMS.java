package com.velsanor.cms.client;

import com.velsanor.campaign.GenericCampaign;
import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.WebSite;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.session.PageView;
import com.velsanor.cms.session.UserSession;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.usage.Visitor;
import com.velsanor.geocode.Location;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.util.BrowseIterator;

/**
 * State held for one client: session, locale, theme, form data, wizards and last request. It is
 * Serializable, so implementations must keep serializable state; the browse iterators below are
 * noted as possibly not serializable.
 */
public interface CMS extends Serializable {
	/**
	 * Keys carry the package prefix so they stay apart from other string keys.
	 */
	static public final String CMS = "com.velsanor.cms.cms";
	static public final String ASK = "com.velsanor.cms.ask";

	public void addToWizard(long id, Map<String,Object> data);
	public void clear();
	public void complete(PageRequest request);
	public void convert();
	/**
	 * The long it returns is the id that addToWizard and getWizardState take.
	 */
	public long createWizard(Map<String,Object> catalog);
	public WebAddress getAddress();
	public Application getApplication();
	public Page getAsk() throws PersistenceException;
	/**
	 * Returns a raw BrowseIterator, unlike the typed overloads that take a collection.
	 */
	public BrowseIterator getBrowseList(long beanId);
    /**
     * Provides a browse iterator for a result of data.
     * @param data regular (unsorted) data
     * @return a browse iterator (that may not be serializable)
     */
	public BrowseIterator<Object> getBrowseList(Collection<Object> data);
    /**
     * Provides a browse iterator for a result of data.
     * @param data regular (unsorted) data
     * @param pageSize the number of items per page
     * @return a browse iterator (that may not be serializable)
     */
	public BrowseIterator<Object> getBrowseList(Collection<Object> data, int pageSize);
    /**
     * Provides a browse iterator for a result of data.
     * @param data regular (unsorted) data
     * @param cmp the comparator used to provide this data
     * @return a browse iterator (that may not be serializable)
     */
	public BrowseIterator<Object> getBrowseList(Collection<Object> data, Comparator cmp);
    /**
     * Provides a browse iterator for a result of data.
     * @param data regular (unsorted) data
     * @param cmp the comparator used to provide this data
     * @param pageSize the number of items per page
     * @return a browse iterator (that may not be serializable)
     */
	public BrowseIterator<Object> getBrowseList(Collection<Object> data, int pageSize, Comparator cmp);
    /**
     * Allows advertising campaigns to be tied into session state
     * @return any campaign associated with landing on the web site
     */
    public GenericCampaign getCampaign(); 
    /**
     * Allows you to retrieve any exception that was thrown as a result of last submitting a form
     * @return a Java exception of some type describing an error arising during form submission
     */
    public Exception getException();
	public Map<String,Object> getFormData();
	public Map<String,Exception> getFormErrors();
	public String getImageTag(Media media);
	public String getImageTag(Media media, String alt);
	public String getImageTag(Media media, String alt, String themeName);
	public String getImageTag(Media media, String alt, String themeName, int width, int height);
	/**
	 * These two overloads share their first five parameters; the one sizes the image to fit a width
	 * and height, the other scales it by a percentage.
	 */
	public String getImageTag(Media media, String alt, String id, String cls, String themeName, int width, int height);
	public String getImageTag(Media media, String alt, String id, String cls, String themeName, int scale);
	public long getLastRequestTime();
	public Date getLastRequestDate();
	public String getLastRequestUri();
	public Locale getLocale();
	public Location getLocation();
	public Page getPage();
    public Map<String,Object> getProperties();
	public String getReferer();
	public String getRefererHost();
	public String getRemoteDomain();
	public String getRemoteHost();
	public UserSession getSession() throws PersistenceException;
	public PageView getView() throws PersistenceException;

	/**
	 * The view id is read as a Number but set as a long. getView resolves it and can throw
	 * PersistenceException.
	 */
	public Number getViewId();
	public Simplicis getSimplicis();
	public Theme getTheme() throws PersistenceException;

	public UserAgent getUserAgent();
    public UserForm getUserForm();
	public Visitor getVisitor();
	public WebSite getWebSite();
	public Map<String,Object> getWizardState(long id);
	public boolean isActive();
	
	public boolean isConverted();
	public boolean isInError();
	/**
	 * Takes a boxed Long, so null can be passed, unlike the primitive ids elsewhere.
	 */
	public void setAsk(Long resourceId);
	public void setException(Exception e);
	public void setLastRequestUri(String uri, String remoteHost);
	/**
	 * Unlike the other setters, this and setTheme throw PersistenceException, since the persist
	 * flag can ask for the choice to be stored.
	 */
	public void setLocale(Locale locale, boolean persist) throws PersistenceException;
	
	public void setSession(UserSession session);
	public void setTheme(Theme theme, boolean persist) throws PersistenceException;
	public void setClear(boolean clear);
	public void setMessage(String msg);
	public void setViewId(long viewId);
}
