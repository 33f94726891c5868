package com.velsanor.cms.security.access;

import com.velsanor.cms.Application;

/**
 * Implemented by any object for which protection of that resource is required through assigned  and controlled by roles as defined for specific subjects.  
 * This interface SHOULD NOT be implemented by a particular Application object, rather it should be implemented by the actual Object to be protected.
 */
public interface Resource {
    /**
     * Returns the string id of the resource.
     * May be null if resource is a type level resource
     * @return the string id of the resource
     */
    String getResourceId() ;
    /**
     * Returns the resource class for the resource.
     * @return a string in the form of an object class name
     */
    String getResourceClass() ;
    /**
     * Returns the associated application (if any) for this resource
     * @return the application this resource belongs to
     */
    Application getResourceApplication();
    /**
     * Returns the direct parent resource
     * @return the direct parent resource
     */
    Resource getResourceParent();
}
