package com.velsanor.cms.replication;

import com.velsanor.cms.Application;

import java.io.InputStream;

import org.dasein.persist.PersistenceException;

/**
 * Provides functionality for importing/deserializing objects in a Simplicis system.
 */
public interface Importer {
    /**
     * Pulls the serialized objects from the specified stream and save into the specified application.
     * @param stream the stream containing the serialized objects
     * @param app the application in which objects will live
     * @param overwrite indicates whether objects may be overwritten during the import
     * @return an indicator of success/failure; 0 for success
     * @throws PersistenceException an error occurred while attempting to store the imported objects
     */
    public int pull(InputStream stream, Application app, boolean overwrite) throws PersistenceException;

    /**
     * Pull a single serialized object from the specified stream and save into the specified application.
     * @param stream the stream containing the serialized object
     * @param app the application in which objects will live
     * @param overwrite indicates whether an object may be overwritten during the import
     * @param id the id of the object that will be imported. Only objects with this id will be imported.
     * @return an indicator of success/failure; 0 for success
     * @throws PersistenceException an error occurred while attempting to store the imported objects
     */
    public int pull(InputStream stream, Application app, long id, boolean overwrite) throws PersistenceException;
}
