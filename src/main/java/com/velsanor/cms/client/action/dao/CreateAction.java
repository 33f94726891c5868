/*
 * Stores a new action by writing one row of fourteen columns from the parameter map, then saving
 * four localized texts as string translations keyed by the action id. Flags are written as the
 * characters Y or N, and optional ids and strings become SQL NULL when absent. The list of
 * redirect fields is flattened into one comma-separated string. The columns and their order match
 * the SELECT in FindAction, which reads these rows back.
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

public class CreateAction extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateAction() { }
    
    @Override
    public synchronized String getStatement() throws SQLException {
        // The SQL is built once per instance and cached in sql. Its fourteen placeholders must
        // match the column list and the parameter-position constants below.
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append("INSERT INTO ");
            str.append(getIdentifier("cms_action"));
            str.append(" (  ");
            str.append(getIdentifier("action_id"));
            str.append(", ");
            str.append(getIdentifier("name"));
            str.append(", ");
            str.append(getIdentifier("action_class"));
            str.append(", ");
            str.append(getIdentifier("error_redirect"));
            str.append(", ");
            str.append(getIdentifier("redirect_page"));
            str.append(", ");
            str.append(getIdentifier("redirect_url"));
            str.append(", ");
            str.append(getIdentifier("redirect_fields"));
            str.append(", ");
            str.append(getIdentifier("redirect_parameters"));
            str.append(", ");
            str.append(getIdentifier("is_ssl"));
            str.append(", ");
            str.append(getIdentifier("can_get"));
            str.append(", ");
            str.append(getIdentifier("can_post"));
            str.append(", ");
            str.append(getIdentifier("active"));
            str.append(", ");
            str.append(getIdentifier("application"));
            str.append(", ");
            str.append(getIdentifier("last_modified"));
            str.append(" ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
            sql = str.toString();
        }
        return sql;
    }
    
    /**
     * These are one-based JDBC parameter positions, in the same order as the column list in
     * getStatement, so adding a column means adding a placeholder and a constant.
     */
    public static final int ACTION_ID        = 1;
    public static final int NAME             = 2;
    public static final int ACTION_CLASS     = 3;
    public static final int ERROR_REDIRECT   = 4;
    public static final int REDIRECT_PAGE    = 5;
    public static final int REDIRECT_URL     = 6;
    public static final int REDIRECT_FIELDS  = 7;
    public static final int REDIRECT_PARAMETERS = 8;
    public static final int IS_SSL           = 9;
    public static final int CAN_GET          = 10;
    public static final int CAN_POST         = 11;
    public static final int ACTIVE           = 12;
    public static final int APPLICATION      = 13;
    public static final int LAST_MODIFIED    = 14;
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        // methods is required because it is queried for GET and POST without a null check, and
        // only those two values are ever stored. Any other value in the collection leaves no trace
        // in the row.
        Collection<ActionController.Method> methods = (Collection<ActionController.Method>)params.get("methods");

        // 1
        Number id = (Number)params.get("actionId");
        // actionId is unboxed without a null check, as are actionClass, application and
        // lastModified further down, so these entries must be present in the map.
        statement.setLong(ACTION_ID, id.longValue());
        
        // 2
        String str = (String)params.get("name");
        statement.setString(NAME, str);
        
        // 3
        Class<ServletAction> cls = (Class<ServletAction>)params.get("actionClass");
        statement.setString(ACTION_CLASS, cls.getName());
        
        // 4
        Number num = (Number)params.get("errorRedirect");
        
        // An absent redirect target is stored as a typed NULL rather than zero, so FindAction's
        // wasNull check can tell the two apart.
        if( num == null ) {
            statement.setNull(ERROR_REDIRECT, Types.BIGINT);
        }
        else {
            statement.setLong(ERROR_REDIRECT, num.longValue());
        }
        
        // 5
        num = (Number)params.get("redirectPage");
        
        if( num == null ) {
            statement.setNull(REDIRECT_PAGE, Types.BIGINT);
        }
        else {
            statement.setLong(REDIRECT_PAGE, num.longValue());
        }

        // 6
        str = (String)params.get("redirectUrl");
        
        if( str == null ) {
            statement.setNull(REDIRECT_URL, Types.VARCHAR);
        }
        else {
            statement.setString(REDIRECT_URL, str);
        }
        
        // 7
        Collection<String> list = (Collection<String>)params.get("redirectFields");
        
        if( list == null ) {
            statement.setNull(REDIRECT_FIELDS, Types.VARCHAR);
        }
        else {
            // The fields are joined with commas and no spaces, so [email, zip] becomes email,zip,
            // and an empty collection yields an empty string rather than NULL. FindAction splits
            // on commas to rebuild the list, so a field name that contains a comma would not come
            // back whole.
            StringBuffer tmp = new StringBuffer();
            boolean first = true;
            
            for( String fld : list ) {
                if( !first ) {
                    tmp.append(",");
                }
                first = false;
                tmp.append(fld);
            }
            statement.setString(REDIRECT_FIELDS,tmp.toString());
        }
        
        // 8
        str = (String)params.get("redirectParameters");
        
        if( str == null ) {
            statement.setNull(REDIRECT_PARAMETERS, Types.VARCHAR);
        }
        else {
            statement.setString(REDIRECT_PARAMETERS, str);
        }
        
        // 9
        Boolean b = (Boolean)params.get("ssl");
        // A missing ssl entry is stored as N, the same as false.
        statement.setString(IS_SSL, ((b != null && b) ? "Y" : "N"));
        
        // 10
        statement.setString(CAN_GET, (methods.contains(ActionController.Method.GET) ? "Y" : "N"));
        
        // 11
        statement.setString(CAN_POST, (methods.contains(ActionController.Method.POST) ? "Y" : "N"));
        
        // 12
        b = (Boolean)params.get("active");
        statement.setString(ACTIVE, ((b != null && b) ? "Y" : "N"));
        
        // 13
        num = (Number)params.get("application");
        statement.setLong(APPLICATION, num.longValue());
        
        // 14
        num = (Number)params.get("lastModified");
        statement.setLong(LAST_MODIFIED, num.longValue());
        
        // Each translation is saved after the row inside the same transaction, under
        // ActionController and the id as a string. For example, id 42 stores its texts under 42
        // with the keys shortTitle, longTitle, description and documentation, which is how
        // FindAction looks them up.
        statement.executeUpdate();
        
        Translator<String> trans = (Translator<String>)params.get("shortTitle");
        
        saveStringTranslation(xaction, ActionController.class, id.toString(), "shortTitle", trans);

        trans = (Translator<String>)params.get("longTitle");
        
        saveStringTranslation(xaction, ActionController.class, id.toString(), "longTitle", trans);

        trans = (Translator<String>)params.get("description");
        
        saveStringTranslation(xaction, ActionController.class, id.toString(), "description", trans);

        trans = (Translator<String>)params.get("documentation");
        
        saveStringTranslation(xaction, ActionController.class, id.toString(), "documentation", trans);

        return params;
    }
}
