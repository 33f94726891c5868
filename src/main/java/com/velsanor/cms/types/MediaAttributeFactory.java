/*
 * Makes media assets usable as attribute values under the type name "media", optionally limited by
 * a media type, a media group, or both. The factory parses those limits from string type
 * arguments. Each MediaAttribute writes them back into its own arguments in the same layout: first
 * the media type code or "null", then the group id. Choices are read through MediaFactory and
 * sorted by name, validation checks a chosen asset against the same limits, and toString gives a
 * short label for them. Stored values are content ids.
 */
package com.velsanor.cms.types;

import com.velsanor.cms.media.Media;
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
 * A property data type for using Media as a property value
 */
public class MediaAttributeFactory extends DataTypeFactory<Media> {
	private static final long serialVersionUID = 3258416135924822835L;
	static public final String TYPE_NAME = "media";

	/**
	 * Built on the first getConstraints call and cached for the life of the factory.
	 */
	private Collection<Constraint> constraints = null;
	
	public MediaAttributeFactory() { }

	public Collection<Constraint> getConstraints() {
	    if( constraints == null ) {
	        ArrayList<Constraint> tmp = new ArrayList<Constraint>();
	        
	        // Two constraints, media type and media group, in the same order as the type arguments
	        // that getType reads.
	        tmp.add(new Constraint("media type", DataTypeFactory.getInstance("media type").getType(false, false, false), false));
	        tmp.add(new Constraint("media group", DataTypeFactory.getInstance("media group").getType(false, false, false)));
	        constraints = tmp;
	    }
	    return constraints;
	}
	
    @Override
    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "media");
    }
	
    @Override
    public String getDisplayValue(Object ob) {
        if( ob instanceof Media ) {
            Media media = (Media)ob;
            
            // An asset named Logo with content id 8 shows as "Logo (8)", while getStringValue
            // stores just "8".
            return (media.getName() + " (" + media.getContentId() + ")");
        }
        return super.getDisplayValue(ob);
    }

    @Override
    public String getStringValue(Object ob) {
        if( ob instanceof Media ) {
            return String.valueOf(((Media)ob).getContentId());
        }
        return super.getStringValue(ob);
    }
    
	public DataType<Media> getType(boolean multi, boolean ml, boolean req, String... typeArgs) {
		return getType(null, null, multi, ml, req, typeArgs);
	}

	public DataType<Media> getType(String grp, Number idx, boolean multi, boolean ml, boolean req, String... typeArgs) {
	    // With no arguments the attribute accepts any media.
	    if( typeArgs == null || typeArgs.length < 1 ) {
    		return new MediaAttribute(grp, idx, multi, ml, req);
	    }
		MediaType mt;
		
		// Empty and the literal "null" both mean no type, which is how a group-only attribute
		// writes its first argument.
		if( typeArgs[0] == null || typeArgs[0].length() == 0 || typeArgs[0].equals("null") ) {
		    mt = null;
		}
		else {
		    try {
		        // The first argument is read as a numeric type code; if it does not parse as an
		        // int, it is taken as a MediaType name instead.
		        mt = MediaType.getInstance(Integer.parseInt(typeArgs[0]));
		    }
		    catch( NumberFormatException e ) {
		        mt = MediaType.valueOf(typeArgs[0]);
		    }
		}
		
		final Number mg;
		if (typeArgs.length > 1) {
			// The second argument is the group id, with empty or "null" meaning no group; leaving
			// out the second argument gives the same result.
			mg = (typeArgs[1] == null || typeArgs[1].length() <= 0 || typeArgs[1].equals("null") ? null : Long.valueOf(typeArgs[1]));
		} // Otherwise its null
		else {
			mg = null;
		}

		// Picks one of four constructors. For {"null","7"}, mt is null and mg is 7, giving a
		// group-only attribute whose own arguments are again {"null","7"}.
		if( mt == null && mg == null ) {
			return new MediaAttribute(grp, idx, multi, ml, req);
		}
		else if( mg == null ) {
	        return new MediaAttribute(grp, idx, multi, ml, req, mt);
		}
		else if( mt == null ) {
			return new MediaAttribute(grp, idx, multi, ml, req, mg);
		}
		else {
			return new MediaAttribute(grp, idx, multi, ml, req, mt, mg);
		}
	}

	public String getTypeName() {
		return TYPE_NAME;
	}
	
	static public class MediaAttribute extends DataType<Media> {
	    private static final long serialVersionUID = 4051330028627374134L;

	    private Number mediaGroup = null;
		private MediaType mediaType = null;
		
        private MediaAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req) {
            super(MediaAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[0]);
        }

        private MediaAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req, MediaType type) {
            super(MediaAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[] { String.valueOf(type.getCode()) });
            mediaType = type;
        }

        private MediaAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req, Number group) {
            // Putting "null" first keeps the group id in second place, so getType reads it back as
            // no type plus that group.
            super(MediaAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[] { "null", group.toString() });
            mediaGroup = group;
        }

        private MediaAttribute(String grp, Number idx, boolean multi, boolean ml, boolean req, MediaType type, Number group) {
            super(MediaAttributeFactory.TYPE_NAME, grp, idx, multi, ml, req, new String[] { String.valueOf(type.getCode()), group.toString() });
            mediaType = type;
            mediaGroup = group;
        }

        /**
         * A set group wins: its assets are the choices even when a media type is also set.
         * Otherwise choices come from the media type, or, with neither set, from every group.
         */
        public Collection<Media> getChoices() {
            ArrayList<Media> toSort = new ArrayList<Media>();
            try {
                MediaGroup mg = getMediaGroup();
                
                if( mg != null ) {
                    toSort.addAll(MediaFactory.getInstance().getMediaAssets(mg));
                }
                else if( mediaType != null ) {
                    toSort.addAll(MediaFactory.getInstance().getMediaAssets(mediaType));
                }
                else {
                    for( MediaGroup group : MediaFactory.getInstance().getMediaGroups() ) {
                        toSort.addAll(MediaFactory.getInstance().getMediaAssets(group));
                    }
                }
            }
            catch( PersistenceException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
            // Orders by name, then by content id for equal names, so two assets named Logo with
            // ids 9 and 4 appear as 4, then 9.
            Collections.sort(toSort, new Comparator<Media>() {
                public int compare(Media media, Media media1) {
                    int x = media.getName().compareTo(media1.getName());
                    
                    if( x == 0 ) {
                        return new Long(media.getContentId()).compareTo(media1.getContentId());
                    }
                    else {
                        return x;
                    }
                }    
            });
            
            return toSort;
        }
        
        public DataTypeFactory<Media> getFactory() {
            return (DataTypeFactory<Media>)DataTypeFactory.getInstance(MediaAttributeFactory.TYPE_NAME);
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
         * Only the id is kept; the group is loaded on each call, and the method returns null when
         * no group is set.
         */
        public MediaGroup getMediaGroup() throws PersistenceException {
            if( mediaGroup == null ) {
                return null;
            }
            return MediaFactory.getInstance().getMediaGroup(mediaGroup.longValue());
        }
        
        public MediaType getMediaType() {
            return mediaType;
        }
        
        /**
         * Accepts a Media as is, or its content id as a Long or String, with "" meaning no value.
         * Other types, including Integer, throw InvalidAttributeException, and a non-numeric
         * string throws NumberFormatException from parseLong.
         */
        public Media getValue(Object val) {
            if( val == null ) {
                return null;
            }
            if( val instanceof Media ) {
                return (Media)val;
            }
            Long id;
            
            if( val instanceof Long ) {
                id = (Long)val;
            }
            else if( val instanceof String ) {
            	if (val.equals("")) {
            		return null;
            	}
                id = Long.parseLong((String)val);
            }
            else {
                throw new InvalidAttributeException("Not number: " + val);
            }
            try {
                return MediaFactory.getInstance().getMedia(id.longValue());
            }
            catch( PersistenceException e ) {
                throw new InvalidAttributeException(e.getMessage());
            }
        }

        /**
         * A null asset is valid only when the attribute is optional. Otherwise the asset must
         * match the media type if one is set and belong to the group if one is set; an attribute
         * with no limits accepts any asset.
         */
        public boolean isValidChoice(Media asset) {
            if( asset == null ) {
                return !isRequired(); 
            }
            if( mediaType != null ) {
                if( !asset.getMediaType().equals(mediaType) ) {
                    return false;
                }
            }
            if( mediaGroup != null ) {
                try {
                    if( asset.getMediaGroup().getMediaGroupId() == mediaGroup.longValue() ) {
                        return true;
                    }
                    else {
                        return false;
                    }
                } catch (PersistenceException e) {
                    throw new InvalidAttributeException(e.getMessage());
                }
            }
            else {
                return true;
            }
        }
        
        @Override
        public String toString() {
        	// Without a media type the label is "Any Media", even when a group is set.
        	if (mediaType == null) {
        		return "Any Media";
        	}
        	else if (mediaGroup == null) {
        		// Keeps only the first letter of the type's name as it is and lower-cases the
        		// rest, so a type printing as XYZ reads "Any Xyz".
        		return "Any " + mediaType.toString().charAt(0) + mediaType.toString().substring(1).toLowerCase();
        	}
        	else {
        		String gr = null;
        		try {
        			MediaGroup g = getMediaGroup();
        			if (g != null) {
        				gr = g.getName();
        			}
        		}
        		catch (PersistenceException e) {
        			// A failed group lookup shows dashes in the label in place of the group name.
        			gr = "------";
        			e.printStackTrace();
        		}
        		// Type XYZ with a group named Logos gives "Xyz from Logos"; a group that loads as
        		// null leaves off the " from" part.
        		return (mediaType.toString().charAt(0) + mediaType.toString().substring(1).toLowerCase()) + (gr != null ? " from " + gr : "");
        	}
        }
        
	}
}
