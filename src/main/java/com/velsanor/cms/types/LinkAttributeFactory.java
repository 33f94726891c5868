/*
 * Provides a link attribute whose WebPage value is either a local page, stored by page id, or an
 * external URL, stored as text. The factory reads the type arguments to decide which kind of
 * LinkAttribute to build. A first argument of "true" makes a local link, and an optional second
 * argument names a category that limits which pages are offered. Local attributes draw their
 * choices from PageFactory and render as selects, while external ones have no choice list and
 * render as free text. Persistence failures surface as InvalidAttributeException.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * A property data type for using a non-Media link as a value. A link is either a local page,
 * optionally restricted to a category, or an external URL.
 */
public class LinkAttributeFactory extends DataTypeFactory<WebPage> {
	private static final long serialVersionUID = 3257003263399376948L;
	static public final String TYPE_NAME = "link";

	/**
	 * Built on the first getConstraints call and reused after that.
	 */
	private Collection<Constraint> constraints = null;
	public LinkAttributeFactory() { }

    public Collection<Constraint> getConstraints() {
        if( constraints == null ) {
            Collection<Constraint> lt = new ArrayList<Constraint>();

            // The single "local" constraint is a plain, single-valued, optional boolean, matching
            // the first type argument that getType reads.
            lt.add(new Constraint("local", DataTypeFactory.getInstance("boolean").getType(false, false, false) ));
            constraints = lt;
        }
        return constraints;
    }

    @Override
	public Translator<String> getDisplayName() {
		return new Translator<String>(Locale.US, "link");
	}
	
	@Override
	public String getDisplayValue(Object ob) {
	    if( ob instanceof WebPage ) {
	        WebPage wp = (WebPage)ob;
	        
	        // External links show their URL. Local ones show the page name and id, such as "Home
	        // (3)", which needs a page load that can fail.
	        if( !wp.isLocal() ) {
	            return wp.getUrl();
	        }
	        else {
    	        try {
                    return (wp.getPage().getName() + " (" + wp.getPageId() + ")");
                }
                catch( PersistenceException e ) {
                    throw new InvalidAttributeException(e.getMessage());
                }
	        }
	    }
	    return super.getDisplayValue(ob);
	}

    @Override
    public String getStringValue(Object ob) {
        if( ob instanceof WebPage ) {
            WebPage wp = (WebPage)ob;
            
            // External links store the URL and local ones the page id, so the string alone does
            // not say which it is; getValue reads it according to isLocal.
            if( !wp.isLocal() ) {
                return wp.getUrl();
            }
            else {
                return (String.valueOf(wp.getPageId()));
            }
        }
        return super.getDisplayValue(ob);
    }
    
	public DataType<WebPage> getType(boolean multi, boolean ml, boolean req, String... typeArgs) {
		return getType(null, null, multi, ml, req, typeArgs);
	}

	public DataType<WebPage> getType(String grp, Number idx, boolean multi, boolean ml, boolean req, String... typeArgs) {
        // With no arguments the attribute is an external link.
        if( typeArgs == null || typeArgs.length < 1 ) {
            return new LinkAttribute(grp, idx, multi, ml, req);
        }
        // parseBoolean is true only for "true" in any letter case, so any other first argument,
        // such as "yes", builds an external link.
        boolean local = Boolean.parseBoolean(typeArgs[0]);

        if( local ) {
            if( typeArgs.length < 2 ) {
                return new LinkAttribute(grp, idx, multi, ml, req, (ContentType)null);
            }
            // {"true", "12"} restricts choices to category 12; a non-numeric second argument
            // throws NumberFormatException from Long.valueOf.
            Number cid = Long.valueOf(typeArgs[1]);
                
            try {
                return new LinkAttribute(grp, idx, multi, ml, req, ContentFactory.getInstance().getCategory(cid.longValue()));
            }
            catch( PersistenceException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
        }
        else {
            return new LinkAttribute(grp, idx, multi, ml, req);
        }
	}

	public String getTypeName() {
		return TYPE_NAME;
	}
	
	static public class LinkAttribute extends DataType<WebPage> {
	    private static final long serialVersionUID = 3257003263399376948L;

	    /**
	     * Category id, kept as a number and reloaded when needed; null means pages from every
	     * category are allowed.
	     */
	    private Number category = null;
		private boolean local = false;
		private LinkAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req) {
            super(LinkAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[] { "false" });
        }

	    /**
	     * This constructor always makes a local link. If cat is null, including when the category
	     * lookup returned null, the link may point to any page.
	     */
	    private LinkAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req, ContentType cat) {
            super(LinkAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[] { "true" });
            local = true;
            if( cat != null ) {
                this.category = cat.getCategoryId();
            }
        }
		
		public ContentType getCategory() throws PersistenceException {
		    if( category == null ) {
		        return null;
		    }
		    return ContentFactory.getInstance().getCategory(category.longValue());
		}
		
		/**
		 * Wraps each matching page in a WebPage by its content id; external links return null
		 * rather than an empty list.
		 */
		public Collection<WebPage> getChoices() {
		    if( isLocal() ) {
                ArrayList<WebPage> pages = new ArrayList<WebPage>();
                
                for( Page p : getMatches() ) {
                    pages.add(new WebPage(p.getContentId()));
                }
                
                return pages; 
            }
		    else {
		        return null;
		    }
		}
		
		public DataTypeFactory<WebPage> getFactory() {
			return (DataTypeFactory<WebPage>)DataTypeFactory.getInstance(LinkAttributeFactory.TYPE_NAME);
		}
		
		public InputType getInputType() {
		    if( isLocal() ) {
		        if( isMultiValued() ) {
		            return InputType.MULTI_SELECT;
		        }
		        else {
		            return InputType.SELECT;
		        }		        
		    }
		    else {
		        return InputType.TEXT;
		    }
		}
		
		/**
		 * Loads pages fresh on each call: every page for an unrestricted local link, only the
		 * category's pages for a restricted one.
		 */
		public Collection<Page> getMatches() {
		    if( !isLocal() ) {
		        return null;
		    }
		    else {
                try {
                    if( category == null ) {
                        return PageFactory.getInstance().getPages();
                    }
                    ContentType ct = ContentFactory.getInstance().getCategory(category.longValue());
                
                    return PageFactory.getInstance().getPages(ct);
                }
                catch( PersistenceException e ) {
                    throw new InvalidAttributeException(e.getMessage());
                }
		    }
		}
		
		public boolean isLocal() {
			return local;
		}
		
		/**
		 * A Long or a Page becomes a page link whatever isLocal says, while a string depends on
		 * it. On a local attribute "3" becomes page 3; otherwise the text is kept as a URL. An
		 * empty string or "NONE" means no link.
		 */
		public WebPage getValue(Object src) {
			if( src == null ) {
				return null;
			}
            else if( src instanceof Long ) {
                return new WebPage((Long)src);
            }
			else if( src instanceof Page ) {
				return new WebPage(((Page)src).getContentId());
			}
			else if( src instanceof String ) {
			    String s = (String)src;
			    
			    if( s.equals("") || s.equals("NONE")) {
			        return null;
			    }
			    if( isLocal() ) {
			        // Long.valueOf throws NumberFormatException for a non-numeric string on a
			        // local attribute.
			        return new WebPage(Long.valueOf(s));
			    }
				return new WebPage(s);
			}
			throw new InvalidAttributeException("Invalid link: " + src);
		}

		public boolean isValidChoice(WebPage p) {
		    if( p == null ) {
		        return !isRequired(); 
		    }
            // External URLs are not checked. A local page must appear in getMatches, so a page
            // outside the category is rejected.
            if( !isLocal() ) {
                return true;
            }
		    else {
    		    for( Page opt : getMatches() ) {
    		        if( opt.getContentId() == p.getPageId() ) {
    		            return true;
    		        }
    		    }
    		    return false;
		    }
		}
	}
}
