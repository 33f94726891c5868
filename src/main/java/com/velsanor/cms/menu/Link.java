/*
 * Defines what every menu entry exposes, whether local page, external URL or folder, and names the
 * property keys used in the state maps that create and update links.
 */
package com.velsanor.cms.menu;

import java.io.Serializable;

import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

public interface Link extends Serializable {
	static public final String DESCRIPTION = "description";
	static public final String LINK_ID = "linkId";
	static public final String SYNOPSIS = "synopsis";
	static public final String TITLE = "title";
	static public final String URL = "url";
	static public final String NAVIGABLE = "navigable";
	
	public Translator<String> getDescription() throws PersistenceException;
	/**
	 * Serves as identity across all link kinds, and MenuFactory looks it up in each link store in
	 * turn.
	 */
	public long getLinkId();
	public int getReferenceCount() throws PersistenceException;
	public Translator<String> getSynopsis() throws PersistenceException;
	public Translator<String> getTitle() throws PersistenceException;
	public String getUrl() throws PersistenceException;
	public boolean isFolder();
	public boolean isLocal();
	public boolean isNavigable();
}
