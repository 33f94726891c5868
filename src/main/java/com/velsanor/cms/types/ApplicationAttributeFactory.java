/*
 * Makes applications usable as attribute values under the type name "application". The factory
 * shows an application by its name and stores it by its numeric id. Each ApplicationAttribute
 * offers every application as a choice and rebuilds an application from that stored id. The first
 * getType overload passes its flags to the second with no group or index, and type arguments are
 * ignored.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.util.Translator;

/**
 * A property data type for using an Application as a property value
 */
public class ApplicationAttributeFactory extends DataTypeFactory<Application> {
    /**
     * Key that ApplicationAttribute.getFactory passes to DataTypeFactory.getInstance to find this
     * factory again.
     */
    static public final String TYPE_NAME = "application";
    
    public ApplicationAttributeFactory() { }

    public Collection<Constraint> getConstraints() {
        return new ArrayList<Constraint>();
    }

    @Override
    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "application");
    }

    @Override
    public String getDisplayValue(Object ob) {
        if( ob instanceof Application ) {
            return ((Application)ob).getName();
        }
        return super.getDisplayValue(ob);
    }

    @Override
    public String getStringValue(Object ob) {
        if( ob instanceof Application ) {
            // The stored form is the id: an application with id 42 becomes "42", which getValue
            // turns back into the application.
            return String.valueOf(((Application)ob).getApplicationId());
        }
        return super.getStringValue(ob);
    }

    @Override
    public DataType<Application> getType(boolean multi, boolean ml, boolean req, String... args) {
        return getType(null, null, multi, ml, req, args);
    }

    @Override
    public DataType<Application> getType(String grp, Number idx, boolean multi, boolean ml, boolean req, String... args) {
        return new ApplicationAttribute(grp, idx, multi, ml, req);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
    
    static public class ApplicationAttribute extends DataType<Application> {
        private static final long serialVersionUID = 4771390815125560211L;

        public ApplicationAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req) {
            super(ApplicationAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[0]);
        }
        
        public Collection<Application> getChoices() {
            return ApplicationFactory.getInstance().getApplications();
        }
        
        public DataTypeFactory<Application> getFactory() {
            return (DataTypeFactory<Application>)DataTypeFactory.getInstance(ApplicationAttributeFactory.TYPE_NAME);
        }
        
        /**
         * A single-valued attribute renders as one select and a multi-valued one as a
         * multi-select, both over getChoices.
         */
        public InputType getInputType() {
            if( isMultiValued() ) {
                return InputType.MULTI_SELECT;
            }
            else {
                return InputType.SELECT;
            }
        }

        /**
         * Accepts an application as is, or its id as a string or number; "42" is parsed to 42L and
         * then looked up like any number. A non-numeric string fails inside Long.valueOf with
         * NumberFormatException, while other types end in InvalidAttributeException.
         */
        public Application getValue(Object val) {
            if( val == null ) {
                return null;
            }
            else if( val instanceof Application ) {
                return (Application)val;
            }
            else if( val instanceof String ) {
                val = Long.valueOf((String)val);
            }
            if( val instanceof Number ) {
                return ApplicationFactory.getInstance().getApplication(((Number) val).longValue());
            }
            throw new InvalidAttributeException("Invalid application: " + val);
        }

        /**
         * Only null is checked: a missing value is valid unless the attribute is required, and any
         * non-null application is accepted.
         */
        public boolean isValidChoice(Application app) {
            if( app == null ) {
                return !isRequired(); 
            }
            return true;
        }
        
    }

}
