/*
 * Updates one action row from the values in the state map, guarded by a version check. The UPDATE
 * matches only when the row's last_modified still equals the caller's "timestamp", and it writes
 * "lastModified" as the new value. When no row matches, an SQLException is thrown before any
 * translation is touched. After a successful update, all of the action's string translations are
 * removed and the four localized texts are written again from the state.
 */
package com.velsanor.cms.client.action.dao;

import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ServletAction;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Saves a new version of the action.
 */
public class SaveAction extends Execution {
	/**
	 * SQL text, built once and reused on later calls.
	 */
	private String sql = null;
	
	/**
	 * Positions 1 to 13 are the SET placeholders in statement order. ACTION_ID and TIMESTAMP are
	 * the two WHERE placeholders that follow them.
	 */
	public static final int NAME = 1;
	public static final int ACTION_CLASS = 2;
	public static final int ERROR_REDIRECT = 3;
	public static final int REDIRECT_PAGE = 4;
	public static final int REDIRECT_URL = 5;
	public static final int REDIRECT_FIELDS = 6;
	public static final int REDIRECT_PARAMETERS = 7;
	public static final int IS_SSL = 8;
	public static final int CAN_GET = 9;
	public static final int CAN_POST = 10;
	public static final int ACTIVE = 11;
	public static final int APPLICATION = 12;
	public static final int LAST_MODIFIED = 13;

	public static final int ACTION_ID = 14;
	public static final int TIMESTAMP = 15;

    public synchronized String getStatement() throws SQLException {
		if( sql == null ) {
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ");
			sql.append(getIdentifier("cms_action"));
			sql.append(" SET ");
			sql.append(getIdentifier("name"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("action_class"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("error_redirect"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("redirect_page"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("redirect_url"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("redirect_fields"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("redirect_parameters"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("is_ssl"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("can_get"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("can_post"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("active"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("application"));
			sql.append(" = ?, ");
			sql.append(getIdentifier("last_modified"));
			sql.append(" = ? WHERE ");
			sql.append(getIdentifier("action_id"));
			sql.append(" = ? AND ");
			sql.append(getIdentifier("last_modified"));
			sql.append(" = ?");
			this.sql = sql.toString();
		}
		return sql;
    }
    
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
    	// methods must not be null, because contains is called on it below.
    	Collection<ActionController.Method> methods = (Collection<ActionController.Method>)state.get("methods"); 
    	String value;
    	
        value = (String)state.get("name");
        statement.setString(NAME, value);
        Class<ServletAction> actionClass = (Class<ServletAction>)state.get("actionClass");
        // Only the class name is stored, so actionClass must be present.
        statement.setString(ACTION_CLASS, actionClass.getName());
        // A null id is written as SQL NULL of type BIGINT rather than as 0.
        Number number = (Number)state.get("errorRedirect");
        if( number == null ) {
        	statement.setNull(ERROR_REDIRECT, Types.BIGINT);
        }
        else {
        	statement.setLong(ERROR_REDIRECT, number.longValue());
        }
        number = (Number)state.get("redirectPage");
        if( number == null ) {
        	statement.setNull(REDIRECT_PAGE, Types.BIGINT);
        }
        else {
        	statement.setLong(REDIRECT_PAGE, number.longValue());
        }
        value = (String)state.get("redirectUrl");
    	if( value == null ) {
    		statement.setNull(REDIRECT_URL, Types.VARCHAR);
    	}
    	else {
    		statement.setString(REDIRECT_URL, value);
    	}
    	// The collection is joined with commas and no spaces, so ["email", "phone"] becomes
    	// "email,phone". A null collection writes SQL NULL.
    	Collection<String> redirectFields = (Collection<String>)state.get("redirectFields");
    	if( redirectFields == null ) {
    		statement.setNull(REDIRECT_FIELDS, Types.VARCHAR);
    	}
    	else {
            StringBuffer names = new StringBuffer();
            boolean first = true;

    		for( String redirectField : redirectFields ) {
                if( !first ) {
                    names.append(",");
                }
                first = false;
    			names.append(redirectField);
    		}
    		statement.setString(REDIRECT_FIELDS, names.toString());
    	}
    	value = (String)state.get("redirectParameters");
    	if( value == null ) {
    		statement.setNull(REDIRECT_PARAMETERS, Types.VARCHAR);
    	}
    	else {
    		statement.setString(REDIRECT_PARAMETERS, value);
    	}
    	// Flags are stored as "Y" or "N". A missing or false Boolean gives "N".
    	Boolean bool = (Boolean)state.get("ssl");
    	statement.setString(IS_SSL, bool != null && bool ? "Y" : "N");
    	// Each HTTP method maps to its own flag, so a collection holding only POST writes can_get
    	// "N" and can_post "Y".
    	statement.setString(CAN_GET, (methods.contains(ActionController.Method.GET) ? "Y" : "N"));
    	statement.setString(CAN_POST, (methods.contains(ActionController.Method.POST) ? "Y" : "N"));
    	bool = (Boolean)state.get("active");
    	statement.setString(ACTIVE, bool != null && bool ? "Y" : "N");
    	// application and lastModified must be present; they are unboxed without a null check.
    	number = (Number)state.get("application");
        statement.setLong(APPLICATION, number.longValue());
    	number = (Number)state.get("lastModified");
        statement.setLong(LAST_MODIFIED, number.longValue());
        Number id = (Number)state.get("actionId");        
        
        statement.setLong(ACTION_ID, id.longValue());
        // timestamp is the last_modified value the caller read. If the row holds 100, the state
        // must carry timestamp 100, and lastModified, say 200, replaces it.
        number = (Number)state.get("timestamp");
        statement.setLong(TIMESTAMP, number.longValue());
        // If another save has already changed last_modified, for example from 100 to 200, the
        // WHERE clause matches no row, 0 is returned and the save fails.
        if( statement.executeUpdate() < 1 ) {
            throw new SQLException("The action " + id + " was changed since it was read.");
        }

        // Every translation under the action id is cleared first, so any of the four texts missing
        // from the state does not survive the save.
        removeStringTranslations(xaction, ActionController.class, id.toString());

        Translator<String> trans = (Translator<String>)state.get("shortTitle");

        // Each text is saved under the key that FindAction-style readers and RemoveAction share:
        // the action id with the attribute name.
        saveStringTranslation(xaction, ActionController.class, id.toString(), "shortTitle", trans);
        trans = (Translator<String>)state.get("longTitle");
        saveStringTranslation(xaction, ActionController.class, id.toString(), "longTitle", trans);
        trans = (Translator<String>)state.get("description");
        saveStringTranslation(xaction, ActionController.class, id.toString(), "description", trans);
        trans = (Translator<String>)state.get("documentation");
        saveStringTranslation(xaction, ActionController.class, id.toString(), "documentation", trans);
        return state;
    }
}
