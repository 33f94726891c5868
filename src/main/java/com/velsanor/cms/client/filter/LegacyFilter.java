/*
 * Answers each request it handles with a 301 redirect to a page's local URL and carries over the
 * query string. The target comes from the 'target' init parameter if that gives one. Otherwise it
 * comes from a lowercase URI alias read once from /cms/aliases.cfg into a static map of page ids.
 * Failing that, it is the home page of the website named by the Host header, or of the default
 * website. The request never continues down the chain.
 */
package com.velsanor.cms.client.filter;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebSite;
import com.velsanor.cms.WebSiteFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

public class LegacyFilter implements Filter {
	/**
	 * Maps lowercased alias URIs to page ids; it is shared by all instances and filled once when
	 * the class loads.
	 */
	static private HashMap mapping = new HashMap();
    private String target;
	
	static {
        InputStream is = null;
		try {
            is = LegacyFilter.class.getResourceAsStream("/cms/aliases.cfg");
            Properties props = new Properties();
            Iterator it;
            
            props.load(is);
            it = props.keySet().iterator();
            while( it.hasNext() ) {
                String key = (String)it.next();
                Long id;
                
                try { id = Long.valueOf((String)props.get(key)); }
                catch( NumberFormatException e ) { e.printStackTrace(); continue; }
                key = key.toLowerCase();
                mapping.put(key, id);
            }
		}
        catch( IOException e ) {
            e.printStackTrace();
        }
        finally {
            if( is != null ) {
                try { is.close(); }
                catch( IOException e ) { }
            }
        }
	}
	
	/**
	 * Lowercases the URI first, so '/Old/Page.html' matches the key '/old/page.html'. Returns null
	 * when there is no alias or the page lookup gives null.
	 */
	static public String getMatch(String uri) throws PersistenceException {
		uri = uri.toLowerCase();
		if( !mapping.containsKey(uri) ) {
			return null;
		}
		Number id = (Number)mapping.get(uri);
		Page p = PageFactory.getInstance().getPage(id.longValue());
		
		if( p == null ) {
			return null;
		}
		return p.getLocalUrl();		
	}
	
	
    public LegacyFilter() { super(); }
    
    /**
     * A numeric target is a page id resolved here to its local URL, and any other text is used as
     * the URL itself. If the page is absent or loading fails, target stays null and each request
     * falls back to alias and host lookup.
     */
    public void init(FilterConfig cfg) { 
        String targ = cfg.getInitParameter("target");
    	
    	if( targ == null ) {
    		target = null;
    		return;
    	}
    	try {
    		Long id = Long.valueOf(targ);
    		Page p = PageFactory.getInstance().getPage(id.longValue());
    		
    		if( p != null ) {
    			target = p.getLocalUrl();
    		}
    	}
    	catch( NumberFormatException e ) {
    		target = targ;
    	}
        catch( PersistenceException e ) {
            target = null;
        }
    }
    
    public void destroy() { }
    
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse)resp;
        HttpServletRequest request = (HttpServletRequest)req;
        String query = request.getQueryString();
        String targ = target;
        
        // A failed alias lookup is printed and treated as no match.
        if( targ == null ) {
            try {
                targ = getMatch(request.getRequestURI());
            } catch (PersistenceException e) {
                e.printStackTrace();
            }
        }
        if( targ == null ) {
        	// The Host header's port is removed, so 'host:8080' looks up 'host', and an unknown
        	// host uses the default website.
        	WebSiteFactory.getInstance();
        	String host = ((HttpServletRequest)req).getHeader("Host");
        	WebSite ws;
        	
        	if( host == null ) {
        		ws = Simplicis.getInstance().getDefaultWebSite();
        	}
        	else {
        		int idx = host.indexOf(":");
        		
        		if( idx != -1 ) {
        			host = host.substring(0, idx);
        		}
        		try {
					ws = WebSiteFactory.getInstance().getWebSite(host.trim());
				} 
        		catch (PersistenceException e) {
        			throw new ServletException(e.getMessage());
        		}
        		if( ws == null ) {
        			ws = Simplicis.getInstance().getDefaultWebSite();
        		}
        	}
        	// If the home page cannot be loaded, the redirect goes to '/'.
        	try {
        		Page p = ws.getHomePage();
        		
        		targ = p.getLocalUrl();
        	}
        	catch( PersistenceException e ) { targ = "/"; }
        }
        // For example, a query 'id=5' turns the target '/x' into '/x?id=5'.
        if( query != null && query.length() > 0 ) {
        	targ = targ + "?" + query;
        }
        // Sets the 301 status and the Location header directly and does not call chain.doFilter,
        // so the request ends here.
        response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
        response.setHeader("Location", targ);
    }
}
