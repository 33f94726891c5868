/*
 * Removes the localized choice lists for the named fields of one action, using the keys
 * "actionId:name" that FindField reads from.
 */
package com.velsanor.cms.client.action.dao;

import com.velsanor.cms.client.action.ActionField;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import org.dasein.persist.Execution;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Removes all the choices for the fields.
 */
public class RemoveFieldChoices extends Execution {

    public synchronized String getStatement() throws SQLException {
        // run never executes this statement; all of its work is the translation removal.
        return "SELECT 1";
    }

    //noinspection unchecked
    public Map<String,Object> run(Transaction xaction, Map<String,Object> state) throws PersistenceException, SQLException {
        Number id = (Number)state.get("actionId");
        // names must not be null. An empty collection removes nothing.
        Collection<String> names = (Collection<String>)state.get("names");

        for( String name : names ) {
            // For example, action 7 with the name "size" clears the translations under "7:size".
            removeStringTranslations(xaction, ActionField.class, id.toString() + ":" + name);
        }
        return state;
    }
}
