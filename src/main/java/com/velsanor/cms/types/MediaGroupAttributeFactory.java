/*
 * Provides a Dasein attribute data type whose values are media groups, optionally limited to one
 * media type. The factory turns its parameter strings into a MediaGroupAttribute, reading the
 * first parameter as a media type code or name. The attribute loads its choices from MediaFactory
 * and sorts them by name. It converts stored ids back into groups and checks candidates against
 * its media type. The constraint list declares a "media type" field, so a caller can choose the
 * type before listing groups.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * <p>Allows you to use Dasein Attributes to set or retrieve a {@link MediaGroup}.</p>
 * <p>This attribute requires/allows you to specify another field containing the type of media that you expect (typically <code>media type</code>).
 * This allows you to avoid selecting invalid media groups before you have the correct media type.</p>  
 */
public class MediaGroupAttributeFactory extends DataTypeFactory<MediaGroup> {
    
    private static final long serialVersionUID = 3257009834783094840L;
    
    static public final String TYPE_NAME = "media group";
    
    /**
     * Built on the first getConstraints call and reused after that.
     */
    private Collection<Constraint> constraints = null;

    public Collection<Constraint> getConstraints() {
        if( constraints == null ) {
            ArrayList<Constraint> tmp = new ArrayList<DataTypeFactory.Constraint>();

            // The constraint's type comes from whatever factory is registered under "media type",
            // so that factory must be registered before this runs.
            tmp.add(new Constraint("media type", DataTypeFactory.getInstance("media type").getType(false, false, false)));
            constraints = tmp;
        }
        return constraints;
    }

    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "media group");
    }

    @Override
    public String getDisplayValue(Object ob) {
        if( ob instanceof MediaGroup ) { 
            return ((MediaGroup)ob).getName();
        }
        return super.getDisplayValue(ob);
    }
    
    @Override
    public String getStringValue(Object ob) {
        if( ob instanceof MediaGroup ) { 
            // Stores the numeric group id as text, which getValue turns back into a group through
            // Long.valueOf.
            return String.valueOf(((MediaGroup)ob).getMediaGroupId());
        }
        return super.getStringValue(ob);
    }
    
    @Override
    public DataType<MediaGroup> getType(boolean ml, boolean mv, boolean req, String... params) {
        return getType(null, null, ml, mv, req, params);
    }
    
    @Override
    public DataType<MediaGroup> getType(String grp, Number idx, boolean ml, boolean mv, boolean req, String... params) {
        // With no parameters the attribute has no media type, so getChoices lists every group and
        // isValidChoice accepts any group.
        if( params == null || params.length < 1 ) {
            return new MediaGroupAttribute(grp, idx, ml, mv, req);
        }
        MediaType mt;
        
        try {
            // A numeric first parameter is taken as a media type code, so "3" gives
            // MediaType.getInstance(3). Otherwise the parameter is upper-cased and looked up by
            // name, so "image" becomes valueOf("IMAGE"). Parameters after the first are ignored.
            int code = Integer.parseInt(params[0]);
            
            mt = MediaType.getInstance(code);
        }
        catch( NumberFormatException e ) {
            mt = MediaType.valueOf(params[0].toUpperCase());
        }
        return new MediaGroupAttribute(grp, idx, ml, mv, req, mt);
    }
    
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
    
    static public class MediaGroupAttribute extends DataType<MediaGroup> {
        private static final long serialVersionUID = 3256726177829173046L;
        
        /**
         * Null means the groups are not filtered by media type.
         */
        private MediaType mediaType = null;
        
        public MediaGroupAttribute(String grp, Number idx, boolean ml, boolean mv, boolean req) {
            super(TYPE_NAME, grp, idx, ml, mv, req);
        }
        
        public MediaGroupAttribute(String grp, Number idx, boolean ml, boolean mv, boolean req, MediaType mt) {
            // The type's name is passed to the superclass as the attribute's parameter, so a null
            // mt throws NullPointerException here.
            super(TYPE_NAME, grp, idx, ml, mv, req, mt.getName());
            mediaType = mt;
        }
        
        /**
         * Queries MediaFactory on every call and returns a new list. A PersistenceException is
         * rethrown as the unchecked InvalidAttributeException.
         */
        public Collection<MediaGroup> getChoices() {
            ArrayList<MediaGroup> toSort = new ArrayList<MediaGroup>();

            try {
                if( mediaType == null ) {
                    toSort.addAll(MediaFactory.getInstance().getMediaGroups());
                } else {
                    toSort.addAll(MediaFactory.getInstance().getMediaGroups(mediaType));
                }
            }
            catch( PersistenceException e ) {
               throw new InvalidAttributeException(e.getMessage());
            }
            // Sorts with case-sensitive String.compareTo, so "Zeta" comes before "alpha".
            Collections.sort(toSort, new Comparator<MediaGroup>() {
                public int compare(MediaGroup mediaGroup, MediaGroup mediaGroup1){
                    return (mediaGroup.getName().compareTo(mediaGroup1.getName()));
                }
            });            
            return toSort;
        }

        public DataTypeFactory<MediaGroup> getFactory() {
            // Returns the factory registered under the type name rather than the enclosing
            // instance.
            return (DataTypeFactory<MediaGroup>)DataTypeFactory.getInstance(TYPE_NAME);
        }

        public InputType getInputType() {
            if( isMultiValued() ) { 
                return InputType.MULTI_SELECT;
            }
            return InputType.SELECT;
        }
        
        public MediaType getMediaType() {
            return mediaType;
        }

        @Override
        public MediaGroup getValue(Object src) {
            if( src == null ) {
                return null;
            }
            if( src instanceof MediaGroup ) {
                return (MediaGroup)src;
            }
            // Strings are expected to be numeric ids, the form getStringValue writes. A
            // non-numeric string makes Long.valueOf throw NumberFormatException, which is not
            // caught here.
            if( src instanceof String ) {
                src = Long.valueOf((String)src);
            }
            if( src instanceof Number ) {
                try {
                    return MediaFactory.getInstance().getMediaGroup(((Number)src).longValue());
                }
                catch( PersistenceException e ) {
                    throw new InvalidAttributeException(e.getMessage());
                }
            }
            // Reached for any source that is not null, a MediaGroup, a String or a Number.
            throw new InvalidAttributeException("Invalid media group: " + src);
        }

        /**
         * Does not check that the group appears in getChoices, only that its media type equals the
         * attribute's type when one is set.
         */
        public boolean isValidChoice(MediaGroup mg) {
            if( mg == null ) {
                return !isRequired();
            }  
            if (mediaType == null)
                return true;
            
            return(mg.getMediaType().equals(mediaType));
        }
    }
}
