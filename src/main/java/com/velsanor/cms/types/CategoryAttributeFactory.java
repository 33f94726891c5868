/*
 * Makes content categories, modelled as ContentType, usable as attribute values under the type
 * name "category". The factory shows a category as its name with its id in parentheses and stores
 * the bare id. Each CategoryAttribute offers every content type as a choice and turns a stored id
 * back into a category through ContentFactory. On both paths a PersistenceException is rethrown as
 * InvalidAttributeException with the same message.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;

import java.util.Collection;
import java.util.Locale;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * A property data type for using Categorys as a property value
 */
public class CategoryAttributeFactory extends DataTypeFactory<ContentType> {
	private static final long serialVersionUID = 3258126964283159606L;
	/**
	 * Key that CategoryAttribute.getFactory passes to DataTypeFactory.getInstance to find this
	 * factory again.
	 */
	static public final String TYPE_NAME = "category";
    
    public CategoryAttributeFactory() { }

    @Override
    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "category");
    }
    
    /* (non-Javadoc)
     * @see org.dasein.attributes.DataTypeFactory#getDisplayValue(java.util.Locale, java.lang.Object)
     */
    public String getDisplayValue(Locale loc, Object ob) {
        // A category named News with id 5 shows as "News (5)".
        if( ob instanceof ContentType ) {
            ContentType ct = (ContentType)ob;
            return (ct.getName() + " (" + ct.getCategoryId() + ")");
        }
        return super.getDisplayValue(ob);
    }

    @Override
    public String getStringValue(Object ob) {
        if( ob instanceof ContentType ) {
            ContentType ct = (ContentType)ob;
            // The stored form is the bare id, "5" for the category above, which
            // CategoryAttribute.getValue parses back.
            return (String.valueOf(ct.getCategoryId()));
        }
        return super.getDisplayValue(ob);
    }

    public DataType<ContentType> getType(boolean multi, boolean ml, boolean req, String... params) {
        return getType(null, null, multi, ml, req, params);
    }

    /**
     * Type arguments are ignored; group, index and flags go straight to the attribute.
     */
    public DataType<ContentType> getType(String grp, Number idx, boolean multi, boolean ml, boolean req, String... params) {
        return new CategoryAttribute(grp, idx, multi, ml, req);
    }

    public String getTypeName() {
        return TYPE_NAME;
    }
    
    static public class CategoryAttribute extends DataType<ContentType> {
        private static final long serialVersionUID = 8259250425338880494L;

        public CategoryAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req) {
            super(CategoryAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[0]);
        }
        
        /**
         * Loads all content types on every call and turns a persistence failure into
         * InvalidAttributeException, so callers of this method see only attribute errors.
         */
        public Collection<ContentType> getChoices() {
            try {
                return ContentFactory.getInstance().getContentTypes();
            }
            catch( PersistenceException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
        }
        
        public DataTypeFactory<ContentType> getFactory() {
            return (DataTypeFactory<ContentType>)DataTypeFactory.getInstance(CategoryAttributeFactory.TYPE_NAME);
        }
        
        public InputType getInputType() {
            if( isMultiValued() ) {
                return InputType.MULTI_SELECT;
            }
            else {
                return InputType.SELECT;
            }
        }
        
        /**
         * Resolution order: null stays null and a ContentType passes through. A string is parsed
         * to a long first, then any number is looked up with getCategory. A non-numeric string
         * such as "abc" gives InvalidAttributeException rather than NumberFormatException, and a
         * value that is neither string nor number also throws.
         */
        public ContentType getValue(Object val) {
            if( val == null ) {
                return null;
            }
            else if( val instanceof ContentType ) {
                return (ContentType)val;
            }
            else if( val instanceof String ) {
                try {
                    val = Long.valueOf((String)val);
                }
                catch( NumberFormatException e ) {
                    throw new InvalidAttributeException("No such category: " + val);
                }
            }
            if( val instanceof Number ) {
                try {
                    return ContentFactory.getInstance().getCategory(((Number) val).longValue());
                }
                catch( PersistenceException e ) {
                    throw new InvalidAttributeException(e.getMessage());
                }
            }
            throw new InvalidAttributeException("No such page: " + val);
        }

        /**
         * Null is valid only when the attribute is optional; any non-null category is accepted
         * without checking getChoices.
         */
        public boolean isValidChoice(ContentType cat) {
            if( cat == null ) {
                return !isRequired();
            }
            return true;
        }
        
    }
}
