/*
 * Holds one page view made by a bot, stored as numeric ids, bot and user agent strings, and
 * separate view time parts. The application and page are fetched from their factories by id on
 * each call, not kept here. Cache validity is tied to the shared next database refresh time, read
 * once on the first check.
 */
package com.velsanor.cms.session;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

public class BotView implements CachedItem, Serializable {
    static private final long serialVersionUID = 6927507677288807794L;

    /**
     * String keys equal to the names of the fields below.
     */
    public static final String APPLICATION = "application";
    public static final String BOT = "bot";
    public static final String BOT_VIEW_ID = "botViewId";
    public static final String PAGE = "page";
    public static final String USER_AGENT = "userAgent";
    public static final String VIEW_DATE = "viewDate";
    public static final String VIEW_DAY_OF_WEEK = "viewDayOfWeek";
    public static final String VIEW_HOUR = "viewHour";
    public static final String VIEW_MINUTE = "viewMinute";
    public static final String VIEW_MONTH = "viewMonth";
    public static final String VIEW_YEAR = "viewYear";
    public static final String VIEWED = "viewed";

    /**
     * Every field starts null and each getter unboxes it, so a getter called while its field is
     * still null throws NullPointerException.
     */
    private Number application = null;
    private String bot = null;
    private Number botViewId = null;
    private Number page = null;
    private String userAgent = null;
    private Number viewDate = null;
    private Number viewDayOfWeek = null;
    private Number viewHour = null;
    private Number viewMinute = null;
    private Number viewMonth = null;
    private Number viewYear = null;
    private Number viewed = null;

    /**
     * Looks up the application by its stored id on every call; nothing is cached in this object.
     */
    public Application getApplication() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }

    public String getBot() {
        return bot;
    }

    public long getBotViewId() {
        return botViewId.longValue();
    }

    public Page getPage() throws PersistenceException {
        return PageFactory.getInstance().getPage(page.longValue());
    }

    public String getUserAgent() {
        return userAgent;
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
     * Transient; -1 means the refresh time has not been read yet.
     */
    private transient long nextSync = -1L;

    /**
     * Fetches the next database refresh time only on the first call and keeps it; the item stays
     * valid until the clock passes that instant, and nothing in this class moves it later.
     */
    public boolean isValidForCache() {
        if (nextSync == -1L) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }
}
