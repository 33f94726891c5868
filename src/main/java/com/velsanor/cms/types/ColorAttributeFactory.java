/*
 * Makes theme palette colors usable as string attribute values under the type name "color". Values
 * are plain color keys that display as themselves. The attribute gathers its choices on each call
 * by walking every application, that application's themes, and the palettes of its active themes.
 * isValidChoice compares a value against that freshly gathered list, so each call repeats the
 * whole walk through ApplicationFactory and ThemeFactory.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * A property data type for using a theme palette color as a property value
 */
public class ColorAttributeFactory extends DataTypeFactory<String> {
    static public final String TYPE_NAME = "color";

    public ColorAttributeFactory() { }

    public Collection<Constraint> getConstraints() {
        return new ArrayList<Constraint>();
    }

    @Override
    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "color");
    }

    @Override
    public String getDisplayValue(Object ob) {
        if( ob instanceof String ) {
            return (String)ob;
        }
        return super.getDisplayValue(ob);
    }

    @Override
    public String getStringValue(Object ob) {
        // Color keys need no conversion beyond what the base class does.
        return super.getStringValue(ob);
    }

    @Override
    public DataType<String> getType(boolean multi, boolean ml, boolean req, String... args) {
        return getType(null, null, multi, ml, req, args);
    }

    @Override
    public DataType<String> getType(String grp, Number idx, boolean multi, boolean ml, boolean req, String... args) {
        return new ColorAttribute(grp, idx, multi, ml, req);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    static public class ColorAttribute extends DataType<String> {

        public ColorAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req) {
            super(TYPE_NAME, grp, idx, multi, ml, req, new String[0]);
        }
        
        /**
         * Keys keep the order in which they are first seen, and a key shared by several themes
         * appears once; this check is case-sensitive.
         */
        public Collection<String> getChoices() {
            ArrayList<String> colors = new ArrayList<String>();
            
            // collect the distinct palette colors of every active theme in every application
            for( Application app : ApplicationFactory.getInstance().getApplications() ) {
                // The try sits inside the application loop, so a persistence failure for one
                // application drops only that application's themes; the others are still
                // collected.
                try {
                    for( Theme theme : ThemeFactory.getInstance().getThemes(app) ) {
                        // Inactive themes add nothing, so a color found only in inactive themes is
                        // not a choice.
                        if( theme.isActive() ) {
                            for( String color : theme.getColorPalette().keySet() ) {
                                if( !colors.contains(color) ) {
                                    colors.add(color);
                                }
                            }
                        }
                    }
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                }
            }
            return colors;
        }
        
        public DataTypeFactory<String> getFactory() {
            return (DataTypeFactory<String>)DataTypeFactory.getInstance(TYPE_NAME);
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
         * Strings pass through without being checked against the palettes, which is left to
         * isValidChoice; any other non-null type throws.
         */
        public String getValue(Object val) {
            if( val == null ) {
                return null;
            }
            else if( val instanceof String ) {
                return (String)val;
            }
            throw new InvalidAttributeException("Invalid application: " + val);
        }

        public boolean isValidChoice(String color) {
            if( color == null ) {
                return !isRequired(); 
            }
            // Matching ignores case, so "Primary" is accepted when a palette holds "primary".
            for( String c : getChoices() ) {
                if( c.equalsIgnoreCase(color) ) {
                    return true;
                }
            }
            return false;
        }
        
    }

}
