/*
 * Stores one field definition of an action as a row of cms_action_field. When choices are given,
 * it also saves them as a per-locale string translation. Several inputs are normalised before
 * binding: the nullable flag is inverted into the required column, a maximum of 0 is stored as
 * NULL, a missing minimum becomes 0, and boolean flags become Y or N.
 */
package com.velsanor.cms.client.action.dao;

import com.velsanor.cms.client.action.ActionField;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

public class CreateField extends Execution {
    private String sql = null;

    @SuppressWarnings("unused")
    public CreateField() { }
    
    @Override
    public synchronized String getStatement() throws SQLException {
        if( sql == null ) {
            StringBuffer str = new StringBuffer();
            
            str.append("INSERT INTO ");
            str.append(getIdentifier("cms_action_field"));
            str.append(" (  ");
            str.append(getIdentifier("name"));
            str.append(", ");
            str.append(getIdentifier("field_type"));
            str.append(", ");
            str.append(getIdentifier("required"));
            str.append(", ");
            str.append(getIdentifier("minimum"));
            str.append(", ");
            str.append(getIdentifier("maximum"));
            str.append(", ");
            str.append(getIdentifier("null_value"));
            str.append(", ");
            str.append(getIdentifier("is_list"));
            str.append(", ");
            str.append(getIdentifier("is_multi_valued"));
            str.append(", ");
            str.append(getIdentifier("action_id"));
            str.append(" ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
            sql = str.toString();
        }
        return sql;
    }
    
    /**
     * One-based parameter positions, matching the column order in getStatement.
     */
    public static final int NAME      = 1;
    public static final int FIELD_TYPE = 2;
    public static final int REQUIRED  = 3;
    public static final int MINIMUM   = 4;
    public static final int MAXIMUM   = 5;
    public static final int NULL_VALUE = 6;
    public static final int LIST      = 7;
    public static final int MULTI_VALUED = 8;
    public static final int ACTION_ID = 9;
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws PersistenceException, SQLException {
        String nom = (String)params.get("name");
        ActionField.FieldType type = (ActionField.FieldType)params.get("type");
        Boolean required = (Boolean)params.get("nullable");
        Number minimum = (Number)params.get("minimum");
        Number maximum = (Number)params.get("maximum");
        String nv = (String)params.get("nullValue");
        Boolean list = (Boolean)params.get("list");
        Boolean mv = (Boolean)params.get("multiValued");
        Number id = (Number)params.get("actionId");
        
        // The map supplies nullable while the column stores required, so the value is flipped. A
        // missing nullable counts as not nullable and yields required Y.
        if( required != null && required ) {
            required = Boolean.FALSE;
        }
        else {
            required = Boolean.TRUE;
        }
                
        // A maximum of 0 means no maximum: it is cleared here and written as NULL below, so
        // maximum 0 stores NULL while 255 stores 255.
        if( maximum != null && maximum.longValue() == 0 ) {
            maximum = null;
        }

        statement.setString(NAME, nom);
        // type here and actionId at the end are dereferenced without null checks, so both must be
        // present.
        statement.setString(FIELD_TYPE, type.toString());
        statement.setString(REQUIRED, ((required != null && required) ? "Y" : "N"));
        // Unlike the maximum, a missing minimum is written as 0 rather than NULL.
        if( minimum == null ) {
            minimum = (long)0;
        }

        statement.setLong(MINIMUM, minimum.longValue());
        
        if( maximum == null ) {
            statement.setNull(MAXIMUM, Types.BIGINT);
        }
        else {
            statement.setLong(MAXIMUM, maximum.longValue());
        }

        if( nv == null ) {
            statement.setNull(NULL_VALUE, Types.VARCHAR);
        }
        else {
            statement.setString(NULL_VALUE, nv);
        }

        statement.setString(LIST, ((list != null && list) ? "Y" : "N"));
        statement.setString(MULTI_VALUED, ((mv != null && mv) ? "Y" : "N"));
        statement.setLong(ACTION_ID, id.longValue());
        statement.executeUpdate();
        
        Translator<Collection<String>> choices = (Translator<Collection<String>>)params.get("choices");
        Translator<String> db = null;
        
        if( choices != null ) {
            // Each locale's list of choices is joined with commas, so [red, green] becomes
            // red,green. The per-locale strings are folded into one Translator, which is started
            // from the first entry and extended with newTranslator for each later one.
            for( Map.Entry<Locale,Translation<Collection<String>>> entry : choices.entrySet() ) {
                StringBuffer val = new StringBuffer();
                boolean first = true;
                
                for( String item : entry.getValue().getData() ) {
                    if( !first ) {
                        val.append(",");
                    }
                    first = false;
                    val.append(item);
                }
                
                if( db == null ) {
                    db = new Translator<String>(entry.getKey(), val.toString());
                }
                else {
                    db = db.newTranslator(entry.getKey(), val.toString());
                }
            }
            // The translation key combines the action id and the field name, so action 42 with
            // field colour gives 42:colour. Field names must therefore be unique within an action
            // for their choices to stay apart.
            saveStringTranslation(xaction, ActionField.class, id + ":" + nom, "choices", db);
        }

        return params;
    }
}
