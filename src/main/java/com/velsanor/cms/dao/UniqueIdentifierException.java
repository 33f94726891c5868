/*
 * A PersistenceException subtype for unique-identifier failures, created with or without a
 * message.
 */
package com.velsanor.cms.dao;

import org.dasein.persist.PersistenceException;

public class UniqueIdentifierException extends PersistenceException {
	private static final long serialVersionUID = 3763096345334067512L;

	public UniqueIdentifierException() { super(); }
	
	public UniqueIdentifierException(String msg) { super(msg); }
}
