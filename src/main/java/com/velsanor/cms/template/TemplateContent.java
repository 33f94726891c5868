package com.velsanor.cms.template;

import com.velsanor.cms.Simplicis;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.dasein.util.CachedItem;

/**
 * Holds the source content of a single template version.
 */
public class TemplateContent implements CachedItem, Serializable {
	static private final long serialVersionUID = 4745719031278397125L;

	static public final String CONTENT = "content";
    static public final String VERSION_ID = "versionId";

    private String content = null;
    private Number versionId = null;

    @Override
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Comparing class names rather than Class objects lets equal instances from different
        // class loaders match.
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        TemplateContent other = (TemplateContent)ob;

        // Equality rests on the version id alone. The content text is ignored.
        return (versionId.longValue() == other.versionId.longValue());
    }

    /**
     * Returns the contents of the template.
     * @return the contents of the template
     */
    public String getContent() {
        return content;
    }

    /**
     * The ID of the version for which this is the content.
     * @return the version ID of this content
     */
    public long getVersionId() {
        return versionId.longValue();
    }

    private transient int hashCode = -1;
    @Override
    public int hashCode() {
        // -1 marks "not yet computed". A real hash of -1 is simply recomputed each call.
        if( hashCode == -1 ) {
            hashCode = new Long(versionId.longValue()).hashCode();
        }
        return hashCode;
    }

    private transient long nextSync = -1L;
    public void invalidate() {
        // After invalidation the entry stays valid for 3 more seconds.
        nextSync = (System.currentTimeMillis() + 3000L);
    }
    public boolean isValidForCache() {
        if( nextSync == -1L ) {
            // On the first check, validity runs until the next database refresh.
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        hashCode = -1;
        nextSync = -1L;
    }
}
