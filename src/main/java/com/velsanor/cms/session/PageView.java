/*
 * Holds one recorded page view as raw numeric ids and view time parts, resolving the application,
 * page and session through their factories on demand. Views order by session, then view time, then
 * view id, while equality and hash code rest on the view id alone. Query parameters are loaded
 * from SessionFactory once and kept in a transient map. Cache validity follows the shared database
 * refresh time unless invalidate shortens it.
 */
package com.velsanor.cms.session;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.auth.Principal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

public class PageView implements Serializable, CachedItem, Comparable<PageView> {
    static private final long serialVersionUID = 6302624706285425314L;

    /**
     * String keys equal to the field names below.
     */
    public static final String APPLICATION = "application";
    public static final String NAME = "name";
    public static final String PAGE = "page";
    public static final String SESSION = "session";
    public static final String VIEW_DATE = "viewDate";
    public static final String VIEW_DAY_OF_WEEK = "viewDayOfWeek";
    public static final String VIEW_HOUR = "viewHour";
    public static final String VIEW_ID = "viewId";
    public static final String VIEW_MINUTE = "viewMinute";
    public static final String VIEW_MONTH = "viewMonth";
    public static final String VIEW_YEAR = "viewYear";
    public static final String VIEWED = "viewed";

    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    private Number application = null;
    private String name = null;
    private Number page = null;
    private Number session = null;
    private Number viewDate = null;
    private Number viewDayOfWeek = null;
    private Number viewHour = null;
    private Number viewId = null;
    private Number viewMinute = null;
    private Number viewMonth = null;
    private Number viewYear = null;
    private Number viewed = null;

    /**
     * Sorts by session first using UserSession ordering; if either session lookup fails, the raw
     * session ids are compared instead. Ties break on viewed and then on viewId, so two views with
     * different ids never compare equal.
     */
    public int compareTo(PageView other) {
        int x;

        try {
            x = getSession().compareTo(other.getSession());
        }
        catch( PersistenceException e ) {
            x = new Long(session.longValue()).compareTo(other.session.longValue());
        }
        if( x == 0 ) {
            x  = new Long(viewed.longValue()).compareTo(other.viewed.longValue());
            if( x == 0 ) {
                if( equals(other) ) {
                    return 0;
                }
                x = new Long(viewId.longValue()).compareTo(other.viewId.longValue());
            }
        }
        return x;
    }

    @Override
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Compares class names instead of using instanceof, so an object of a subclass is never
        // equal to a plain PageView.
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        PageView other = (PageView)ob;

        // Identity is the view id alone; every other field is ignored.
        return (other.getViewId()==getViewId());
    }

    public Application getApplication() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    public String getName() {
        return name;
    }

    public Page getPage() throws PersistenceException {
        return PageFactory.getInstance().getPage(page.longValue());
    }

    public long getPageId() {
        return page.longValue();
    }

    /**
     * Filled lazily; transient, so a deserialized copy starts null and reloads on first use.
     */
    private transient Map<String,String> queryParams = null;

    /**
     * Each PageViewQuery becomes one key to value entry, and when two share a key the one iterated
     * later wins. The same map instance is returned on every later call.
     */
    public Map<String,String> getQueryParameters() throws PersistenceException {
        if( queryParams == null ) {
            Collection<PageViewQuery> params = SessionFactory.getInstance().getQueryParameters(this);
            Map<String,String> tmp = new HashMap<String,String>();

            for( PageViewQuery q : params ) {
                tmp.put(q.getKey(), q.getValue());
            }
            queryParams = tmp;
        }
        return queryParams;
    }

    public UserSession getSession() throws PersistenceException {
        return SessionFactory.getInstance().getSession(session.longValue());
    }

    public int getViewDate() {
        return viewDate.intValue();
    }

    public int getViewDayOfWeek() {
        return viewDayOfWeek.intValue();
    }

    public int getViewHour() {
        return viewHour.intValue();
    }

    public long getViewId() {
        return viewId.longValue();
    }

    public int getViewMinute() {
        return viewMinute.intValue();
    }

    public int getViewMonth() {
        return viewMonth.intValue();
    }

    public int getViewYear() {
        return viewYear.intValue();
    }

    public long getViewed() {
        return viewed.longValue();
    }

    /**
     * Treats viewed as milliseconds since the epoch, as Date requires.
     */
    public Date getViewedDate() {
        return new Date(getViewed());
    }

    /**
     * Gives the user id only for a registered principal; a missing or unregistered principal, or a
     * failed session lookup, gives null, the last after printing its stack trace.
     */
    public String getVisitor() {
        try {
            Principal p = getSession().getPrincipal();

            if( p == null || !p.isRegistered() ) {
                return null;
            }
            return p.getUserId();
        }
        catch( PersistenceException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * -1 marks not yet computed; it matches equals since both use only the view id. For viewId 42,
     * Long.hashCode gives 42.
     */
    private transient int hashCode = -1;

    @Override
    public int hashCode() {
        if( hashCode == -1 ) {
            hashCode = new Long(getViewId()).hashCode();
        }
        return hashCode;
    }

    private transient long nextSync = -1L;

    /**
     * Shortens cache life to three seconds from now: called at 10,000 ms, nextSync becomes 13,000
     * and isValidForCache turns false after that.
     */
    public void invalidate() {
        nextSync = System.currentTimeMillis() + (3 * 1000L);
    }

    /**
     * On first use takes the shared next database refresh time, unless invalidate already set a
     * value; the view stays cacheable until that instant passes.
     */
    public boolean isValidForCache() {
        if (nextSync == -1L) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }
}
