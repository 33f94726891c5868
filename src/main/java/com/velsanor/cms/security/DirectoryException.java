package com.velsanor.cms.security;

import org.dasein.persist.PersistenceException;

/**
 * This exception indicates when an operation that is directly related to management of the tree of
 * nodes comprising a page security directory does not produce a desired result.
 */
public class DirectoryException extends PersistenceException {
	static private final long serialVersionUID = 3258130241342878520L;

	/**
	 * Being a PersistenceException, this is also caught by handlers for general persistence
	 * failures.
	 */
	public DirectoryException() { }

	public DirectoryException(String msg) {
		super(msg);
	}

	public DirectoryException(Exception e) {
		super(e);
	}
}
