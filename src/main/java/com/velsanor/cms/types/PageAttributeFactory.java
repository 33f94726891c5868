/*
 * Provides a Dasein attribute data type whose values are pages. The factory reads up to two
 * parameters, a category id and a parent page id, and builds a PageAttribute. The attribute keeps
 * only the numeric ids and reloads the category and parent through the factories when they are
 * needed. getChoices selects pages by category, by the children of the parent, or all pages, and
 * returns them in a TreeSet. Values are stored as content ids and read back either by id or by a
 * string lookup.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.Content;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * <p>Allows you to use Dasein Attributes to set or retrieve a {@link Page}.</p>
 */
public class PageAttributeFactory extends DataTypeFactory<Page> {
    static public final String TYPE_NAME = "page";
    
    private static final long serialVersionUID = 3258126964283159606L;

    /**
     * Built once on the first getConstraints call. Each call returns a new copy, so a caller can
     * change the returned list without changing this cache.
     */
    private ArrayList<Constraint> constraints = null;
    
    public PageAttributeFactory() { }
    
    public Collection<Constraint> getConstraints() {
        ArrayList<Constraint> tmp = new ArrayList<Constraint>();
        
        if( constraints == null ) {
            ArrayList<Constraint> lt = new ArrayList<Constraint>();
            
            lt.add(new Constraint("category", DataTypeFactory.getInstance("category").getType(false, false, false), false));
            // The parent constraint uses this same "page" type, so a page attribute can point at
            // another page.
            lt.add(new Constraint("parent", DataTypeFactory.getInstance("page").getType(false, false, false), true));
            constraints = lt;
        }
        tmp.addAll(constraints);
        return tmp;
    }

    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "page");
    }

    @Override
    public String getStringValue(Object ob) {
        if( ob instanceof Page ) { 
            // Stores the content id as text, which getValue parses back into a number and looks
            // up.
            return String.valueOf(((Page)ob).getContentId());
        }
        return super.getStringValue(ob);
    }
    
    @Override
    public DataType<Page> getType(boolean ml, boolean mv, boolean req, String... params) {
        return getType(null, null, ml, mv, req, params);
    }
    
    @Override
    public DataType<Page> getType(String grp, Number idx, boolean ml, boolean mv, boolean req, String... params) {
        if( params == null || params.length < 1 ) {
            return new PageAttribute(grp, idx, ml, mv, req);
        }
        ContentType cat;
        // A null, empty or "NONE" (any case) first parameter means no category filter, and
        // processing goes on to the second parameter.
        if (params[0] == null || params[0].length() < 1 || params[0].equalsIgnoreCase("NONE")) {
            cat = null;
        } 
        else {
            // The exact strings "true", "false" and "null" are dropped and the remaining
            // parameters are processed again. For example, ["true","12","40"] is reprocessed as
            // ["12","40"], while ["true"] alone gives an unrestricted attribute.
            if (params[0].equals("true") || params[0].equals("false") || params[0].equals("null")) {
                if (params.length < 2) {
                    return new PageAttribute(grp, idx, ml, mv, req);
                }
                else {
                    String[] p = new String[params.length -1];
                    System.arraycopy(params, 1, p, 0, params.length -1);
                    return getType(grp, idx, ml, mv, req, p);
                }
            }
            try {
                // A non-numeric category id, such as "news", ends in InvalidAttributeException.
                cat = ContentFactory.getInstance().getCategory(Long.parseLong(params[0]));
            }
            catch( NumberFormatException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
            catch (PersistenceException e) {
                e.printStackTrace();
                throw new InvalidAttributeException(e.getMessage());
            }
        }
        // The optional second parameter is the parent page id. Null, empty or "NONE" leaves the
        // attribute with the category only.
        if (params.length < 2) {
            return new PageAttribute(grp, idx, ml, mv, req, cat);
        }
        else {
            if (params[1] == null || params[1].length() < 1 || params[1].equalsIgnoreCase("NONE")) {
                return new PageAttribute(grp, idx, ml, mv, req, cat);
            }
            try {
                // For example, ["12","40"] gives category 12 with parent page 40.
                Page p = PageFactory.getInstance().getPage(Long.parseLong(params[1]));
                return new PageAttribute(grp, idx, ml, mv, req, cat, p);
            }
            catch( PersistenceException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
            catch( NumberFormatException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
        }
    }
    
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    static public class PageAttribute extends DataType<Page> {
        private static final long serialVersionUID = 3258126964283159606L;
        
        /**
         * Only ids are held, so the serializable attribute stores numbers and reloads the objects
         * from ContentFactory and PageFactory on each use.
         */
        private Number category = null;
        private Number parent = null;
        
        public PageAttribute(String grp, Number idx, boolean ml, boolean mv, boolean req) {
            super(TYPE_NAME, grp, idx, ml, mv, req);
        }
        
        public PageAttribute(String grp, Number idx, boolean ml, boolean mv, boolean req, ContentType cat) {
            // The category id is also passed to the superclass as the attribute's parameter, or
            // null when there is no category.
            super(TYPE_NAME, grp, idx, ml, mv, req, (cat == null ? null : String.valueOf(cat.getCategoryId())));
            if (cat != null)
                category = cat.getCategoryId();
        }
        
        public PageAttribute(String grp, Number idx, boolean ml, boolean mv, boolean req, ContentType cat, Page prnt) {
            super(TYPE_NAME, grp, idx, ml, mv, req, 
                    (cat == null ? null : String.valueOf(cat.getCategoryId())), 
                    (prnt == null ? null : String.valueOf(prnt.getContentId())));
            if (cat != null)
                category = cat.getCategoryId();
            if (prnt != null)
                parent = prnt.getContentId();
        }
        
        /**
         * Picks one of three sources. If there is a category and no parent, it lists the
         * category's pages. If there is a parent, it lists the parent's children, filtered by
         * category when one is set. Otherwise it lists all pages. The results are ordered and
         * deduplicated by Page's natural ordering.
         */
        public Collection<Page> getChoices() {
            TreeSet<Page> toSort = new TreeSet<Page>();

            try {
                ContentType cat = null;
                if (category != null)
                    cat = getCategory();
                if (cat != null
                    && parent == null) {
                    toSort.addAll(PageFactory.getInstance().getPages(cat, true));
                    return toSort;
                }
                else if (parent != null) {
                    // children of the parent page, limited to those with content in the category if one is set
                    ArrayList<Page> pages = new ArrayList<Page>();
                    Page p = getParent();
                    for (Link link : p.getLinks()) {
                        // Only local links lead to pages. A child is added when at least one of
                        // its content elements has the category. The break stops the scan after
                        // the first match, and the TreeSet merges a child that is linked more than
                        // once.
                        if (link.isLocal()) {
                            Page child = ((LocalLink)link).getPage();
                            if (cat == null) {                                    
                                pages.add(child);
                            }
                            else {
                                for (Content c : child.getContentElements()) {
                                    if (c.getCategory().equals(cat)) {
                                        pages.add(child);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    toSort.addAll(pages);
                    return toSort;
                }
                else {
                    toSort.addAll(PageFactory.getInstance().getPages());
                    return toSort;
                }
            }
            catch( PersistenceException e ) {
                // A persistence failure is rethrown as the unchecked InvalidAttributeException.
                throw new InvalidAttributeException(e.getMessage());
            }
        }
        
        /**
         * Loads the category from the stored id on each call.
         */
        public ContentType getCategory() throws PersistenceException {
            if (this.category == null)
                return null;
            return ContentFactory.getInstance().getCategory(this.category.longValue());
        }

        public DataTypeFactory<Page> getFactory() {
            return (DataTypeFactory<Page>)DataTypeFactory.getInstance(TYPE_NAME);
        }

        public InputType getInputType() {
            if( isMultiValued() ) { 
                return InputType.MULTI_SELECT;
            }
            return InputType.SELECT;
        }
        
        /**
         * Loads the parent page from the stored id on each call.
         */
        public Page getParent() throws PersistenceException {
            if (this.parent == null)
                return null;
            return PageFactory.getInstance().getPage(this.parent.longValue());
        }

        @Override
        public Page getValue(Object val) {
            if( val == null ) {
                return null;
            }
            if( val instanceof Page ) {
                return (Page)val;
            }
            // A numeric string such as "42" goes on to the id lookup below. Any other string is
            // passed as it stands to PageFactory.getPage(String).
            if( val instanceof String ) {
                try {
                    val = Long.valueOf((String)val);
                }
                catch (NumberFormatException e) {
                    try {
                        return PageFactory.getInstance().getPage((String)val);
                    }
                    catch( PersistenceException pe ) {
                        throw new InvalidAttributeException(pe.getMessage());                        
                    }
                }
            }
            if( val instanceof Number ) {
                try {
                    return PageFactory.getInstance().getPage(((Number)val).longValue());
                }
                catch( PersistenceException e ) {
                    throw new InvalidAttributeException(e.getMessage());
                }
            }
            throw new InvalidAttributeException("No such page: " + val);
        }

        /**
         * Rebuilds the choices, and so queries the factories, on every call. Membership is decided
         * by the TreeSet, which compares pages by their natural ordering.
         */
        public boolean isValidChoice(Page p) {
            if( p == null ) {
                return !isRequired();
            }
            return getChoices().contains(p);
        }
    }
}
