package com.velsanor.cms;

import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.menu.FolderLink;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.menu.MenuFactory;
import com.velsanor.cms.reference.ReferenceFactory;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.attributes.AttributeDAO;
import org.dasein.persist.jdbc.Loader;
import org.dasein.util.Translator;

/**
 * <p>Factory for managing page versions and views.</p>
 */
public class PageFactory {
    private static final Logger logger = Logger.getLogger(PageFactory.class);
    
    /**
     * Created eagerly when the class loads. All callers share this one instance and its three
     * persistence factories.
     */
    static private PageFactory factory = new PageFactory();
    
    /**
	 * Gets the PageFactory instance.
	 * @return PageFactory instance
	 */
    static public PageFactory getInstance() {
        return factory;
    }
    
    private PersistentFactory<PageContent> contents;
    private PersistentFactory<Page> pages;
    private PersistentFactory<PageVersion> versions;
    
    private PageFactory() {
        // Page-content rows are keyed by their own id, page rows by versionId (one row per
        // version), and PageVersion rows by contentId (one pointer per page).
        contents = new PersistentFactory<PageContent>(PageContent.class, new String[]{"pageContentId"});
        pages = new PersistentFactory<Page>(Page.class, true, new String[]{"versionId"});
        versions = new PersistentFactory<PageVersion>(PageVersion.class, new String[]{"contentId"});
    }
    
	/**
	 * Saves a cached copy of a file template for the specified page to the file located at the specified
	 * file name.
	 * @param page the page for which to cache a file
	 * @param fname the absolute pathname of the file to which to write the template
	 * @throws PersistenceException an error occurred reading the template source or writing to the file
	 */
    public void cacheFile(Page page, String fname) throws PersistenceException {
        // The page directory and the per-application subdirectory are created one level at a time.
        // The document root must already exist, and a failed mkdir is not reported.
        try {
            Transaction xaction = Transaction.getInstance();
            String dirname = Simplicis.getInstance().getDocumentRoot() + Simplicis.getInstance().getPageDirectory();
            File dir = new File(dirname);
            
            if( !dir.exists() ) {     
                dir.mkdir();
            }
            dir = new File(dirname + "/" + page.getApplication().getApplicationId());
            if( !dir.exists() ) {
                dir.mkdir();
            }
            try {
                // The transaction wraps only the write. If building or writing the template
                // throws, the finally block rolls it back.
                String content = getTemplate(page);
            
                pages.write(new File(fname), content);
                xaction.commit();
            }
            finally {
                xaction.rollback();
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            throw new PersistenceException(e.getMessage());
        }
    }
	
	/**
	 * Creates a copy of a page in a new application or as a new page in the same application. The copy will
	 * have the specified name and will automatically go into <code>PENDING</code> status for approval if
	 * approvals are required.
	 * @param xaction a live transaction to use when copying the page
	 * @param agent the principal acting in this activity
	 * @param source the page to copy
	 * @param target a page in the application into which the copy is made
	 * @param newName the new name for the page
	 * @return a newly created copy of the existing page with the new name for the specified application
	 * @throws PersistenceException an error occurred copying the page
	 */
    @SuppressWarnings({"unchecked", "rawtypes"})

    public Page copy(Transaction xaction, Principal agent, Page source, Page target, String newName) throws PersistenceException {
        HashMap<Group,Role> permissions = new HashMap<Group,Role>();
        Memento<Page> memento = new Memento(source);
        int i = 1;
        
        // A copy into another application is allowed only if the layout and every content category
        // are shared or already belong to the target application.
        if( !source.getApplication().equals(target.getApplication()) ) {
            Layout layout = source.getLayout();
            
            if( !layout.isShared() && !layout.getApplication().equals(target.getApplication()) ) {         
                throw new DataIntegrityException("Cannot copy page across applications with an unshared layout.");
            }
            for( Content content : source.getContentElements() ) {
                ContentType category = content.getCategory();
                
                if( !category.isShared() && !category.getApplication().equals(target.getApplication()) ) {
                    throw new DataIntegrityException("Cannot copy page across applications with unshared content categories.");
                }
            }
        }
        // Saving an empty map into the memento yields the source's full state. The entries below
        // then override approval, name, application and metadata for the copy.
        memento.save(new HashMap());
        Map<String,Object> state = memento.getState();
        state.remove("contentId");
        state.remove("versionId");
        state.remove("versionNumber");
        boolean approvals = target.getApplication().isRequiringApprovals(Page.class);
        
        // Copies enter PENDING when the target application requires page approvals. Otherwise they
        // are active immediately and approved by the agent.
        if( approvals ) {
            state.put("approved", null);
            state.put("approvedBy", null);
            state.put("state", ManagedContent.ContentState.PENDING);
        }
        else {        
            state.put("state", ManagedContent.ContentState.ACTIVE);
            state.put("approved", System.currentTimeMillis());
            state.put("approvedBy", agent == null ? null : agent.getSystemId());
        }
        // Without a name, the first free "<name><n>" counting from 1 is used. "home" becomes
        // "home1", or "home2" if that is taken. Shared pages count as taken.
        if( newName == null ) {
            int idx = 1;
            newName = source.getName();
            
            while( getPage(target.getApplication(), newName + idx, true) != null ) {
                idx++;
            }
            newName = newName + idx;
        }
        state.put("name", newName);
        state.put("application", target.getApplication().getApplicationId());
        state.put("metaData", source.getMetaData());
        // Roles are read for every group of the default application's authentication on the source
        // page, and are reapplied to the new page after creation.
        for( Group group : Simplicis.getInstance().getApplication().getAuthentication().getGroups() ) {
            Role role = Simplicis.getInstance().getApplication().getAccessControl().getRole(group, source);
            
            if( role != null ) {                   
                permissions.put(group, role);
            }
        }
        ArrayList<Content> newElements = new ArrayList<Content>();
        
        // Each content element is copied under the name "<newName> 1", "<newName> 2"… and carries
        // the page's approval fields and state.
        for( Content element : source.getContentElements() ) {
            Memento<Content> m = new Memento(element);
            
            m.save(new HashMap());
            Map<String,Object> c = m.getState();
            
            c.remove("contentId");
            c.remove("versionId");
            c.remove("versionNumber");
            c.put("name", newName + " " + (i++));
            c.put("approved", state.get("approved"));
            c.put("approvedBy", state.get("approvedBy"));
            c.put("state", state.get("state"));           
            newElements.add(ContentFactory.getInstance().createContent(xaction, agent, c));
        }
        state.put("contentElements", newElements);
        Page newPage = create(xaction, agent, state);
        
        if( permissions != null ) {
            AccessControlFactory f = SecurityFactory.getInstance().getAccessControl();           
            f.setRoles(newPage, permissions);
        }
        return newPage;
    }
	
    /**
	 * Creates a copy of a page and all of its child pages. The page copies are created in the application
	 * of the target page.
	 * @param xaction a live transaction to use when copying the pages
	 * @param agent the principal acting as part of this activity
	 * @param source the page and children to copy
	 * @param target a page in the application into which the pages must be copied
	 * @param newName the name for the copy of the top page, or <code>null</code> to derive one
	 * @return a newly created copy of the existing tree
	 * @throws PersistenceException an error occurred copying the pages
	 */
    public Page copyTree(Transaction xaction, Principal agent, Page source, Page target, String newName) throws PersistenceException {
        Page copy = copy(xaction, agent, source, target, newName);
        HashMap<String,Object> lstate = new HashMap<String,Object>();
        int i = 1;
        Menu menu = copy.createMenu(xaction);
        
        // Local links are copied recursively under the new copy with derived names. Folder and
        // external links are recreated from their fields. Item numbers restart at 1 in source link
        // order.
        for( Link link : source.getLinks() ) {
            // The map is reused, so it is cleared each time. Otherwise keys from a previous link
            // type would leak into the next link.
            lstate.clear();           
            lstate.put("itemNumber", i);
            lstate.put("navigable", link.isNavigable());
            if( link.isLocal() ) {
                Page p = ((LocalLink)link).getPage();
                
                p = copyTree(xaction, agent, p, copy, null);
                lstate.put("page", p.getContentId());
            }
            else if( link.isFolder() ) {
                FolderLink fl = (FolderLink)link;
                
                lstate.put("name", fl.getName());
                lstate.put("description", fl.getStandardDescription());
            }
            else {
                lstate.put("description", link.getDescription());
                lstate.put("synopsis", link.getSynopsis());
                lstate.put("title", link.getTitle());
                lstate.put("url", link.getUrl());
            }         
            menu.setLink(xaction, lstate);
            i++;
        }
        return copy;
    }
    
	/**
	 * Approves the specified page as a published page.
	 * @param xaction a live transaction to use when approving the page
	 * @param agent the principal acting as part of this activity
	 * @param when the timestamp to use for page approval
	 * @param published the published version of this page in this application
	 * @param asset the page to approve for publication
	 * @throws PersistenceException an error occurred approving the page
	 */
    public void approve(final Transaction xaction, final Principal agent, final long when, final Page published, final Page asset) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        Memento<Page> memento = new Memento(asset);
     
        // isPending covers both PENDING and EXPIRING, as the message says. Active, rejected or
        // expired versions are refused.
        if( !asset.isPending() ) {
            throw new DataIntegrityException("You can approve only changes that are pending or expiring.");
        }
        state.put("approved", when);
        if( agent != null ) {
            state.put("approvedBy", agent.getSystemId());
        }
        // Approving an expiring page completes the expiry instead of reactivating it. Every other
        // pending state becomes ACTIVE.
        if( asset.getState().equals(ManagedContent.ContentState.EXPIRING) ) {
            state.put("state", ManagedContent.ContentState.EXPIRED);
        }
        else {
            state.put("state", ManagedContent.ContentState.ACTIVE);
        }
        // The memento merges the changed fields over the full current state, because the update
        // writes the whole row.
        memento.save(state);
        state = memento.getState();
        pages.update(xaction, asset, state);
        memento.load(state);
        Set<PageContent> list = getContents(asset);
        Memento<Content> contentMemento = null;
        Map<String,Object> contentState = null;
        
        // Each content element is activated with the page's timestamp and approver. Its metaData
        // is passed back explicitly so the save keeps it.
        for( PageContent pc : list ) {
            Content content = pc.getContent();

            contentMemento = new Memento<Content>(content);
            contentState = new HashMap<String,Object>();
            contentState.put("approved", when);
            contentState.put("metaData", content.getMetaData());
            if( agent != null ) {
                contentState.put("approvedBy", agent.getSystemId());
            }
            contentState.put("state", ManagedContent.ContentState.ACTIVE);
            content = (Content)content.save(xaction, agent, contentMemento, contentState);
            // the approved page version names the new active version of its element
            contentState.clear();
            contentState.put("contentId", content.getVersionId());
            updatePageContent(xaction, pc, contentState);
        }
        asset.invalidate();
        // The pointer row is moved onto the approved version and marked active. The version
        // previously published stops being the one served.
        PageVersion version = versions.get("contentId", asset.getContentId());
        state.clear();
        state.put("contentId", asset.getContentId());
        state.put("versionId", asset.getVersionId());
        state.put("active", true);
        state.put("application", asset.getApplication().getApplicationId());
        state.put("name", asset.getName());
        state.put("shared", asset.isShared());
        versions.update(xaction, version, state);
        // The previously published page, the pointer, and a fresh lookup of the pointer are all
        // invalidated so that no cached copy still names the old version.
        if( published != null ) {
            published.invalidate();
        }
        version.invalidate();
        PageVersion p = versions.get("contentId", asset.getContentId());
        
        if( p != null ) {
            p.invalidate();
        }
    }
	
    /**
     * Copy a version of a page based on a specific layout.
     * 
     * @param xaction
     *            a live transaction to use when copying the page
     * @param state
     *            the new state to use for the copied page
     * @param pageToCopy
     *            the page to use as the base
     * @param agent
     *            the principal acting as part of this activity
     * @return a newly created copy of the existing page with the new layout
     *         specified
     * @throws PersistenceException
     *             an error occurred copying the page
     */
    public Page copy(Transaction xaction, Map<String, Object> state,
            Page pageToCopy, Principal agent) throws PersistenceException {
        return copy(xaction, state, pageToCopy, agent, true);
    }

    /**
	 * Copy a version of a page based on a specific layout.
	 * @param xaction a live transaction to use when copying the page
	 * @param state the new state to use for the copied page
	 * @param pageToCopy the page to use as the base
	 * @param agent the principal acting as part of this activity
	 * @param addToMenu whether to add the copied page to its parent's menu
	 * @return a newly created copy of the existing page with the new layout specified
	 * @throws PersistenceException an error occurred copying the page
	 */
	@SuppressWarnings("unchecked")
	public Page copy(Transaction xaction, Map<String, Object> state,
			Page pageToCopy, Principal agent, boolean addToMenu) throws PersistenceException {
		logger.debug("Entering PageFactory.copy(Transaction, Map, Page)");
		
		// Only keys the caller left out are taken from the source page. An explicit null counts as
		// supplied and is kept.
		if(!state.containsKey("activation")){
			state.put("activation",pageToCopy.getActivation());
		}	
		if(!state.containsKey("application")){
			state.put("application",pageToCopy.getApplication().getApplicationId());
		}		
		// Optional text fields are copied only when the source has them, so no null entries are
		// added.
		if(!state.containsKey("description") && pageToCopy.getDescription()!=null){
			state.put("description",pageToCopy.getDescription());
		}		
		if(!state.containsKey("encrypted")){
			state.put("encrypted",pageToCopy.isEncrypted());
		}		
		if(!state.containsKey("expiration")){
			state.put("expiration",pageToCopy.getExpiration());
		}			
		if(!state.containsKey("forCampaigns")){
			state.put("forCampaigns",pageToCopy.isForCampaigns());
		}		
		if(!state.containsKey("keywords") && pageToCopy.getKeywords()!=null){
			state.put("keywords",pageToCopy.getKeywords());
		}				
		if(!state.containsKey("layout")){
			state.put("layout",pageToCopy.getLayout().getLayoutId());
		}
		if(!state.containsKey("longTitle") && pageToCopy.getLongTitle()!=null){
			state.put("longTitle",pageToCopy.getLongTitle());
		}
		if(!state.containsKey("metaData")){
			state.put("metaData",pageToCopy.getMetaData());
		}
		if(!state.containsKey("mimeType")){
			state.put("mimeType",pageToCopy.getMimeType());
		}		
		// Derived names try "<name>-copy" first, then "<name>-copy-0", "<name>-copy-1"… For
		// "about", the second candidate is "about-copy-0". Shared pages count as taken.
		if(!state.containsKey("name")){
			/* If name is not set, set it to a "valid" copy name.  First we see if page has a name
			 * "[pageName]-copy".  If so, we look for a name of the form "[pageName]-copy-[number]" 
			 * where [number] is sequentially increased until a valid page name not found.  
			 */
			StringBuffer sb = new StringBuffer(pageToCopy.getName());
			sb.append("-copy");
			boolean validName = false;
			int counter = 0;
			
			if(getPage(pageToCopy.getApplication(),sb.toString(),true)==null){
				validName = true;
			}
			while(!validName){
				sb = new StringBuffer(pageToCopy.getName());
				sb.append("-copy").append("-").append(counter++);
				if(getPage(pageToCopy.getApplication(),sb.toString(),true)==null){
					validName = true;
				}
			}
			state.put("name", sb.toString());
		}			
		if(!state.containsKey("parent")){
			Page sourceParent = pageToCopy.getParent();
			state.put("parent", sourceParent == null ? null : sourceParent.getContentId());
		}		
		if(!state.containsKey("shared")){
			state.put("shared",pageToCopy.isShared());
		}
		if(!state.containsKey("shortTitle") && pageToCopy.getShortTitle()!=null){
			state.put("shortTitle",pageToCopy.getShortTitle());
		}			
		if(!state.containsKey("state")){
			state.put("state", pageToCopy.getState());
		}			
		if(!state.containsKey("syndicated")){
			state.put("syndicated",pageToCopy.isSyndicated());
		}		
		if(!state.containsKey("synopsis") && pageToCopy.getSynopsis()!=null){
			state.put("synopsis",pageToCopy.getSynopsis());
		}
		if(!state.containsKey("tags")){
			state.put("tags",pageToCopy.getTags());
		}		
		if(!state.containsKey("timestamp")){
			state.put("timestamp", System.currentTimeMillis());
		}
		if(!state.containsKey("tracking")){
			state.put("tracking",pageToCopy.isTracking());
		}
		if(!state.containsKey("versionNotes")){
			state.put("versionNotes", "Copy of " + pageToCopy.getContentId());
		}
		// Without explicit elements, each positioned content is copied and re-attached at its
		// original position. The shared contentState map has its versionNotes overwritten for
		// every element.
		if(!state.containsKey("contentElements") || state.get("contentElements")==null){
			Collection<Map<String,Object>> pageContents = new ArrayList<Map<String,Object>>();
			Map<String,Object> contentState = new HashMap<String,Object>();
			contentState.put("name",state.get("name"));
			contentState.put("timestamp", state.get("timestamp"));
			for(PageContent pageContent : pageToCopy.getPageContents()){
			 	contentState.put("versionNotes", "Copy of " + pageContent.getContent().getContentId());
			 	Content c = ContentFactory.getInstance().copy(xaction, agent, pageContent.getContent(), contentState);
			 	Map<String,Object> pc = new HashMap<String,Object>();
			 	// Page-content rows reference the content's versionId, matching what create and
			 	// getPages(Content) use.
			 	pc.put("contentId",c.getVersionId());
			 	pc.put("position", pageContent.getPosition());
			 	pageContents.add(pc);
			}
			state.put("pageContents", pageContents);
		}

		Page copiedPage = create(xaction, agent, state);
		
	    // The copy is appended to the parent's menu, whose item number is the menu's current size.
	    // A parent with no menu gets one, and a root copy is not linked anywhere.
	    if( addToMenu ) {
	        Page parent = copiedPage.getParent();
	        
	        if( parent != null ) {
	            HashMap<String, Object> lInfo = new HashMap<String,Object>();
	            Menu menu = parent.getMenu();
	            
	            if( menu == null ) {
	                menu = parent.createMenu(xaction);
	            }
	            lInfo.put("itemNumber", menu.getSize());
	            lInfo.put("navigable", true);
	            lInfo.put("page", copiedPage.getContentId());
	            menu.setLink(xaction, lInfo);
	        }	    
	        
	    }
		
		logger.debug("Exiting PageFactory.copy(Transaction, Map, Page)");
		return copiedPage;
	}
	   
	/**
	 * Creates a new page with content elements around the specified page template for the specified application
	 * under the specified parent and with some initial contents.
	 * @param xaction a live transaction to use when creating the page
	 * @param state a map containing the state for the new page
	 * @return a newly created page
	 * @throws PersistenceException an error occurred creating the page
	 */
	public Page create(Transaction xaction, Map<String,Object> state) throws PersistenceException {
        return create(xaction, null, state);
    }
    
	/**
	 * Creates a new page with content elements around the specified page template for the specified application
	 * under the specified parent and with some initial contents.
	 * @param xaction a live transaction to use when creating the page
	 * @param agent the user creating the page
	 * @param state a map containing the state for the new page
	 * @return a newly created page
	 * @throws PersistenceException an error occurred creating the page
	 */
    @SuppressWarnings({"rawtypes", "unchecked"})

    public Page create(Transaction xaction, Principal agent, Map<String, Object> state) throws PersistenceException {
        logger.debug("enter - create(Transaction, Principal, Map)");
        
        try {
            // The state entry is required. It is dereferenced below to pick the version-pointer
            // branch, so a map without "state" fails there after the page row has been written.
            ManagedContent.ContentState st = (ManagedContent.ContentState)state.get("state");
            Collection<Content> elements = (Collection<Content>)state.get("contentElements");
            Collection<Map<String,Object>> pageContents = (Collection<Map<String,Object>>)state.get("pageContents");
            String tags = (String)state.get("tags");
            Number id = (Number)state.get("contentId");
            // A caller-supplied contentId means this is a new version of an existing page. That
            // decides whether onCreate fires and whether the cached pointer is invalidated at the
            // end.
            boolean isNew = (id == null);
            Number vnum = (Number)state.get("versionNumber");
            AttributeMap meta = null;
        
            if( id == null ) {      
                Sequencer seq = Sequencer.getInstance(Page.class.getName() + "." + "contentId");
	     
                id = new Long(seq.next());
                state.put("contentId", id);
            }
            if( state.get("indexKey") == null ) {
                // Generated keys fall in 1..99. For example, a clock reading of 1000 ms gives 1000
                // % 99 = 10, so indexKey is 11.
                int pidx = (int) (System.currentTimeMillis() % 99L) + 1;
                
                if( pidx < 1 ) {
                    pidx = 1;
                }
                else if( pidx > 100 ) {
                    pidx = 99;
                }
                state.put("indexKey", pidx);
            }
            else {
                Number num = (Number)state.get("indexKey");
                
                
                // A supplied key outside 1..99 is replaced by 0, which the generator above never
                // produces.
                if( num.intValue() < 1 || num.intValue() > 99 ) {             
                    state.put("indexKey", 0);
                }         
            }
            Number vid = (Number)state.get("versionId");
            if( vid == null ) {
                Sequencer seq = Sequencer.getInstance(Page.class.getName() + "." + "versionId");
     
                vid = seq.next();
                state.put("versionId", vid);
            }
            // Versions are numbered from 1. A missing versionNumber makes this the first version.
            if( vnum == null ) {
                vnum = 1;
                state.put("versionNumber", vnum);
            }
            if( agent != null ) {
                String uid = agent.getSystemId();
                state.put("createdBy", uid);
            }
            if( !state.containsKey("created") ) {       
                state.put("created", System.currentTimeMillis());
            }
            if( !state.containsKey("application") ) {
                state.put("application", Simplicis.getInstance().getDefaultApplication().getApplicationId());
            }         
            meta = (AttributeMap) state.get("metaData");
            Page page = pages.create(xaction, state);
            
            // PageVersion holds one row per page contentId and points at the version in force. A
            // later version that is not pending moves that pointer, creating the row first if none
            // exists. Then the row is filled from this version's state.
            if( vnum.intValue() > 1 && !st.isPending() ) {
                PageVersion version = versions.get("contentId", id);
                HashMap<String,Object> pvInfo = new HashMap<String,Object>();
                
                pvInfo.put("active", st.equals(ManagedContent.ContentState.ACTIVE));
                pvInfo.put("application", state.get("application"));
                pvInfo.put("contentId", state.get("contentId"));
                pvInfo.put("name", state.get("name"));
                pvInfo.put("shared", state.get("shared"));
                pvInfo.put("versionId", state.get("versionId"));
                // A missing row is created from this version's state. An existing row is updated.
                if( version == null ) {
                    versions.create(xaction, pvInfo);
                }
                else {
                    versions.update(xaction, version, pvInfo);     
                    version.invalidate();
                }
            }
            else if( !st.isPending() ) {
                HashMap<String,Object> pvInfo = new HashMap<String,Object>();
                
                pvInfo.put("active", st.equals(ManagedContent.ContentState.ACTIVE));
                pvInfo.put("application", state.get("application"));
                pvInfo.put("contentId", state.get("contentId"));
                pvInfo.put("name", state.get("name"));
                pvInfo.put("shared", state.get("shared"));
                pvInfo.put("versionId", state.get("versionId"));
                versions.create(xaction, pvInfo);
            }
            else if( vnum.intValue() == 1 && st.isPending() ) {
                HashMap<String,Object> pvInfo = new HashMap<String,Object>();
                
                pvInfo.put("active", st.equals(ManagedContent.ContentState.ACTIVE));
                pvInfo.put("application", state.get("application"));
                pvInfo.put("contentId", state.get("contentId"));
                pvInfo.put("name", state.get("name"));
                pvInfo.put("shared", state.get("shared"));
                pvInfo.put("versionId", state.get("versionId"));
                versions.create(xaction, pvInfo);
            }
            if( meta != null ) {
                // Metadata is stored under the layout's id and this version's id. A page that
                // changes layout or version therefore gets its own attribute set.
                AttributeDAO.getInstance().saveAttributes(xaction, Layout.class, String.valueOf(page.getLayout().getLayoutId()), Page.class, String.valueOf(page.getVersionId()), meta);
            }
            int position = 1;
            
            // Content elements passed as objects are placed at positions 1, 2, 3… in collection
            // order. The row's contentId holds the content's versionId, not its contentId.
            if( elements != null ) {
                for( Content c : elements ) {
                    HashMap<String,Object> pcInfo = new HashMap<String,Object>();
                    
                    pcInfo.put("contentId", c.getVersionId());
                    pcInfo.put("versionId", page.getVersionId());   
                    pcInfo.put("pageContentId", contents.getNewKeyValue());
                    pcInfo.put("position", position++);         
                    contents.create(xaction, pcInfo);       
                }
            }
            // Prepared page-content maps keep whatever position they carry. Only the page version
            // and a new key are filled in, and the caller's maps are modified in place.
            if( pageContents != null ) {
                for( Map<String,Object> pc : pageContents ) {
                    pc.put("versionId", page.getVersionId());
                    pc.put("pageContentId", contents.getNewKeyValue());

                    contents.create(xaction, pc);     
                }         
            }
            // The onCreate handlers run only for a brand-new page, not for each new version of
            // one.
            if( isNew ) {
                HandlerFactory.getInstance().exec(OnContentChange.class, "onCreate", agent, page );
            }
            if( tags != null ) {
                // A tagging failure is printed and swallowed so that the already-created page is
                // still returned inside the caller's transaction.
                try {
                    page.tag(tags, true);
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                }
            }
            // A new version of an existing page may have moved the pointer row, so any cached copy
            // is dropped before the next lookup.
            if( !isNew ) {
                PageVersion p = versions.get("contentId", page.getContentId());
                
                if( p != null ) {
                    p.invalidate();
                }
            }
            return page;
        }
        finally {
            logger.debug("exit - create(Transaction, Principal, Map)");
        }
    }
	
	Menu createMenu(Transaction xaction, Page page) throws PersistenceException {
	    HashMap<String,Object> state = new HashMap<String,Object>();
	    Memento<Page> memento = new Memento(page);
	    Menu menu = page.getMenu();
	    
	    // A page keeps at most one menu, so an existing one is returned unchanged.
	    if( menu != null ) {
	        return menu;
	    }
	    state.put("name", "Menu for " + page.getName());       
	    menu = MenuFactory.getInstance().createMenu(xaction, state);
	    state.clear();
	    state.put("menu", menu.getMenuId());
	    // Only the menu reference changes. The memento fills in the rest of the row for the
	    // update.
	    memento.save(state);
	    pages.update(xaction, page, memento.getState());
	    return menu;
	}
	
	void updateMenu(Transaction xaction, Page page, long menuId) throws PersistenceException {
	    HashMap<String,Object> state = new HashMap<String,Object>();
	    Memento<Page> memento = new Memento(page);
	    
	    // An existing menu is never replaced.
	    if( page.getMenu() != null ) {
	        return;
	    }
	    state.put("menu", menuId);
	    memento.save(state);
	    pages.update(xaction, page, memento.getState());
	}
	
	void expire(Transaction xaction, Principal agent, Page page, long ts) throws PersistenceException {
        HashMap<String,Object> state = new HashMap<String,Object>();
        Memento<Page> memento = new Memento(page);
        List<Content> contentElements = new ArrayList<Content>();
        
        state.put("contentId", page.getContentId());
        state.put("state", ManagedContent.ContentState.EXPIRING);
        state.put("timestamp", ts);
        state.put("metaData", page.getMetaData());
        for( Content element : page.getContentElements() ) {
            // Only content elements used by at most this page are expired. Elements shared with
            // other pages stay untouched and are not carried into the expiring version.
            if( element.getReferenceCount(true) <= 1 ) {
                contentElements.add(element.expire(xaction, agent, element.getLastModified(), page));
            }
        }
        state.put("contentElements", contentElements);
        // The save produces a new version. Both it and the original are invalidated so that
        // lookups see the EXPIRING state.
        Page p = (Page)page.save(xaction, agent, memento, state);

        memento.load(state);
        p.invalidate();
        page.invalidate();
    }
	
	/**
	 * Flattens the page by removing versions older than the current version and renumbering the
	 * remaining versions starting from the current one.
	 * @param xaction a live transaction to use when flattening the page
	 * @param agent the principal acting as part of this activity
	 * @param page the page to be flattened
	 * @throws PersistenceException an error occurred flattening the page
	 */
	void flatten(Transaction xaction, Principal agent, Page page) throws PersistenceException {
	    // The reference point is the version the PageVersion pointer names, not the page passed
	    // in.
	    Page current = getPage(page.getContentId());
	    
	    // Versions older than the current one are deleted. The current version and any newer ones,
	    // for example pending edits, are renumbered so that the current one becomes 1. With
	    // current = 4, version 4 becomes 1 and version 6 becomes 3.
	    for( Page p : page.getVersions() ) {
	        if( p.getVersionNumber() < current.getVersionNumber() ) {
	            // closeHole is false because the current version survives, so the pointer row
	            // needs no change.
	            removeVersion(xaction, agent, p, false);
	        }
	        else {
	            Map<String,Object> state = new HashMap<String,Object>();
	            Memento<Page> memento = new Memento<Page>(p);
	            int vnum = ((p.getVersionNumber()-current.getVersionNumber())+1);
	            
	            state.put("versionNumber", vnum);
	            memento.save(state);
	            state = memento.getState();
	            pages.update(xaction, p, state);
	            memento.load(state);
	            p.invalidate();
	        }
	    }
	}
	
	/** 
	 * Generates a new page identifier.
	 * @return a new unique page identifier
	 * @throws PersistenceException an error occurred generating the new page identifier
	 */
	public long generatePageId() throws PersistenceException {
	    return Sequencer.getInstance(Page.class.getName() + "." + "contentId").next();
	}
	
	/**
	 * Gets the contents for the specified page.
	 * @param version the page for which to retrieve the contents
	 * @return the set of positioned contents for the specified page
	 * @throws PersistenceException an error occurred retrieving the contents
	 */
	public Set<PageContent> getContents(Page version) throws PersistenceException {
	    // Order and duplicate removal follow PageContent's compareTo.
	    TreeSet<PageContent> set = new TreeSet<PageContent>();
	    
	    set.addAll(contents.find("versionId", version.getVersionId()));
	    return set;
	}
	
	/**
	 * Gets the JSP location for viewing the specified page. This location is what is linked to in order to 
	 * provide the best link for display to the user.
	 * @param id the page contentId for which to retrieve the view location
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 * @throws PersistenceException an error occurred identifying the appropriate view file for this page
	 */
	public String getLocation(long id) throws PersistenceException {
	    return getLocation(false, id);
	}
	
	/**
	 * Gets the JSP location for viewing the specified page. This location is what is linked to in order to 
	 * provide the best link for display to the user.
	 * @param oldStyle true to use old-style CMS structure
	 * @param id the page contentId for which to retrieve the view location
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 * @throws PersistenceException an error occurred identifying the appropriate view file for this page
	 */
	public String getLocation(boolean oldStyle, long id) throws PersistenceException {
	    Page p = getPage(id);
	    
		return getLocation(oldStyle, p);
	}
	
	/**
	 * Gets the JSP location for viewing the specified page. This location is what is linked to in order to 
	 * provide the best link for display to the user.
	 * @param oldStyle true to use old-style CMS structure
	 * @param p the page for which to retrieve the view location
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 * @throws PersistenceException an error occurred identifying the appropriate view file for this page
	 */
	public String getLocation(boolean oldStyle, Page p) throws PersistenceException {
	    if( p == null ) {
	        return null;
	    }
	    // Old-style paths ignore the application and put every page under one flat /page
	    // directory.
	    if( oldStyle) {
	        return "/page/" + p.getName() + ".jsp";
	    }
	    Application app = p.getApplication();
        String dir = app.getPageDirectory();

        return dir + "/" + p.getName() + ".jsp";
	}

	/**
	 * Gets the JSP location for viewing the specified page. This location is what is linked to in order to 
	 * provide the best link for display to the user.
	 * @param nom the nom for which to retrieve the view location
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 */
	public String getLocation(String nom) {
	    return getLocation(false, nom) ;	    
	}
	
	/**
	 * Gets the JSP location for viewing the specified page. This location is what is linked to in order to 
	 * provide the best link for display to the user.
	 * @param oldStyle true for old-style CMS structure
	 * @param name the name for which to retrieve the view location
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 */
	public String getLocation(boolean oldStyle, String name) {
	    if( oldStyle) {
	        return "/page/" + name + ".jsp";
	    }	    
	    // Plain names resolve in the default application.
	    return getLocation(false, Simplicis.getInstance().getDefaultApplication(), name);
	}
	
	/**
	 * Gets the JSP location for viewing the specified page. This location is what is linked to in order to 
	 * provide the best link for display to the user.
	 * @param oldStyle true to use the old-style file naming convention
	 * @param app the application in which to look for the page with the specified name
	 * @param nom the name for which to retrieve the view location
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 */
	public String getLocation(boolean oldStyle, Application app, String nom) {
	    if( oldStyle) {
	        return "/page/" + nom + ".jsp";
	    }
	    String dir = app.getPageDirectory();
	    
	    return dir + "/" + nom + ".jsp";
	}
	
	/**
	 * Gets the JSP location for viewing the specified page and version. This location is what is linked to in
	 * order to provide the best link for display to the user.
	 * @param id the page contentId for which to retrieve the view location
	 * @param version the version of the page for which to retrieve the view
	 * @return the location of the appropriate JSP file for viewing the specified page 
	 * @throws PersistenceException an error occurred identifying the appropriate view file for this page
	 */
	public String getLocation(long id, int version) throws PersistenceException {
	    Page p = null;
	    // With duplicate version numbers, the last match in set order wins.
	    for( Page page : getVersions(id) ) {
	        if( page.getVersionNumber() == version ) {
	            p = page;
	        }
	    }
	    if( p == null ) {
	        return null;
	    }
	    Application app = p.getApplication();
        String dir = app.getPageDirectory();

        // Versioned files use "<dir>/<name>.<version>.jsp", the form getPageForUrl parses back.
        return dir + "/" + p.getName() + "." + version + ".jsp";
	}
	
	/**
	 * Gets the page with the specified identifier. 
	 * @param pageId the page contentId for which to retrieve the version
	 * @return a version of the page that can be edited at page level
	 * @throws PersistenceException an error occurred getting the page
	 */
	public Page getPage(long pageId) throws PersistenceException {
	    return getPage(pageId, false);
	}
	
	/**
	 * Gets the page with the specified identifier. 
	 * @param pageId the page contentId for which to retrieve the version
	 * @param activeOnly only return pages that are currently active
	 * @return a version of the page that can be edited at page level
	 * @throws PersistenceException an error occurred getting the page
	 */
	public Page getPage(long pageId, boolean activeOnly) throws PersistenceException {
	    logger.debug("enter - getPage(long)");
	    try {
	        // The pointer row wins whenever it exists. Only when it is missing, and activeOnly is
	        // false, are raw version rows searched.
	        PageVersion version = versions.get("contentId", pageId);
	        Page target = (version == null ? null : version.getVersion());
	        
	        // With activeOnly set, a missing pointer or an inactive pointed-to version both give
	        // null.
	        if( target != null || activeOnly ) {
	            if( target != null && activeOnly && !target.isActive() ) {
	                return null;
	            }
	        
	            return target;
	        }
	        // Without a pointer, the first version row found stands in. Its published version is
	        // returned when it has one, else the row itself.
	        Iterator<Page> iter = pages.find("contentId", pageId).iterator();
	        
	        if( !iter.hasNext() ) {
	            return target;
	        }
	        Page p = iter.next();
	        
	        target = p.getPublishedVersion();
	        if( target == null ) {
	            return p;
	        }
	        return target;
	    }
	    finally {
	        logger.debug("exit - getPage(long)");
	    }
	}
	
	/**
	 * Gets the page with the specified name by searching all applications that have pages assigned to them
	 * and looking for the specified name. An application-specific search is safer than this and will be used
	 * if the application is known.
	 * @param nom the nom for the page to retrieve
	 * @return the page with the specified division and nom
	 * @throws PersistenceException an error retrieving the page
	 */
	public Page getPage(String nom) throws PersistenceException {
	    logger.debug("enter - getPage(String)");
	    try {
	        Page best = null;
	        
	        // Applications are searched in the order the factory returns them. An active page
	        // anywhere beats an inactive one found earlier.
	        for( Application app : ApplicationFactory.getInstance().getApplications() ) {
	            Page p = getPage(app, nom, false);
	            
	            if( p == null ) {
	                continue;
	            }
	            if( p.isActive() ) {
	                return p;
	            }
	            if( best == null ) {
	                best = p;
	            }
	        }
	        return best;
	    }
	    finally {
	        logger.debug("exit - getPage(String)");
	    }
	}
	
	/**
	 * Gets the page with the specified name in the specified application. Shared pages may be retrieved at
	 * the same time.
	 * @param app the applicaton from which to retrieve the page
	 * @param nom the nom for the page to retrieve
	 * @param includeShared whether to include shared pages in the search
	 * @return the page with the specified division and nom
	 * @throws PersistenceException an error retrieving the page
	 */
	public Page getPage(Application app, String nom, boolean includeShared) throws PersistenceException {
	    logger.debug("enter - getPage(Application,String,boolean)");
	    try {
	        Page best = null;
	        
	        // Names are looked up in their normalized form. "About Us" and "About-Us" find the
	        // same pages.
	        for( PageVersion version : versions.find("name", getValidName(nom)) ) {
	            Page p = version.getVersion();
	            
	            // Pages of other applications qualify only when they are shared and the caller
	            // asked for shared pages.
	            if( !p.getApplication().equals(app) && (!p.isShared() || !includeShared) ) {
	                continue;
	            }
	            // The first active match wins. Otherwise the first inactive match in query order
	            // is returned.
	            if( p.isActive() ) {
	                return p;
	            }
	            if( best == null ) {
	                best = p;
	            }
	        }
	        return best;
	    }
	    finally {
	        logger.debug("exit - getPage(Application,String,boolean)");
	    }
	}
	
	/**
	 * Gets the page with the specified name in the specified application and versionNumber. 
	 * Shared pages may be retrieved at the same time.
	 * @param app the applicaton from which to retrieve the page
	 * @param name the name for the page to retrieve
	 * @param includeShared whether to include shared pages in the search
	 * @param version the version number of the page to retrieve
	 * @return the page with the specified division, name, and version number
	 * @throws PersistenceException an error retrieving the page
	 */
	public Page getPage(Application app, String name, boolean includeShared, int version) throws PersistenceException {
        logger.debug("enter - getPage(Application,String,boolean,int)");
        try {
            Page bestGuess = null;
            
            for( PageVersion pv : versions.find("name", getValidName(name)) ) {
                Page p = pv.getVersion();
                
              if( !p.getApplication().equals(app) && (!p.isShared() || !includeShared) ) {
                    continue;
                }
                // An exact version number is searched first among the versions of active, current
                // pages.
                if( p.isActive() && p.isCurrent() ) {
                    for( Page check : p.getVersions() ) {
                        if( check.getVersionNumber() == version) {
                            return check;
                        }
                    }
                }
                // The candidate from the most recently modified match is kept. The comparison uses
                // the version already picked, which may be an older version of its page.
                if( bestGuess == null || Long.valueOf(bestGuess.getLastModified()).compareTo(p.getLastModified()) < 0 ) {
                    bestGuess = getBestGuess(p, version);
                }
            }
            return bestGuess;
        }
        finally {
            logger.debug("exit - getPage(Application,String,boolean,int)");
        }
    }
	
	/**
	 * this method tries to fetch the version specified by checking if any versions corresponding to the
	 * parent passed in is available else the parent itself is used for display purposes.
	 * @param p the parent version to check against
	 * @param version the version number to fetch
	 * @return the page version associated to the parent page specified
	 * @throws PersistenceException
	 */
	public Page getBestGuess(Page p, int version) throws PersistenceException {
	    for( Page check : p.getVersions() ) {
            if( check.getVersionNumber() == version ) {
                return check;
            }
        }
	    return p;
	}
	
	/**
	 * Gets the page with the specified version identifier.
	 * @param id the page versionId
	 * @return the associated page
	 * @throws PersistenceException an error occurred getting the page
	 */
	public Page getPageByVersionId(long id) throws PersistenceException {
        logger.debug("enter - getPageByVersionId(long)");
        try {
            return pages.get("versionId", id);
        }
        finally {
            logger.debug("exit - getPageByVersionId(long)");
        }
    }
	
	/**
     * Get the page content version associated with the page and position
     * specified.
     * 
     * @param page
     *            The page associated.
     * @param position
     *            The position of the page content element
     * @return The page content
     * @throws PersistenceException
     *             If an error occurs
     */
	public PageContent getPageContentByPosition(final Page page, final int position)
	        throws PersistenceException {
	    final Map<String, Object> state = new HashMap<String, Object>();

	    state.put("versionId", page.getVersionId());
	    state.put("position", position);
	    final Collection<PageContent> pageContents = contents.find(FindPositionedContent.class, state);
	    
	    // With several rows at one position, the first one returned is used.
	    if (pageContents.iterator().hasNext()) {
	        return pageContents.iterator().next();
	    }

	    return null;
	}

	/**
	 * Gets the total number of page versions.
	 * @return the number of existing page versions
	 * @throws PersistenceException an error occurred retrieving the page count
	 */
	public int getPageCount() throws PersistenceException {
	    // Every version row counts, so a page with three versions adds three.
	    return (int)pages.count();
	}
	
	/**
	 * Gets the number of pages existing in the specified application.
	 * @param app the application being measured for page count
	 * @param activeOnly only count active pages
	 * @param includeShared include shared pages in the count
	 * @return the total number of pages in the specified application
	 * @throws PersistenceException an error occurred measuring the page count
	 */
	public int getPageCount(Application app, boolean activeOnly, boolean includeShared) throws PersistenceException {
	    // The full collection is loaded just to count it.
	    return getPages(app, activeOnly, includeShared).size();
	}
	
	/**
	 * Gets the number of pages using this content element.
	 * @param content the content element for which to count the identified pages
	 * @param activeOnly only count active pages
	 * @return the total number of pages using this content element
	 * @throws PersistenceException an error occurred measuring the page count
	 */
	public int getPageCount(Content content, boolean activeOnly) throws PersistenceException {
        return getPages(content, activeOnly).size();
    }
	
	/**
	 * Gets the number of pages assigned to the specified layout.
	 * @param layout the page layout being measured for pages
	 * @return the total number of pages aligned to the specified page layout
	 * @throws PersistenceException an error occurred measuring the page count
	 */
	public int getPageCount(Layout layout) throws PersistenceException {
	    logger.debug("enter - getPageCount(Layout)");
	    try {
	        return getPageCount(layout, true);
	    }
	    finally {
	        logger.debug("exit - getPageCount(Layout)");
	    }
	}
	
	/**
	 * Gets the number of pages assigned to the specified layout.
	 * @param layout the page layout being measured for pages
	 * @param activeOnly not used in the count
	 * @return the total number of pages aligned to the specified page layout
	 * @throws PersistenceException an error occurred measuring the page count
	 */
	public int getPageCount(Layout layout, boolean activeOnly) throws PersistenceException {
	    logger.debug("enter - getPageCount(Layout,boolean)");
	    try {
	        // Pages are counted, not versions: three versions of one page using the layout count
	        // once. activeOnly has no effect.
	        TreeSet<Long> tmp = new TreeSet<Long>();
	        Iterator<Page> iter = pages.find("layout", layout.getLayoutId()).iterator();
	        
	        while( iter.hasNext() ) {
	            ManagedContent<Page> p = iter.next();
	            
	            tmp.add(p.getContentId());
	        }
	        return tmp.size();
	    }
	    finally {
	        logger.debug("exit - getPageCount(Layout,boolean)");
	    }
	}
	
	/**
	 * Gets the page for the specified URL.
	 * @param url the URL for which to retrieve the identified page
	 * @return the page identified by the URL path (if any)
	 * @throws PersistenceException an error occurred retrieving the page
	 */
    public Page getPageForUrl(String url) throws PersistenceException {
        String dir = Simplicis.getInstance().getPageDirectory() + "/";
        Application app = null;

        // Only paths under the global page directory that name a .jsp file are resolved. The bare
        // directory itself, and anything else, yield null.
        if( !url.startsWith(dir) || url.equals(dir) || !url.endsWith(".jsp") ) {
            return null;
        }
        String version = null;
        String name;
        
        url = url.substring(dir.length());
        // After the directory prefix is stripped, one segment is a bare file name in no known
        // application. For "12/about.3.jsp" the parts are "12" and "about.3.jsp".
        String[] parts = url.split("/");
        
        if( parts.length < 2 ) {
            name = url;
        }
        else {
            // assume app
            name = parts[parts.length-1];
            try {
                // The segment before the file name is tried as an application id. A non-numeric
                // segment leaves app null, and the name is then searched across all applications.
                long aid = Long.parseLong(parts[parts.length-2]);

                app = ApplicationFactory.getInstance().getApplication(aid);
            }
            catch( NumberFormatException e ) {
                // ignore, not an application id
            }
            name = parts[parts.length-1];
        }
        // Drops the four characters of ".jsp", which the check at the top guarantees are there.
        name = name.substring(0, (name.length()-4));
        // The last dot splits off a version number, mirroring getLocation(long, int), which writes
        // "<name>.<version>.jsp". For example, "about.3" becomes name "about" and version "3". A
        // trailing dot ("about.") is just dropped, and a lone "." or a leading ".3" leaves an
        // empty name.
        int idx = name.lastIndexOf(".");
        
        if( idx != -1 ) {
            if( idx == (name.length()-1) ) {
                if( name.length() == 1 ) {
                    name = "";
                }
                else {
                    name = name.substring(0, idx);
                }
            }
            else {
                version = name.substring(idx+1);
                
                if( idx == 0 ) {
                    name = "";
                }
                else {
                    name = name.substring(0, idx);
                }
            }
        }
        // A versioned URL resolves only inside a known application. Without one, or when the
        // suffix is not an integer (so "my.page.jsp" gives version "page"), the result is null
        // rather than an unversioned lookup.
        if( version != null ) {
            try {
                int v = Integer.parseInt(version);
                
                if( app != null ) {
                    return getPage(app, name, true, v);
                }
                return null;
            }
            catch( NumberFormatException e ) {
                return null;
            }
        }
        // An unversioned URL prefers the application-scoped lookup, including shared pages.
        // Otherwise it falls back to the first active match in any application.
        return (app == null ? getPage(name) : getPage(app, name, true));
    }
	
	/**
	 * Gets a collection containing all pages in the default application.
	 * @return a collection of all pages belonging to the default application and every application with
	 * a shared page
	 * @throws PersistenceException an error occurred searching for the pages in the default application
	 */
	public Collection<Page> getPages() throws PersistenceException {
	    logger.debug("enter - getPages()");
	    
	    try {
	        // Active pages of the default application plus active shared pages of others.
	        return getPages(Simplicis.getInstance().getDefaultApplication(), true, true);
	    }
	    finally {
	        logger.debug("exit - getPages()");
	    }
	}
	
	/**
	 * Gets a collection containing all pages in the specified application as well as pages belonging to
	 * other applications that are shared.
	 * @param app the application for which to retrieve pages
	 * @return a collection of all active pages belonging to the specified application
	 * @throws PersistenceException an error occurred searching for the pages in the specified application
	 */
	public Collection<Page> getPages(Application app) throws PersistenceException {
	    logger.debug("enter - getPages(Application)");
	    
	    try {
	        return getPages(app, true, true);
	    }
	    finally {
	        logger.debug("exit - getPages(Application)");
	    }
	}
	
	static public class FindActiveVersions extends Loader {
        public FindActiveVersions() {
            setTarget(PageVersion.class);
            setTranslating(false);
            setCriteria(new String[]{"active","application"});
        }
    }
	
	static public class FindPositionedContent extends Loader {
        public FindPositionedContent() {
            setTarget(PageContent.class);
            setTranslating(false);
            setCriteria(new String[]{"versionId","position"});
        }
    }
	
	static public class FindSharedVersions extends Loader {
		public FindSharedVersions() {
			setTarget(PageVersion.class);
			setTranslating(false);
		}
		
		private String sql = null;
		
		@Override
		public String getStatement(Connection conn) throws SQLException {
	        // The statement is built on first use and reused. Both placeholders take the same
	        // application id: the first selects its own versions, the second selects other
	        // applications' shared versions.
	        if( sql == null ) {
	        	String main = super.getStatement(conn);
	        	StringBuffer str = new StringBuffer();
	        	
	        	str.append(main);
	        	str.append(" WHERE ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("application")));
	        	str.append(" = ? ");
	        	str.append("UNION ");
	        	str.append(main);
	        	str.append(" WHERE ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("application")));
	        	str.append(" <> ? AND ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("shared")));
	        	// Booleans are stored as 'Y', so shared means shared = 'Y'.
	        	str.append(" = 'Y' ");
	            sql = str.toString();
	        }            
	        return sql;
	    }
	    
		@Override
		public void prepare(Map<String, Object> params) throws SQLException {
	        Number id = (Number)params.get("application");
	        
	        statement.setLong(1, id.longValue());
	        statement.setLong(2, id.longValue());
		}
	}
	
	static public class FindPageContents extends Loader {
		public FindPageContents() {
			setTarget(PageContent.class);
			setTranslating(false);
		}
		
		private String sql = null;
		
		@Override
		public String getStatement(Connection conn) throws SQLException {
	        if( sql == null ) {           
	            StringBuffer sb = new StringBuffer(super.getStatement(conn));
	    
	            sb.append(" WHERE ");
	            // Rows come back in page position order.
	            sb.append(getIdentifier(getSqlName(PageContent.class), getSqlName("versionId")));
	            sb.append(" = ? ");
	            sb.append("ORDER BY ");
	            sb.append(getIdentifier(getSqlName(PageContent.class), getSqlName("position")));
	            sql = sb.toString();
	        }            
	        return sql;
	    }
	    
		@Override
		public void prepare(Map<String, Object> params) throws SQLException {
	        Number id = (Number)params.get("versionId");
	        
	        statement.setLong(1, id.longValue());
		}
	}
	
	static public class FindActiveSharedVersions extends Loader {
		public FindActiveSharedVersions() {
			setTarget(PageVersion.class);
			setTranslating(false);
		}
		
		private String sql = null;
		
		@Override
		public String getStatement(Connection conn) throws SQLException {
	        // Same as FindSharedVersions, but both halves of the union are limited to active
	        // pointer rows.
	        if( sql == null ) {
	        	String main = super.getStatement(conn);
	        	StringBuffer str = new StringBuffer();
	        	
	        	str.append(main);
	        	str.append(" WHERE ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("application")));
	        	str.append(" = ? ");
	        	str.append("AND ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("active")));
	        	str.append(" = 'Y' ");
                str.append("UNION ");
                str.append(main);
                str.append(" WHERE ");
                str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("application")));
                str.append(" <> ? AND ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("shared")));
	        	str.append(" = 'Y' AND ");
	        	str.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("active")));
	        	str.append(" = 'Y'");
	            sql = str.toString();
	        }            
	        return sql;
	    }
	    
		@Override
		public void prepare(Map<String, Object> params) throws SQLException {
	        Number id = (Number)params.get("application");
	        
	        statement.setLong(1, id.longValue());
	        statement.setLong(2, id.longValue());
		}
	}
	
	/**
	 * Gets a list of all current pages in the specified application as well as pages belonging to other
	 * applications that are shared.
	 * @param app the application for which to retrieve pages
	 * @param activeOnly only include active pages
	 * @param includeShared add all shared pages from other applications
	 * @return a list of all current pages belonging to the specified application
	 * @throws PersistenceException an error occurred searching for the pages in the specified application
	 */
	public Collection<Page> getPages(Application app, boolean activeOnly, boolean includeShared) throws PersistenceException {
	    logger.debug("enter - getPages(Application,boolean,boolean)");
	    try {
	        ArrayList<Page> list = new ArrayList<Page>();
	        Collection<PageVersion> raw;
	        
	        // The four flag combinations map to different queries. Current pages of this
	        // application only, active or not, come from the join. All other cases go through
	        // PageVersion rows and resolve each to its page.
	        if( !activeOnly && !includeShared ) {
	        	HashMap<String, Object> criteria = new HashMap<String, Object>();       	
	        	criteria.put("application", app.getApplicationId());
	            return pages.find(FindCurrentPagesByApplication.class, criteria);
	        }
	        else if( activeOnly && includeShared ) {
	        	HashMap<String, Object> criteria = new HashMap<String, Object>();       	
	        	criteria.put("application", app.getApplicationId());
	            raw = versions.find(FindActiveSharedVersions.class, criteria);
	        }
	        else if( activeOnly ) {
                HashMap<String, Object> criteria = new HashMap<String, Object>();		
                criteria.put("active", true);
                criteria.put("application", app.getApplicationId());
	        	raw = versions.find(FindActiveVersions.class, criteria);
	        }
             else {
                HashMap<String, Object> criteria = new HashMap<String, Object>();		
                criteria.put("application", app.getApplicationId());
                raw = versions.find(FindSharedVersions.class, criteria);
            }

            
             for( PageVersion v : raw ) {
                 list.add(v.getVersion());
             }
             if( logger.isDebugEnabled() ) {
                 logger.debug("return - getPages(Application,boolean,boolean): " + list);
             }
             return list;
        }
        finally {
             logger.debug("exit - getPages(Application,boolean,boolean)");
        }
    }
	
	static public class FindCurrentPagesByApplication extends Loader {
        private String sql;
        
        public FindCurrentPagesByApplication() {
            setTarget(Page.class);
            setCustomTranslating();
        }
        
        @Override
        public synchronized String getStatement() throws SQLException {
            // Joining on versionId keeps only the version each page's pointer names, so the result
            // has one row per page, active or not.
            if( sql == null ) {
            	StringBuffer sb = new StringBuffer();
            	            	                
                sb.append(super.getStatement());
                sb.append(" JOIN ");
                sb.append(getSqlName(PageVersion.class));
                sb.append(" ON ");
                sb.append(getIdentifier(getSqlName(Page.class), getSqlName("versionId")));
                sb.append(" = ");
                sb.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("versionId")));
                sb.append(" WHERE ");
                sb.append(getIdentifier(getSqlName(PageVersion.class), getSqlName("application")));
                sb.append(" = ?");
                sql = sb.toString();       
            }
            return sql;
        }
        
        @Override
        public void prepare(Map<String,Object> criteria) throws SQLException {
            Number app = (Number)criteria.get("application");
            
            statement.setLong(1, app.longValue());
        }
    }
	
	/**
	 * Gets the set of pages using a specific content element as the current version of the page.
	 * This method returns only active pages.
	 * @param content the content element for which to retrieve pages
	 * @return the set of active pages using the specified content element
	 * @throws PersistenceException an error occurred searching for the pages containing the content element
	 */
	public Collection<Page> getPages(Content content) throws PersistenceException {
        return getPages(content, true);
    }
	
	/**
	 * Gets the set of pages using a specific content element as the current version of the page.
	 * @param content the content element for which to retrieve pages
	 * @param activeOnly only search active pages
	 * @return the set of active pages using the specified content element
	 * @throws PersistenceException an error occurred searching for the pages containing the content element
	 */
	public Collection<Page> getPages(Content content, boolean activeOnly) throws PersistenceException {
		ArrayList<Page> matches = new ArrayList<Page>();
		
		// Page-content rows store the content's versionId. Each hit is a page version, resolved to
		// the page's current version and deduplicated by equals.
		for( PageContent pc : contents.find("contentId", content.getVersionId()) ) {
			Page p = pc.getVersion();			
			
			p = getPage(p.getContentId());
			if( p != null && (!activeOnly || p.isActive()) && !matches.contains(p) ) {
				matches.add(p);
			}
		}
		return matches;
	}
	
	/**
	 * Gets a list of all child pages belonging to the specified parent page as determined by application of 
	 * this page.
	 * @param prnt the parent page from which to fetch child pages or <code>null</code> to fetch top level pages
	 * @return a list of all active child pages belonging to the specified parent page or top level pages
	 * in the assigned application
	 * @throws PersistenceException an error occurred searching for the child pages
	 */
	public Collection<Page> getPages(Page prnt) throws PersistenceException {
        logger.debug("enter - getPages(Page)");
        try {
            if( prnt != null) {
            	return getPages(prnt, true);
            }
            else {
                // A null parent means the default application's active root pages.
                return getRootPages(Simplicis.getInstance().getDefaultApplication(), true);
            }
        }
        finally {
            logger.debug("exit - getPages(Page)");
        }
    }

    /**
     * Gets a list of all child pages belonging to the specified parent page
     * taking activation dates and times into account.
     * 
     * @param parent
     *            the parent page from which to fetch child pages
     * @param activeOnly
     *            only load active pages
     * @return a list of all child pages satisfying the specifications on this
     *         page that currently belong to the specified parent page
     * @throws PersistenceException
     *             an error occurred searching for the child pages
     */
    public Collection<Page> getPages(Page parent, boolean activeOnly) throws PersistenceException {
        logger.debug("enter - getPages(Page,boolean)");
        try {
            // Children are matched by the parent's contentId, which setParent stores. The rows are
            // page versions, so without filtering one child can appear once per version.
            Collection<Page> children = pages.find("parent", parent.getContentId());

            if (activeOnly) {
                ArrayList<Page> tmp = new ArrayList<Page>();

                for (Page p : children) {
                    if (p.isActive()) {
                        tmp.add(p);
                    }
                }
                children = tmp;
            }
            return children;
        }
        finally {
            logger.debug("exit - getPages(Page,boolean)");
        }
    }

    /**
     * Gets the pages that use the specified layout for their operation. This
     * method returns only active pages.
     * 
     * @param layout
     *            the page layout being searched
     * @return the pages that are assigned to the specified layout
     * @throws PersistenceException
     *             an error occurred searching for the pages
     */
    public Collection<Page> getPages(Layout layout) throws PersistenceException {
        return getPages(layout, true);
    }

    /**
     * Gets the pages that use the specified layout for their operation.
     * 
     * @param layout
     *            the page layout being searched
     * @param activeOnly
     *            only search active pages
     * @return the pages that are assigned to the specified layout
     * @throws PersistenceException
     *             an error occurred searching for the pages
     */
    public Collection<Page> getPages(Layout layout, boolean activeOnly) throws PersistenceException {
        ArrayList<Page> list = new ArrayList<Page>();

        for (Page p : pages.find("layout", layout.getLayoutId())) {
            // Only current versions count, so a layout used only by older versions yields nothing,
            // and each page appears once.
            if (!p.isCurrent() || (activeOnly && !p.isActive())) {
                continue;
            }
            if (!list.contains(p)) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Gets the set of pages containing any content from the specified content
     * category. This method returns only active pages.
     * 
     * @param category
     *            the content category to search
     * @return the set of pages using any content element from the specified
     *         category
     * @throws PersistenceException
     *             an error occurred searching for the content elements
     */
    public Collection<Page> getPages(ContentType category) throws PersistenceException {
        return getPages(category, true);
    }

    /**
     * Gets the set of pages containing any content from the specified content
     * category.
     * 
     * @param activeOnly
     *            only search active pages
     * @param category
     *            the content category to search
     * @return the set of pages using any content element from the specified
     *         category
     * @throws PersistenceException
     *             an error occurred searching for the content elements
     */
    public Collection<Page> getPages(ContentType category, boolean activeOnly) throws PersistenceException {
        ArrayList<Page> list = new ArrayList<Page>();

        for (Content c : ContentFactory.getInstance().getContentElements(category, activeOnly)) {
            Collection<Page> tmp = getPages(c, activeOnly);

            for (Page p : tmp) {
                // A page using several elements of the category is listed once.
                if ((activeOnly && !p.isActive()) || list.contains(p)) {
                    continue;
                }
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Retrieves pages that are awaiting approval for the given application.
     * 
     * @param app
     *            The application instance.
     * @return A list of pages awaiting approval for the given application.
     * @throws PersistenceException
     *             An error occurred retrieving this information.
     */
    public Collection<Page> getPagesAwaitingApproval(Application app) throws PersistenceException {
        ArrayList<Page> matches = new ArrayList<Page>();

        // Only this application's own current pages are checked, not shared ones.
        for (Page p : getPages(app, false, false)) {
            if (p.isAwaitingApproval() && !p.isExpired()) {
                matches.add(p);
            }
        }
        return matches;
    }

    /**
     * Gets the "best" published version of the specified page.
     * 
     * @param page
     *            the page for which to retrieve the published version
     * @return the published version of the specified page
     * @throws PersistenceException
     *             an error occurred searching for the published version
     */
    public Page getPublishedVersion(Page page) throws PersistenceException {
        PageVersion current = versions.get("contentId", page.getContentId());

        if (current != null) {
            ManagedContent.ContentState state = current.getVersion().getState();

            // The version in force is returned only when it is actually published. Expired,
            // rejected, pending or expiring states give null.
            if( state != ManagedContent.ContentState.EXPIRED && state != ManagedContent.ContentState.REJECTED
                    && state != ManagedContent.ContentState.PENDING && state != ManagedContent.ContentState.EXPIRING ) {
                return current.getVersion();
            }
        }
        return null;
    }

    /**
     * Gets the version that is current for the specified page, which is not
     * necessarily the current version.
     * 
     * @param page
     *            the page for which to retrieve the current version
     * @return the version of the page that is currently in force
     * @throws PersistenceException
     *             an error occurred searching for the current page version
     */
    public PageVersion getPageVersion(Page page) throws PersistenceException {
        return versions.get("contentId", page.getContentId());
    }
	
	/**
	 * Gets the number of pages referencing to the page with the given identifier.
	 * @return an instance of int indicating the number of pages referencing to this page
	 * @throws PersistenceException an error occurred during referencing pages retrieval
	 */
	public int getReferenceCount(long pageId) throws PersistenceException {
	    // A page that cannot be found is passed on as null.
	    return getReferenceCount(getInstance().getPage(pageId));
	}

	/**
	 * Gets the number of pages referencing to the given page.
	 * @return an instance of int indicating the number of pages referencing to this page
	 * @throws PersistenceException an error occurred during referencing pages retrieval
	 */
	public int getReferenceCount(Page p) throws PersistenceException {
		// Counts references to this page. The false argument is passed through unchanged.
		return ReferenceFactory.getInstance().getReferenceCount(p, false);
	}

	/**
	 * Gets the set of root pages in the specified application.
	 * @param app the application in which pages are being retrieved
	 * @param activeOnly only include active pages
	 * @return the pages in the specified application with no parent
	 * @throws PersistenceException an error occurred searching for pages in the database
	 */
	public Collection<Page> getRootPages(Application app, boolean activeOnly) throws PersistenceException {
	    logger.debug("enter - getRootPages(Application,boolean)");
	    try {
	        ArrayList<Page> matches = new ArrayList<Page>();
	        
	        // Shared pages from other applications are never root pages here.
	        for( Page p : getPages(app, activeOnly, false) ) {
	            if( p.getParent() == null ) {
	                matches.add(p);
	            }
	        }
	        return matches;
	    }
	    finally {
	        logger.debug("exit - getRootPages(Application,boolean)");
	    }
	}
	
    public Collection<Page> getSyndicated() throws PersistenceException {
        return getSyndicated(Simplicis.getInstance().getDefaultApplication());
    }
    
    static public class FindSyndicatedPages extends Loader {        
        public FindSyndicatedPages() {
            setTarget(Page.class);
            setCustomTranslating();
            setCriteria(new String[]{"application","syndicated"});
        }
    }
    
    public Collection<Page> getSyndicated(Application app) throws PersistenceException {
        HashMap<String,Object> criteria = new HashMap<String,Object>();
        ArrayList<Page> list = new ArrayList<Page>();
        
        criteria.put("application", app.getApplicationId());
        criteria.put("syndicated", true);
        for( Page p : pages.find(FindSyndicatedPages.class, criteria) ) {
            // Candidates are version rows. Each is resolved to the page's current version and
            // checked again, since that version may no longer be syndicated or active.
            p = getPage(p.getContentId());
            if( p.isActive() && p.isSyndicated() ) {
                if( !list.contains(p) ) {
                    list.add(p);
                }
            }         
        }
        return list;
    }
	   
    private String getTemplate(Page version) {
        StringBuffer src = new StringBuffer();
        String mt;
        
        try {
            mt = version.getLayout().getMimeType().toString();
        }
        catch( PersistenceException e ) {
            mt = version.getMimeType().toString(); // throws no exception
        }
        // The layout's MIME type is used. The page's own type is the fallback when reading the
        // layout fails.
        src.append("<%@ page contentType=\"").append(mt).append(";  charset=UTF-8").append("\" %>");
        src.append("<%@ taglib uri=\"http://cms.example/taglibs/simplicis\" prefix=\"cms\" %>");
        src.append("<%@ taglib uri=\"http://java.sun.com/jstl/core\" prefix=\"c\" %>");
        src.append("<%@ taglib uri=\"http://java.sun.com/jstl/fmt\" prefix=\"fmt\" %>");
        src.append("<cms:init/>");
        src.append("<cms:url type=\"template\" var=\"url\" objectId=\"${cms.page.pageType.template.templateId}\"/>");
        src.append("<c:import url=\"${url}\" charEncoding=\"utf-8\"/>");
        return src.toString();
    }
	
	public String getValidName(String nom) {
        StringBuffer buff = new StringBuffer();

        for( int i=0; i<nom.length(); i++ ) {
            char c = nom.charAt(i);
               
            // Every character other than a letter, digit or underscore becomes a hyphen. "About
            // Us!" becomes "About-Us-", and a null name throws.
            if( !Character.isLetterOrDigit(c) && c != '_' ) {
                c = '-'; 
            }
            buff.append(c);
        }
        return buff.toString();
	}
	
	/**
	 * Gets a list of several versions of the specified page, determined by regular content
	 * versioning.
	 * @param id the contentId for the page for which versions are being retrieved
	 * @return the list of page versions associated with the specified page
	 * @throws PersistenceException an error occurred searching for page versions
	 */
	public Set<Page> getVersions(long id) throws PersistenceException {
        // Order and duplicate removal follow Page's compareTo.
        TreeSet<Page> list = new TreeSet<Page>();
        
        list.addAll(pages.find("contentId", id));
        return list;
    }
	
	void remove(Transaction xaction, Principal agent, Page page, long ts) throws PersistenceException {
		// Read before the version rows are deleted.
		Menu menu = page.getMenu();
		
		// Refuses page objects that isRemoveable rejects, before anything is deleted.
		if( !page.isRemoveable() ) {
		    throw new DataIntegrityException("Illegal attempt to remove a stale page reference.");
		}
		PageVersion currentVersion = versions.get("contentId", page.getContentId());
		// Links to this page are cut from every menu first, then all versions, then the pointer
		// row, then the page's own menu. onRemove runs last, after the data is gone.
		for( Menu m : MenuFactory.getInstance().getMenus(page) ) {
			m.removeLink(xaction, page);
		}
		for( Page version : page.getVersions() ) {
			removeVersion(xaction, agent, version, false);
		}
		if( currentVersion != null ) {
            versions.remove(xaction, currentVersion);
        }
		if( menu != null ) {
			menu.remove(xaction);
		}
		HandlerFactory.getInstance().exec(OnContentChange.class, "onRemove", agent, page);
	}
	
	/**
	 * Removes the page content from the database.
	 * @param xaction a live transaction to use when removing the page
	 * @param pc the page content to remove
	 * @throws PersistenceException an error occurred removing the page content
	 */
	public void removePageContent(Transaction xaction, PageContent pc) throws PersistenceException {
		contents.remove(xaction, pc);
	}

	/**
	 * Removes a page version together with its page contents and the content versions they reference.
	 * @param xaction a live transaction to use when removing the page versions
	 * @param agent the principal acting in this activity
	 * @param version the page version to remove
	 * @param closeHole an identifier indicating whether the method should fill in gaps or not
	 * @throws PersistenceException an error occurred removing the page version
	 */
    public void removeVersion(Transaction xaction, Principal agent, Page version, boolean closeHole)
            throws PersistenceException {
        // Captured before the row is removed, because the attribute cleanup at the end needs it.
        String pid = String.valueOf(version.getVersionId());

        for( PageContent content : contents.find("versionId", version.getVersionId()) ) {
			Content item = content.getContent();
			
			boolean shared = false;
			for( PageContent pc : contents.find("contentId", item.getVersionId()) ) {
			    if( pc.getVersionId() != version.getVersionId() ) {
			        shared = true;
			        break;
			    }
			}
			// Each page-content row takes the content version it references with it, unless
			// another page version still uses that content version.
			if( !shared ) {
			    ContentFactory.getInstance().removeVersion(xaction, agent, item, false);
			}
			contents.remove(xaction, content);
		}
		// Removing the version the pointer names moves the pointer to the highest-numbered lower
		// version. Removing 5 while 2 and 3 remain makes 3 current. If no lower version exists,
		// the pointer row is deleted and the page can no longer be found by contentId through
		// PageVersion.
		if( closeHole && version.isCurrent() ) {
			PageVersion current = versions.get("contentId", version.getContentId());
			int vnum = version.getVersionNumber();
			Page newCurrent = null;
			
			for( Page v : version.getVersions() ) {
				if( v.getVersionNumber() < vnum && (newCurrent == null || v.getVersionNumber() > newCurrent.getVersionNumber()) ) {
					newCurrent = v;
				}
			}
			if( newCurrent != null ) {
				HashMap<String,Object> state = new HashMap<String,Object>();
				
				state.put("contentId", newCurrent.getContentId());
				state.put("versionId", newCurrent.getVersionId());
				versions.update(xaction, current, state);
			}
			else {
				versions.remove(xaction, current);
			}
		}
		pages.remove(xaction, version);
        AttributeDAO.getInstance().removeAttributes(xaction, Page.class, pid);
	}
	
	/**
	 * Positions the specified content element on the page at the specified position, replacing any
	 * content element already at that position.
	 * @param xaction a live transaction to use when positioning the content
	 * @param page the page on which to position the content element
	 * @param content the content element to position on the page
	 * @param position the position of the element on the page
	 * @throws PersistenceException an error occurred saving the position information
	 */
	public void positionContent(Transaction xaction, Page page, Content content, int position) throws PersistenceException {
		// Every existing page-content row is deleted and recreated under a new key. Code holding
		// an old PageContent or its id is left with a stale reference afterwards.
		Collection<PageContent> pageContents = getContents(page);
		Collection<Map<String, Object>> pcs = new ArrayList<Map<String,Object>>();
		boolean found = false;

		// Rows at other positions are recreated from a snapshot of their own state, so they keep
		// their content and position. The row at the requested position is replaced by the new
		// content.
		for( PageContent pc : pageContents ) {
		    if( pc.getPosition() != position ) {
				Memento<PageContent> m = new Memento<PageContent>(pc);
				
				m.save(new HashMap<String, Object>());
				pcs.add(m.getState());
		    }
		    else if( pc.getPosition() == position ) {
		        Map<String, Object> state = new HashMap<String, Object>();
				
		        state.put("contentId", content.getVersionId());
				state.put("position", position);
				state.put("versionId", page.getVersionId());
				pcs.add(state);
				found = true;
				
		    }
			removePageContent(xaction, pc);
		}
		// An unused position adds a row instead of replacing one.
		if( !found ) {
		    Map<String, Object> state = new HashMap<String, Object>();
				
		    state.put("contentId", content.getVersionId());
			state.put("position", position);
			state.put("versionId", page.getVersionId());
			pcs.add(state);
		}
		for( Map<String,Object> data : pcs ) {
		    // Overwrites the key copied into the snapshots, so recreated rows never collide with
		    // the deleted ones.
		    data.put("pageContentId", contents.getNewKeyValue());
			contents.create(xaction, data);
		}
	}
	
	/**
	 * Creates a new page content element based on the specified state.
	 * @param xaction a live transaction to use when creating the page content element
	 * @param state a map containing the state for the page content element to create
	 * @throws PersistenceException an error occurred creating the page content element
	 */
	public void createPageContent(Transaction xaction, Map<String, Object> state) throws PersistenceException {
		// A caller-supplied key is kept. Only a missing key is generated.
		if( !state.containsKey("pageContentId") ) {
			state.put("pageContentId", contents.getNewKeyValue());
		}
		contents.create(xaction, state);
	}
	
	/**
	 * Updates the position or version of the existing page content object.
	 * @param xaction a live transaction to use when updating the page content element
	 * @param pageContent the page content element to update
	 * @param state a map containing the state of the page content element
	 * @throws PersistenceException an error occurred updating the page content element in the database
	 */
	public void updatePageContent(Transaction xaction, PageContent pageContent, Map<String, Object> state) throws PersistenceException {
		Memento<PageContent> memento = new Memento(pageContent);
		
		// Merges the changes over the full current state, since the update writes every column.
		memento.save(state);
		state = memento.getState();
		contents.update(xaction, pageContent, state);
		memento.load(state);
	}
	
	void setParent(Transaction xaction, Page page, Page newParent) throws PersistenceException {
	    HashMap<String,Object> state = new HashMap<String,Object>();
	    Memento<Page> memento = new Memento(page);
	    
	    // The parent is referenced by its contentId, so the link survives new versions of the
	    // parent. Null makes the page a root page.
	    state.put("parent", newParent == null ? null : Long.valueOf(newParent.getContentId()));
	    memento.save(state);
	    pages.update(xaction, page, memento.getState());
	}
	
	/**
	 * Validates the raw data for the specified page.
	 * @param loc the locale being used in content translation
	 * @param rawData the data from the HTTP request
	 * @param exception the exception collecting all validation problems
	 * @return the map of transformed data
	 */
	public Map<String,Object> validatePage(Locale loc, Map<String,Object> rawData, ValidationException exception) {
        Map<String,Object> validatedData = new HashMap<String,Object>();
        Number aid = (Number)rawData.get("application");
        Number id = (Number)rawData.get("contentId");
        Page target = null;
        
        try {
            // The application id is required. Both the page and its parent are checked against it.
            Application application = ApplicationFactory.getInstance().getApplication(aid.longValue());
            validatedData.put("application", aid); 
            if( id != null ) {
                target = getPage(id.longValue());
                if( target == null ) {
                    exception.addFormError("contentId", "No such page to edit: " + id);
                }
                else if( !target.getApplication().equals(application) ) {
                    exception.addFormError("application", "Application mismatch: " + aid + " vs. " + target.getApplication().getApplicationId());
                }
                // Later checks compare against the pending version, the one an edit would change.
                if( target != null ) {
                    target = (Page)target.getPendingVersion();
                }
                validatedData.put("contentId", id);
            }
            String name = (String)rawData.get("name");
            // A new page without a name gets the first free of "new-page", "new-page1",
            // "new-page2"…, counting shared pages as taken.
            if( name == null && target == null ) {
                String prefix = "new-page";
                int idx = 1;
                name = prefix;
                Page p = getPage(application, name, true);
                
                while( p != null ) {
                    name = prefix + (idx++);
                    p = getPage(application, name, true);
                }
            }
            else if( name != null ) {
                Page p = getPage(application, name, true);
                
                if( p != null ) {
                    // A name already in use is fine only when it belongs to the page being edited.
                    if( target == null || !target.equals(p) ) { 
                        exception.addFormError("name", "You must specify a unique page name."); 
                    }
                }
            }
            if( name != null ) {
                validatedData.put("name", name);
            }
            else {
                validatedData.put("name", target.getName());
            }
            String str = (String)rawData.get("versionNotes");
            
            validatedData.put("versionNotes", str == null ? "" : str);
            Number num = (Number)rawData.get("layout");
            
            // "pageType" is accepted in place of "layout". A layout is required only for new
            // pages.
            if( num == null ) {
                num = (Number)rawData.get("pageType");
            }
            if( num == null && target == null ) {
                exception.addFormError("layout", "You must specify a layout for this page.");
            }
            else if( num != null ) {
                Layout layout = LayoutFactory.getInstance().getLayout(num.longValue());
                
                if( layout == null ) {
                    exception.addFormError("layout", "No such layout: " + num);
                }
                validatedData.put("layout", num);
            }
            String key = "category1";
            str = (String)rawData.get(key);
            
            if( str != null ) {
                try {
                    num = Long.parseLong(str);
                }
                catch( NumberFormatException e ) {
                    exception.addFormError(key, "No such category: " + str);
                    num = null;
                }
            }
            else {
                num = null;
            }
            // A numeric "contentType" stands in for a missing "category1" and is written back to
            // both maps under that name. The error key names whichever field supplied the value.
            if( num == null ) {
                key = "contentType";
                num = (Number)rawData.get(key);
                if( num != null ) {
                    rawData.put("category1", num);
                    validatedData.put("category1", num);
                }
            }
            if( num != null ) {
                ContentType category = ContentFactory.getInstance().getCategory(num.longValue());
                
                if( category == null ) {
                    exception.addFormError(key, "No such category: " + num);
                }
                validatedData.put("category", num);
            }
            validateParent(target, rawData, validatedData, exception);
        }
        catch( PersistenceException e ) {
            // Lookup failures become a form-wide error instead of propagating, so partial
            // validated data is still returned.
            exception.addFormError("--form--", e.getMessage());
        }
        return validatedData;
    }
	
	/**
	 * Validates the raw data associated with the specified page content element.
	 * @param loc the locale being used for content translation
	 * @param page the page being edited (or <code>null</code> for a new page)
	 * @param layout the layout template for the page about to be saved
	 * @param rawData the raw data from the HTTP request associated with the page content
	 * @param exception the exception collecting all validation problems with the posted data
	 * @return the map containing all transformed data for the new page content
	 */
	public Map<String,Object> validatePageContent(Locale loc, Page page, Layout layout, Map<String,Object> rawData, ValidationException exception) {
        Map<String,Object> validatedData = new HashMap<String,Object>();

        try {
            Boolean truth;
            
            validatedData.put("timestamp", rawData.get("ptimestamp"));
            validatedData.put("metaData", rawData.get("pageMetaData"));
            // The page's MIME type always comes from the layout's template, never from the
            // request.
            MimeType mt = layout.getTemplate().getMimeType();
            
            validatedData.put("mimeType", mt);
            // Unchecked boxes arrive as absent, so each flag defaults to false.
            truth = (Boolean)rawData.get("syndicated");
            validatedData.put("syndicated", (truth == null ? false : truth));
            truth = (Boolean)rawData.get("tracking");
            validatedData.put("tracking", (truth == null ? false : truth));
            truth = (Boolean)rawData.get("encrypted");
            validatedData.put("encrypted", (truth == null ? false : truth));
            truth = (Boolean)rawData.get("forCampaigns");
            validatedData.put("forCampaigns", (truth == null ? false : truth));
            if( page == null ) {
                String shortTitle = (String)rawData.get("shortTitle");
                
                if( shortTitle != null ) {
                    validatedData.put("shortTitle", new Translator<String>(loc, shortTitle));
                }
                String longTitle = (String)rawData.get("longTitle");
                
                if( longTitle != null ) {
                    validatedData.put("longTitle", new Translator<String>(loc, longTitle));
                }
                // Each missing title is filled from the other. When both are missing, the generic
                // "title" field supplies both. With no title at all, a form error is recorded.
                if( shortTitle == null || longTitle == null ) {
                    if( shortTitle == null && longTitle == null ) {
                        shortTitle = (String)rawData.get("title");
                        if( shortTitle == null ) {
                            exception.addFormError("shortTitle", "No title.");
                        }
                        else {
                            longTitle = shortTitle;
                            validatedData.put("shortTitle", new Translator<String>(loc, shortTitle));
                            validatedData.put("longTitle", new Translator<String>(loc, longTitle));
                        }
                    }
                    else if( shortTitle == null ) {
                        shortTitle = longTitle;
                        validatedData.put("shortTitle", new Translator<String>(loc, shortTitle));
                    }
                    else {
                        longTitle = shortTitle;
                        validatedData.put("longTitle", new Translator<String>(loc, longTitle));
                    }
                }
                String description = (String)rawData.get("description");
                
                if( description != null ) {
                    validatedData.put("description", new Translator<String>(loc, description));
                }
                String synopsis = (String)rawData.get("synopsis");
                
                if( synopsis != null ) {
                    validatedData.put("synopsis", new Translator<String>(loc, synopsis));
                }
                // Description and synopsis fill each other. When both are missing, both fall back
                // to the long title.
                if( description == null || synopsis == null ) {
                    if( description == null && synopsis == null ) {
                        description = longTitle;
                    }
                    if( synopsis == null ) {
                        synopsis = description;
                    }
                    if( description == null ) {
                        description = synopsis;
                    }
                    validatedData.put("description", new Translator<String>(loc, description));
                    validatedData.put("synopsis", new Translator<String>(loc, synopsis));
                }
                String keywords = (String)rawData.get("keywords");
                
                // Default keywords are built from the titles plus every description word longer
                // than three characters, capped at 250 characters. With short title "News", long
                // title "Latest News" and description "Read our weekly news", they are
                // "News,Latest News,Read,weekly,news,".
                if( keywords == null ) {
                    keywords = shortTitle + "," + longTitle + ",";
                    for( String word : (description == null ? new String[0] : description.split(" ")) ) {
                        if( word.length() > 3 ) {
                            keywords = keywords + word + ",";
                        }
                    }
                    if( keywords.length() > 250 ) {
                        keywords = keywords.substring(0, 250);
                    }
                }
                validatedData.put("keywords", new Translator<String>(loc, keywords));
            }
            else {
                String str = (String)rawData.get("shortTitle");
                
                if( str != null ) {
                    Translator<String> trans = page.getShortTitle();
                    
                    if( trans == null ) {
                        validatedData.put("shortTitle", new Translator<String>(loc, str));
                    }
                    else {
                        validatedData.put("shortTitle", trans.newTranslator(loc, str));
                    }
                }
                str = (String)rawData.get("longTitle");
                if( str != null ) {
                    Translator<String> trans = page.getLongTitle();
                    
                    if( trans == null ) {
                        validatedData.put("longTitle", new Translator<String>(loc, str));
                    }
                    else {
                        validatedData.put("longTitle", trans.newTranslator(loc, str));
                    }
                }
                str = (String)rawData.get("description");
                if( str != null ) {
                    Translator<String> trans = page.getDescription();
                    
                    if( trans == null ) {
                        validatedData.put("description", new Translator<String>(loc, str));
                    }
                    else {
                        validatedData.put("description", trans.newTranslator(loc, str));
                    }
                }
                str = (String)rawData.get("synopsis");
                if( str != null ) {
                    Translator<String> trans = page.getSynopsis();
                    
                    if( trans == null ) {
                        validatedData.put("synopsis", new Translator<String>(loc, str));
                    }
                    else {
                        validatedData.put("synopsis", trans.newTranslator(loc, str));
                    }
                }
                str = (String)rawData.get("keywords");
                if( str != null ) {
                    Translator<String> trans = page.getKeywords();
                    
                    if( trans == null ) {
                        validatedData.put("keywords", new Translator<String>(loc,str));
                    }
                    else {
                        validatedData.put("keywords", trans.newTranslator(loc, str));
                    }
                }
            }
        }
        catch( PersistenceException e ) {
            exception.addFormError("--form--", e.getMessage());
        }
        return validatedData;
    }
	
    private void validateParent(Page target, Map<String, Object> rawData,
            Map<String, Object> validatedData, ValidationException exception) {
        Number aid = (Number) rawData.get("application");
        Number num = (Number) rawData.get("parent");
        try {
            Application application = ApplicationFactory.getInstance().getApplication(aid.longValue());

            if (num != null) {
                Page p = getPage(num.longValue());

                // The parent must exist and be active.
                if (p != null && p.isActive()) {
                    // A new page may attach only to parents in its own application.
                    if (target == null) {
                        if (!application.equals(p.getApplication())) {
                            exception.addFormError("parent",
                                    "Cannot attach pages to parents in other applications.");
                        }
                    }
                    else if (p.isActive()) {
                        // An edited page may not move under one of its own descendants, which
                        // would make a cycle in the parent chain.
                        for (Page ancestor : p.getLineage()) {
                            if (ancestor.equals(target)) {
                                exception.addFormError("parent",
                                        "You cannot make a page a child of a page for which it is an ancestor.");

                            }
                        }
                    }
                }
                else {
                    exception.addFormError("parent", "No such parent: " + num);
                }
            }
        }
        catch (PersistenceException e) {
            exception.addFormError("--form--", e.getMessage());
        }
    }
}
