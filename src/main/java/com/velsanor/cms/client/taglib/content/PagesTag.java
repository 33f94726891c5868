package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.Application;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.layout.Layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.GenericSorter;

/**
 * <p>Returns page references based on specified criteria. The taglib 
 * also can sort the results according to a named key/property of the pages. The
 * tag takes the following attributes:</p>
 * <ul>
 *   <li>activeOnly - defaults to true and if true restricts pages to active only</li>
 *   <li>application - the application from which the pages should be pulled</li>
 *   <li>contentType - returns only pages of this content type</li>
 *   <li>desc - if sorting on a key, sorts by the key in descending order</li>
 *   <li>hasChildren - filters pages by whether they have child links or not</li>
 *   <li>pageType - returns only pages of the specified layout</li>
 *   <li>shared - if shared, use shared pages with the application data</li>
 *   <li>sort - sorts the pages according to the named key/property</li>
 *   <li>syndicated - if true, returns only syndicated pages</li>
 *   <li>var - the attribute in the page context under which the page references will be stored</li>
 * </ul>
 */
public class PagesTag extends TagSupport {
    static private final long serialVersionUID = 3257283643109028144L;

    private boolean activeOnly   = true;
    private Application application = null;
    private ContentType                 contentType = null;
    private boolean                     desc        = false;
    private Boolean                     hasChildren = null;
    private Layout                      pageType    = null;
    private Boolean                     shared      = null;
    private String                      sort        = null;
    private boolean                     syndicated  = false;
    private String                      var         = null;
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            Collection<Page> pages;
            
            if( contentType != null ) {
                pages = PageFactory.getInstance().getPages(contentType);
                if( syndicated ) {
                    pages = getSyndicated(pages);
                }
            }
            else if( pageType != null ) {
                pages = PageFactory.getInstance().getPages(pageType);
                if( syndicated ) {
                    pages = getSyndicated(pages);
                }
            }
            else if( syndicated ) {
                pages = PageFactory.getInstance().getSyndicated();
            }
            else if( application != null ) {
                pages = PageFactory.getInstance().getPages(application, activeOnly, (shared == null ? true : shared.booleanValue()));
                application = null;
            }
            else {
                pages = PageFactory.getInstance().getPages();
            }
            if( hasChildren != null ) {
                Collection<Page> list;
                
                if( sort != null ) {
                    GenericSorter<Page> sorter = new GenericSorter<Page>(sort, cms.getLocale(), desc);
                
                    list = new TreeSet<Page>(sorter);
                }
                else {
                    list = new ArrayList<Page>();
                }
                for( Page p : pages ) {
                    if( hasChildren != null && ( (hasChildren && p.getLinks().size() < 1) || (!hasChildren && p.getLinks().size() > 0) ) ) {
                        continue;
                    }
                    list.add(p);
                }
                pages = list;
            }
            else if( sort != null ) {
                GenericSorter sorter = new GenericSorter(sort, cms.getLocale(), desc);        
                TreeSet<Page> set = new TreeSet<Page>(sorter);
    
                set.addAll(pages);
                pages = set;
            }
            pageContext.setAttribute(var, pages);
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        finally {
            activeOnly   = true;
            application = null;
            hasChildren  = null;
            var          = null;
            contentType  = null;
            pageType     = null;
            sort         = null;
            syndicated   = false;
            desc         = false;                
        }
        return EVAL_PAGE;
    }
    
    private Collection getSyndicated(Collection src) {
        ArrayList list = new ArrayList();
        Iterator it;
        
        it = src.iterator();
        while( it.hasNext() ) {
            Page p = (Page)it.next();
            
            if( p.isSyndicated() ) {
                list.add(p);
            }
        }
        return list;
    }

    public void setActiveOnly(String activeOnlyExpr) throws JspException {
        activeOnly = new ELParser(activeOnlyExpr).getBooleanValue(pageContext);
    }
    
    public void setApplication(String app) throws JspException {
    	application = (Application)new ELParser(app).getValue(pageContext);
    }
    
    public void setDesc(String desc) throws JspException {
    	this.desc = new TaglibAttribute(desc).getBooleanValue(pageContext);
    }
    
    public void setContentType(String ct) throws JspException {
    	this.contentType = (ContentType)(new TaglibAttribute(ct)).getValue(pageContext);
    }
    
    public void setHasChildren(String hc) throws JspException {
        hasChildren = new ELParser(hc).getBooleanValue(pageContext);
    }
    
    public void setPageType(String pt) throws JspException {
    	this.pageType = (Layout)(new TaglibAttribute(pt)).getValue(pageContext);
    }
    
    public void setShared(String sharedExpr) throws JspException {
        shared = new ELParser(sharedExpr).getBooleanValue(pageContext);
    }
    
    public void setSort(String sortExpr) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(sortExpr);
        Object ob = ta.getValue(pageContext);
        	
    	if( ob != null ) {
    		this.sort = (String)ob;
    	}
    }
    
    public void setSyndicated(String syn) throws JspException {
    	syndicated = new TaglibAttribute(syn).getBooleanValue(pageContext);
    }
    
    public void setVar(String name) {
    	var = name;
    }
}
