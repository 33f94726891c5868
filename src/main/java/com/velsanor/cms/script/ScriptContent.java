/*
 * Holds one script version's source text and version id as a cache entry whose validity ends at a
 * deadline, set on the first check or moved by invalidate.
 */
package com.velsanor.cms.script;

import com.velsanor.cms.Simplicis;

import java.io.Serializable;

import org.dasein.util.CachedItem;

public class ScriptContent implements CachedItem, Serializable {
	private static final long	serialVersionUID	= 1800476780501927837L;

	public static final String CONTENT = "content";
	public static final String VERSION_ID = "versionId";
	
	private String 	content   = null;
	private Number	versionId = null;
	
	public ScriptContent() { }
	
	public String getContent() {
		return content;
	}
	
	public long getVersionId() {
		return versionId.longValue();
	}

	private transient long nextSync = -1L;
	
	public void invalidate() {
		// Called at time T ms, the entry stays valid until T+3000 ms, then isValidForCache returns
		// false.
		nextSync = System.currentTimeMillis() + (3L * 1000L);
	}
	
	public boolean isValidForCache() {
		// -1 marks an unset deadline, so the first check adopts the next database refresh time.
		if( nextSync == -1L ) {
			nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
		}
		return (System.currentTimeMillis() < nextSync);
	}

	@Override
	public String toString() {
		return content;
	}
}
