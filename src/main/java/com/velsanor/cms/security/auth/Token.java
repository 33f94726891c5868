package com.velsanor.cms.security.auth;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A random, unique token of letters and digits. It marks a visitor through the VLTSID cookie and
 * serves as a generated password.
 */
public class Token {
    static public final String COOKIE = "VLTSID";

    /**
     * @return a new token that no other call has handed out
     */
    static public Token getInstance() {
        return new Token(UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Finds the token the visitor already carries.
     * @param req the visitor's request
     * @param resp the response (not written to)
     * @return the visitor's token or <code>null</code> if the visitor has none yet
     */
    static public Token getToken(HttpServletRequest req, HttpServletResponse resp) {
        Cookie[] cookies = req.getCookies();

        if( cookies != null ) {
            for( Cookie cookie : cookies ) {
                if( COOKIE.equals(cookie.getName()) && cookie.getValue() != null && cookie.getValue().length() > 0 ) {
                    return new Token(cookie.getValue());
                }
            }
        }
        return null;
    }

    private String value;

    private Token(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
