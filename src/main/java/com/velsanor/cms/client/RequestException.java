package com.velsanor.cms.client;

/**
 * Used to capture an exception for a particular request.
 */
public class RequestException extends Exception {
    private static final long serialVersionUID = 4049637893100286768L;

    public RequestException(String msg) {
        super(msg);
    }

    public RequestException(Exception cause) {
        super(cause);
    }
}
