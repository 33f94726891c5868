/*
 * Base for back-office servlet actions that work out, from the submitted user form, the resource
 * and permission an action needs, and check them against the visitor's access control. A subclass
 * names its ID field and target class. The constructor resolves a factory for the target and,
 * unless an action is given, guesses the action from the class-name prefix. authorize asks
 * getResource for the resource, which either builds a parent or class-level resource or
 * reflectively calls the factory's get<Target> method with the form's ID; getAction turns MODIFY
 * into CREATE when no ID is present. Helpers turn form fields into dates, metadata type
 * definitions, attribute maps and group-to-role permission maps, all read from the same form data
 * map, and replaceDate writes its result back into it.
 */
package com.velsanor.cms.client.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.access.TypeResource;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Membership;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;
import org.dasein.util.CalendarWrapper;
import org.dasein.util.Translator;

/**
 * Provides a generic action that is default binding for all exposed back-office actions.
 */
public abstract class GenericAction implements ServletAction {
    static private final Logger logger = Logger.getLogger(GenericAction.class);

    /**
     * Permission this action requires. It is set by a constructor or guessed from the class name,
     * and is null when no prefix matches.
     */
    private Action action = null;
    /**
     * Object searched reflectively for the get<Target> lookup method; when it is null,
     * getResource(CMS,Object) resolves it again on each call.
     */
    private Object factory = null;
    /**
     * Form key whose value identifies the target object; whether it holds a value decides between
     * MODIFY and CREATE.
     */
    private String idField = null;
    /**
     * Class whose name gives the factory name, the lookup method name and the class of class-level
     * resources.
     */
    private Class target = null;

    /**
     * Resolves the factory by naming convention and derives the action from the class-name prefix.
     */
    public GenericAction(String idf, Class targ) {
        idField = idf;
        target = targ;
        this.factory = getFactory();
        guessAction();
    }

    /**
     * Uses the given action as is, with no guess from the class name.
     */
    public GenericAction(String idf, Class targ, Action act) {
        idField = idf;
        target = targ;
        action = act;
        this.factory = getFactory();
    }

    /**
     * Takes both the action and the factory as given, so getFactory is not consulted.
     */
    public GenericAction(String idf, Class targ, Action act, Object f) {
        idField = idf;
        target = targ;
        action = act;
        this.factory = f;
    }

    public boolean authorize(CMS cms) {
        // Unauthenticated visitors are denied before any lookup.
        if( !cms.getVisitor().isAuthenticated() ) {
            return false;
        }
        Resource rsc = getResource(cms);

        // A resource that cannot be resolved, such as one whose lookup failed, denies access.
        if( rsc == null ) {
            return false;
        }

        Membership mbr;

        try {
            // Administrators of the resource's application skip the rule check.
            if( cms.getVisitor().isAdmin(rsc.getResourceApplication()) ) {
                return true;
            }
            mbr = cms.getVisitor().getMembership();
        }
        catch( PersistenceException e ) {
            // A failure while loading admin status or membership denies instead of propagating.
            return false;
        }
        try {
            // The action comes from getAction, so a save without an ID is checked as CREATE.
            return rsc.getResourceApplication().getAccessControl().isAllowed(mbr, getAction(cms), rsc);
        }
        catch( DirectoryException e ) {
            return false;
        }
    }

    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        // Subclasses that stream a response override this; the default always throws.
        throw new ActionException("No action was defined.");
    }

    public String executeWithRedirect(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        // Runs execute and returns null, which the interface allows to mean no redirect path.
        execute(cms, req, resp);
        return null;
    }

    /**
     * Override this method to customize the get action based on some condition. For example,
     * in a save operation you may be modifying or creating based upon whether some id value
     * is present.
     * @param cms the CMS context
     * @return the action for the given action
     */
    public Action getAction(CMS cms) {
        // Only MODIFY is refined; every other action is returned unchanged.
        if( !action.equals(Action.MODIFY) ) {
            return action;
        }
        Map<String,Object> data = cms.getUserForm().getData();

        // Example: with idField "pageId", a form holding pageId=42 yields MODIFY, and one without
        // it yields CREATE.
        if( data.get(idField) != null ) {
            return Action.MODIFY;
        }
        return Action.CREATE;
    }

    /**
     * This method should be overridden in GenericActions that have unique factories where the required
     * ID-based retrieval methods can be found. Normally, this method should not be overridden.
     * @return the correct factory for this method based on its assumed operation target
     */
    public Object getFactory() {
        // Convention: the target's full name plus "Factory", e.g. com.velsanor.cms.Page gives
        // com.velsanor.cms.PageFactory, created through its no-argument constructor.
        String cname = target.getName() + "Factory";
        Class cls;

        try {
            cls = Class.forName(cname);
        }
        catch( ClassNotFoundException e ) {
            // When no class of that name exists, three targets fall back to a related factory
            // class; any other target yields null.
            if( target.equals(MediaGroup.class) ) {
                return MediaFactory.class;
            }
            else if( target.equals(Layout.class) ) {
                return PageFactory.class;
            }
            else if( target.equals(ContentType.class) ) {
                return ContentFactory.class;
            }
            return null;
        }
        try {
            // Any instantiation failure, such as no accessible no-argument constructor, yields
            // null.
            return cls.newInstance();
        }
        catch( Exception e ) {
            return null;
        }
    }

    /**
     * @return the ID field associated with this action
     */
    public String getIdField() {
        return idField;
    }

    /**
     * @param cms the CMS context associated with the current action
     * @return the resource for the given action
     */
    public Resource getResource(final CMS cms) {
        logger.debug("enter - getResource(CMS)");
        try {
            Map data = cms.getUserForm().getData();
            Object id = data.get(idField);
            // The application may arrive under either "applicationId" or "application"; with
            // neither, the resources built below carry a null application.
            Number aid = (Number)data.get("applicationId");

            if( aid == null ) {
                aid = (Number)data.get("application");
            }
            final Application app = (aid == null ? null : ApplicationFactory.getInstance().getApplication(aid.longValue()));

            try {
                // Without an ID, the resource is derived from a parent or a type rather than
                // looked up by ID.
                if( id == null ) {
                    // hack to get the page parent instead of just page
                    if( target.equals(Page.class) ) {
                        // A new page is checked against its parent page, or against the page type
                        // within the application when no parent is given.
                        id = data.get("parent");
                        if( id == null ) {
                            return new TypeResource(app, Page.class.getName());
                        }
                        return PageFactory.getInstance().getPage(((Long)id).longValue());
                    }
                    else if( target.equals(Media.class) ) {
                        // A new media item is checked against the media group named in the form.
                        id = data.get("mediaGroup");
                        return MediaFactory.getInstance().getMediaGroup(((Long)id).longValue());
                    }
                    else if( target.equals(MediaGroup.class) ) {
                        // A new media group is checked against a resource whose class is MediaType
                        // and whose ID is the text of the form's media type.
                        final MediaType mt = (MediaType)data.get("mediaType");

                        return new Resource() {
                            public Application getResourceApplication() {
                                return app;
                            }

                            public String getResourceClass() {
                                return MediaType.class.getName();
                            }

                            public String getResourceId() {
                                return mt.toString();
                            }

                            public Resource getResourceParent() {
                                return null;
                            }
                        };
                    }
                    // Any other target without an ID becomes a class-level resource with no ID and
                    // no parent.
                    return new Resource() {
                        public Application getResourceApplication() {
                            return app;
                        }

                        public String getResourceClass() {
                            return target.getName();
                        }

                        public String getResourceId() {
                            return null;
                        }

                        public Resource getResourceParent() {
                            return null;
                        }
                    };
                }
            }
            catch( PersistenceException e ) {
                // A lookup failure yields null, which authorize treats as denial.
                return null;
            }
            // With an ID present, the factory lookup decides the resource.
            return getResource(cms, id);
        }
        finally {
            logger.debug("exit - getResource(CMS)");
        }
    }

    /**
     * Assumes that the standard convention is being followed for the data object. Thus, for data objects like
     * ContentType, there is a factory with a get[className] method that takes the ID.
     * @param cms the CMS operation context
     * @param id the ID of the resource to be found
     * @return the corresponding resource or null if the resource cannot be found
     */
    public Resource getResource(CMS cms, Object id) {
        logger.debug("enter - getResource(CMS,Object)");
        try {
            if( id != null ) {
                // Example: target com.velsanor.cms.Page gives the method name getPage.
                String[] parts = target.getName().split("\\.");
                String mname = "get" + parts[parts.length-1];
                Class[] params = new Class[1];
                Object[] args = new Object[1];
                Object f = factory;

                // The parameter type is the ID's runtime class, so a Long ID matches getPage(Long)
                // but not getPage(long); getDeclaredMethod also ignores methods the factory's
                // class inherits.
                params[0] = id.getClass();
                args[0] = id;
                // A null factory is resolved again on each call.
                if( f == null ) {
                    f = getFactory();
                }
                try {
                    Method m = f.getClass().getDeclaredMethod(mname, params);

                    if( m != null ) {
                        // The method's result must be a Resource; a missing method, a failed call
                        // or a failed cast all return null from the catch.
                        return (Resource)m.invoke(f, args);
                    }
                }
                catch( Exception ignore ) {
                    // TODO: how do we report this
                    return null;
                }
            }
            // Reached when id is null: the same class-level resource as in getResource(CMS), with
            // the application read from the form.
            Map data = cms.getUserForm().getData();
            Number aid = (Number)data.get("applicationId");

            if( aid == null ) {
                aid = (Number)data.get("application");
            }
            final Application app = (aid == null ? null : ApplicationFactory.getInstance().getApplication(aid.longValue()));

            return new Resource() {
                public Application getResourceApplication() {
                    return app;
                }

                public String getResourceClass() {
                    return target.getName();
                }

                public String getResourceId() {
                    return null;
                }

                public Resource getResourceParent() {
                    return null;
                }
            };
        }
        finally {
            logger.debug("exit - getResource(CMS,Object)");
        }
    }

    /**
     * @return the target class to which GenericAction performs operations
     */
    public Class getTarget() {
        return target;
    }

    private void guessAction() {
        // Only the simple name counts: DeletePageAction gives DELETE, SaveMediaAction gives MODIFY
        // and CreateGroupAction gives CREATE.
        String cname = getClass().getName();
        String[] parts = cname.split("\\.");

        if( parts.length > 0 ) {
            cname = parts[parts.length-1];
        }
        if( ( cname.startsWith("Remove") || cname.startsWith("Delete") ) ){
            action = Action.DELETE;
        }
        else if( cname.startsWith("Save") || cname.startsWith("Modify") ) {
            action = Action.MODIFY;
        }
        else if( cname.startsWith("Create") ) {
            action = Action.CREATE;
        }
        else {
            // No matching prefix leaves the action null.
            action = null;
        }
    }

    public void init(ActionController act) throws ServletException {
        // do nothing
    }

    /**
     * Replaces date fields such as post-date-date with a date value replacing the existing components.
     * @param cms the CMS context
     * @param key the key for the date
     * @param exception the exception representing form errors
     */
    public void replaceDate(CMS cms, String key, ValidationException exception) {
        // Reads the date from three form fields named from key; for key "post-date" they are
        // post-date-month, post-date-date and post-date-year.
        Map<String,Object> state = cms.getUserForm().getData();
        Number month = (Number)state.get(key + "-month");

        // No month means no date was entered, so the key is cleared without an error.
        if( month == null ) {
            state.put(key, null);
            return;
        }

        Number date = (Number)state.get(key + "-date");

        // A month without a day, or below a month and day without a year, is an error and clears
        // the key.
        if( date == null ) {
            exception.addFormError(key, "Invalid combination of month and date.");
            state.put(key, null);
            return;
        }

        Number year = (Number)state.get(key + "-year");

        if( year == null ) {
            exception.addFormError(key, "Invalid combination of month, date, and year.");
            state.put(key, null);
            return;
        }
        int m = month.intValue();
        int d = date.intValue();
        int y = year.intValue();

        // sanity checks
        if( m < 1 || m > 12 ) {
            // An out-of-range month records an error and returns without touching the key.
            exception.addFormError(key, "Invalid month: " + m);
            return;
        }
        // A day below 1 records an error, but processing continues.
        if( d < 1 ) {
            exception.addFormError(key, "Invalid date: " + d);
        }
        // Calendar.getInstance starts from the current time in the default zone, so only the
        // fields set below change.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.MONTH, m);
        cal.set(Calendar.YEAR, y);
        // A day past the calendar's actual maximum also only records an error; the Date is still
        // stored.
        if( cal.getActualMaximum(Calendar.DATE) < d ) {
            exception.addFormError(key, "Invalid date for month " + m + ": " + d);
        }

        cal.set(Calendar.DATE, d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // The key now holds a Date in place of the separate components, even when errors were
        // recorded above.
        state.put(key, cal.getTime());

    }
    /**
     * Returns the input unchanged whatever entity says.
     */
    public String replaceSpecialCharacters(String str, boolean entity) {
        return str;
    }

    /**
     * Accepts every value unchanged.
     */
    public Object validate(CMS cms, ActionField field, Object value) throws ValidationException {
        // do nothing for now
        return value;
    }

    /**
     * Checks the format first, then asks DNS through JNDI whether the domain has mail exchangers.
     */
    public final boolean isValidEmail(String email) {
        String[] parts = email.split("@");

        // split drops trailing empty strings, so "user@" gives one part and fails, "a@b@c" gives
        // three and fails, and "@host" fails on the empty local part.
        if( parts != null && parts.length == 2 && !parts[0].equals("") ) {
            Hashtable<String, String> env	= new Hashtable<String, String>();

            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            try {
                DirContext ctx = new InitialDirContext(env);
                try {
                    // Asks only for the MX records of the domain part.
                    Attributes  attrs   = ctx.getAttributes(parts[1], new String[] { "MX" });
                    Attribute   attr    = attrs.get("MX");

                    // True when at least one MX record exists.
                    return (attr != null && attr.size() >= 1);
                }
                finally {
                    // The context is closed even when the query throws.
                    ctx.close();
                }
            }
            catch( NamingException e ) {
                e.printStackTrace();
                // A naming failure counts as valid, so lookup trouble does not reject the address.
                return true;
            }
        }
        return false;
    }

    public void validateAll(CMS cms) throws ValidationException {
        // do nothing for now
    }

    protected DataTypeMap getMetaDataTypes(CMS cms) {
        Map<String,Object> state = cms.getUserForm().getData();
        HashMap<String,DataType<?>> types = new HashMap<String,DataType<?>>();
        // Rows are numbered from 1 and must be contiguous; the first row missing its name or type
        // ends the scan, and later rows are ignored.
        int i = 1;

        while( true ) {
            String nom = (String)state.get("md-name-" + i);
            Number idx = null;

            if( nom == null ) {
                break;
            }
            String t = (String)state.get("md-type-" + i);

            if( t == null ) {
                break;
            }
            String grp = (String)state.get("md-group-" + i);

            // An empty or absent index becomes null; otherwise the text is parsed with
            // Integer.valueOf.
            if( state.containsKey("md-index-" + i) ) {
                String tmp = (String)state.get("md-index-" + i);

                if( tmp != null ) {
                    if( !tmp.equals("") ) {
                        idx = Integer.valueOf(tmp);
                    }
                }
            }
            String ml = (String)state.get("md-ml-" + i);

            // The three flags default to false and are true only for the exact text "true".
            if( ml == null ) {
                ml = "false";
            }
            String mv = (String)state.get("md-mv-" + i);

            if( mv == null ) {
                mv = "false";
            }
            String req = (String)state.get("md-required-" + i);

            if( req == null ) {
                req = "false";
            }
            String cstr = (String)state.get("md-constraints-" + i);

            if( cstr != null ) {
                // A single trailing colon is dropped before splitting: "1:10:" becomes ["1",
                // "10"], and ":" alone becomes "", which splits into one empty parameter.
                if( cstr.endsWith(":") ) {
                    if( cstr.length() < 2 ) {
                        cstr = "";
                    }
                    else {
                        cstr = cstr.substring(0, cstr.length()-1);
                    }
                }
                String[] params = cstr.split(":");

                // A repeated name overwrites the type from the earlier row.
                types.put(nom, DataTypeFactory.getInstance(t).getType(grp, idx, ml.equals("true"), mv.equals("true"), req.equals("true"), params));
            }
            else {
                // Without constraints, the type gets an empty parameter array.
                types.put(nom, DataTypeFactory.getInstance(t).getType(grp, idx, ml.equals("true"), mv.equals("true"), req.equals("true"), new String[0]));
            }
            i++;
        }
        return new DataTypeMap(types);
    }

    /**
     * Builds a year-month-day string from form values under md_<tname>_<id>_<key>_month, _date and
     * _year.
     */
    private String getDate(CMS cms, String tname, String id, String key) {
        Map<String,Object> state = cms.getUserForm().getData();
        String prefix = "md_" + tname + "_" + id + "_" + key;
        String m = (String)state.get(prefix + "_month");
        String d = (String)state.get(prefix + "_date");
        String y = (String)state.get(prefix + "_year");

        // With none of the three present there is no date; if any one is present, the rest are
        // filled with defaults.
        if( m == null && d == null && y == null ) {
            return null;
        }
        if( m == null ) {
            m = "01";
        }
        else if( m.length() < 2 ) {
            // Single digits are zero-padded, so month 3 and day 7 become 03 and 07.
            m = "0" + m;
        }
        if( d == null ) {
            d = "01";
        }
        else if( d.length() < 2 ) {
            d = "0" + d;
        }
        if( y == null ) {
            // A missing year is filled from a new CalendarWrapper's year.
            y = String.valueOf(new CalendarWrapper().getYear());
        }
        return (y + "-" + m + "-" + d);
    }

    protected Map<Group, Role> getPermissions(CMS cms, final Class rcls, Resource prnt, Resource target) throws PersistenceException {
        // The resource to grant on is the target if given, else the parent, else a class-level
        // resource for rcls in the main application.
        Resource rsc = target;

        if( rsc == null ) {
            rsc = prnt;
            if( rsc == null ) {
                rsc = new Resource() {
                    public Application getResourceApplication() {
                        return Simplicis.getInstance().getApplication();
                    }

                    public String getResourceClass() {
                        return rcls.getName();
                    }

                    public String getResourceId() {
                        return null;
                    }

                    public Resource getResourceParent() {
                        return null;
                    }
                };
            }
        }
        // Without GRANT permission on that resource, the caller gets null rather than an empty
        // map.
        if( !cms.getVisitor().authorize(Action.GRANT, rsc) ) {
            return null;
        }
        AccessControlFactory factory = Simplicis.getInstance().getApplication().getAccessControl();
        HashMap<Group, Role> permissions = new HashMap<Group, Role>();
        Map<String,Object> state = cms.getUserForm().getData();
        // The perm-NONE role is stored under the null key, which HashMap permits.
        String roleId = (String)state.get("perm-NONE");

        // "-1" or a missing value means no role for that entry.
        if( roleId != null && !roleId.equals("-1") ) {
            permissions.put(null, factory.getRole(roleId));
        }
        Collection<Group> groups = (Collection<Group>)Simplicis.getInstance().getApplication().getAuthentication().getGroups();

        for( Group g : groups ) {
            // Each group of the main application's authentication is read from perm-<groupId>; for
            // example, group id 7 reads perm-7.
            String key = "perm-" + g.getGroupId();

            roleId = (String)state.get(key);
            if( roleId != null && !roleId.equals("-1") ) {
                permissions.put(g, factory.getRole(roleId));
            }
        }
        return permissions;
    }

    private Object getAttribute(CMS cms, Map.Entry<String,DataType<? extends Object>> entry, String tname, String id) {
        Map<String,Object> state = cms.getUserForm().getData();
        // Tries, in order, a direct field, then a name/value pair, then date parts.
        Object ob = state.get("md_" + tname + "_" + id + "_" + entry.getKey());

        if( ob == null ) {
            ob = state.get("md_" + tname + "_" + id + "_" + entry.getKey() + "_name");
            if( ob == null ) {
                ob = getDate(cms, tname, id, entry.getKey());
            }
            else {
                Object val = state.get("md_" + tname + "_" + id + "_" + entry.getKey() + "_value");

                // The pair is joined as name=value, with any '=' inside either part escaped as
                // %3D, so name "a=b" and value "c" give "a%3Db=c".
                ob = ((String)ob).replaceAll("=", "%3D") + "=" + ((String)val).replaceAll("=", "%3D");
            }
            // When the ID-specific fields give nothing, the same lookup repeats with an empty ID;
            // a call with an empty ID does not recurse further.
            if( ob == null && !id.equals("") ) {
                ob = getAttribute(cms, entry, tname, "");
            }
        }
        return ob;
    }

    protected AttributeMap getMetaData(CMS cms, String tname, String id, AttributeMap current, DataTypeMap types) {
        HashMap<String,Object> tmp = new HashMap<String,Object>();
        Map<String,Object> state = cms.getUserForm().getData();
        // The locale is used only for multilingual types.
        Locale loc = (Locale)state.get("language");

        for( Map.Entry<String,DataType<? extends Object>> entry : types.entrySet() ) {
            Object ob = getAttribute(cms, entry, tname, id);

            // Every type gets a key; null, "--NONE--" and "NONE" all map to null.
            if( ob == null ) {
                tmp.put(entry.getKey(), null);
            }
            else if( ob instanceof String && ( ((String)ob).equals("--NONE--") || ((String)ob).equals("NONE") ) ) {
                tmp.put(entry.getKey(), null);
            }
            else {
                DataType type = entry.getValue();

                // Multi-valued is checked first, so a type that is both multi-valued and
                // multilingual is parsed by getValues.
                if( type.isMultiValued() ) {
                    tmp.put(entry.getKey(), type.getValues(ob));
                }
                else if( type.isMultiLingual() ) {
                    Translator<?> trans = null;

                    if( current != null ) {
                        // Any existing translator from current for this key is passed to
                        // getTranslatedValue.
                        trans = (Translator<?>)current.get(entry.getKey());
                    }
                    tmp.put(entry.getKey(), type.getTranslatedValue(ob, loc, trans));
                }
                else {
                    tmp.put(entry.getKey(), type.getValue(ob));
                }
            }
        }
        return new AttributeMap(tmp);
    }

}
