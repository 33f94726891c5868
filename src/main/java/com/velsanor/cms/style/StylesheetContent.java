package com.velsanor.cms.style;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.util.CachedItem;

/**
 * The content for a stylesheet
 * 
 */
public class StylesheetContent implements CachedItem, Serializable {
	private static final long serialVersionUID = 5608178043611043965L;
	public static final String CONTENT    = "content";
    public static final String VERSION_ID = "versionId";

	private String content = null;
	private Number versionId = null;
	
	/**
	 * Provides the source code for a given stylesheet's version
	 * @return the source code for this stylesheet version
	 */
	public String getContent() {
		return content;
	}
	
	/**
	 * Identifies the version of the stylesheet for which this is the source code
	 * @return the version with which this content is associated
	 */
	public long getVersionId() {
		return versionId.longValue();
	}

	/**
	 * -1 means the refresh time has not been taken yet. A deserialized copy holds 0 instead and so
	 * reports invalid immediately.
	 */
	private transient long nextSync = -1L;
	
	/**
	 * Marks this stylesheet as invalid causing the content to be reclaimed from the database
	 * shortly after.
	 */
	public void invalidate() {
		// This brings the pending refresh time forward. Invalidated at 50000 ms, the content stays valid
		// until 53000 ms at the latest.
		if( nextSync == -1L ) {
			nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
		}
		nextSync = Math.min(nextSync, System.currentTimeMillis() + 3000L);
	}

	/**
	 * The content is valid until the next database refresh or until it has been invalidated.
	 * @see org.dasein.util.CachedItem#isValidForCache()
	 */
	@Override
	public boolean isValidForCache() {
		if( nextSync == -1L ) {
			nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
		}
		return (System.currentTimeMillis() < nextSync);
	}
}
