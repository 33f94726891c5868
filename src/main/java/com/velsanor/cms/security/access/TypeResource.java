package com.velsanor.cms.security.access;

import com.velsanor.cms.Application;

/**
 * A Resource that is defining resources of a certain type of resource without identifying any particular resource like
 * for creation permission on the resource type in question.
 */
public class TypeResource implements Resource {
    
    private Application application = null;
    private String resourceClass = null;
    /**
     * Construction requires an explicit class name so that the result is consistent with what would be normally provided from any other
     * object.
     * @param app the application the resource type belongs to
     * @param cname the resource class name
     */
    public TypeResource(Application app,String cname) {
        // cname should match what getResourceClass() returns for instances of that type, so
        // type-level and instance-level checks line up.
        application = app;
        resourceClass = cname;
    }


    public Application getResourceApplication() {
        return application;
    }
    
    public String getResourceClass() {
        return resourceClass ;
    }
    
    /**
     * Resource Type does not define a resource id.
     */
    public String getResourceId() {
        // A null ID marks this as a type-level resource, as the Resource contract allows.
        return null ;
    }
    
    /**
     * Type does not have a parent.
     */

    public Resource getResourceParent() {
        // A walk up the parent chain stops here.
        return null;
    }
}
