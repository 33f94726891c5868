/*
 * Creates or updates a media group from the submitted form map, along with optional role
 * assignments. validateAll checks and normalizes that map in place: unique name, base URLs,
 * description translator, metadata types and permissions. execute then reads the same map as the
 * group's state. getAction and getResource tell the access layer whether the request creates or
 * modifies, and which resource to check: a placeholder for a group not yet stored, or the stored
 * group itself. execute does the create or modify and the role update inside one transaction.
 */
package com.velsanor.cms.media.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Handles saving media groups.
 */
public class SaveMediaGroup extends GenericAction {
    /**
     * Hands the base action the form key "mediaGroupId" and the MediaGroup class.
     */
    public SaveMediaGroup() { super("mediaGroupId", MediaGroup.class); }

    @Override
    public Action getAction(CMS cms) {
        Long id = (Long) cms.getUserForm().getData().get("mediaGroupId");

        // A missing id means the form describes a group not yet stored, so it is checked as
        // CREATE; any present id makes it MODIFY.
        if( id == null ) {
            return Action.CREATE;
        }
        return Action.MODIFY;
    }

    /**
     * A new group has no stored object, so an anonymous resource is built that carries only the
     * target application and the MediaGroup class name, with null id and parent. A persistence
     * failure is printed and the method returns null.
     */
    @Override
    public Resource getResource(CMS cms) {
        Long id = (Long) cms.getUserForm().getData().get("mediaGroupId");

        try {
            if( id == null ) {
                Number aid;
                Application app;

                // The application id may arrive as "applicationId" or "application", and the first
                // wins; if neither is set, the placeholder's application is null.
                aid = (Number)cms.getUserForm().getData().get("applicationId");
                if( aid == null ) {
                    aid = (Number)cms.getUserForm().getData().get("application");
                }
                if( aid == null ) {
                    app = null;
                }
                else {
                    app = ApplicationFactory.getInstance().getApplication(aid.longValue());
                }
                // Copied into a final local so the anonymous class can capture it.
                final Application myApp = app;

                return new Resource() {
                    public Application getResourceApplication() {
                        return myApp;
                    }

                    public String getResourceClass() {
                        return MediaGroup.class.getName();
                    }

                    public String getResourceId() {
                        return null;
                    }

                    public Resource getResourceParent() {
                        return null;
                    }
                };
            }
            else {
                return MediaFactory.getInstance().getMediaGroup(id.longValue());
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
        Long mgid = (Long)cms.getFormData().get("mediaGroupId");
        Map<String,Object> state = cms.getUserForm().getData();
        Transaction xaction = Transaction.getInstance();
        long now = System.currentTimeMillis();

        // Put into the state before create or modify, so the map handed to either carries the save
        // time.
        state.put("lastModified", now);

        try {
            @SuppressWarnings("unchecked")
            Map<Group,Role> perms = (Map<Group,Role>)state.get("permissions");
            MediaGroup group;

            // Without an id the group is created from the form map; otherwise the stored group is
            // loaded and modified from the same map, in both cases with the visitor's principal as
            // actor.
            if( mgid == null ) {
                group = MediaFactory.getInstance().createMediaGroup(xaction, cms.getVisitor().getPrincipal(), state);
            }
            else {
                group = MediaFactory.getInstance().getMediaGroup(mgid.longValue());

                group.modify(xaction, cms.getVisitor().getPrincipal(), state);
            }
            // Roles are applied only when the form holds a "permissions" entry and the visitor may
            // GRANT on this group; if not, the group data is still saved and no error is raised.
            if( perms != null && cms.getVisitor().authorize(Action.GRANT, group) ) {
                AccessControlFactory factory = group.getResourceApplication().getAccessControl();

                factory.setRoles(group, perms);
            }
            xaction.commit();
        }
        finally {
            // Runs on every exit, so an exception thrown before commit undoes the partial create
            // or modify.
            xaction.rollback();
        }
    }

    /**
     * Errors are gathered into one ValidationException that is thrown at the end only if it holds
     * any. The exception is a failed name lookup, which throws at once because uniqueness cannot
     * be judged without it.
     */
    @Override
    public void validateAll(CMS cms) throws ValidationException {
        Map<String,Object> state = cms.getUserForm().getData();
        ValidationException exception = new ValidationException();
        String nom = (String)state.get("name");
        Locale loc = (Locale)state.get("language");
        Number id = null;
        MediaGroup group;

        if( state.containsKey("mediaGroupId") ) {
            id = (Number)state.get("mediaGroupId");
        }
        try {
            // Finds any existing group that already has the submitted name, for the uniqueness
            // check below.
            group = MediaFactory.getInstance().getMediaGroup(nom);
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
            throw exception;
        }

        String value = (String)state.get("nameBaseUrl");

        // A missing base URL falls back to the configured root. A supplied one gets a leading
        // slash and loses one trailing slash, and an empty value or "/" stays "/". Examples:
        // "media/" becomes "/media/" and then "/media", and "" becomes "/".
        if( value == null ) {
            value = Simplicis.getInstance().getMediaNameRoot();
        }
        else {
            if( value.equals("") ) {
                value = "/";
            }
            if( !value.equals("/") ) {
                if( !value.startsWith("/") ) {
                    value = "/" + value;
                }
                if( value.endsWith("/") ) {
                    value = value.substring(0, value.length()-1);
                }
            }
        }
        state.put("nameBaseUrl", value);

        // Same normalization for the id base URL, defaulting to the configured id root.
        value = (String)state.get("idBaseUrl");
        if( value == null ) {
            value = Simplicis.getInstance().getMediaIdRoot();
        }
        else {
            if( value.equals("") ) {
                value = "/";
            }
            if( !value.equals("/") ) {
                if( !value.startsWith("/") ) {
                    value = "/" + value;
                }
                if( value.endsWith("/") ) {
                    value = value.substring(0, value.length()-1);
                }
            }
        }
        state.put("idBaseUrl", value);


        // A same-named group is a conflict unless it is the group being edited, and for a new
        // group any match conflicts. For example, editing id 7 passes when group 7 holds the name,
        // but fails when group 9 does.
        if( group != null && (id == null || group.getMediaGroupId() != id.longValue()) ) {
            exception.addFormError("name", "The media group name must be unique.");
        }
        // The variable is reused here to hold the group being edited, or null for a new one, so
        // the description and permissions below start from its stored state.
        if( id != null ) {
            try {
                group = MediaFactory.getInstance().getMediaGroup(id.longValue());
            }
            catch( PersistenceException e ) {
                exception.addFormError("--form--", e.getMessage());
            }
        }
        else {
            group = null;
        }
        value = (String)state.get("description");
        if( value == null ) {
            value = "";
        }
        // The plain description text becomes a Translator keyed by the form's language. A new
        // group gets a fresh translator with just this entry, and an existing group derives one
        // from its stored description through newTranslator.
        if( group == null ) {
            state.put("description", new Translator<String>(loc, value));
        }
        else {
            Translator<String> desc = group.getDescription();
            state.put("description", desc.newTranslator(loc, value));
        }
        // Overwrites "metaData" with whatever getMetaDataTypes returns for this request.
        state.put("metaData", getMetaDataTypes(cms));
        try {
            // Permissions are resolved against a resource standing for the chosen media type in
            // the main application, identified by the type's name. mt is final so the anonymous
            // class can read it.
            final MediaType mt = (MediaType)state.get("mediaType");
            Resource rsc = new Resource() {
                public Application getResourceApplication() {
                    return Simplicis.getInstance().getApplication();
                }

                public String getResourceClass() {
                    return MediaType.class.getName();
                }

                public String getResourceId() {
                    return mt.name();
                }

                public Resource getResourceParent() {
                    return null;
                }
            };
            Map<Group,Role> permissions = getPermissions(cms, MediaGroup.class, rsc, group);

            // A null result leaves "permissions" as it was, and execute skips role changes when
            // that entry is absent.
            if( permissions != null ) {
                state.put("permissions", permissions);
            }
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        if( exception.hasErrors() ) {
            throw exception;            
        }
    }
}
