package com.velsanor.cms.security.auth;

/**
 * Thrown when there is a technical problem with an authentication mechanism
 */
public class AuthenticationMethodException extends Exception {
    
	private static final long serialVersionUID = 3688502186543820854L;

	public AuthenticationMethodException() {
		super();
	}
	
	public AuthenticationMethodException(String msg) {
	    super(msg);
	}
	
	/**
	 * Wraps the underlying failure as the cause.
	 */
	public AuthenticationMethodException(Exception cause) {
	    super(cause);
	}
}
