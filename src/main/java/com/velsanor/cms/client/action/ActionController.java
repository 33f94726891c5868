package com.velsanor.cms.client.action;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Linkable;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.client.action.dao.ChangeActionState;
import com.velsanor.cms.client.action.dao.CreateError;
import com.velsanor.cms.client.action.dao.CreateField;
import com.velsanor.cms.client.action.dao.CreateParameter;
import com.velsanor.cms.client.action.dao.FindField;
import com.velsanor.cms.client.action.dao.RemoveError;
import com.velsanor.cms.client.action.dao.RemoveField;
import com.velsanor.cms.client.action.dao.RemoveFieldChoices;
import com.velsanor.cms.client.action.dao.RemoveParameter;
import com.velsanor.cms.security.access.Resource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dasein.media.MediaType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 This class represents a servlet action from the perspective of CMS clients
 such as administration utilities, UI controls, and the like. It permits
 the manipulation of actions via the CMS and runs requests against the
 {@link ServletAction} handler that implements the action.
 */
public class ActionController implements Linkable, Resource {
    static private final Logger logger = Logger.getLogger(ActionController.class);

    static public final String ACTION_ID        = "actionId";
    static public final String ACTION_CLASS     = "actionClass";
    static public final String ACTIVE           = "active";
    static public final String APPLICATION      = "application";
    static public final String DESCRIPTION      = "description";
    static public final String DOCUMENTATION    = "documentation";
    static public final String ENCRYPTED        = "encrypted";
    static public final String ERRORS           = "errors";
    static public final String ERROR_REDIRECT   = "errorRedirect";
    static public final String FIELDS           = "fields";
    static public final String LAST_MODIFIED    = "lastModified";
    static public final String LONG_TITLE       = "longTitle";
    static public final String METHODS          = "methods";
    static public final String NAME             = "name";
    static public final String PARAMETERS       = "parameters";
    static public final String REDIRECT_FIELDS  = "redirectFields";
    static public final String REDIRECT_PAGE    = "redirectPage";
    static public final String REDIRECT_PARAMS  = "redirectParameters";
    static public final String REDIRECT_URL     = "redirectUrl";
    static public final String SHORT_TITLE      = "shortTitle";
    static public final String SSL              = "ssl";
    static public final String TIMESTAMP        = "timestamp";

    static public enum Method { GET, POST }

    private Class<ServletAction>            actionClass   = null;
    private Number                          actionId      = null;
    private Boolean                         active        = null;
    private Number                          application   = null;
    private Translator<String>              description   = null;
    private Translator<String>              documentation = null;
    private Number                          errorRedirect = null;
    private Map<String,Number>              errors        = new HashMap<String,Number>();
    private Map<String,ActionField>         fields        = new HashMap<String,ActionField>();
    private Number                          lastModified  = null;
    private Translator<String>              longTitle     = null;
    private Collection<Method>              methods       = null;
    private String                          name          = null;
    private Map<String,String>              parameters    = new HashMap<String,String>();
    private Number                          redirectPage  = null;
    private String                          redirectUrl   = null;
    private Collection<String>              redirectFields= null;
    private String                          redirectParameters = null;
    private Stack<ServletAction>            servlets      = new Stack<ServletAction>();
    private Translator<String>              shortTitle    = null;
    private Boolean                         ssl           = Boolean.FALSE;

    public void execute(HttpServletRequest req, HttpServletResponse resp) {
        ServletAction action = null;

        logger.debug("enter - execute(HttpServletRequest, HttpServletResponse)");
        try {
            String form = null, eurl;
            CMSSession cms = null;

            try {
                logger.debug("Setting servlet encoding to UTF-8.");
                req.setCharacterEncoding("UTF-8");
            }
            catch( UnsupportedEncodingException e ) {
                Simplicis.getInstance().sendError(cms, e);

                cms.setException(e);
                String url = req.getHeader("referer");

                if( url == null ) {
                    url = "/";
                }
                try {
                    resp.sendRedirect(url);
                }
                catch( IOException e2 ) {
                    e2.printStackTrace();
                }
                return;
            }
            form = req.getHeader("referer");

            if( logger.isDebugEnabled() ) {
                logger.debug("Referer to action was: " + form);
            }
            eurl = form;
            try {
                Enumeration plist = req.getParameterNames();
                boolean start = false;

                while( plist.hasMoreElements() ) {
                    String str = (String)plist.nextElement();
                    String val = req.getParameter(str);

                    if( start ) {
                        start = false;
                        eurl = eurl + "?" + str + "=" + URLEncoder.encode(val, "UTF-8");
                    }
                    else {
                        eurl = eurl + "&" + str + "=" + URLEncoder.encode(val, "UTF-8");
                    }
                }
            }
            catch( IOException e ) {
                eurl = form;
            }

            try {
                HttpSession session = req.getSession();
                String reurl = null, rparams = null;
                Map state;
                Long reid = null;
                Page ask = null;

                logger.debug("Loading CMS attribute, if any.");
                cms = (CMSSession)session.getAttribute("com.velsanor.cms.cms");
                logger.debug("Loaded CMS attribute.");

                if( cms == null ) {
                    logger.debug("No CMS entry, creating a new one.");
                    cms = CMSSession.getInstance(req, resp);
                    session.setAttribute("com.velsanor.cms.cms", cms);
                }

                logger.debug("Entering synchronized block.");
                synchronized( cms ) {
                    cms.clear();
                    cms.getVisitor().visit(req, resp);

                    if( errorRedirect != null ) {
                        Page p = PageFactory.getInstance().getPage(errorRedirect.longValue());

                        if( p == null ) {
                            eurl = form;
                        }
                        else {
                            eurl = cms.getApplication().getUrl(cms, p);
                        }
                    }
                    else {
                        eurl = form;
                    }

                    action = popAction();
                    action.init(this);
                    try {
                        ask = cms.getAsk();
                        logger.debug("First pass through validation.");
                        cms.getUserForm().addFields(getName(), validate(action, req, resp));
                        logger.debug("Validation complete.");
                        state = cms.getUserForm().getData();
                        if( state.containsKey("redirect") ) {
                            reid = (Long)cms.getFormData().get("redirect");
                        }
                        if( state.containsKey("redirectUrl") ) {
                            reurl = (String)cms.getFormData().get("redirectUrl");
                            if( reurl != null && !isLocalRedirect(req, reurl) ) {
                                logger.warn("Ignoring redirect to foreign location: " + reurl);
                                reurl = null;
                            }
                        }
                        if( logger.isDebugEnabled() ) {
                            logger.debug("Checking against: (" + reid + ":" + reurl + ":" + ask + ")");
                        }
                        logger.debug("Final validation.");
                        action.validateAll(cms);

                        if( reurl == null && ask == null ) {
                            if( cms.getFormData().containsKey("redirectParams") ) {
                                rparams = (String)cms.getFormData().get("redirectParams");
                            }
                            if( redirectFields != null ) {
                                String sep = "";

                                if( rparams == null ) {
                                    rparams = "";
                                }
                                else {
                                    sep = "&";
                                }
                                for( String rf : redirectFields ) {
                                    Object ob = cms.getFormData().get(rf);
                                    String encval;

                                    if( ob == null ) {
                                        encval = "";
                                    }
                                    else {
                                        encval = URLEncoder.encode(ob.toString(), "UTF-8");
                                    }
                                    if( logger.isDebugEnabled() ) {
                                        logger.debug("Checking " + rf + " (" + encval + ")");
                                    }
                                    if( ob != null ) {
                                        rparams = rparams + sep + rf + "=" + encval;
                                        sep = "&";
                                    }
                                }
                            }
                        }
                        else if( reid != null || reurl != null ) {
                            if( cms.getFormData().containsKey("redirectParams") ) {
                                rparams = (String)cms.getFormData().get("redirectParams");
                            }
                            if( redirectFields != null ) {
                                String sep = "";

                                if( rparams == null ) {
                                    rparams = "";
                                }
                                else {
                                    sep = "&";
                                }
                                for( String rf : redirectFields ) {
                                    Object ob = cms.getFormData().get(rf);
                                    String encval;

                                    if( ob == null ) {
                                        encval = "";
                                    }
                                    else {
                                        encval = URLEncoder.encode(ob.toString(), "UTF-8");
                                    }
                                    if( logger.isDebugEnabled() ) {
                                        logger.debug("Checking " + rf + " (" + encval + ")");
                                    }
                                    if( ob != null ) {
                                        rparams = rparams + sep + rf + "=" + encval;
                                        sep = "&";
                                    }
                                }
                            }
                        }
                        else {
                            reurl = cms.getApplication().getUrl(cms, ask);
                        }
                    }
                    catch( IOException e ) {
                        logger.error(e.getMessage(), e);
                        cms.setException(e);

                        String url = eurl;
                        if( url == null ) {
                            url = "/";
                        }
                        resp.sendRedirect(url);
                        return;
                    }
                    catch( ValidationException e ) {
                        cms.getUserForm().addErrors(e);

                        String url = eurl;
                        if( url == null ) {
                            url = "/";
                        }
                        resp.sendRedirect(url);
                        return;
                    }

                    logger.debug("Authorizing servlet access.");
                    if( !cms.getVisitor().isAdmin(Simplicis.getInstance().getApplication()) ) {
                        if( !action.authorize(cms) ) {
                            ValidationException e = new ValidationException();

                            e.addFormError("--form--", "You do not have the proper access to perform this function");
                            cms.getUserForm().addErrors(e);
                            logger.error("Illegal attempt to call servlet: " + this);

                            String url = eurl;

                            if( url == null ) {
                                url = "/";
                            }
                            resp.sendRedirect(url);
                            return;
                        }
                    }
                    try {
                        String tmp;

                        logger.debug("Executing action.");
                        tmp = action.executeWithRedirect(cms, req, resp);
                        if( tmp != null ) {
                            reurl = tmp;
                        }
                    }
                    catch( DataIntegrityException e ) {
                        ValidationException tmp = new ValidationException(e.getMessage());
                        String url;

                        cms.getUserForm().addError("--form--", tmp);
                        if( errors.containsKey(e.getClass().getName()) ) {
                            Number pid = errors.get(e.getClass().getName());

                            try {
                                Page p = PageFactory.getInstance().getPage(pid.longValue());

                                if( p != null ) {
                                    url = p.getLocalUrl();
                                }
                                else {
                                    url = form;
                                }
                            }
                            catch( PersistenceException e2 ) {
                                e2.printStackTrace();
                                url = form;
                            }
                        }
                        else {
                            url = eurl;
                        }
                        if( url == null ) {
                            url = "/";
                        }
                        resp.sendRedirect(url);
                        return;
                    }
                    catch( ActionException e ) {
                        ValidationException tmp = new ValidationException(e.getMessage());
                        String url;

                        cms.getUserForm().addError("--form--", tmp);
                        logger.warn("Action exception occurred: " + e);
                        if( errors.containsKey(e.getClass().getName()) ) {
                            Number pid = errors.get(e.getClass().getName());

                            try {
                                Page p = PageFactory.getInstance().getPage(pid.longValue());

                                if( p != null ) {
                                    url = p.getLocalUrl();
                                }
                                else {
                                    url = form;
                                }
                            }
                            catch( PersistenceException e2 ) {
                                e2.printStackTrace();
                                url = eurl;
                            }
                        }
                        else {
                            url = eurl;
                        }
                        if( url == null ) {
                            url = "/";
                        }
                        resp.sendRedirect(url);
                        return;
                    }
                    logger.debug("Action completed, looking for redirect.");
                    if( logger.isDebugEnabled() ) {
                        logger.debug("Candidates are (" + reid + "," + reurl + "," + redirectPage + ").");
                    }
                    cms.clear();
                }
                logger.debug("Leaving synchronized block.");
                if( reid == null && reurl == null ) {
                    Page p = null;

                    if( redirectPage != null ) {
                        p = PageFactory.getInstance().getPage(redirectPage.longValue());
                    }
                    if( p == null ) {
                        p = cms.getApplication().getHomePage();
                    }
                    if( p.isEncrypted() ) {
                        reurl = p.getRemoteUrl();
                    }
                    else {
                        reurl = p.getLocalUrl();
                    }
                }
                else if( reurl == null ) {
                    Page p = PageFactory.getInstance().getPage(reid.longValue());

                    if( p == null && redirectPage != null ) {
                        p = PageFactory.getInstance().getPage(redirectPage.longValue());
                    }
                    if( p == null ) {
                        p = cms.getApplication().getHomePage();
                    }
                    if( p.isEncrypted() ) {
                        reurl = p.getRemoteUrl();
                    }
                    else {
                        reurl = p.getLocalUrl();
                    }
                }
                if( logger.isDebugEnabled() ) {
                    logger.debug("Redirect params: " + rparams);
                }
                if( rparams == null ) {
                    rparams = redirectParameters;
                }
                else if( redirectParameters != null ) {
                    rparams = rparams + "&" + redirectParameters;
                }
                if( rparams != null ) {
                    if( reurl.indexOf("?") != -1 ) {
                        reurl = reurl + "&" + rparams;
                    }
                    else {
                        reurl = reurl + "?" + rparams;
                    }
                }
                String url = reurl;

                if( logger.isDebugEnabled() ) {
                    logger.debug("FINAL URL: " + url);
                }

                if( url == null ) {
                    url = "/";
                }
                resp.sendRedirect(url);
            }
            catch( Exception e ) {
                Simplicis.getInstance().sendError(cms, e);

                logger.error("SERIOUS ERROR");
                logger.error(e.getMessage(), e);
                try {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }
                catch( IOException e2 ) {
                    e2.printStackTrace();
                }
            }
        }
        finally {
            logger.debug("exit - execute(HttpServletRequest, HttpServletResponse)");
            pushAction(action);
        }
    }

    /**
     * Provides the class of this action's handler.
     * @return the class of this action's handler
     */
    public Class<ServletAction> getActionClass() { return actionClass; }
    
    /**
     * Provides the ID of the ServletAction that this controller manages.
     * @return a unique identifier for this ServletAction
     */
    public long getActionId() { return actionId.longValue(); }
    
    /**
     * Provides the application to which this action belongs.
     * @return the application controller for this action
     * @throws PersistenceException an error occurred loading the controller
     */
    public Application getApplication() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }
    
    /**
     * Provides a description of the action intended for site administrators.
     * @return a long description of what this action does to site data
     */
    public Translator<String> getDescription() { 
        return description; 
    }
    
    /**
     * Provides the internal documentation for this action.
     * @return internal documentation for the action
     */
    public Translator<String> getDocumentation() {
        return documentation;
    }
    
    /**
     * Provides the errors for this action that might require special
     * page forwarding instructions. This list will contain a list of
     * class names and error pairs. If any of these named errors are
     * thrown by the action, then upon exit of the action, the client
     * will be redirected to the corresponding page.
     * @return the list of class name/page ID pairs for this action
     */
    public Map<String,Number> getErrors() {
        HashMap<String,Number> map = new HashMap<String,Number>();
        
        if( errors != null ) {
            for( Map.Entry<String,Number> entry : errors.entrySet() ) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }
    
    /**
     * Provides the page that constitutes the "complain urgently about errors"
     * page for an action.
     * @return the page controller handling the action's errors
     * @throws PersistenceException unable to load the specified page
     */
    public Page getErrorRedirect() throws PersistenceException {
        if( errorRedirect == null ) {
            return null;
        }
        else {
            return PageFactory.getInstance().getPage(errorRedirect.longValue());
        }
    }
    
    /**
     * Provides the field instance for the specified field.
     * @param fname the name of the field for which you are seeking an instance
     * @return that field as controlled by this action
     */
    public ActionField getField(String fname) {
        return fields.get(fname);
    }
    
    /**
     * Lists the names of the fields that this action offers.
     * @return a listing of the field names
     */
    public Collection<String> getFields() { 
        return fields.keySet(); 
    }
    
    /**
     * Provides a map of fields keyed by their names.
     * @return a map of the fields
     */
    public Map<String,ActionField> getFieldMap() {
        return fields;
    }
    
    /**
     * Provides the timestamp for the last modification of this controller.
     * This timestamp is the epoch timestamp of the modification.
     * @return the last modification time of this controller
     */
    public long getLastModified() {
        return lastModified.longValue();
    }
    
    /**
     * Provides the timestamp for the last modification of this controller
     * as a date.
     * @return the last modification date of this controller.
     */
    public Date getLastModifiedDate() {
        return new Date(getLastModified());
    }
    
    /**
     * Provides the local URL for this action in its own application.
     * @return this action's URL
     */
    public String getLocalUrl() {
        return ActionFactory.getInstance().getDirectory() + name + ActionFactory.getInstance().getSuffix();
    }
    
    /**
     * Provides a long description of the function of this action suitable
     * for page titles, etc.
     * @return a long title describing this action to an audience that
     * is not the site administrator
     */
    public Translator<String> getLongTitle() { 
        return longTitle;
    }
    
    /**
     * Provides the name of this action.
     * @return the name of the action.
     */
    public String getName() { 
        return name; 
    }

    /**
     * Provides the value of the parameter with the specified name.
     * @param key the key for which you want the parameter value
     * @return the parameter's value
     */
    public String getParameter(String key) {
        return parameters.get(key);
    }
    
    /**
     * Lists the names of the parameters for this action.
     * @return a collection of the parameter names
     */
    public Collection<String> getParameters() {
        return parameters.keySet();
    }
    
    /**
     * Provides a map of the parameters keyed by their names.
     * @return the parameter map
     */
    public Map<String,String> getParameterMap() {
        return parameters;
    }
    
    /**
     * Provides the names of any fields whose values are placed on the
     * redirect query string following the action's execution.
     * @return the names of the fields that are included in the query string
     */
    public Collection<String> getRedirectFields() {
        ArrayList<String> fields = new ArrayList<String>();

        if( redirectFields != null ) {
            for( String f : redirectFields ) {
                fields.add(f);
            }
        }
        return fields;
    }
    
    /**
     * Provides the destination page upon successful completion of an
     * action in the absence of an overriding destination indicated by
     * a field value. The redirect URL field takes precedence over this
     * redirect.
     * @return the destination controller for this action
     * @throws PersistenceException an error occurred loading this page
     */
    public Page getRedirectPage() throws PersistenceException {
        if( redirectPage == null ) {
            return null;
        }
        return PageFactory.getInstance().getPage(redirectPage.longValue());
    }
    
    /**
     * Provides a URL to which to send the user upon the completion of
     * processing the action.
     * @return a URL forwarding target
     */
    public String getRedirectUrl() { 
        return redirectUrl;
    }
    
    /**
     * <p>Provides the application to which this action belongs. This method
     * always returns the same value as that returned by {@link #getApplication()}.</p>
     * <p>Implementation of this method is required by the
     * {@link com.velsanor.cms.security.access.Resource} interface.</p>
     * @return the application to which this resource belongs
     */
    public Application getResourceApplication() {
        try {
            return getApplication();
        }
        catch( PersistenceException e ) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * <p>Provides the class name of this resource </p>
     * @return the class name of this resource
     */
    public String getResourceClass() {
        return getClass().getName();
    }
    
    /**
     * Provides the resource identifier for this action in the resource
     * tree. The identifier is the action ID, but resources and the resource
     * tree are managed by the access manager. This ID will only be
     * unique in the context of the resource class.
     * @return a unique resource ID for the action
     * @see com.velsanor.cms.security.access.Resource#getResourceId()
     */
    public String getResourceId() {
        return actionId.toString();
    }

    /**
     * Actions do not have parents and therefore have no parent resource
     * at either CMS or administration level.
     * @return <code>null</code> always
     */
    public Resource getResourceParent() {
        return null;
    }
    
    /**
     * Provides a short, but reasonably descriptive, name for the action for
     * displays within a page body.
     * @return a short descriptive name best used in window titles, link titles, etc.
     */
    public Translator<String> getShortTitle() { 
        return shortTitle;
    }
    
    private Object getValue(CMS cms, ServletAction action, String fname, ActionField field, Object val) throws ValidationException {
        logger.debug("enter - getValue(CMS, ServletAction, String, ActionField, Object)");
        try {
            if( logger.isDebugEnabled() ) {
                logger.debug("Getting value for " + fname + " (" + field + "): " + val);
            }
            if( val instanceof Collection ) {
                logger.debug("Processing a multi-valued field.");
                if( !field.isMultiValued() ) {
                    throw new ValidationException(fname + " may not contain " + "multiple values.");
                }
                Iterator raw = ((Collection)val).iterator();
                ArrayList<Object> list = new ArrayList<Object>();
                
                while( raw.hasNext() ) {
                    String tmp = (String)raw.next();
                    
                    if( !isNull(field, tmp) ) {
                        Object ob = validateField(cms, action, field, fname, tmp);
                        list.add(ob);
                    }
                }
                val = list;
                logger.debug("return - getValue(CMS, ServletAction, String, ActionField, Object)");
                return val;
            }
            else if( field.isMultiValued() ) {
                logger.debug("Processing a multi-valued field with one value.");
                ArrayList<Object> list = new ArrayList<Object>();
                
                if( !isNull(field, val) ) {
                    list.add(validateField(cms, action, field, fname, val));
                }
                val = list;
                logger.debug("return - getValue(CMS, ServletAction, String, ActionField, Object)");
                return val;
            }
            else {
                if( val != null && val instanceof String ) {
                    logger.debug("Processing a string value.");
                    if( field.getNullValue() != null && val.equals(field.getNullValue()) ) {
                        val = null;
                    }
                }
                val = validateField(cms, action, field, fname, val);
                logger.debug("return - getValue(CMS, ServletAction, String, ActionField, Object)");
                return val;
            }
        }
        finally {
            logger.debug("exit - getValue(CMS, String, ActionField, Object)");
        }
    }
    
    /**
     * Indicates whether or not this action is being displayed and
     * run in a production mode.
     * @return <code>true</code> if this action is active
     */
    public boolean isActive() { 
        if( active == null ) {
            return false;
        }
        return active.booleanValue(); 
    }
    
    /**
     * <p>Indicates whether or not this resource is allowed to process
     * requests using the specified CMS instance.</p>
     * <p>Using this method, resources may be considered hidden from
     * this client.</p>
     * @param cms the CMS session on behalf of which this resource is being considered
     * @return <code>true</code> if this resource is allowed to serve user
     * requests
     * @see com.velsanor.cms.security.access.Resource#isAllowed(com.velsanor.cms.client.CMS)
     */
    public boolean isAllowed(CMS cms) {
        ServletAction act = popAction();
        
        try {
            return act.authorize(cms);
        }
        finally {
            pushAction(act);
        }
    }
    
    /**
     * Indicates whether or not the servlet action has been deployed for
     * secure access.
     * @return <code>true</code> if the action is targeted for secure access
     */
    public boolean isEncrypted() { 
        return ssl.booleanValue(); 
    }

    /**
     * Indicates whether or not this action can be invoked using the GET
     * HTTP method.
     * @return <code>true</code> if this action can be invoked via GET
     */
    public boolean isGet() { 
        return methods.contains(Method.GET);
    }
    
    private boolean isLocalRedirect(HttpServletRequest req, String url) {
        try {
            URI uri = new URI(url.trim());

            if( uri.getScheme() == null && uri.getRawAuthority() == null ) {
                return true;
            }
            String scheme = uri.getScheme();

            if( scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https") ) {
                return false;
            }
            return uri.getHost() != null && uri.getHost().equalsIgnoreCase(req.getServerName());
        }
        catch( URISyntaxException e ) {
            return false;
        }
    }

    private boolean isNull(ActionField field, Object val) {
        if( field.getNullValue() == null ) {
            return val == null;
        }
        return val == null || val.equals(field.getNullValue());
    }

    /**
     * Indicates whether or not this action can be invoked using the POST
     * HTTP method.
     * @return <code>true</code> if this action can be invoked via POST
     */
    public boolean isPost() {
        return methods.contains(Method.POST);
    }

    /**
     * Indicates whether or not a resource instance can be removed.
     * @return <code>true</code> if this resource is truly removable by
     * an administrator.
     * @see com.velsanor.cms.security.access.Resource#isRemoveable()
     */
    public boolean isRemoveable() {
        return true;
    }
    
    /**
     * Modifies this action. The state object holds the new values of the
     * action's attributes. Its <code>fields</code> entry maps field names to
     * field states, its <code>parameters</code> entry maps parameter names to
     * values, and its <code>errors</code> entry maps exception class names to
     * page IDs.
     * @param xaction the transaction in which to do the modification
     * @param timestamp the timestamp identifying the version of the action that is being modified
     * @param state the new state of the action
     * @param saveParams indicates whether or not to save the parameters from the
     * present class
     * @throws org.dasein.persist.PersistenceException an error occurred during the
     * modification resulting in a roll-back of data
     */
    @SuppressWarnings("unchecked")
    public void modify(Transaction xaction, long timestamp, Map<String,Object> state, boolean saveParams) throws PersistenceException {
        Map<String,Map<String,Object>> fieldinfo = (Map<String,Map<String,Object>>)state.get(FIELDS);
        Map<String,String> params = (Map<String,String>)state.get(PARAMETERS);
        Map<String,Number> errs = (Map<String,Number>)state.get(ERRORS);
        Memento<ActionController> memento = new Memento<ActionController>(this);
        Map<String,Object> criteria = new HashMap<String,Object>();
        String oldname = name;
        
        if( timestamp != getLastModified() ) {
            throw new DataIntegrityException("Someone attempted to modify this action already.");
        }
        if( !saveParams ) {
            state.remove(PARAMETERS);
        }
        memento.save(state);
        state = memento.getState();
        state.remove(FIELDS);
        xaction.execute(com.velsanor.cms.client.action.dao.SaveAction.class, state);
        
        criteria.put(ACTION_ID, actionId);
        criteria.put("names", getFields());
        xaction.execute(RemoveField.class, criteria);
        xaction.execute(RemoveFieldChoices.class, criteria);
        if( fieldinfo != null ) {
            for( Map.Entry<String,Map<String,Object>> entry : fieldinfo.entrySet() ) {
                Map<String,Object> fstate = entry.getValue();
                
                fstate.put(ACTION_ID, actionId);
                xaction.execute(CreateField.class, fstate);
            }
        }
        if( saveParams ) {
            xaction.execute(RemoveParameter.class, criteria);
            if( params != null ) {
                for( Map.Entry<String,String> entry : params.entrySet() ) {
                    Map<String,Object> data = new HashMap<String,Object>();

                    data.put(ACTION_ID, actionId);
                    data.put("name", entry.getKey());
                    data.put("value", entry.getValue());
                    xaction.execute(CreateParameter.class, data);
                }
            }
        }
        xaction.execute(RemoveError.class, state);
        if( errs != null ) {
            for( Map.Entry<String,Number> entry : errs.entrySet() ) {
                Map<String,Object> data = new HashMap<String,Object>();

                data.put(ACTION_ID, actionId);
                data.put("exception", entry.getKey());
                data.put("target", entry.getValue());
                xaction.execute(CreateError.class, data);
            }
        }
        // Transfer the fields in for propagation
        {
            Map<String,ActionField> fmap = new HashMap<String,ActionField>();
            Map<String,Object> flds = xaction.execute(FindField.class, state);
            
            for( ActionField f : (Collection<ActionField>)flds.get("listing") ) {
                fmap.put(f.getName(), f);
            }
            state.put(FIELDS, fmap);
        }
        memento.load(state);
        if( !name.equals(oldname) ) {
            ActionFactory.getInstance().rehash(this, oldname);
        }
    }
    
    private ServletAction popAction() {
        synchronized( servlets ) {
            if( !servlets.isEmpty() ) {
                return servlets.pop();
            }
            try {
                return actionClass.newInstance();
            }
            catch( Exception e ) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
    }
    
    private void pushAction(ServletAction act) {
        if( act != null ) {
            synchronized( servlets ) {
                servlets.push(act);
            }
        }
    }
    
    /**
     * A low-level piece of the forwarding infrastructure, this method reads servlet request
     * data, either multi-part or plain form data.
     * @param req the original servlet request object that generated the call to this method
     * @param resp the servlet response object
     * @return a map of the name/value pairs for request key/value parameters
     * @throws IOException an error occurred while reading the servlet data block
     */
    public Map read(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.debug("enter - read(HttpServletRequest, HttpServletResponse)");
        try {
            String mime = req.getContentType();
            boolean multi;
            
            if( logger.isDebugEnabled() ) {
                logger.debug("MIME type of POST: " + mime);
            }
            if( mime != null && mime.startsWith("multipart/form-data") ) {
                logger.debug("Form data is multi-part.");
                multi = true;
            }
            else {
                logger.debug("Form data is not multi-part.");
                multi = false;
            }
            if( multi ) {
                return readMulti(req, resp);
            }
            else {
                return readSingle(req, resp);
            }
        }
        finally {
            logger.debug("exit - read(HttpServletRequest, HttpServletResponse)");
        }
    }

    @SuppressWarnings("unchecked")
    private Map readMulti(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.debug("enter - readMulti(HttpServletRequest, HttpServletResponse)");
        try {
            MultipartParser mp = new MultipartParser(req, 1024*1024*1024);
            Part part = mp.readNextPart();
            Map<String,Object> data = new HashMap<String,Object>();

            while( part != null ) {
                String nom = part.getName();
                
                if( logger.isDebugEnabled() ) {
                    logger.debug("Reading input: " + nom);
                }
                if( part.isFile() ) {
                    logger.debug("Part is file.");
                    String dir = Simplicis.getInstance().getDocumentRoot() + "/tmp";
                    long t = (new Date()).getTime();
                    FilePart fp = (FilePart)part;
                    File file = new File(dir);
                    String fname;
                    
                    if( !file.exists() ) {
                        file.mkdir();
                    }
                    // pick the first unused timestamp-based file name
                    fname = dir + "/" + (t++);
                    file = new File(fname);
                    while( !file.createNewFile() ) {
                        fname = dir + "/" + (t++);
                        file = new File(fname);
                    }
                    fp.writeTo(file);
                    if( file.length() > 0L ) {
                        data.put(nom + "-fname", fp.getFileName());
                        data.put(nom, file);
                    }
                    else {
                        file.delete();
                    }
                }
                else {
                    String tmp = ((ParamPart)part).getStringValue();

                    if( logger.isDebugEnabled() ) {
                        logger.debug("Part is string: " + tmp);
                    }
                    if( data.containsKey(nom) ) {
                        Object val = data.get(nom);

                        if( val instanceof Collection ) {
                            ((Collection<String>)val).add(tmp);
                        }
                        else {
                            ArrayList<String> list = new ArrayList<String>();
                            
                            list.add((String)val);
                            list.add(tmp);
                            data.put(nom, list);
                        }
                    }
                    else {
                        data.put(nom, tmp);
                    }
                }
                part = mp.readNextPart();
            }
            return data;
        }
        finally {
            logger.debug("exit - readMulti(HttpServletRequest, HttpServletResponse)");
        }
    }
    
    private Map<String,Object> readSingle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.debug("enter - readSingle(HttpServletRequest, HttpServletResponse)");
        try {
            Enumeration params = req.getParameterNames();
            Map<String,Object> data = new HashMap<String,Object>();

            while( params.hasMoreElements() ) {
                String nom = (String)params.nextElement();
                String[] vals = req.getParameterValues(nom);
                String tmp;

                if( vals == null ) {
                    logger.debug("Read null values for: " + nom);
                    data.put(nom, null);
                }
                else {
                    if( logger.isDebugEnabled() ) {
                        for( String val : vals ) {
                            logger.debug("Read (" + nom + "): " + val);
                        }
                    }
                    if( vals.length == 1 ) {
                        tmp = vals[0];
                        if( tmp != null ) {
                            tmp = tmp.trim();
                            if( tmp.length() < 1 ) {
                                tmp = null;
                            }
                        }
                        data.put(nom, tmp);
                    }
                    else {
                        ArrayList<String> tmp2 = new ArrayList<String>();

                        for( int i=0; i<vals.length; i++ ) {
                            if( vals[i] != null ) {
                                vals[i] = vals[i].trim();
                                if( vals[i].length() < 1 ) {
                                    continue;
                                }
                                else {
                                    tmp2.add(vals[i]);
                                }
                            }
                        }
                        data.put(nom, tmp2);
                    }
                }
            }
            return data;
        }
        finally {
            logger.debug("exit - readSingle(HttpServletRequest, HttpServletResponse)");
        }
    }

    /**
     * Restores this action to active state.
     * @param xaction the transaction in which the modification is taking place
     * @throws PersistenceException an error occurred during the modification
     * resulting in a roll-back of data.
     */
    public void restore(Transaction xaction, long timestamp) throws PersistenceException {
        if( isActive() ) {
            return;
        }
        if( timestamp != getLastModified() ) {
            throw new DataIntegrityException("Someone attempted to modify this action already.");
        }
        HashMap<String,Object> state = new HashMap<String,Object>();
        Long now = new Long(System.currentTimeMillis());
        
        state.put(TIMESTAMP, timestamp);
        state.put(LAST_MODIFIED, now);
        state.put(ACTIVE, true);
        state.put(ACTION_ID, actionId);
        xaction.execute(ChangeActionState.class, state);
        active = Boolean.TRUE;
        lastModified = now;
    }
    
    /**
     * Changes the status of this action to inactive.
     * @param xaction the transaction controlling this modification
     * @throws PersistenceException an error occurred while trashing this action,
     * resulting in a roll-back of data.
     */
    public void trash(Transaction xaction, long timestamp) throws PersistenceException {
        if( !isActive() ) {
            return;
        }
        if( timestamp != getLastModified() ) {
            throw new DataIntegrityException("Someone attempted to modify this action already.");
        }
        HashMap<String,Object> state = new HashMap<String,Object>();
        Long now = new Long(System.currentTimeMillis());
        
        state.put(TIMESTAMP, timestamp);
        state.put(LAST_MODIFIED, now);
        state.put(ACTIVE, false);
        state.put(ACTION_ID, actionId);
        xaction.execute(ChangeActionState.class, state);
        active = Boolean.FALSE;
        lastModified = now;
    }
    
    /**
     * Low-level API method for verifying and normalizing servlet request input fields. This method
     * invokes the {@link #read(HttpServletRequest, HttpServletResponse)} method
     * and then validates the fields contained in that request against this action template and
     * returns the field values that are suitable for forwarding to a servlet action.
     * @param action the servlet action instance with which to validate
     * @param req the original servlet request object that generated the call to this method
     * @param resp the servlet response object
     * @return the map of name/value pairs describing the request data and acceptable forwarding
     * values
     * @throws ValidationException an error occurred while verifying the request data
     * @throws IOException an error occurred while reading the request data
     */
    public Map<String,Object> validate(ServletAction action, HttpServletRequest req, HttpServletResponse resp) throws ValidationException, IOException {
        ValidationException exception = new ValidationException();
        ServletAction tp = null;
        
        logger.debug("enter - validate(HttpServletRequest, HttpServletResponse)");
        try {
            CMS cms = (CMS)req.getSession().getAttribute("com.velsanor.cms.cms");
            Map<String,Object> results = new HashMap<String,Object>();
            
            if( action == null ) {
                tp = popAction();
                action = tp;
            }
            Map rdata = read(req, resp);
            
            if( logger.isDebugEnabled() ) {
                logger.debug("read values from POST: " + rdata);
            }
            {
                String lang = (String)rdata.get("language");
                
                if( lang != null ) {
                    results.put("language", Translator.parseLocale(lang));
                }
                else {
                    results.put("language", Simplicis.getInstance().getDefaultLocale());
                }
            }
            {
                String tmp = (String)rdata.get("redirect");
                
                if( tmp != null ) {
                    try {
                        results.put("redirect", Long.valueOf(tmp));
                    }
                    catch( NumberFormatException ignore ) { }
                }
                tmp = (String)rdata.get("redirectParams");
                if( tmp != null ) {
                    results.put("redirectParams", tmp);
                }
            }
            {
                Iterator it = fields.keySet().iterator();
                String mkey, ykey, dkey;
                String fname, tname;
                ActionField field;
                
                while( it.hasNext() ) {
                    fname = (String)it.next();
                    field = fields.get(fname);
                    if( field.isList() ) {                    
                        for( int i=1; ; i++ ) {
                            tname = fname + i;
                            
                            if( !rdata.containsKey(tname) ) {
                                break;
                            }
                            try {
                                results.put(tname, getValue(cms, action, tname, field, rdata.get(tname)));
                            }
                            catch( ValidationException e ) {
                                exception.addFormError(tname, e);
                            }
                        }
                    }
                    else if( field.getType() == ActionField.FieldType.DATE ) {
                        mkey = fname + "-month";
                        dkey = fname + "-date";
                        ykey = fname + "-year";
                        Number month = null, date = null, year = null;

                        if( rdata.containsKey(mkey) ) {
                            try {
                                month = (Number)getValue(cms, action, mkey, field, rdata.get(mkey));
                            }
                            catch( ValidationException e ) {
                                exception.addFormError(fname, e);
                            }
                        }
                        if( rdata.containsKey(dkey) ) {
                            try {
                                date = (Number)getValue(cms, action, dkey, field, rdata.get(dkey));
                            }
                            catch( ValidationException e ) {
                                exception.addFormError(fname, e);
                            }
                        }
                        if( rdata.containsKey(ykey) ) {
                            try {
                                year = (Number)getValue(cms, action, ykey, field, rdata.get(ykey));
                            }
                            catch( ValidationException e ) {
                                exception.addFormError(fname, e);
                            }
                        }
                        if( month == null && date == null && year == null ) {
                            results.put(fname, null);
                        }
                        else if( month == null || date == null || year == null ) {
                            exception.addFormError(fname, "One or more parts of the date were empty.");
                        }
                        else {
                            Calendar cal = Calendar.getInstance();
                            
                            cal.set(Calendar.MONTH, month.intValue());
                            cal.set(Calendar.DATE, date.intValue());
                            cal.set(Calendar.YEAR, year.intValue());
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            results.put(fname, cal.getTime());
                        }
                    }
                    else {
                        if( rdata.containsKey(fname) ) {
                            try {
                                Object val = getValue(cms, action, fname, field, rdata.get(fname));
                                
                                results.put(fname, val);
                                if( val instanceof File ) {
                                    results.put(fname + "-fname", rdata.get(fname + "-fname"));
                                }
                            }
                            catch( ValidationException e ) {
                                exception.addFormError(fname, e);
                            }
                        }
                    }
                }
            }
            {
                Iterator it = rdata.keySet().iterator();
                String fname;
                
                while( it.hasNext() ) {
                     fname = (String)it.next();
                     if( !fields.containsKey(fname) && !results.containsKey(fname) ) {
                         results.put(fname, rdata.get(fname));
                     }
                }
            }
            if( exception.hasErrors() ) {
                cms.getUserForm().addFields(getName(), results);
                throw exception;
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("RESULTS: " + results);
            }
            return results;
        }
        finally {
            pushAction(tp);
            logger.debug("exit - validate(HttpServletRequest, HttpServletResponse)");
        }
    }
    
    /**
     * Low-level API method for validating a single field. This method is useful to calling
     * servlets that require the validation logic to enforce input data normalization.
     * @param cms the CMS instance on behalf of which the validation is occurring
     * @param action the action for which the field validation is occurring
     * @param field the field against which the validation is occurring
     * @param fname the field name
     * @param val the proposed value
     * @return the validated value for the field
     * @throws ValidationException an error occurred while validating the field
     */
    public Object validateField(CMS cms, ServletAction action, ActionField field, String fname, Object val) throws ValidationException {
        ServletAction tp = null;
        
        logger.debug("enter - validateField(CMS, ServletAction, ActionField, String, Object)");
        try {
            if( logger.isDebugEnabled() ) {
                logger.debug("Validating " + fname + " against '" + val + "' (" + field + ").");
            }
            if( action == null ) {
                action = popAction();
                tp = action;
            }
            if( val == null ) {
                if( field.isNullable() ) {
                    logger.debug("return - validateField(CMS, ActionField, String, Object)");
                    return null;
                }
                else if( field.getType().equals(ActionField.FieldType.BOOLEAN) ) {
                    logger.debug("return - validateField(CMS, ActionField, String, Object)");
                    return Boolean.FALSE;
                }
                else {
                    throw new ValidationException(field.getName() + " must have a value.");
                }
            }
            switch( field.getType() ) {
            case CURRENCY:
                String tval = (String)val;
                Currency curr;
                
                if( tval == null ) {
                    curr = null;
                }
                else if( tval.equalsIgnoreCase("NONE") ) {
                    curr = null;
                }
                else {
                    try {
                        curr = Currency.getInstance(tval);
                    }
                    catch( IllegalArgumentException e ) {
                        throw new ValidationException(val + " is not a valid currency.");
                    }
                }
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return curr;
            case DATE:
            case NUMBER:
                if( val.toString().equals("NONE") ) {
                    if( field.isNullable() ) {
                        logger.debug("return - validateField(CMS, ActionField, String, Object)");
                        return null;
                    }
                    throw new ValidationException(field.getName() + " must have a value.");
                }
                try {
                    String tmp = ((String)val).trim();
                    Number num;
                    
                    if( tmp.length() < 1 ) {
                        if( field.isNullable() ) {
                            logger.debug("return - validateField(CMS, ActionField, String, Object)");
                            return null;
                        }
                        throw new ValidationException(field.getName() + " must have a value.");
                    }
                    num = NumberFormat.getNumberInstance(cms.getLocale()).parse(tmp);
                    num = validateNumber(field, num);
                    logger.debug("return - validateField(CMS, ActionField, String, Object)");
                    return action.validate(cms, field, num);
                }
                catch( ParseException e ) {
                    throw new ValidationException(val + " is not a valid number.");
                }
            case ENUM:
                Translation trans = field.getChoices().getTranslation(cms.getLocale());
                val = validateEnum(field, (String)val, trans.getString());
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return action.validate(cms, field, val);
            case FILE:
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return action.validate(cms, field, val);
            case BOOLEAN:
                Boolean truth;
                
                if( ((String)val).equalsIgnoreCase("true") ) {
                    truth = Boolean.TRUE;
                }
                else if( ((String)val).equalsIgnoreCase("false") ) {
                    truth = Boolean.FALSE;
                }
                else {
                    throw new ValidationException(field + " must be either true or false (was " + val + ").");
                }
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return action.validate(cms, field, truth);
            case LOCALE:
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return Translator.parseLocale((String)val);
            case MEDIA:
                try {
                    Integer num = Integer.valueOf((String)val);
                    MediaType mt = MediaType.getInstance(num);
                    
                    logger.debug("return - validateField(CMS, ActionField, String, Object)");
                    return action.validate(cms, field, mt);
                }
                catch( NumberFormatException e ) {
                    MediaType mt = MediaType.valueOf((String)val);
                    
                    if( mt != null ) {
                        logger.debug("return - validateField(CMS, ActionField, String, Object)");
                        return action.validate(cms, field, mt);
                    }
                    throw new ValidationException(val + " is not a valid media type.");
                }
            case PASSWORD:
            case STRING:
                val = validateString(field, (String)val);
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return action.validate(cms, field, val);
            default:
                logger.debug("return - validateField(CMS, ActionField, String, Object)");
                return action.validate(cms, field, val);
            }
        }
        finally {
            pushAction(tp);
            logger.debug("exit - validateField(CMS, ServletAction, ActionField, String, Object)");
        }
    }
    
    /**
     * Low-level API method to validate a numeric field
     * @param field the field being validate
     * @param val the value being validated
     * @return the value as part of normalization
     * @throws ValidationException the value is not valid for the field
     */
    public Number validateNumber(ActionField field, Number val) throws ValidationException {
        long tmp = val.longValue();
        
        if( field.getMinimum() > tmp ) {
            throw new ValidationException("The minimum value for " + field.getName() + " is " + field.getMinimum() + ".");
        }
        if( field.getMaximum() > 0 && field.getMaximum() < tmp ) {
            throw new ValidationException("The maximum value for " + field.getName() + " is " + field.getMaximum() + ".");
        }
        return val;
    }
    
    /**
     * Low-level API method for validating a string field.
     * @param field the field being validated
     * @param val the proposed value
     * @return the validated value of that field
     * @throws ValidationException the value is not a valid value for that field
     */
    public String validateString(ActionField field, String val) throws ValidationException {
        long sz = val.length();
        
        if( sz < 1 && field.isNullable() ) {
            return null;
        }
        if( field.getMinimum() > sz ) {
            throw new ValidationException("The " + field.getName() + " value must be at " + "least " + field.getMinimum() + " characters.");
        }
        if( field.getMaximum() > 0 && field.getMaximum() < sz ) {
            throw new ValidationException("The " + field.getName() + " value must be no " + "more than " + field.getMaximum() + " characters.");
        }
        return val;
    }
    
    /**
     * Low-level API method for validating an enumeration.
     * @param field the field being validated
     * @param val the value being validated
     * @param vals a comma delimited lists of the allowable values of that field
     * @return the proper value of val
     * @throws ValidationException the value is not valid
     */
    public String validateEnum(ActionField field, String val, String vals) throws ValidationException {
        String[] words = vals.split(",");
        
        for( int i=0; i<words.length; i++ ) {
            if( words[i].equals(val) ) {
                return val;
            }
        }
        throw new ValidationException("The value you specified '" + val + "' is not a " + "member of " + vals + ".");
    }

    @Override
    public String toString() {
        return getName();
    }
}
