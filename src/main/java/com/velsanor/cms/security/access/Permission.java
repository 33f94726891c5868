package com.velsanor.cms.security.access;

import java.io.Serializable;

/**
 * A static instance of a permission.
 * Guaranteed that these will be static instances so are able to be stored in maps etc.
 * A Permission uniquely defines the Permission as Allow or Deny or Default.
 * Permissions are used by a role of a particular Resource.
 */
public class Permission implements Comparable,Serializable {
    
    private static final long serialVersionUID = 3258133565664604209L;

    /**
     * Permission codes.
     * NOTE: Do not change the codes unless you know what you are doing.
     */
    public static final int DEFAULT_CODE = 0;	// Default is used where a particular permission is not defined for a given Role.
    public static final int ALLOW_CODE = 1;
    public static final int DENY_CODE = 2;
    
    public static final Permission DEFAULT = new Permission(DEFAULT_CODE);
    public static final Permission ALLOW = new Permission(ALLOW_CODE);
    public static final Permission DENY = new Permission(DENY_CODE);
    
    public static Permission getInstance(String perm) {
	    // Matching is exact and case-sensitive, unlike Action.getInstance(String). Unknown names
	    // return null, and a null name throws NullPointerException.
	    if( perm.equals("DEFAULT")) {
	        return DEFAULT;
	    }
	    if( perm.equals("ALLOW")) {
	        return ALLOW;
	    }
	    if( perm.equals("DENY")) {
	        return DENY;
	    }
	    return null;
    }
    /**
     * Same as {@link #getInstance(String)}.
     * @param perm the permission name
     * @return the matching permission, or null if none matches
     */
    public static Permission valueOf(String perm)  {
        return getInstance(perm);
    }
    
    private int code = DEFAULT_CODE;
    private Permission(int perm) {
        code = perm;
    }
    /**
     * For comparison of permission
     * @param ob the object to compare against
     * @return a negative, zero or positive value
     */
    public int compareTo(Object ob) {
        // Orders by code: DEFAULT < ALLOW < DENY.
        if( ob instanceof Permission) {
	        Permission p = (Permission)ob;
	        if( p.code == code ) {
	            return 0;
	        }
	        else if( code > p.code  ) {
	            return 1;
	        }
	        else 
	        	return -1;
        }
        else {
	        // Compare against another object.
	        return getClass().getName().compareTo(ob.getClass().getName());
        }
    }
    public boolean equals(Object ob) {
        if( ob == null )  {
            return false;
        }
        if( ob == this) {
            return true;
        }
        // Check the class.
        if( ! getClass().getName().equals(ob.getClass().getName())) {
            return false;
        }

        // Equality is by code, so deserialized copies equal the static constants.
        Permission other = ( Permission )ob;
        return (other.code == code);
        
    }
    public int hashCode() {
        return code;
    }
    public String toString()  {
        switch( code) {
	        case DEFAULT_CODE:
	            return "DEFAULT";
	            
	        case ALLOW_CODE:
	            return "ALLOW";
	        
	        case DENY_CODE:
	            return "DENY";
	        default:
	        	// Any code other than the three known ones is shown as DENY.
	        	return "DENY";
        }
    }

}
