package com.velsanor.cms.security.access;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * "Static instance" of a permitted action for more standard action like create, modify, delete... (Shouldn't get created in any other fashion.)
 * An Action is used with a Resource to describe a specific Role on each Resource.
 * Static instances get predefined for storage and use in maps etc
 */
public class Action implements Comparable ,Serializable {
       
	/**
	 * Keep this value fixed, or previously serialized actions will no longer deserialize.
	 */
	private static final long serialVersionUID = 3257001051440888113L;
	
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";

    /**
     * Action CODE used to match a particular Role/Resource with a particular Permission
     * NOTE: Do not change these codes unless you know what you are doing.
     */
    public static final int READ_CODE = 0;
    /**
     * Codes must stay unique: equals, hashCode and getInstance(int) all rely on the code alone.
     */
    public static final int CREATE_CODE = 1;
    public static final int MODIFY_CODE = 2;
    public static final int DELETE_CODE = 3;
    public static final int MENU_CODE = 4;
    public static final int GRANT_CODE = 5;
    public static final int TRANSLATE_CODE = 6;
    public static final int APPROVE_CODE = 7;
    public static final int PROGRAM_CODE = 8;

    public static final Action READ = new Action(READ_CODE,"READ") ;
    public static final Action CREATE = new Action(CREATE_CODE,"CREATE") ;
    public static final Action MODIFY = new Action(MODIFY_CODE,"MODIFY") ;
    public static final Action DELETE = new Action(DELETE_CODE,"DELETE") ;

    public static final Action MENU = new Action(MENU_CODE,"MENU");

    public static final Action GRANT = new Action(GRANT_CODE,"GRANT");
    
    public static final Action TRANSLATE = new Action(TRANSLATE_CODE,"TRANSLATE");

    public static final Action APPROVE = new Action(APPROVE_CODE,"APPROVE");

    public static final Action PROGRAM = new Action(PROGRAM_CODE,"PROGRAM");

    /**
     * Returns all predefined static actions
     * @return an array of all predefined actions
     */    
    public static Action[] getActions() {
        // A new array is built on each call, so callers may change it freely. When adding an
        // action, also add it here and to getInstance(int).
        return new Action[] {READ,CREATE,MODIFY,DELETE,MENU,GRANT,TRANSLATE,APPROVE,PROGRAM};
    }
    /**
     * Returns the instance of the action for the code passed in.
     * @param code the action code
     * @return the matching action, or null for an unknown code
     */
    public static Action getInstance(int code) {
        // Unknown codes, including negative ones, return null rather than throwing.
        switch(code) {
	        case READ_CODE :
	            return READ;
        
	        case CREATE_CODE:
	            return CREATE;
            
	        case MODIFY_CODE:
	            return MODIFY;
            
	        case DELETE_CODE:
	            return DELETE;
            
	        case MENU_CODE:
	            return MENU;
            
	        case GRANT_CODE:
	            return GRANT;
	            
	        case TRANSLATE_CODE:
	        	return TRANSLATE;
	        	
	        case APPROVE_CODE:
	        	return APPROVE;

	        case PROGRAM_CODE:
	            return PROGRAM;
	            
	        default:
	            return null ;
        }
    }
    /**
     * Returns an action for one of the declared references above
     * @param nom the name of a declared field
     * @return the type for that name (or null if not found)
     */
    public static Action getInstance(String nom)     {
        // The name is upper-cased first, so "read" finds READ. A null name throws
        // NullPointerException.
        nom = nom.toUpperCase();
        try        {
            Field f = Action.class.getDeclaredField(nom);
            return (Action)f.get(null);
        }
        catch(SecurityException e)        {
            return null;
        }
        catch(NoSuchFieldException e)        {
            return null;
        }        
		catch (IllegalAccessException e)		{
			return null;
		} 
		catch (ClassCastException e)		{
			// Names of static fields that are not actions, such as READ_CODE or CODE, end up here
			// and return null.
			return null;
		}
    }
    /**
     * Same as {@link #getInstance(String)}.
     * @param nom the name of a declared field
     * @return the instance for the given string
     */
    public static Action valueOf(String nom) {
        return getInstance(nom);
    }
    
    /**
     * This is basically a static instance so making it's constructor private will also act to keep its values static.
     * @param c the action code
     * @param desc the action description
     */
    private Action(int c,String desc) {
        // Only the static constants above call this, so the set of actions stays fixed at those
        // nine.
        code = c;
        description = desc;
    }
    /**
     * These initializers run before the constructor body, so the constructor's values always
     * replace them.
     */
    private int code = READ_CODE ;
    private String description = "READ";

    
    /**
     * For sorting but uses the description as the checking mechanism - expects to be using the Action alone as the point of comparison.
     */
    public int compareTo(Object ob) {
        if( ob instanceof Action)  {
            // Actions sort by description, not by code, so APPROVE comes before READ. Other types
            // compare by class name, and a null argument throws NullPointerException.
            return description.compareTo( ((Action)ob).description);
        }
        else {
            // Compare against another object.
            return getClass().getName().compareTo(ob.getClass().getName());
        }
    }
    /**
     * Equality is by code, so a deserialized copy equals its static constant. Objects of any other
     * class are never equal.
     */
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this) {
            return true;
        }
        // Check the class.
        if( ! getClass().getName().equals(ob.getClass().getName())) {
            return false;
        }
        
        Action other = ( Action )ob;
        return (other.code == code);
        
    }
    /**
     * Returns the numeric code of this action
     * @return the action code
     */
    public int getCode() {
        return code;
    }
    public int hashCode() {
        // The code is the hash, which keeps hashCode consistent with equals.
        return code;
    }
    public String toString() {
        return description;
    }

}
