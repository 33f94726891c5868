/*
 * Provides a Dasein attribute data type whose values are media types. The factory ignores its
 * parameters and always builds a plain MediaTypeAttribute. Its choices are a fixed list of six
 * types. Values are stored by enum constant name and read back from a name, a numeric code or a
 * MediaType. MediaGroupAttributeFactory uses this type for its "media type" constraint.
 */
package com.velsanor.cms.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.InvalidAttributeException;
import org.dasein.media.MediaType;
import org.dasein.util.Translator;

/**
 * <p>
 * Allows you to use Dasein Attributes to set or retrieve a {@link MediaType}.
 * </p>
 */
public class MediaTypeAttributeFactory extends DataTypeFactory<MediaType> {

    private static final long serialVersionUID = 3258413919721698361L;

    static public final String TYPE_NAME = "media type";

    public MediaTypeAttributeFactory() {

    }

    public Translator<String> getDisplayName() {
        return new Translator<String>(Locale.US, "media type");
    }

    @Override
    public String getDisplayValue(Object ob) {
        if (ob instanceof MediaType) {
            return ((MediaType) ob).getName();
        }
        return super.getDisplayValue(ob);
    }

    @Override
    public String getStringValue(Object ob) {
        if (ob instanceof MediaType) {
            // Uses name() rather than the display name, so the stored text matches what valueOf in
            // getValue expects.
            return ((MediaType) ob).name();
        }
        return super.getStringValue(ob);
    }

    @Override
    public DataType<MediaType> getType(boolean ml, boolean mv, boolean req, String... params) {
        return getType(null, null, ml, mv, req, params);
    }

    @Override
    public DataType<MediaType> getType(String grp, Number idx, boolean ml, boolean mv, boolean req, String... params) {
        // The params are not read, so every attribute of this type offers the same choices.
        return new MediaTypeAttribute(grp, idx, ml, mv, req);
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Data type for specifying a valid media type
     */
    static public class MediaTypeAttribute extends DataType<MediaType> {

        private static final long serialVersionUID = 3256443586311762480L;

        /**
         * Filled once by the static block and shared by all attributes. getChoices returns this
         * same collection instance to every caller.
         */
        private static final Collection<MediaType> types = new ArrayList<MediaType>();

        static {
            types.add(MediaType.APPLET);
            types.add(MediaType.AUDIO);
            types.add(MediaType.DOCUMENT);
            types.add(MediaType.FLASH);
            types.add(MediaType.IMAGE);
            types.add(MediaType.VIDEO);
        }

        public MediaTypeAttribute(String grp, Number idx, boolean ml, boolean mv, boolean req) {
            super(TYPE_NAME, grp, idx, ml, mv, req);
        }

        public Collection<MediaType> getChoices() {
            return types;
        }

        public DataTypeFactory<MediaType> getFactory() {
            return (DataTypeFactory<MediaType>)DataTypeFactory.getInstance(TYPE_NAME);
        }

        public InputType getInputType() {
            if (isMultiValued()) {
                return InputType.MULTI_SELECT;
            }
            return InputType.SELECT;
        }

        @Override
        public MediaType getValue(Object src) {
            if (src == null) {
                return null;
            }

            if (src instanceof MediaType) {
                return (MediaType) src;
            }

            if (src instanceof Number) {
                // Numbers are narrowed with intValue, so 4.7 is looked up as code 4.
                return MediaType.getInstance(((Number) src).intValue());
            }
            if (src instanceof String) {
                try {
                    // A numeric string is tried as a code first. Otherwise the text goes to
                    // valueOf unchanged, with no upper-casing, unlike the media group factory's
                    // parameter parsing.
                    int code = Integer.parseInt((String) src);

                    return MediaType.getInstance(code);
                } catch (NumberFormatException e) {
                    return MediaType.valueOf((String) src);
                }
            }
            throw new InvalidAttributeException("Invalid media type: " + src);
        }

        public boolean isValidChoice(MediaType mt) {
            // Any non-null type passes, even one outside the six listed choices. Null passes only
            // when the attribute is not required.
            return (mt != null || !isRequired());
        }
    }
}
