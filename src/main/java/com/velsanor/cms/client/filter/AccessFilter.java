/*
 * Lets a request through only when the visitor belongs to one of the groups named in the 'groups'
 * init parameter. It keeps the CMS session object in the HTTP session and creates it on first use.
 * It then checks the visitor's membership against each group id in order. A refused request gets a
 * 404, and any failure other than IOException gets a 500.
 */
package com.velsanor.cms.client.filter;

import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.security.auth.Membership;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AccessFilter implements Filter {
    static private final Logger logger = Logger.getLogger(AccessFilter.class);
    /**
     * Group ids in init-parameter order; they are not trimmed, so 'a, b' holds ' b' with its
     * leading space.
     */
    private ArrayList groups = new ArrayList();
    
    public AccessFilter() { super(); }
    
    public void init(FilterConfig cfg) { 
        String rlist = cfg.getInitParameter("groups");
        String[] rls = rlist.split(",");
        String rid;
        
        for( int i=0; i<rls.length; i++ ) {
        	rid = rls[i];
        	groups.add(rid);
        }
    }
    
    public void destroy() { }
    
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse)resp;
        HttpServletRequest request;
        Membership mbr;
        
        try {
            request = (HttpServletRequest)req;
            // Reuses the CMSSession stored under 'com.velsanor.cms.cms', so later requests in the
            // same session skip CMSSession.getInstance.
            CMSSession cms = (CMSSession)request.getSession().getAttribute("com.velsanor.cms.cms");
            
            if( cms == null ) {
                cms = CMSSession.getInstance(request, response);
                request.getSession().setAttribute("com.velsanor.cms.cms", cms);
            }
            logger.debug("Visiting CMS.");
            mbr = cms.getVisitor().getMembership();
            if( logger.isDebugEnabled() ) { logger.debug("Checking access to non-Simplicis resources for: " + cms.getVisitor().getNickname()); }            
            Iterator it = groups.iterator();
            String gid;
            
            // The first group the visitor belongs to lets the request continue. When no group
            // matches, the response is 404 rather than 403.
            while( it.hasNext() ) {
            	gid = it.next().toString();
            	if( mbr.isMember(gid) ) {
                    if( logger.isDebugEnabled() ) { logger.debug("Allowing access due to support from " + gid); }
                    chain.doFilter(req, resp);
                    return;            		
            	}
            }
        	logger.warn("ACCESS DENIED: " + request.getRequestURI());
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch( IOException e ) { logger.error(e); throw e; }
        catch( Exception e ) {
            // Failures other than IOException are logged and answered with 500, while IOException
            // is rethrown to the container.
            logger.error(e);
        	response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
