package com.velsanor.cms.security.auth;

/**
 * Thrown if a problem occurs with encrypting some value
 */
public class EncryptionException extends RuntimeException {

	private static final long serialVersionUID = 3257849878712301874L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public EncryptionException(String msg) {
		super(msg);
	}
	
	public EncryptionException(Exception e) {
		super(e);
	}
}
