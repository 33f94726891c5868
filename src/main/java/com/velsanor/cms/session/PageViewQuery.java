/*
 * Holds one query parameter, a key and value pair, recorded for a page view; the view is kept as a
 * numeric id and resolved through SessionFactory on request. PageView.getQueryParameters gathers
 * these into its map.
 */
package com.velsanor.cms.session;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;

public class PageViewQuery implements CachedItem,Serializable {
    static private final long serialVersionUID = -6070604875339658145L;

    private String     key;
    private Number     pageView;
    private Number     queryParamId;
    private String     value;

    public String getKey() {
        return key;
    }

    public PageView getPageView() throws PersistenceException {
        return SessionFactory.getInstance().getPageView(pageView.longValue());
    }

    public long getQueryParamId() {
        return queryParamId.longValue();
    }

    public String getValue() {
        return value;
    }

    private transient long nextSync = -1L;

    /**
     * Reads the next database refresh time once on the first call; the item stays valid until the
     * clock passes it.
     */
    public boolean isValidForCache() {
        if (nextSync == -1L) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (nextSync > System.currentTimeMillis());
    }
}
