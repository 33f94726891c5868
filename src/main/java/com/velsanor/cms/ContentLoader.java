/*
 * Declares one method, load, which returns a raw Map given a refresh flag.
 */
package com.velsanor.cms;

import java.util.Map;

import org.dasein.persist.PersistenceException;

public interface ContentLoader {
    @SuppressWarnings("unchecked")
    public Map load(boolean refresh) throws PersistenceException;
}
