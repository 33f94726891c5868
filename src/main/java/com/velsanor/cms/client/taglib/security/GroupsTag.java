/*
 * Exposes in page scope, under var, the groups of an authentication factory, optionally sorted.
 * The factory comes from setApplication, setResource or setFactory, whichever runs last.
 * setFactory accepts a factory object or a class name instantiated by reflection. With no factory
 * set, the web site's application supplies one at doEndTag. Sorting copies the groups into a list
 * ordered by a GenericSorter built from the sort key and the CMS locale.
 */
package com.velsanor.cms.client.taglib.security;

import com.velsanor.cms.Application;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.security.DirectoryException;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.auth.AuthenticationFactory;
import org.dasein.util.GenericSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;

public class GroupsTag extends TagSupport {
    static private final long serialVersionUID = 3834307349660645428L;
    
    private AuthenticationFactory factory = null;
    private String sort                         = null;
    private String var                          = null;
    
    public int doEndTag() throws JspException {
        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
        try {
            // The default factory is cached in the field only when none was set.
            if( factory == null ) {
                factory = cms.getWebSite().getApplication().getAuthentication();
            }
            Collection groups = factory.getGroups();
            
            if( sort != null ) {
                // A list sorted by the sorter keeps every group, including groups that tie on
                // the sort key.
                GenericSorter sorter = new GenericSorter(sort, cms.getLocale(), false);
                ArrayList     list   = new ArrayList(groups);
                
                Collections.sort(list, sorter);
                // The sorted list replaces the factory's collection, which is left unmodified.
                groups = list;
            }
            pageContext.setAttribute(var, groups);
            return super.doEndTag();
        }
        catch( DirectoryException e ) {
            throw new JspException(e.getMessage());
        }
        catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
        catch( Exception e ) {
            e.printStackTrace();
            throw new JspException(e.getMessage());
        }
        finally {
            sort = null;
            var = null;
        }
    }

    public void setApplication(String app) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(app);
        Application a = (Application)ta.getValue(pageContext);
        
        factory = a.getAuthentication();
    }

    public void setFactory(String f) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(f);
        Object           ob = ta.getValue(pageContext);
        
        if( ob instanceof AuthenticationFactory ) {
            factory = (AuthenticationFactory)ob;
        }
        else if( ob instanceof String ) {
            try {
                // A string is treated as a class name and created with its no-argument
                // constructor; any reflection failure becomes a JspException.
                factory = (AuthenticationFactory)Class.forName((String)ob).newInstance();
            }
            catch( Exception e ) {
                throw new JspException(e.getMessage());
            }
        }
        else {
            // A null value also ends up here, since it matches neither branch.
            throw new JspException("Invalid factory value: " + f);
        }
    }
    
    public void setResource(String rsc) throws JspException {
       TaglibAttribute ta = new TaglibAttribute(rsc);
       Resource r         = (Resource)ta.getValue(pageContext);
       
       // A null resource leaves any factory chosen earlier unchanged.
       if( r != null ) {
    	   factory = r.getResourceApplication().getAuthentication();
       }
    }

    public void setSort(String s) throws JspException {
        TaglibAttribute ta = new TaglibAttribute(s);
        
        sort = ta.getStringValue(pageContext);
    }
    
    public void setVar(String str) {
        var = str;
    }
}
