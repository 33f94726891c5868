/*
 * Validation failure that collects per-field errors in a lazily created map, each error being a
 * ValidationException that holds its message. The special field "--form--" merges another
 * exception's errors instead of nesting that exception.
 */
package com.velsanor.cms.client.action;

import com.velsanor.cms.form.ErrorMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Describes errors that occurred during server validation operations keyed against data fields.
 */
public class ValidationException extends JspException {
    static private final long serialVersionUID = 4051331145201169969L;

    static public String getErrorMessage(int code, Locale loc, String field) {
        // Always returns null, whatever the code.
        return null;
    }

    private Map<String,Exception> formErrors = null;

    public ValidationException() {
        super();
    }

    public ValidationException(String msg) {
        super(msg);
    }

    public ValidationException(String fld, ErrorMessage msg, Object... labels) {
        addFormError(fld, msg.getMessage(labels));
    }

    public ValidationException(String field, String msg) {
        addFormError(field, msg);
    }

    public void addFormError(String attr, String msg) {
        addFormError(attr, new ValidationException(msg));
    }

    public void addFormError(String attr, ValidationException src) {
        // Merging under "--form--" happens only when the source has errors; an empty source is
        // stored as an ordinary entry under that key.
        if( attr.equals("--form--") && src.hasErrors() ) {
            if( formErrors == null ) {
                // The first merge adopts the source's own map, so later additions here also appear
                // in the source.
                formErrors = src.formErrors;
            }
            else {
                formErrors.putAll(src.formErrors);
            }
        }
        else {
            if( formErrors == null ) {
                formErrors = new HashMap<String,Exception>();
            }
            // A second error for the same field replaces the first.
            formErrors.put(attr, src);
        }
    }

    public Map<String,Exception> getFormErrors() {
        if( formErrors == null ) {
            formErrors = new HashMap<String,Exception>();
        }
        return formErrors;
    }

    public boolean hasErrors() {
        if( formErrors == null ) {
            return false;
        }
        return (formErrors.size() > 0);
    }
}
