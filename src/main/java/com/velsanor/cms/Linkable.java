package com.velsanor.cms;

/**
 * Represents a visual or interactive object that can be the target of a link from another page.
 */
public interface Linkable
{
	/**
	 * @return a link that can be used from content to reference this object
	 */
	public abstract String getLocalUrl();

	/**
	 * @return whether this linkable object necessitates an encrypted access
	 */
	public boolean isEncrypted();
}
