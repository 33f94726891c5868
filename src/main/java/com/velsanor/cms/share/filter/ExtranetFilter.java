/*
 * Serves shared extranet files by reading a numeric id from the last segment of the request URI
 * and loading the file through ExtranetFactory. It picks the site from the Host header, falling
 * back to the default application, and uses that site to redirect encrypted files to an SSL
 * address. The filter records the visit and checks READ access for the session visitor. It then
 * sets caching and download headers and passes the request down the chain. A request attribute
 * marks the first pass, so a later pass of the same request goes straight to the chain.
 */
package com.velsanor.cms.share.filter;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.share.ExtranetFactory;
import com.velsanor.cms.share.SharedFile;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;

/**
 * <p>Filter that provides access to files in the CMS Extranet.</p>
 */
public class ExtranetFilter implements Filter {
    public ExtranetFilter() { }
    
    @SuppressWarnings("EmptyMethod")
    public void init(FilterConfig cfg) { }
        
    @SuppressWarnings("EmptyMethod")
    public void destroy() { }
    
    /**
     * Request attribute key; it is set on the first pass so that re-entry with the same request
     * object skips all file handling.
     */
    private static final String START = ExtranetFilter.class.getName() + ".filterStart";  //NON-NLS
    
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)resp;
        // Null only on the first pass; once set to TRUE, the else branch at the end simply
        // continues the chain.
        Boolean nreq = (Boolean)request.getAttribute(START);

        try {
            if( nreq == null ) {
                request.setAttribute(START, Boolean.TRUE);
            }
            if( nreq == null ) {
                String uri = request.getRequestURI();
                String host = request.getHeader("host");  //NON-NLS
                int i = uri.lastIndexOf("/");
                Application site;

                if( host == null ) {
                    site = Simplicis.getInstance().getDefaultApplication();
                }
                else {
                    // Drops the port before the address lookup, so "example.com:8443" is looked up
                    // as "example.com".
                    int idx = host.indexOf(":");
                
                    if( idx != -1 ) {
                        host = host.substring(0, idx);
                    }
                    WebAddress address = ApplicationFactory.getInstance().getAddress(host.trim());
                
                    if( address != null ) {
                        site = address.getApplication();
                    }
                    else {
                        site = null;
                    }
                    // An unknown host, or an address with no application, falls back to the
                    // default application.
                    if( site == null ) {
                        site = Simplicis.getInstance().getDefaultApplication();
                    }
                }
                // A URI ending in "/" has no file segment; for example, "/share/" is passed on
                // unchanged with no headers added.
                if( i == (uri.length()-1) ) {
                    // no file id in the path
                    chain.doFilter(req,resp);
                    return;
                }
                // Takes the text after the last slash and cuts it at the first dot, so
                // "/share/42.pdf" yields "42".
                String idstr = uri.substring(i+1);

                i = idstr.indexOf(".");  //NON-NLS
                if( i > -1 ) {
                    idstr = idstr.substring(0, i);
                }
                long id;
                try {
                    id = Long.parseLong(idstr);
                }
                catch( NumberFormatException e ) {
                    // Fallback for ids with a suffix: "42-report" splits into "42" and "report"
                    // and the first part is parsed. A segment with no dash, or with a non-numeric
                    // first part, gets 404.
                    String[] meta = idstr.split("-");  //NON-NLS
                        
                    if( meta.length < 2 ) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                    try {
                        id = Long.parseLong(meta[0]);
                    }
                    catch( NumberFormatException again ) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return;
                    }
                }
                SharedFile asset;
                    
                try {
                    // A persistence failure answers 500, while an id with no stored file answers
                    // 404.
                    asset = ExtranetFactory.getInstance().getFile(id);
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                if( asset == null ) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                // Reuses the CMS session kept under this session key and creates and stores it on
                // first use.
                CMSSession cms = (CMSSession)request.getSession().getAttribute("com.velsanor.cms.cms");  //NON-NLS
            
                if( cms == null ) {
                    cms = CMSSession.getInstance(request, response);
                    request.getSession().setAttribute("com.velsanor.cms.cms", cms);  //NON-NLS
                }
                // The visit is recorded before the SSL and access checks, so it is logged even
                // when the request is then redirected or refused.
                cms.getVisitor().visit(request, response);
                // Encrypted files on an SSL site must be fetched over SSL; the redirect adds
                // ssl=true and keeps the original query string after it.
                if( asset.isEncrypted() && site.isUsingSsl() && !isSsl(request) ) {
                    String q = request.getQueryString();
                    String url = site.getUrl(cms, asset);

                    //noinspection HardCodedStringLiteral
                    url = url + "?ssl=true";  //NON-NLS
                    if( q != null ) {
                        url = url + "&" + q;  //NON-NLS
                    }
                    url = response.encodeRedirectURL(url);
                    response.sendRedirect(url);
                    return;
                }
                // A refused read gets the same 404 as an unknown id.
                if( !cms.getVisitor().authorize(Action.READ, asset) ) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                if( !asset.isEncrypted() ) {
                    //noinspection HardCodedStringLiteral
                    response.addHeader("Cache-Control", "max-age=3600");  //NON-NLS
                }
                else {
                    //noinspection HardCodedStringLiteral
                    response.addHeader("Cache-Control", "private,no-cache,no-store");  //NON-NLS
                }
                //noinspection HardCodedStringLiteral
                String fname = asset.getName() + "." + asset.getExtension();  //NON-NLS
                // Names containing whitespace, a semicolon, comma, quote or backslash are quoted,
                // with backslashes and quotes escaped first; for example, my file.pdf becomes "my
                // file.pdf".
                if( fname.matches(".*[\\s;,\"\\\\].*") ) {
                    fname = "\"" + fname.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";  //NON-NLS
                }
                response.addHeader("Content-Disposition", "attachment; filename=" + fname);  //NON-NLS
                chain.doFilter(req,resp);
            }
            else {
                chain.doFilter(req,resp);                
            }
        }
        catch( IOException e ) {
            // I/O failures are only logged and nothing further is sent to the client.
            e.printStackTrace();
            //noinspection UnnecessaryReturnStatement
            return;
        }
        catch( Exception e ) {
            // Any other failure is logged and answered with 500.
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            //noinspection UnnecessaryReturnStatement
            return;
        }
    }
    
    /**
     * True for the https scheme or for an ssl parameter equal to "true". The redirect above
     * appends that parameter, which stops the redirect from happening again on the following
     * request.
     */
    private boolean isSsl(HttpServletRequest request) {
        String str = request.getScheme();
        
        if( str.equalsIgnoreCase("https") ) {  //NON-NLS
            return true;
        }
        //noinspection HardCodedStringLiteral
        str = request.getParameter("ssl");  //NON-NLS
        // Only the exact value "true" counts; a missing or different value gives false.
        return !(str == null || !str.equals("true"));  //NON-NLS
    }
}
