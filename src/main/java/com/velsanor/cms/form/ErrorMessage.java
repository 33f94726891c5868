/*
 * Holds one localized error message with its code, its locale parts and whether it contains
 * MessageFormat placeholders.
 */
package com.velsanor.cms.form;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

public class ErrorMessage implements Serializable {
    private Number code     = null;
    private String country  = null;
    private Boolean labeled = null;
    private String language = null;
    private String message  = null;

    /**
     * Unboxes code, so code must be set before this is called.
     */
    public int getCode() {
        return code.intValue();
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Built lazily from language and country; transient, so it is rebuilt after deserialization.
     */
    private transient Locale locale = null;

    public Locale getLocale() {
        if( locale == null ) {
            if( country == null ) {
                locale = new Locale(language);
            }
            else {
                locale = new Locale(language, country);
            }
        }
        return locale;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only labeled messages are formatted: "{0} is required" with "Name" gives "Name is required".
     * Others return the raw text and ignore the labels.
     */
    public String getMessage(Object ... labels) {
        if( !isLabeled() ) {
            return message;
        }
        return MessageFormat.format(message, labels);
    }

    public boolean isLabeled() {
        // An unset flag counts as false.
        return (labeled != null && labeled);
    }
}
