/*
 * Loads every action row and turns each into a fully populated ActionController. A first pass
 * reads each row into a state map, trimming strings, mapping SQL NULLs to null, and turning Y/N
 * columns into booleans or method values. A second pass adds the row's translations and runs
 * FindField, FindParameter and FindError in the same transaction. It then loads the map into a new
 * controller through a Memento. The result map holds only the list of controllers, under LISTING.
 */
package com.velsanor.cms.client.action.dao;

import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

public class FindAction extends Execution {
    /**
     * This is the key under which run returns the collection of controllers; FindField's result is
     * read through the same literal key.
     */
    static public final String LISTING = "listing";

    private String sql = null;

    @SuppressWarnings("unused")
    public FindAction() { }

    @Override
    public synchronized String getStatement() throws SQLException {
        // The query has no WHERE clause, so run reads every row of cms_action. The column
        // constants below are one-based positions in this SELECT list, which follows the same
        // order as CreateAction's INSERT.
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append("SELECT ");
            str.append(getIdentifier("cms_action","action_id"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "name"));
            str.append(", ");
            str.append(getIdentifier("cms_action","action_class"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "error_redirect"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "redirect_page"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "redirect_url"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "redirect_fields"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "redirect_parameters"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "is_ssl"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "can_get"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "can_post"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "active"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "application"));
            str.append(", ");
            str.append(getIdentifier("cms_action", "last_modified"));
            str.append(" FROM ");
            str.append(getIdentifier("cms_action"));
            sql = str.toString();
        }
        return sql;
    }
    
    // 1
    public static final int ACTION_ID = 1;
    // 2
    public static final int NAME      = 2;
    // 3
    public static final int ACTION_CLASS = 3;
    // 4
    public static final int ERROR_REDIRECT = 4;
    // 5
    public static final int REDIRECT_PAGE = 5;
    // 6
    public static final int REDIRECT_URL = 6;
    // 7 
    public static final int REDIRECT_FIELDS = 7;
    // 8
    public static final int REDIRECT_PARAMETERS = 8;
    // 9
    public static final int IS_SSL       = 9;
    // 10
    public static final int CAN_GET      = 10;
    // 11
    public static final int CAN_POST     = 11;
    // 12
    public static final int ACTIVE       = 12;
    // 13
    public static final int APPLICATION  = 13;
    // 14
    public static final int LAST_MODIFIED = 14;

    /**
     * It does nothing here. run calls it just before executing the query, so an overriding class
     * would bind its parameters at this point.
     */
    public void prepare(Map<String,Object> params) throws SQLException {
        // NO-OP
    }
    
    @SuppressWarnings({ "unchecked" })
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        Collection<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
        Collection<ActionController> listing = new ArrayList<ActionController>();
        HashMap<String,Object> res = new HashMap<String,Object>();
        
        res.put(LISTING, listing);
        prepare(params);
        results = statement.executeQuery();
        while( results.next() ) {
            // 1
            long id = results.getLong(ACTION_ID);
            // 2
            String nom = results.getString(NAME).trim();
            // 3
            String cname = results.getString(ACTION_CLASS).trim();
            // 4
            Number eredir;
            // getLong returns 0 for SQL NULL, so wasNull is checked to keep an absent redirect as
            // null instead of a redirect to id 0.
            long tmp = results.getLong(ERROR_REDIRECT);
            
            if( results.wasNull() ) {
                eredir = null;
            }
            else {
                eredir = new Long(tmp);
            }
            // 5
            Number rpage;
            
            tmp = results.getLong(REDIRECT_PAGE);
            if( results.wasNull() ) {
                rpage = null;
            }
            else {
                rpage = new Long(tmp);
            }
            // 6
            String rurl = results.getString(REDIRECT_URL);
            
            if( results.wasNull() ) {
                rurl = null;
            }
            else {
                rurl = rurl.trim();
            }
            // 7 
            String str = results.getString(REDIRECT_FIELDS);
            Collection<String> fields;
            
            // This reverses CreateAction's comma join and trims each piece, so email, zip becomes
            // [email, zip]. An empty stored string yields a list holding one empty entry.
            if( str == null || results.wasNull() ) {
                fields = null;
            }
            else {
                fields = new ArrayList<String>();
                for( String fld : str.split(",") ) {
                    fields.add(fld.trim());
                }
            }
            // 8
            String prms = results.getString(REDIRECT_PARAMETERS);
            
            if( results.wasNull() ) {
                prms = null;
            }
            else {
                prms = prms.trim();
            }
            // 9
            boolean ssl;
            
            // ssl and active accept either y or Y, while the method columns below require exactly
            // an upper-case Y.
            str = results.getString(IS_SSL);
            if( str == null || results.wasNull() ) {
                ssl = false;
            }
            else {
                ssl = str.trim().equalsIgnoreCase("Y");
            }
            // 10
            Collection<ActionController.Method> methods = new ArrayList<ActionController.Method>();
            
            // The method list starts empty and gains GET or POST only for a flag set to Y, so an
            // action with both flags N has no allowed methods.
            str = results.getString(CAN_GET);
            if( str != null && !results.wasNull() && str.trim().equals("Y") ) {
                methods.add(ActionController.Method.GET);
            }
            // 11
            str = results.getString(CAN_POST);
            if( str != null && !results.wasNull() && str.trim().equals("Y") ) {
                methods.add(ActionController.Method.POST);
            }
            // 12
            boolean active;
            str = results.getString(ACTIVE);
            if( str == null || results.wasNull() ) {
                active = false;
            }
            else {
                active = str.trim().equalsIgnoreCase("Y");

            }
            
            HashMap<String,Object> state = new HashMap<String,Object>();
            
            state.put("actionId", id);
            state.put("name", nom);
            // A class name that cannot be loaded does not abort the listing: the stack trace is
            // printed and the action is kept with a null actionClass.
            try {
                state.put("actionClass", Class.forName(cname));
            } 
            catch( Exception e ) {
                e.printStackTrace();
                state.put("actionClass", null);
            }
            state.put("errorRedirect", eredir);
            state.put("redirectPage", rpage);
            state.put("redirectUrl", rurl);
            state.put("redirectFields", fields);
            state.put("redirectParameters", prms);
            state.put("ssl", ssl);
            state.put("active", active);
            state.put("methods", methods);
            // 13
            state.put("application", results.getLong(APPLICATION));
            // 14
            state.put("lastModified", results.getLong(LAST_MODIFIED));
            // The application and lastModified values stored just above come from getLong without
            // a wasNull check, so a NULL in either column arrives as 0.
            data.add(state);
        }
        // The related lookups run only after every row has been read, so the nested executions on
        // this transaction never interleave with iterating the outer result set.
        for( Map<String,Object> state : data ) {
            Map<String,ActionField> fmap = new HashMap<String,ActionField>();
            Number id = (Number)state.get("actionId");
            // Translations are looked up with the same class and id string that CreateAction saved
            // them under, and a missing key leaves null in the state.
            Map<String,Translator<String>> translations = loadStringTranslations(xaction, ActionController.class, id.toString());
            
            state.put("shortTitle", translations.get("shortTitle"));
            state.put("longTitle", translations.get("longTitle"));
            state.put("description", translations.get("description"));
            Translator<String> trans = translations.get("documentation");
            
            // An action without its own documentation text reuses its description.
            if( trans == null ) {
                trans = translations.get("description");
            }
            state.put("documentation", trans);
            
            // Each nested execution receives this whole state map as its parameters. The field
            // listing is re-keyed by field name, so when two fields share a name only the last one
            // is kept.
            Map<String,Object> fields = xaction.execute(FindField.class, state);
            
            for( ActionField f : (Collection<ActionField>)fields.get("listing") ) {
                fmap.put(f.getName(), f);
            }
            state.put("fields", fmap);
            state.put("parameters", xaction.execute(FindParameter.class, state));
            // errors holds FindError's map from exception name to target id.
            state.put("errors", xaction.execute(FindError.class, state));
            
            ActionController action = new ActionController();
            // The state map is loaded into the fresh controller through a Memento before the
            // controller is added to the listing.
            Memento<ActionController> memento = new Memento<ActionController>(action);
                
            memento.load(state);
            listing.add(action);
        }
        return res;
    }
}
