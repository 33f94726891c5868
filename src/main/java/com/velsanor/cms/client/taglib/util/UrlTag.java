/*
 * Builds a URL and stores it in the page-scope variable named by var. The attribute setters run
 * first and fill baseUrl. Some take it directly from a link, base string, target or scoped object.
 * Others look up an object of the given type by objectId or name, and setType, setName and
 * setObjectId each retry that lookup, so the order in which those attributes arrive makes no
 * difference. doStartTag rejects the tag when no URL source is known and opens a parameter map for
 * the body; doEndTag appends the encoded parameters as a query string and resets every field.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.Application;
import com.velsanor.cms.Content;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Linkable;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class UrlTag extends BodyTagSupport {
	static private final transient Logger logger = Logger.getLogger(UrlTag.class);

	private static final long serialVersionUID = -523581609210662995L;
	
	/**
	 * Resolved address that doEndTag puts before the query string; null means no setter has found
	 * a target yet.
	 */
	private String baseUrl = null;
	/**
	 * Message recorded by setObjectId or setTarget, thrown by doStartTag when no URL source is
	 * known.
	 */
	private String error = null;
	private String name = null;
	private Long objectId = null;
	/**
	 * Query parameters for the URL; non-null only between doStartTag and doEndTag, so addParameter
	 * works only in that window.
	 */
	private Map<String,String> parameters = null;
	/**
	 * Lowercased object kind set by setType, matched against the names in setBaseUrl(String,
	 * Long).
	 */
	private String type = null;
	private String var = null;
	
	public UrlTag() { }

	public void addParameter(String key, String val) {
		parameters.put(key, val);
	}
	
	public int doEndTag() throws JspException {
		// Set only when info logging is on; the exit message in finally is also at info level, so
		// an elapsed time is printed only when start was taken.
		long start = 0L;
		
		if( logger.isInfoEnabled() ) {
			start = System.currentTimeMillis();
			logger.info("ENTER UrlTag.doEndTag");
		}
        try {
            StringBuffer url = new StringBuffer();
            String key;
            
            if( baseUrl != null ) {
            	url.append(baseUrl);
            }
            else if( type == null && (objectId != null || name != null) ) {
            	if( objectId != null ) {
            		setBaseUrl("page", objectId);
            	}
            	else {
            		setBaseUrl("page", name);
            	}
            	// The page was not found, so the variable is set to null instead of a URL.
            	if( baseUrl == null ) {
            		pageContext.setAttribute(var, null);
            		return SKIP_BODY;
            	}
            	url.append(baseUrl);
            }
            // Keys come out in HashMap order, so the parameters need not appear in the order they
            // were added.
            Iterator it = parameters.keySet().iterator();
            
            /*
                Don't need to append ? or & if there are no parameters
             */
            if (it.hasNext())
            {
                // Example: base "/home" with {q="a b"} gives "/home?q=a+b", since URLEncoder turns
                // a space into a plus.
                key = (String)it.next();
                url.append("?");
                url.append(URLEncoder.encode(key, "UTF-8"));
                url.append("=");
                String val = URLEncoder.encode(parameters.get(key).toString(), "UTF-8");
                url.append(val);
            }

            // Each remaining pair is joined with an ampersand.
            while( it.hasNext() ) {
                key = (String)it.next();
                url.append("&");
                url.append(URLEncoder.encode(key, "UTF-8"));
                url.append("=");
                String val = URLEncoder.encode(parameters.get(key).toString(), "UTF-8");
                url.append(val);
            }

            pageContext.setAttribute(var, url.toString());
            return EVAL_PAGE;
        }
        catch( IOException e ) {
            // An encoding failure is rethrown carrying only its message.
            throw new JspException(e.getMessage());
        }
        finally {
        	// The container may reuse tag handlers, so every attribute is cleared here whether the
        	// tag succeeded or threw.
        	baseUrl = null;
    		error = null;
    		name = null;
    		objectId = null;
    		parameters = null;
    		type = null;
        	var = null;
    		long ts = (System.currentTimeMillis()-start);
    		logger.info("EXIT UrlTag.doEndTag in " + ts + " milliseconds.");
        }
    }

	public int doStartTag() throws JspException {
		parameters = new HashMap<String,String>();
		// Accepts a resolved baseUrl, or an id or name with no type, which doEndTag resolves as a
		// page; a typed lookup that left baseUrl null is rejected.
		if( baseUrl != null || (type == null && (objectId != null || name != null)) ) {
			return EVAL_BODY_BUFFERED;
		}
		// Fields are cleared before throwing, because doEndTag, which normally resets them, does
		// not run after doStartTag throws.
		baseUrl = null;
		name = null;
		objectId = null;
		parameters = null;
		type = null;
		var = null;
		// A recorded setter error takes precedence over the generic message and is cleared so it
		// does not carry into the next use.
		if( error != null ) {
			String msg = error;
			error = null;
			throw new JspException(msg);
		}
		throw new JspException("You must set a link or the type with either the objectId or name.");
	}
	
    public void setBase(String value) throws JspException {
    	String url = new TaglibAttribute(value).getStringValue(pageContext);
    	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
        
    	// The attribute is evaluated first, then the CMS application turns the result into a URL.
    	baseUrl = cms.getApplication().getUrl(cms, url);
    }
    
    public void setBaseUrl(String type, Long oid) throws JspException {
    	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
		Application app = cms.getApplication();

		try {
        	// Dispatch on the lowercased type; a missing object leaves baseUrl as it was, and any
        	// unlisted type string throws.
        	if( type.equals("page") ) {
        		Page p = PageFactory.getInstance().getPage(oid.longValue());
        	
        		if( p != null ) {
            	    baseUrl = app.getUrl(cms, p);
        		}
        	}
        	else if( type.equals("media") ) {
        		Media asset = MediaFactory.getInstance().getMedia(oid.longValue());
        	
        		if( asset != null ) {
            	    baseUrl = app.getUrl(cms, asset);
        		}
        	}
        	else if( type.equals("stylesheet") ) {
        		Stylesheet ss = StylesheetFactory.getInstance().getStylesheet(oid.longValue());
        	
        		if( ss != null ) {
        			// Stylesheets, templates, content and content types are compiled before their
        			// URL is read.
        			ss.compile();
            	    baseUrl = app.getUrl(cms, ss);
        		}
        	}
        	else if( type.equals("template") ) {
        		Template tpl = TemplateFactory.getInstance().getTemplate(oid.longValue());
        	
        		if( tpl != null ) {
        			tpl.compile();
            	    baseUrl = tpl.getLocalUrl();
        		}
        	}
        	else if( type.equals("content") ) {
        		// Content and content types are looked up by the boxed id, and a content URL also
        		// depends on the CMS locale.
        		Content cnt = ContentFactory.getInstance().getContent(oid);
        	
        		if( cnt != null ) {
        			cnt.compile();
            	    baseUrl = cnt.getLocalUrl(cms.getLocale());
        		}
        	}
        	else if( type.equals("contenttype") ) {
        		ContentType ct = ContentFactory.getInstance().getCategory(oid);
        	
        		if( ct != null ) {
        			ct.compile();
            	    baseUrl = ct.getLocalUrl();
        		}
        	}
        	else {
        		throw new JspException("Unknown type: " + type);
        	}
        }
        catch( PersistenceException e ) {
            // Persistence failures surface as a JspException carrying only the message.
            throw new JspException(e.getMessage());
        }
    }

    public void setBaseUrl(String type, String name) throws JspException {
    	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
		
    	try {
    		// Lookup by name exists only for pages, so any other type fails here.
    		if( !type.equals("page") ) {
    			throw new JspException("Name attribute can be used only with pages.");
    		}
    		Page p = PageFactory.getInstance().getPage(name);
    	
    		if( p != null ) {
        	    baseUrl = cms.getApplication().getUrl(cms, p);
    		}
    	}
    	catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }

    public void setContent(String attr) {
		// attr is the name of a scoped attribute holding the object, not an expression;
		// findAttribute searches page, request, session and then application scope.
		Content cnt = (Content)pageContext.findAttribute(attr);
    	
		if( cnt != null ) {
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			try {
				cnt.compile();
			} catch (PersistenceException e) {
				// A compile failure is only printed; the URL is still read from the object.
				e.printStackTrace();
			}
			baseUrl = cnt.getLocalUrl(cms.getLocale());
		}
    }

    public void setContentType(String attr) {
		// Same lookup and compile handling as setContent, but the URL does not depend on a locale.
		ContentType ct = (ContentType)pageContext.findAttribute(attr);
    	
		if( ct != null ) {
			try {
				ct.compile();
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			baseUrl = ct.getLocalUrl();
		}
    }

    public void setLink(String attr) throws JspException {
    	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
    	TaglibAttribute ta = new TaglibAttribute(attr);
    	Object tmp = ta.getValue(pageContext);
    	
    	try {
    		Link link;
    		
	    	// attr is first evaluated as an expression; if that is not a Link, attr is used as a
	    	// scoped attribute name, and a missing link leaves baseUrl unset.
	    	if( tmp instanceof Link ) {
	    		link = (Link)tmp;
	    	}
	    	else {
	        	link = (Link)pageContext.findAttribute(attr);    	
	        	if( link == null ) {
	        		return;
	        	}
	    	}
	    	// Local links are addressed through the application; other links use their stored URL
	    	// as is.
	    	if( link.isLocal() ) {
	    	    baseUrl = cms.getApplication().getUrl(cms, (LocalLink)link);
	    	}
	    	else {
	    		baseUrl = link.getUrl();
	    	}
    	}
    	catch( PersistenceException e ) {
            throw new JspException(e.getMessage());
        }
    }

    public void setMedia(String attr) throws JspException {
		Media asset = (Media)pageContext.findAttribute(attr);
    	
		if( asset != null ) {
			try {
				// Media and pages passed this way use their remote URL rather than one built by
				// the application.
				baseUrl = asset.getRemoteUrl();
			}
			catch( PersistenceException e ) {
				throw new JspException(e.getMessage());
			}
		}
    }
    
    public void setName(String nom) throws JspException {
    	TaglibAttribute ta = new TaglibAttribute(nom);

    	Object ob = ta.getValue(pageContext);
    	if( ob == null ) {
    		name = null;
    	}
    	else {
    		name = ob.toString();
    	}
    	// If the type is already known, the page is resolved now; otherwise setType or doEndTag
    	// resolves it later.
    	if( type != null ) {
    	    setBaseUrl(type, name);
    	}
    }
    
    public void setObjectId(String oid) throws JspException {
    	TaglibAttribute ta = new TaglibAttribute(oid);

    	Object ob = ta.getValue(pageContext);
    	// An expression that yields nothing is recorded as an error for doStartTag to report.
    	if( ob == null ) {
    		objectId = null;
    		error = "Unable to identify object ID of: " + oid;
    	}
    	else if( ob instanceof String ) {
    		// Strings must be decimal numbers, e.g. "42" gives 42L; Long.valueOf throws
    		// NumberFormatException on anything else.
    		objectId = Long.valueOf( (String)ob );
    	}
    	else if( ob instanceof Long ) {
    		objectId = (Long)ob;
    	}
    	else if( ob instanceof Number ) {
    		objectId = new Long(((Number)ob).longValue());
    	}
    	if( type != null && objectId != null ) {
    	    setBaseUrl(type, objectId);
    	}
    }

    public void setPage(String attr) throws JspException {
		Page p = (Page)pageContext.findAttribute(attr);
    	
		if( p != null ) {
			try {
				baseUrl = p.getRemoteUrl();
			}
			catch( PersistenceException e ) {
				throw new JspException(e.getMessage());
			}
		}
    }

    public void setStylesheet(String attr) {
		Stylesheet ss = (Stylesheet)pageContext.findAttribute(attr);
    	
		if( ss != null ) {
			try {
				ss.compile();
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			baseUrl = ss.getLocalUrl();
		}
    }

    public void setTemplate(String attr) {
		Template tpl = (Template)pageContext.findAttribute(attr);
    	
		if( tpl != null ) {
			try {
				tpl.compile();
			} catch (PersistenceException e) {
				e.printStackTrace();
			}
			baseUrl = tpl.getLocalUrl();
		}
    }
    
    public void setTarget(String targ) throws JspException {
    	CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");	
    	// The value is tried as an EL expression first and then as a tag attribute; the result is
    	// cast to Linkable.
    	Object ob = new ELParser(targ).getValue(pageContext);
    	
    	if( ob == null ) {
    		TaglibAttribute ta = new TaglibAttribute(targ);

    		ob = ta.getValue(pageContext);
    	}
    	if( ob != null ) {
    		Linkable target = (Linkable)ob;
    		
    	    baseUrl = cms.getApplication().getUrl(cms, target);
    	}
    	else {
    		// No target was found, so the message is kept for doStartTag to throw.
    		error = "Was unable to identify target: " + targ;
    	}
    }
    
    public void setType(String t) throws JspException {
    	Object ob = new ELParser(t).getValue(pageContext);
    	
    	if( ob == null ) {
    		type = null;
    		return;
    	}
    	else {
    		// Lowercased so that values such as "Page" or "MEDIA" match the type names in
    		// setBaseUrl.
    		type = ob.toString().toLowerCase();
    	}
    	// A name already set takes precedence over an object id.
    	if( name != null ) {
    	    setBaseUrl(type, name);
    	}
    	else if( objectId != null ) {
    		setBaseUrl(type, objectId);
    	}
    }
    
    public void setVar(String v) {
        var = v;
    }
}
