package com.velsanor.cms.replication;

import com.velsanor.cms.Application;

import java.io.OutputStream;
import java.util.Collection;

import org.dasein.persist.PersistenceException;

/**
 * Provides functionality for exporting/serializing objects in a Simplicis system.
 */
public interface Exporter {
    /**
     * Defines the object types to use when exporting Simplicis objects.
     */
    public enum Type {
        /**
         * An action definition
         */
        ACTION,
        /**
         * The definition of a page in the application
         */
        PAGE,
        /**
         * The encoded data for an asset file
         */
        MEDIA,
        /**
         * An advert definition
         */
        AD,
        /**
         * A campaign definition
         */
        CAMPAIGN,
        /**
         * The definition of a style sheet
         */
        STYLE,
        /**
         * The definition of a page template
         */
        TEMPLATE,
        /**
         * A services layout definition
         */
        LAYOUT,
        /**
         * A category definition
         */
        CATEGORY,
        /**
         * A deletion operation for a deleted object or a sequence of operations for a bulk deletion
         */
        DELETION,
        /**
         * A script definition
         */
        SCRIPT
    }

    /**
     * Exports objects in the specified application subject to the specified security requirements.
     * @param stream the stream to which the serialized object should be written
     * @param app the application from which object are to be exported
     * @param shallow controls whether all application data is exported or only key components
     * @return an indicate of success/failure; 0 for success
     * @throws PersistenceException an error occurred while accessing an underlying persistence layer, such as a database
     */
    public int export(OutputStream stream, Application app, boolean shallow) throws PersistenceException;

    /**
     * Same as the other <code>export</code> method except that only the object with the indicated identifier is exported.
     * @param stream the stream to which the serialized object should be written
     * @param app the application from which objects are to be exported
     * @param objectId the id of the object to be exported
     * @param shallow controls whether all application data is exported or only key components
     * @return an indicate of success/failure; 0 for success
     * @throws PersistenceException an error occurred while accessing an underlying persistence layer, such as a database
     */
    public int export(OutputStream stream, Application app, long objectId, boolean shallow) throws PersistenceException;

    /**
     * Same as the other <code>export</code> method except only the indicated type of objects are exported from the
     * application.
     * @param stream the stream to which the serialized object should be written
     * @param app the application from which objects are to be exported
     * @param types the types of objects to be exported
     * @param shallow controls whether all application data is exported or only key components
     * @return an indicate of success/failure; 0 for success
     * @throws PersistenceException an error occurred while accessing an underlying persistence layer, such as a database
     */
    public int export(OutputStream stream, Application app, Collection<Type> types, boolean shallow) throws PersistenceException;

    /**
     * Same as the other <code>export</code> method except only the indicated type of objects are exported from the
     * application. For objects exported by type, only the object with the indicated id (assuming of course it's a Simplicis
     * object of the indicated type and which exists within the indicated application) will be exported.
     * @param stream the stream to which the serialized object should be written
     * @param app the application from which objects are to be exported
     * @param types the types of objects to be exported
     * @param objectId the id of the object to be exported
     * @param shallow controls whether all application data is exported or only key components
     * @return an indicate of success/failure; 0 for success
     * @throws PersistenceException an error occurred while accessing an underlying persistence layer, such as a database
     */
    public int export(OutputStream stream, Application app, Collection<Type> types, long objectId, boolean shallow) throws PersistenceException;

    /**
     * Serializes the objects contained in the specified list.
     * @param stream the stream to which the serialized object should be written
     * @param items the list of items to be exported
     * @param shallow controls whether all application data is exported or only key components
     * @return an indicate of success/failure; 0 for success
     * @throws PersistenceException an error occurred while accessing an underlying persistence layer, such as a database
     */
    public int export(OutputStream stream, Collection<?> items, boolean shallow) throws PersistenceException;
}
