package com.velsanor.cms.events;

/**
 * Implementations report, through getType, the single type string they handle.
 */
public interface Handler {
	/**
	 * @return the type this handler handles
	 */
	public String getType();
}
