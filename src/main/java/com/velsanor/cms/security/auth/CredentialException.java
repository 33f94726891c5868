package com.velsanor.cms.security.auth;

/**
 * Thrown when a password does not meet the password criteria or when
 * an authentication credential is wrong.
 * Documents the reason for the failure as a {@link Type}.
 */
public class CredentialException extends Exception {
    
	private static final long serialVersionUID = 3258133241342878520L;
	
    public static enum Type {
        PASSWORD_EXPIRATION,
        PASSWORD_HISTORY,
        PASSWORD_STRENGTH
    }
    
    private Type type;

	public CredentialException() {
		super();
	}
	
	public CredentialException(String msg) {
	    super(msg);
	}
	
	public CredentialException(Exception cause) {
	    super(cause);
	}

	/**
	 * The message is the enum name, for example "PASSWORD_HISTORY". With the other constructors
	 * getType() returns null.
	 */
	public CredentialException(Type type) {
	    // A null type throws NullPointerException here.
	    super(type.name());
	    this.type = type;
	}
	
	public Type getType() {
	    return type;
	}
}
