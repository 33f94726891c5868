package com.velsanor.cms.client;

/**
 * Used to capture an exception for a particular request.
 */
public class RequestFormatException extends RequestException {
    private static final long serialVersionUID = 3256444685672592437L;
    
    private String uri = null;
    
    public RequestFormatException(String uri) {
        super("");
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
