package com.velsanor.cms.client.action;

/**
 * An <code>ActionException</code> indicates that something went wrong during
 * the execution of an action.
 */
public class ActionException extends Exception {
    /** Serial version ID for persistence */
    private static final long serialVersionUID = 3257001042917996086L;

    /**
     * Constructs a new <code>ActionException</code> with the specified message.
     * @param msg the message in the exception
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public ActionException(String msg) {
        // Message-only form, for failures the framework raises itself rather than wraps from
        // another exception.
        super(msg);
    }
    
    /**
     * Constructs a new <code>ActionException</code> from the specified Java 
     * exception.
     * @param t the parent exception
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public ActionException(Throwable t) {
        // The throwable becomes the cause, and the message is taken from the cause's toString.
        super(t);
    }
}
