package com.velsanor.cms.client.action;

import java.io.Serializable;
import java.util.Collection;

import org.dasein.util.Translator;

/**
 * <p>An <code>ActionField</code> represents an individual field argument
 * for an action controller. The field properties identify how the field
 * is to be rendered, the field type, and any validation needing to be
 * performed on the field.</p>
 */
public class ActionField implements Serializable {
    /** Serial version ID for persistence */
    private static final long serialVersionUID = 3258412841617667384L;
    
    /**
     * This is a static treatment of the various types of fields that might
     * be submitted.
     */
    static public enum FieldType {
        /** Numeric fields, including decimal values. */
        NUMBER,
        /** A generic textual string without special recognition. */
        STRING,
        /** A string with a known set of possible values. */
        ENUM,
        /** A binary value of <code>true</code> or <code>false</code>. */
        BOOLEAN,
        /** A specially identified media content URI. */
        MEDIA,
        /** A standard file resource name. */
        FILE,
        /** A locale identifier. */
        LOCALE,
        /** A password. */
        PASSWORD,
        /** A date. */
        DATE, 
        /** A currency value. */
        CURRENCY
    };
    
    /** Special field pointing to choices on an <code>ENUM</code> type. */
    public static final String CHOICES = "choices";
    /**
     * Identifies a field as a list for user selection.
     * @see #isList()
     */
    public static final String LIST = "list";
    /** Maximum length of a string type and maximum value of a numeric type. */
    public static final String MAXIMUM = "maximum";
    /** Minimum length of a string type and minimum value of a numeric type.*/
    public static final String MINIMUM = "minimum";
    /**
     * Identifies a field as supporting multiple values or requiring multiple
     * submission values.
     * @see #isMultiValued()
     */
    public static final String MULTI_VALUED = "multiValued";
    /** The unique – within the controller scope – name of the field. */
    public static final String NAME = "name";
    /**
     * Identifies whether or not a field is nullable or required.
     * @see ActionField#isNullable()
     */
    public static final String NULLABLE = "nullable";
    /** Default value of the field. */
    public static final String NULL_VALUE = "nullValue";
    /** Datatype of the field. */
    public static final String TYPE = "type";
    /**
     * The choices for an <code>ENUM</code> type field.
     * @see #getChoices()
     */
    Translator<Collection<String>> choices = null;
    /**
     * Indicates whether or not a field is a plain field or a list.
     */
    boolean list = false;
    /** 
     * The maximum length for a <code>STRING</code>, <code>LOCALE</code>, or
     * <code>PASSWORD</code> field type or the maximum value of the decimal
     * number in a <code>NUMBER</code> or <code>CURRENCY</code> type or
     * the latest date in a <code>DATE</code> type.
     */
    Number maximum = Long.MAX_VALUE;
    /**
     * The minimum length for a <code>STRING</code>, <code>LOCALE</code>, or
     * <code>PASSWORD</code> field type or the minimum value of the decimal
     * number in a <code>NUMBER</code> or <code>CURRENCY</code> type or
     * the earliest date in a <code>DATE</code> type.
     */
    long minimum = 0;
    /**
     * Indicates whether a field can submit multiple values or whether a field
     * requires the submission of multiple values.
     */
    boolean multiValued = false;
    /**
     * A unique name for the field within the scope of the current action 
     * controller.
     */
    String name = null;
    /** Indicates whether or not the field can be empty. */
    boolean nullable = false;
    /**
     * The value to use if no other value is ever set, even if no value has been
     * submitted.
     */
    String nullValue = null;
    /** Type of field. */
    FieldType type = FieldType.STRING;
    
    /**
     * @return the choices for an <code>ENUM</code> type field.
     */
    public Translator<Collection<String>> getChoices() {
        // Holds a value only for fields whose choices were loaded. Meaningful for ENUM fields.
        return choices;
    }
    
    /**
     * @return the maximum length for a <code>STRING</code>, <code>LOCALE</code>,
     *         or <code>PASSWORD</code> field type or the maximum value of the
     *         decimal number in a <code>NUMBER</code> or <code>CURRENCY</code>
     *         type or the latest date in a <code>DATE</code> type.
     */
    public long getMaximum() { 
        // maximum is a Number and may be null after loading, which means no upper bound. Decimal
        // values are truncated, e.g. 9.99 gives 9.
        if( this.maximum == null ) {
            return Long.MAX_VALUE;
        }
        return this.maximum.longValue();
    }
    
    /**
     * @return the minimum length for a <code>STRING</code>, <code>LOCALE</code>,
     *         or <code>PASSWORD</code> field type or the minimum value of the
     *         decimal number in a <code>NUMBER</code> or <code>CURRENCY</code>
     *         type or the earliest date in a <code>DATE</code> type.
     */
    public long getMinimum() { return minimum; }
    
    /**
     * @return the unique – within the controller scope – name of the field.
     */
    public String getName() { return name; }
    
    /**
     * The value to use when nothing was submitted; it may be null.
     */
    public String getNullValue() { return nullValue; }
    
    /**
     * @return the field type
     */
    public FieldType getType() { return type; }
    
    /**
     * @return whether or not the field is a list, meaning that it is possible
     *         to provide multiple values
     */
    public boolean isList() { return list; }
    
    /**
     * @return <code>true</code> if the field supports multiple values or 
     *         requires multiple values
     */
    public boolean isMultiValued() { return multiValued; }
    
    /**
     * @return <code>true</code> if the field can be left empty
     */
    public boolean isNullable() { return nullable; }
    
    /**
     * @return <code>true</code> if the field cannot be left empty
     */
    public boolean isRequired() { return !isNullable(); }
    
    @Override
    public String toString() {
        // Example output: "email (STRING,false)", where false means the field is required.
        return name + " (" + type + "," + nullable + ")";
    }

}
