package com.velsanor.cms.reference;

import java.util.Collection;

import org.dasein.persist.PersistenceException;

/**
 * Enables external systems to indicate how an external object may have references to it that must be tracked.
 *
 */
public interface ReferenceCounter<T> {
    /**
     * The type of class this reference counter can track references for.
     * @return the class this counter can be called upon to count
     */
    public Class<T> getReferenceClass();

    /**
     * Count references to the specified object that are maintained by the application.
     * @param to the object whose reference count is of interest
     * @param activeOnly whether only currently active references should be counted
     * @return the number of objects maintained by the system that directly reference this object.
     * @throws org.dasein.persist.PersistenceException a factory error occurred that identifies a database or environment problem
     */
    public int getReferenceCount(T to, boolean activeOnly) throws PersistenceException;

    /**
     * Returns a list of objects for purposes of reference counting.
     * For example, returning a list of categories as a reference count can help determine which objects need to
     * be copied (in the case of an export) when determining if objects of interest exist.
     * @param to the object whose reference count is of interest
     * @param activeOnly whether only currently active references should be counted
     * @return a list of objects that reference the object passed in
     * @throws PersistenceException a factory error occurred that identifies a database or environment problem
     */
    public Collection<?> getReferencesTo(T to, boolean activeOnly) throws PersistenceException;
}
