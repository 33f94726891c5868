/*
 * Holds a link target that is either a local page id or an external URL, depending on the
 * constructor used. isLocal reports whether an id is present, and getPage loads that page through
 * PageFactory only when it is asked for. Passing a null Long leaves both fields null.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;

/**
 * <p>
 * Represents a specialized link to a page that handles both local and remote.
 * </p>
 */
public class WebPage implements Serializable {

    private static final long serialVersionUID = 3977301040305289270L;

    private Long pageId = null;
    private String url = null;

    public WebPage(long pid) {
        pageId = new Long(pid);
    }

    public WebPage(Long pid) {
        pageId = pid;
    }

    public WebPage(String u) {
        url = u;
    }

    public Page getPage() throws PersistenceException {
        if (pageId == null) {
            return null;
        }
        return PageFactory.getInstance().getPage(pageId.longValue());
    }

    public boolean isLocal() {
        return (pageId != null);
    }

    public long getPageId() {
        if (pageId == null) {
            // Returns -1 when the target has no page id, such as an external URL.
            return -1L;
        }
        return pageId.longValue();
    }

    public String getUrl() {
        return url;
    }
}
