package com.velsanor.cms.security.simplicis;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Permission;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;
import com.velsanor.cms.security.simplicis.dao.CreateAcl;
import com.velsanor.cms.security.simplicis.dao.FindAcl;
import com.velsanor.cms.security.simplicis.dao.FindPermissions;
import com.velsanor.cms.security.simplicis.dao.FindRoles;
import com.velsanor.cms.security.simplicis.dao.RemoveAcl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.persist.Execution;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.util.Cache;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

/**
 * Role-based access control kept in the CMS database. A role (role) grants or denies actions
 * (role_permission); an access control list (acl) gives a group, or everyone when the group is
 * null, a role on a resource, identified by its resource class and ID, or on a whole resource
 * type when the ID is null.
 * <p>
 * {@link #isAllowed(Membership, Action, Resource)} decides as follows. Global admins, and admins
 * of the resource's application, are allowed everything. Otherwise the resource, then its
 * parents in turn, then its type are examined until one of them settles the action:
 * </p>
 * <ol>
 *   <li>the roles the acl gives the member's groups there: one ALLOW settles it as allowed;
 *      otherwise one DENY settles it as denied;</li>
 *   <li>if those leave it open, the role the acl gives everyone there.</li>
 * </ol>
 * An action that nothing settles is allowed only if it is READ or MENU, so content without any
 * access control list is public and everything else needs a grant.
 * <p>
 * Roles, permissions and access control lists are shared by all instances through static caches
 * that follow the database refresh interval; {@link #setRoles(Resource, Map)} refreshes the lists
 * it changes.
 * </p>
 */
public class SimplicisAccessControl extends AccessControlFactory {
    static private final Logger logger = Logger.getLogger(SimplicisAccessControl.class);

    static private final long serialVersionUID = 4179366528390120571L;

    static private final String ACL_SEQUENCE = SimplicisAccessControl.class.getName() + ".aclId";

    /**
     * The group-to-role assignments of one resource; the null key holds the role for everyone.
     */
    static private class Acl implements CachedItem, Serializable {
        static private final long serialVersionUID = 2467029148120548871L;

        private Map<String,String> roles;

        private Acl(Map<String,String> roles) {
            this.roles = roles;
        }

        private transient long nextSync = -1L;

        public boolean isValidForCache() {
            if( nextSync == -1L ) {
                nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
            }
            return (nextSync > System.currentTimeMillis());
        }
    }

    /**
     * The permissions of one role for every action.
     */
    static private class Permissions implements CachedItem, Serializable {
        static private final long serialVersionUID = -7035271598112048760L;

        private Map<Action,Permission> permissions;

        private Permissions(Map<Action,Permission> permissions) {
            this.permissions = permissions;
        }

        private transient long nextSync = -1L;

        public boolean isValidForCache() {
            if( nextSync == -1L ) {
                nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
            }
            return (nextSync > System.currentTimeMillis());
        }
    }

    static private final Cache<Acl>         acls        = new Cache<Acl>();
    static private final Cache<Permissions> permissions = new Cache<Permissions>();
    static private final Cache<Role>        roles       = new Cache<Role>();

    public SimplicisAccessControl() { }

    public Translator<String> getDescription() {
        return new Translator<String>(Locale.US, "Roles granted to groups on pages, media and other resources, kept in the Simplicis database.");
    }

    public Translator<String> getName() {
        return new Translator<String>(Locale.US, "Simplicis");
    }

    /**
     * @return every action mapped to its permission; actions the role does not mention map to
     * {@link Permission#DEFAULT}
     */
    public Map<Action,Permission> getPermissions(Role role) throws DirectoryException {
        if( role == null ) {
            throw new DirectoryException("No role was given.");
        }
        return new HashMap<Action,Permission>(getPermissions(role.getRoleId()));
    }

    /**
     * @return the role, or null if there is none with that ID
     */
    public Role getRole(String roleId) throws DirectoryException {
        if( roleId == null ) {
            return null;
        }
        synchronized( roles ) {
            Role role = roles.get(roleId);

            if( role != null ) {
                return role;
            }
        }
        HashMap<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(Role.ROLE_ID, roleId);
        Collection<Role> list = findRoles(criteria);

        return (list.isEmpty() ? null : list.iterator().next());
    }

    /**
     * @return the role assigned directly to the group (to everyone when the group is null) on the
     * resource, or null if there is none; inherited roles are not looked at
     */
    public Role getRole(Group group, Resource toResource) throws DirectoryException {
        Map<String,String> acl = getAcl(toResource.getResourceClass(), toResource.getResourceId());

        return getRole(acl.get(group == null ? null : group.getGroupId()));
    }

    public Collection<Role> getRoles() throws DirectoryException {
        return findRoles(new HashMap<String,Object>());
    }

    /**
     * @return true if the group profile marks the group as a global admin group
     */
    public boolean isAdmin(Group group) throws DirectoryException {
        if( group == null ) {
            return false;
        }
        return SecurityFactory.getInstance().getGroupProfile(group).isGlobalAdmin();
    }

    /**
     * @return true if any group of the membership is a global admin group
     */
    public boolean isAdmin(Membership memberships) throws DirectoryException {
        if( memberships == null ) {
            return false;
        }
        for( Group group : memberships.getGroups() ) {
            if( isAdmin(group) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides as described for this class. A null membership is a guest; a null resource is
     * allowed, as for the visitor.
     */
    public boolean isAllowed(Membership membership, Action requestedPermission, Resource requestedResource) throws DirectoryException {
        Collection<? extends Group> groups;

        if( requestedResource == null ) {
            return true;
        }
        if( requestedPermission == null ) {
            return false;
        }
        if( membership == null ) {
            groups = Collections.emptyList();
        }
        else {
            groups = membership.getGroups();
            if( isAdmin(membership) ) {
                return true;
            }
            Application app = requestedResource.getResourceApplication();

            if( app != null ) {
                try {
                    for( Group group : groups ) {
                        if( app.isAdmin(group) ) {
                            return true;
                        }
                    }
                }
                catch( DirectoryException e ) {
                    throw e;
                }
                catch( PersistenceException e ) {
                    throw new DirectoryException(e);
                }
            }
        }
        HashSet<String> visited = new HashSet<String>();
        Resource rsc = requestedResource;

        while( rsc != null && visited.add(getKey(rsc.getResourceClass(), rsc.getResourceId())) ) {
            Permission p = getPermission(getAcl(rsc.getResourceClass(), rsc.getResourceId()), groups, requestedPermission);

            if( !p.equals(Permission.DEFAULT) ) {
                return p.equals(Permission.ALLOW);
            }
            rsc = rsc.getResourceParent();
        }
        if( requestedResource.getResourceId() != null ) {
            Permission p = getPermission(getAcl(requestedResource.getResourceClass(), null), groups, requestedPermission);

            if( !p.equals(Permission.DEFAULT) ) {
                return p.equals(Permission.ALLOW);
            }
        }
        return (requestedPermission.equals(Action.READ) || requestedPermission.equals(Action.MENU));
    }

    /**
     * Replaces the access control list of the resource with the given one. The null key gives a
     * role to everyone; entries without a role are left out, so groups not in the map lose their
     * role on the resource.
     */
    public void setRoles(Resource forResource, Map<Group,Role> groupToRoleMap) throws DirectoryException {
        String cname = forResource.getResourceClass();
        String id = forResource.getResourceId();
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        Transaction xaction = Transaction.getInstance();

        criteria.put("resourceClass", cname);
        criteria.put("resourceId", id);
        try {
            xaction.execute(RemoveAcl.class, criteria);
            if( groupToRoleMap != null ) {
                for( Map.Entry<Group,Role> entry : groupToRoleMap.entrySet() ) {
                    Group group = entry.getKey();
                    Role role = entry.getValue();

                    if( role == null ) {
                        continue;
                    }
                    HashMap<String,Object> state = new HashMap<String,Object>();

                    state.put("aclId", Sequencer.getInstance(ACL_SEQUENCE).next());
                    state.put("groupId", group == null ? null : group.getGroupId());
                    state.put("resourceClass", cname);
                    state.put("resourceId", id);
                    state.put("roleId", role.getRoleId());
                    xaction.execute(CreateAcl.class, state);
                }
            }
            xaction.commit();
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
            synchronized( acls ) {
                acls.release(getKey(cname, id));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Collection<Role> findRoles(Map<String,Object> criteria) throws DirectoryException {
        Collection<Map<String,Object>> rows = (Collection<Map<String,Object>>)read(FindRoles.class, criteria).get(FindRoles.LISTING);
        ArrayList<Role> list = new ArrayList<Role>();

        for( Map<String,Object> row : rows ) {
            String rid = (String)row.get(Role.ROLE_ID);
            String nom = (String)row.get(Role.NAME);
            Translator<String> title = (Translator<String>)row.get(FindRoles.TITLE);
            Translator<String> desc = (Translator<String>)row.get(Role.DESCRIPTION);
            Role role = new Role();
            Memento<Role> memento = new Memento<Role>(role);
            HashMap<String,Object> state = new HashMap<String,Object>();

            // Roles seeded by the installer have no translations; their name stands in.
            if( title == null && nom != null ) {
                title = new Translator<String>(Locale.US, nom);
            }
            if( desc == null ) {
                desc = title;
            }
            state.put(Role.ROLE_ID, rid);
            state.put(Role.NAME, nom);
            state.put(FindRoles.TITLE, title);
            state.put(Role.DESCRIPTION, desc);
            try {
                memento.load(state);
            }
            catch( PersistenceException e ) {
                throw toDirectoryException(e);
            }
            synchronized( roles ) {
                roles.cache(rid, role);
            }
            list.add(role);
        }
        return list;
    }

    /**
     * @return the group-to-role assignments of the resource (type level for a null ID)
     */
    @SuppressWarnings("unchecked")
    private Map<String,String> getAcl(String resourceClass, String resourceId) throws DirectoryException {
        String key = getKey(resourceClass, resourceId);

        synchronized( acls ) {
            Acl acl = acls.get(key);

            if( acl != null ) {
                return acl.roles;
            }
        }
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        HashMap<String,String> map = new HashMap<String,String>();

        criteria.put("resourceClass", resourceClass);
        criteria.put("resourceId", resourceId);
        for( Map<String,Object> row : (Collection<Map<String,Object>>)read(FindAcl.class, criteria).get(FindAcl.LISTING) ) {
            map.put((String)row.get("groupId"), (String)row.get("roleId"));
        }
        synchronized( acls ) {
            acls.cache(key, new Acl(map));
        }
        return map;
    }

    private String getKey(String resourceClass, String resourceId) {
        return (resourceClass + (resourceId == null ? "#" : ":" + resourceId));
    }

    /**
     * Applies the access control list of one resource to the groups, as described for this
     * class.
     */
    private Permission getPermission(Map<String,String> acl, Collection<? extends Group> groups, Action action) throws DirectoryException {
        boolean denied = false;

        if( acl.isEmpty() ) {
            return Permission.DEFAULT;
        }
        for( Group group : groups ) {
            String rid = (group == null ? null : acl.get(group.getGroupId()));

            if( rid != null ) {
                Permission p = getPermissions(rid).get(action);

                if( Permission.ALLOW.equals(p) ) {
                    return Permission.ALLOW;
                }
                if( Permission.DENY.equals(p) ) {
                    denied = true;
                }
            }
        }
        if( denied ) {
            return Permission.DENY;
        }
        String rid = acl.get(null);

        if( rid != null ) {
            Permission p = getPermissions(rid).get(action);

            if( p != null ) {
                return p;
            }
        }
        return Permission.DEFAULT;
    }

    private Map<Action,Permission> getPermissions(String roleId) throws DirectoryException {
        synchronized( permissions ) {
            Permissions p = permissions.get(roleId);

            if( p != null ) {
                return p.permissions;
            }
        }
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        HashMap<Action,Permission> map = new HashMap<Action,Permission>();
        Map<String,Object> stored;

        criteria.put("roleId", roleId);
        stored = read(FindPermissions.class, criteria);
        for( Action action : Action.getActions() ) {
            String str = (String)stored.get(String.valueOf(action.getCode()));
            Permission p = (str == null ? null : Permission.getInstance(str));

            map.put(action, p == null ? Permission.DEFAULT : p);
        }
        synchronized( permissions ) {
            permissions.cache(roleId, new Permissions(map));
        }
        return map;
    }

    /**
     * Runs one execution in its own transaction.
     */
    private Map<String,Object> read(Class<? extends Execution> cls, Map<String,Object> params) throws DirectoryException {
        Transaction xaction = Transaction.getInstance();

        try {
            Map<String,Object> res = xaction.execute(cls, params);

            xaction.commit();
            return res;
        }
        catch( PersistenceException e ) {
            throw toDirectoryException(e);
        }
        finally {
            xaction.rollback();
        }
    }

    private DirectoryException toDirectoryException(PersistenceException e) {
        if( e instanceof DirectoryException ) {
            return (DirectoryException)e;
        }
        logger.error(e.getMessage(), e);
        return new DirectoryException(e);
    }
}
