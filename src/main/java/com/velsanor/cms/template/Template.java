package com.velsanor.cms.template;

import com.velsanor.cms.Application;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.attributes.DataTypeMap;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;

/**
 * Represents a template within the CMS.
 */
public class Template extends ManagedContent<Template> {
    static private final long serialVersionUID = 4015136650582963054L;

    /**
     * Type of content represented by the template.
     */
    static public enum TemplateType { PAGE, COMPONENT, CONTENT }
    
    static private final Logger logger = Logger.getLogger(Template.class);

    static public final String DESCRIPTION = "description";
    static public final String DYNAMIC     = "dynamic";
    static public final String KEY_NAME    = "keyName";
    static public final String NAME        = "name";
    static public final String SIZE        = "size";
    static public final String SOURCE      = "source";
    static public final String TYPE        = "type";
    
    private Translator<String>  description = null;
    private String   keyName     = null;
    private String   name        = null;
    private Number   size        = null;
    private TemplateType type        = null;

    @Override
    public int compareTo(Template other) {
        // Ordering uses the content id only, so all versions of one template compare as equal.
        Long yourid = new Long(other.getContentId());
        Long myid = new Long(getContentId());

        return myid.compareTo(yourid);
    }

    /**
     * Compiles this template into a file in the template directory.
     * @return <code>true</code> if the template had to be recompiled, <code>false</code> otherwise
     * @throws PersistenceException an error occurred loading up template content
     */
    public boolean compile() throws PersistenceException {
        logger.debug("enter - compile()");
        try {
            String fname = getFileName();
            File file = new File(fname);
     
            if( file.exists() ) {
                // An existing file for an expired template must go. cacheFile deletes the file for
                // any state other than ACTIVE, so this returns true because the file set changed.
                if( getState().equals(ContentState.EXPIRED) ) {
                    // we are just going to mark the template as deleted, so base the file pub on state
                    logger.debug("Dealing with deleted template.");
                    TemplateFactory.getInstance().cacheFile(this, fname, getState(), getSource());
                    return true;
                }
                logger.debug("Checking state.");
                // The file is rewritten only when the template changed after the file was written.
                // File.lastModified is in milliseconds, and equal times count as up to date.
                if( file.lastModified() >= getLastModified() ) {
                    logger.debug("No need to compile.");
                    return false;
                }
            }
            else if( getState().equals(ContentState.EXPIRED) ) {
                return false;
            }
            logger.debug("Caching template.");
            // cacheFile writes the file only for ACTIVE templates. For any other state it deletes
            // whatever is at fname.
            TemplateFactory.getInstance().cacheFile(this, fname, getState(), TemplateFactory.getInstance().getContent(this));
            return true;
        }
        finally {
            logger.debug("exit - compile()");
        }
    }

    /**
     * Copies this template and its contents into another template.
     * @param xaction the transaction under which the copy is to occur
     * @param agent the agent responsible for the actions
     * @param targetApplication the target application for the template
     * @param newName the new name for the template
     * @return a copy of this template
     * @throws PersistenceException an error occurred communicating with the database
     */
    public Template copy(Transaction xaction, Principal agent, Application targetApplication, String newName) throws PersistenceException {
        Memento<Template> memento = new Memento<Template>(this);
        Map<String,Object> state = new HashMap<String,Object>();
        
        if( targetApplication == null ) {
            targetApplication = getApplication();
        }
        //whats the name of our new template?
        if (newName == null || newName.trim().equals("") ) {
            newName = getName();
        }
        //Make sure that the new name isn't already taken by someone else
        Template template = TemplateFactory.getInstance().getTemplate(targetApplication, newName);
        if( template != null ) {
        	int x = 1;       
            // The prefix is added once, then a counter is appended until a lookup fails. For
            // example, if "Header" is taken, the tries are "Copy of Header", then "Copy of Header
            // (1)", then "Copy of Header (2)", and so on. Lookups match on the lower-cased key
            // name and only see published templates in the target application or shared ones.
            newName = "Copy of " + newName;

        	String tmp = newName;
        	template = TemplateFactory.getInstance().getTemplate(targetApplication, tmp);

        	while( template != null ) {
        		tmp = newName + " (" + (x++) + ")";
        		template = TemplateFactory.getInstance().getTemplate(targetApplication, tmp);        		
        	}
        	newName = tmp;
        }
        state.put("application", targetApplication.getApplicationId());
        state.put(NAME, newName);
        state.put(KEY_NAME, TemplateFactory.getInstance().getKeyName(newName));
        state.put("shared", false);
        state.put("versionNotes", "Copy of " + getName() + " (" + getContentId() + "/" + getVersionId() + ")");
        // Saving the overrides and reading the state back yields this template's fields with the
        // new application, name and key name applied.
        memento.save(state); 
        state = memento.getState();
        // now we have a new memento to create an entirely new template in this source
        // but first we need to clean out cruft

        state.remove("approved");
        state.remove("approvedBy");
        state.remove("created");
        state.remove("createdBy");
        state.remove("contentId");
        state.remove("versionId");
        state.remove("versionNumber");
        // The source lives in a separate content record, so it is put in explicitly. create()
        // reads SOURCE to store the content and compute the size.
        state.put("metaData", getMetaData());
        state.put(SOURCE, TemplateFactory.getInstance().getContent(this));

        template = TemplateFactory.getInstance().create(xaction, agent, state);
        return template;
    }

    public void expire(Transaction xaction, Principal agent, long ts) throws PersistenceException {
        TemplateFactory.getInstance().expire(xaction, agent, this, ts);
    }

    public void flatten(Transaction xaction, Principal agent) throws PersistenceException {
        TemplateFactory.getInstance().flatten(xaction, agent, this);
    }

    public DataTypeMap getAttributes() throws PersistenceException {
        return null;
    }

    /**
     * @return the template id which has the same id value as the content id column
     */
    public long getContentTypeId() {
        return getContentId();
    }

    public String getDefaultFileName() {
        return Simplicis.getInstance().getDocumentRoot() + getDefaultLocalUrl();
    }

    public String getDefaultLocalUrl() {
        return TemplateFactory.getInstance().getLocation(getContentId());
    }

    /**
     * The description of the template.
     * @return return the description of the template
     */
    public Translator<String> getDescription() {
        return description;
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * Returns an absolute path to the file that represents this version of the template.
     * @return an absolute path to the file for this version of the template
     */
    public String getFileName() {
        return Simplicis.getInstance().getDocumentRoot() + getLocalUrl();
    }

    /**
     * Return the first version.
     * @return the first version of this template
     * @throws PersistenceException an error occurred communicating with the database
     */
    @Override
    public Template getFirstVersion() throws PersistenceException {
        Template first = null;

        // This picks the lowest version number. It returns null when there are no versions, and on
        // ties the first one seen is kept.
        for( Template v : getVersions() ) {
            if( first == null ) {
                first = v;
                continue;
            }
            if( v.getVersionNumber() < first.getVersionNumber() ) {
                first = v;
            }
        }
        return first;
    }

    @Override
    public ManagedContent<Template> getLastVersion() throws PersistenceException {
        Template last = null;

        // This picks the highest version number. It returns null when there are no versions.
        for( Template v : getVersions() ) {
            if( last == null ) {
                last = v;
                continue;
            }
            if( v.getVersionNumber() > last.getVersionNumber() ) {
                last = v;
            }
        }
        return last;
    }

    /**
     * The keyName of the template.
     * @return the normalized name of the template for unique identification
     */
    public String getKeyName() {
        return keyName;
    }

    public String getLocalUrl() {
        logger.debug("enter - getLocalUrl()");
        try {
            // if content is current, will use default URL
            if(!isCurrent()) {
                // A version that is not current gets its own file, "<id>.<version>.jsp". The
                // current version uses "<id>.jsp". For content 42 at version 3, that is 42.3.jsp
                // when not current and 42.jsp when current.
                return TemplateFactory.getInstance().getLocation(getContentId(), getVersionNumber());
            }
            else {
                return getDefaultLocalUrl();
            }
        }
        catch(PersistenceException e) {
            System.err.println("The error that follows may cause wrong versions of the template to show up.");
            e.printStackTrace();
            // When currency cannot be determined, the per-version path is used.
            return TemplateFactory.getInstance().getLocation(getContentId(), getVersionNumber());            
        }
        finally {
            logger.debug("exit - getLocalUrl()");
        }
    }

    /**
     * The name of the template.
     * @return the name of the template
     */
    public String getName() {
        return name;
    }

    /**
     * This connects to the database each time it is called.
     * @return this template in its published state
     * @throws PersistenceException an error occurred communication with the database
     */
    @Override
    public Template getPublishedVersion() throws PersistenceException {
        return TemplateFactory.getInstance().getPublishedVersion(this);
    }

    /**
     * This is the number of current layouts referencing this template. This is only
     * useful if this is a component template. If it is a page template, the total
     * references to it will be equivalent to the total number of pages using it as
     * their template.
     * @return the number of active layouts referencing this template
     * @throws PersistenceException an error occurred communicating with the database
     */
    public int getReferenceCount() throws PersistenceException {
        return LayoutFactory.getInstance().getActiveLayoutCount(this);
    }

    /**
     * Returns the size of the template. The size is a database attribute
     * whose value is calculated as the template is created.
     * @return the length of the template source code
     */
    public int getSize() {
        // create() stores the size as the source length in characters.
        return size.intValue();
    }
    
    /**
     * Returns the size in a human-readable format.
     * @return the size of the template in a readable format
     */
    public String getSizeString() {
        return Simplicis.getSizeString(getSize());
    }

    /**
     * Returns the source of the template.
     * @return the source of the template
     */
    public String getSource() {
        try {
            // This returns "" when loading fails. It can return null when no content record exists
            // for this version.
            return TemplateFactory.getInstance().getContent(this);
        } 
        catch(PersistenceException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Templates that are defined as dynamic must return a string containing the actual template.
     * Clients using this method should check the <code>isDynamic()</code> method so they know the
     * correct type to cast to.
     * @return potentially returns the actual template as opposed to an object representing the template
     */
    public Object getTemplate() {
        // isDynamic() is false in this class, so this returns the template object itself.
        return isDynamic() ? getSource() : this;
    }

    public long getTemplateId() {
        return getContentId();
    }

    /**
     * The content type of this template.
     * @return the type of content produced by this template
     */
    public TemplateType getType() {
        return type;
    }

    /**
     * The class which implements the content represented by this interface.
     * @return the content implementor class
     */
    @Override
    public Class<?> getTypeClass() {
        return Template.class;
    }

    /**
     * @return the ID of the content type
     */
    @Override
    public String getTypeId() {
        return "";
    }

    @Override
    public Collection<Template> getVersions() throws PersistenceException {
        return TemplateFactory.getInstance().getVersions(getContentId());
    }

    /**
     * This method is a convenience method so callers do not need to instanceof each object they encounter.
     * @return <code>true</code> if the template is defined as dynamic or <code>false</code> if it is precompiled
     */
    public boolean isDynamic() {
        return false;
    }

    @Override
    public boolean isExpireable() throws PersistenceException {
        // Expiry is allowed only when no layouts are counted with the flag set to true.
        return (LayoutFactory.getInstance().getLayoutCount(this, true) < 1);
    }

    public boolean isPage() {
        // type must be set, or this throws NullPointerException.
        return type.equals(TemplateType.PAGE);
    }

    @Override
    public boolean isRemoveable() throws PersistenceException {
        // Removal is allowed only when no layouts are counted with the flag set to false.
        return (LayoutFactory.getInstance().getLayoutCount(this, false) < 1);
    }

    /**
     * Creates a new version of the template reflecting the memento's state.
     * @param xaction the database transaction under which the modification should occur
     * @param agent the agent responsible for the modification
     * @param memento the memento which tracks the state of the object and the requested changes
     * @return an object reflecting the modified state
     * @throws PersistenceException an error occurred communicating with the database
     */
    @Override
    protected Template modify(Transaction xaction, Principal agent, Memento<Template> memento) throws PersistenceException {
        // Every modification creates a new version row. The contentId in the memento state makes
        // create() repoint the existing template to it.
        return TemplateFactory.getInstance().create(xaction, agent, memento.getState());
    }

    public void remove(Transaction xaction, Principal agent, long ts) throws PersistenceException {
        TemplateFactory.getInstance().remove(xaction, agent, this, ts);
    }

    public void removeVersion(Transaction xaction, Principal agent, long ts) throws PersistenceException {
        // closeHole is true, so if this version is current, the pointer moves to the nearest lower
        // version, or is removed when there is none.
        TemplateFactory.getInstance().removeVersion(xaction, agent, this, ts, true);
    }

    @Override
    public String toString() {
        return name + " (" + getVersionId() + ")";
    }
}
