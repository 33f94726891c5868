/*
 * Signals a failed service operation, with an optional message and cause; the WebFault annotation
 * lets JAX-WS expose it as a fault named simplicisServiceException.
 */
package com.velsanor.cms.svc;

import javax.xml.ws.WebFault;

@WebFault(name = "simplicisServiceException")
public class SimplicisServiceException extends Exception {

    private static final long serialVersionUID = 4538826909063553948L;

    public SimplicisServiceException() {
    }

    public SimplicisServiceException(String msg) {
        super(msg);
    }

    public SimplicisServiceException(String s, Throwable throwable) {
        super(s, throwable);
    }

};
