/*
 * Carries the inputs of one login, registration or verification request to an authentication
 * factory. Each constructor fills only the fields its arguments name, and the rest stay null or
 * false. Callers must therefore read a null credential, password, groups or verifyUrl as not
 * supplied. Type tells the factory which method the data is meant for.
 */
package com.velsanor.cms.security.auth;

import java.util.Collection;

public class Authentication {
    
    public static enum Type {
        PASSWORD,
        OPEN_ID, 
        TWITTER
    }
    
    private boolean convertUid;
    private String credential;
    private Collection<String> groups;
    /**
     * This holds the caller's array itself, so clearing it after use also clears what getPassword
     * returns.
     */
    private char[] password;
    private boolean register;
    private Type type;
    private String verifyUrl;

    public Authentication(String credential, char[] password, boolean convertUid, boolean register, Collection<String> groups, Type type) {
        
        this.credential = credential;
        this.password = password;
        this.convertUid = convertUid;
        this.register = register;
        this.groups = groups;
        this.type = type;
    }
    
    /**
     * Here the boolean is convertUid, but in the other constructors that take a credential and a
     * boolean it is register, so check which constructor a call reaches.
     */
    public Authentication(String credential, char[] password, boolean convertUid, Type type) {
        
        this.credential = credential;
        this.password = password;
        this.convertUid = convertUid;
        this.type = type;
    }
    
    public Authentication(String credential, char[] password, Type type) {
        
        this.credential = credential;
        this.password = password;
        this.type = type;
    }

    public Authentication(String credential, char[] password, boolean register, Collection<String> groups, Type type) {
        
        this.credential = credential;
        this.password = password;
        this.register = register;
        this.groups = groups;
        this.type = type;
    }

    /**
     * Passing a bare null as the third argument is ambiguous with the verifyUrl constructor, so
     * the call needs a cast.
     */
    public Authentication(String credential, boolean register, Collection<String> groups, Type type) {
        
        this.credential = credential;
        this.register = register;
        this.groups = groups;
        this.type = type;
    }
    

    public Authentication(String credential, Type type) {
        
        this.credential = credential;
        this.type = type;
    }
    
    
    public Authentication(String credential, boolean register, String verifyUrl, Type type) {
        
        this.credential = credential;
        this.register = register;
        this.verifyUrl = verifyUrl;
        this.type = type;
    }

    /**
     * This leaves the credential null, so getCredential returns null for requests built this way.
     */
    public Authentication(boolean register, Collection<String> groups, Type type) {
        
        this.register = register;
        this.groups = groups;
        this.type = type;
    }

    /**
     * This is false unless a constructor that takes convertUid was used.
     */
    public boolean isConvertUid() {
        return convertUid;
    }

    public String getCredential() {
        return credential;
    }

    public Collection<String> getGroups() {
        return groups;
    }

    public char[] getPassword() {
        return password;
    }

    public boolean isRegister() {
        return register;
    }

    public Type getType() {
        return type;
    }
    
    public String getVerifyUrl() {
        return verifyUrl;
    }

}
