/*
 * Looks up either one page or a collection of pages through the page factory and exposes the
 * result as a page-context attribute, optionally with a count. Setters evaluate their EL
 * attributes when the tag starts. setName and setPageId switch the tag into single-page mode.
 * Otherwise the application, layout and category filters, checked in that order, decide which
 * factory query runs. doEndTag does every lookup and then resets each field to its default in a
 * finally block, so each use starts from the same state.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Content;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.layout.Layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Retrieves a list of pages from the content management system.
 */
public class PageTag extends TagSupport {
	static private final long serialVersionUID = 3257289136439507249L;
    static private final Logger logger = Logger.getLogger(PageTag.class);

    /**
     * These defaults match the values restored in doEndTag's finally block, so a change to one
     * must be made in both places.
     */
    private boolean      activeOnly         = true;
    /**
     * true means a collection is wanted; setName and setPageId set it to false.
     */
    private boolean      all                = true;
    private boolean      awaitingApproval   = false;
    private Application  application        = null;
    private ContentType  category           = null;
    private boolean      includeShared      = true;
    private Layout       layout             = null;
    private String       name               = null;
    private Page         target             = null;
    private String       var                = null;
    private String       varCount           = null;
    private Number       version            = null;

	public PageTag() { }

    
    /**
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() throws JspException {
        logger.debug("enter - doEndTag()");
        try {
        	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            Collection<Page> pages = null;

            // Lookup by name. An explicit application limits the search. Otherwise the current
            // application is tried first, then each application in the order the factory returns
            // them, stopping at the first match.
            if( target == null && name != null ) {
                if( application == null ) {
                    target = getPage(cms.getApplication());
                    // not found in the current application, so look
                    // through every application for a page with this name
                    if (target == null) {
                    	Iterator i = ApplicationFactory.getInstance().getApplications().iterator();
                    	
                    	while (i.hasNext()) {
                    		Application app = (Application)i.next();
                    		target = getPage(app);
                    		if (target != null) {
                    			break;
                    		}
                    	}
                    }
                }
                else {
                    target = getPage(application);
                }
            }
            else {
                // With a target from setPageId and a version, target is replaced by the version
                // with the matching number, or by null if none matches.
                if( target != null && version != null ) {
                    Page v = null;

                    for( Page p : target.getVersions() ) {
                        if( p.getVersionNumber() == version.intValue() ) {
                            v = p;
                            break;
                        }
                    }
                    target = v;
                }
            }
            
            // activeOnly filters a single page only when no version was requested. Pending and
            // expired pages still pass; only a page in none of the three states is dropped.
            if( target != null && version == null && activeOnly ) {
                if( !target.isActive() && !target.isPending() && !target.isExpired() ) {
                    target = null;
                }
            }
            if( var != null ) {
                // In single-page mode var receives the page, which may be null. Otherwise it
                // receives a collection chosen by the first filter that is set among application,
                // layout and category, or all pages when none is set.
                if( !all ) {
                    pageContext.setAttribute(var, target);
                }
                else {
                    if( application != null ) {
                        if( awaitingApproval ) {
                            pages = PageFactory.getInstance().getPagesAwaitingApproval(application);
                        }
                        else {
                            pages = PageFactory.getInstance().getPages(application, activeOnly, includeShared);
                        }
                    }
                    else if( layout != null ) {
                        pages = PageFactory.getInstance().getPages(layout, activeOnly);
                        // With both layout and category, a page is kept if any of its content
                        // elements has that category; the break adds each page at most once.
                        if( category != null ) {
                            ArrayList<Page> tmp = new ArrayList<Page>();
                            
                            for( Page p : pages ) {
                                for( Content c : p.getContentElements() ) {
                                    if( c.getCategory().equals(category) ) {
                                        tmp.add(p);
                                        break;
                                    }
                                }
                            }
                            pages = tmp;
                        }
                    }
                    else if( category != null ) {
                        pages = PageFactory.getInstance().getPages(category, activeOnly);
                    }
                    else {
                        pages = PageFactory.getInstance().getPages();
                    }
                    pageContext.setAttribute(var, pages);
                }
            }
            // The count is 1 when a page was found, 0 in single-page mode without one, and
            // otherwise the size of the fetched collection. When var was not set, the same filters
            // are queried again, using count queries where the factory provides them.
            if( varCount != null ) {
                if( target != null ) {
                    pageContext.setAttribute(varCount, 1);
                }
                else if( !all ) {
                    pageContext.setAttribute(varCount, 0);
                }
                else if( pages != null ) {
                    pageContext.setAttribute(varCount, pages.size());
                }
                else {
                    int count;
                    
                    if( application != null ) {
                        if( awaitingApproval ) {
                            count = PageFactory.getInstance().getPagesAwaitingApproval(application).size();
                        }
                        else {
                            count = PageFactory.getInstance().getPageCount(application, activeOnly, includeShared);
                        }
                    }
                    else if( layout != null ) {
                        // Layout with category has no count query here, so the pages are fetched
                        // and filtered as above.
                        if( category != null ) {
                            pages = PageFactory.getInstance().getPages(layout, activeOnly);
                            ArrayList<Page> tmp = new ArrayList<Page>();
                            
                            for( Page p : pages ) {
                                for( Content c : p.getContentElements() ) {
                                    if( c.getCategory().equals(category) ) {
                                        tmp.add(p);
                                        break;
                                    }
                                }
                            }
                            pages = tmp;
                            count = pages.size();
                        }
                        else {
                            count = PageFactory.getInstance().getPageCount(layout, activeOnly);
                        }
                    }
                    else if( category != null ) {
                        pages = PageFactory.getInstance().getPages(category, activeOnly);
                        count = pages.size();
                    }
                    else {
                        count = PageFactory.getInstance().getPageCount();
                    }
                    pageContext.setAttribute(varCount, count);
                }
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            // Reset even when the lookup fails, so the next use of a reused instance is not
            // affected by this one's attributes.
            activeOnly       = true;
            all              = true;
            awaitingApproval = false;
            application      = null;
            category         = null;
            includeShared    = true;
            layout           = null;
            name             = null;
            target           = null;
            var              = null;
            varCount         = null;
            version          = null;
            logger.debug("exit - doEndTag()");
        }
        return EVAL_PAGE;
    }
    
    /**
     * Looks up name in one application, passing the version number as well when one was set.
     */
    private Page getPage(Application app) throws PersistenceException {
	    	if( version == null ) {
	    		return PageFactory.getInstance().getPage(app, name, includeShared);
	    	}
	    	return PageFactory.getInstance().getPage(app, name, includeShared, version.intValue());
    }
    
    public void setActiveOnly(String ao) throws JspException {
        activeOnly = new ELParser(ao).getBooleanValue(pageContext);
    }
    
    public void setApplication(String app) throws JspException {
        application = (Application)new ELParser(app).getValue(pageContext);
    }
    
    public void setAwaitingApproval(String approvals) throws JspException {
        awaitingApproval = new ELParser(approvals).getBooleanValue(pageContext);
        // Turning on awaitingApproval also turns off activeOnly and includeShared; setActiveOnly
        // or setIncludeShared calls can change them again.
        if( awaitingApproval ) {
            activeOnly = false;
            includeShared = false;
        }
    }
    
    public void setCategory(String cat) throws JspException {
        category = (ContentType)new ELParser(cat).getValue(pageContext);
    }
    
    public void setIncludeShared(String is) throws JspException {
        includeShared = new ELParser(is).getBooleanValue(pageContext);
    }
    
    public void setLayout(String lo) throws JspException {
        layout = (Layout)new ELParser(lo).getValue(pageContext);
    }
    
    /**
     * Switches the tag to single-page mode.
     */
    public void setName(String nom) throws JspException {
        all = false;
        name = new ELParser(nom).getStringValue(pageContext);
    }
    
    /**
     * Switches to single-page mode even when the id evaluates to null; then no page is looked up
     * and var receives null.
     */
    public void setPageId(String id) throws JspException, PersistenceException {
    	Number pid = new ELParser(id).getNumberValue(pageContext);
    	
        all = false;
        if( pid != null ) {
            target = PageFactory.getInstance().getPage(pid.longValue());
        }
    }
    
    public void setVar(String str) {
        var = str;
    }
    
    public void setVarCount(String str) {
        varCount = str;
    }
    
    /**
     * Compared as an int against each version number, and also passed to the name lookup.
     */
    public void setVersion(String v) throws JspException {
        version = new ELParser(v).getNumberValue(pageContext);
    }

}
