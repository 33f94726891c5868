package com.velsanor.cms.client.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.CMSSession;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * <p><code>CMSServlet</code> is a servlet that enables the framework to process all
 * incoming action controller requests.</p>
 */
public class CMSServlet extends HttpServlet {
    /** The serial version ID for persistence */
    private static final long serialVersionUID = 3258130262885086005L;
    
    /** Logger for this class */
    private static final Logger logger = Logger.getLogger(CMSServlet.class);
    
    /**
     * Processes an incoming <code>HTTP GET</code> request to determine whether it
     * points to an action controller or not. If it does and the controller
     * accepts <code>GET</code> requests, the controller executes the request.
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Each doGet call logs entry and exit at debug level, including on error paths.
        logger.debug("enter - doGet(HttpServletRequest, HttpServletResponse)");
        try {
            // The first request to reach either handler triggers the full load of all actions.
            ActionController controller = ActionFactory.getInstance().getAction(req);
             
            // Unknown actions get a plain 404.
            if( controller == null ) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            else if( controller.isGet() ) {
                if (logger.isInfoEnabled()) { logger.info("GET action: " + controller.getName()); }
                controller.execute(req, resp);
            }
            else {
                // A session is created only when the controller does not accept GET.
                CMS cms = getSession(req, resp);
                
                if( controller.isAllowed(cms) ) {
                    // HttpServlet's default doGet answers "method not allowed". Visitors who are
                    // not allowed get 404 instead, so they cannot tell the action exists.
                    super.doGet(req, resp);
                }
                else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);        
                }
            }
        }
        catch( PersistenceException e ) {
            // Only the message goes into the ServletException; the original cause is not attached.
            throw new ServletException(e.getMessage());
        }
        finally {
            logger.debug("exit - doGet(HttpServletRequest, HttpServletResponse)");
        }
    }
    
    /**
     * Processes an incoming <code>HTTP POST</code> request to determine whether it
     * points to an action controller or not. If it does and the controller
     * accepts <code>POST</code> requests, the controller executes the request.
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.debug("enter - doPost(HttpServletRequest, HttpServletResponse)");
        try {
            ActionController controller = ActionFactory.getInstance().getAction(req);
             
            if( controller == null ) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND); 
            }
            else if( controller.isPost() ) {
                if (logger.isInfoEnabled()) { logger.info("POST action: " + controller.getName()); }
                controller.execute(req, resp);
            }
            else {
                CMS cms = getSession(req, resp);
                
                if( controller.isAllowed(cms) ) {
                    // As in doGet, permitted visitors get the default "method not allowed" and
                    // everyone else gets 404.
                    super.doPost(req, resp);
                }
                else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);        
                }
            }
        }
        catch( PersistenceException e ) {
            throw new ServletException(e.getMessage());
        }
        finally {
            logger.debug("exit - doPost(HttpServletRequest, HttpServletResponse)");
        }
    }

    /**
     * Initializes a session on behalf of the current incoming request.
     * @param req the current incoming request
     * @param resp the current HTTP response
     * @return the current session
     */
    private CMS getSession(HttpServletRequest req, HttpServletResponse resp) {
        // getSession() creates an HTTP session if none exists. The stored attribute must be a
        // CMSSession or absent, or the cast fails.
        HttpSession session = req.getSession();
        CMS cms = (CMSSession)session.getAttribute("com.velsanor.cms.cms");
        
        if( cms == null ) {
            cms = CMSSession.getInstance(req, resp);
            session.setAttribute("com.velsanor.cms.cms", cms);
        }
        return cms;
    }
    
    /**
     * Initializes this servlet using the specified configuration.
     * @param cfg the incoming servlet configuration
     * @throws ServletException an initialization error occurred
     * @see javax.servlet.http.HttpServlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig cfg) throws ServletException {
        // No extra setup beyond HttpServlet.
        super.init(cfg);
    }
}
