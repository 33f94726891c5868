/*
 * Redirects a request whose URI starts with the 'target' prefix to the rest of that URI under
 * '/page', and passes every other request down the chain unchanged.
 */
package com.velsanor.cms.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryFilter implements Filter {
	private String target;
	
    public DirectoryFilter() { super(); }
    
    public void init(FilterConfig cfg) { 
    	target = cfg.getInitParameter("target");
    }
    
    public void destroy() { }
    
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse)resp;
        HttpServletRequest request = (HttpServletRequest)req;
        String uri = request.getRequestURI();
        
        // With target '/docs', '/docs/a.html' redirects to '/page/a.html' and '/docsx' redirects
        // to '/page/x'; with no target nothing is redirected.
        if( target != null && uri.startsWith(target) ) {
            uri = uri.substring(target.length());
            if( uri.startsWith("/") ) { uri = "/page" + uri; }
            else { uri = "/page/" + uri; }
            response.sendRedirect(uri);
        }
        else {
            chain.doFilter(req, resp);
        }
    }
}
