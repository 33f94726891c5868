package com.velsanor.cms.client.action;

/**
 * <p><code>EmailException</code> is thrown by the framework if there is an error
 * formatting or sending an email.</p>
 */
public class EmailException extends ActionException {
    /** The serial version ID of this class for persistence */
    static private final long serialVersionUID = 3257572806177730868L;

    /**
     * Constructs a new mail exception with the specified message.
     * @param msg the descriptive message for the error
     */
    public EmailException(String msg) {
        // Covers both a missing sender and wrapped mail API failures, carrying only their message.
        super(msg);
    }
}
