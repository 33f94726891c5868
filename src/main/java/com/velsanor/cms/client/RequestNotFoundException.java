package com.velsanor.cms.client;

/**
 * Used to capture an exception for a particular request.
 */
public class RequestNotFoundException extends RequestException {
    private static final long serialVersionUID = 3906371536574296120L;

    public RequestNotFoundException(String msg) {
        super(msg);
    }

    public RequestNotFoundException(Exception cause) {
        super(cause);
    }
}
