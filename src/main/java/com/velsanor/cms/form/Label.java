/*
 * Persistent label for one field of a form, holding translated description, documentation and
 * label texts, the form's page id and its own id. Equality and hashing use the label id, ordering
 * uses form id then field name, and cache validity comes from the Simplicis database refresh time.
 */
package com.velsanor.cms.form;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CachedItem;
import org.dasein.util.Translator;

public class Label implements CachedItem, Comparable<Label> {
    static public final String DESCRIPTION = "description";
    static public final String DOCUMENTATION = "documentation";
    static public final String FIELD = "field";
    static public final String FORM = "form";
    static public final String LABEL = "label";
    /**
     * These keys name the fields in the state maps used by FormFactory and its persistence
     * classes.
     */
    static public final String LABEL_ID = "labelId";

    private Translator<String> description;
    private Translator<String> documentation;
    private String field;
    /**
     * Deadline for cache validity, -1 until first checked.
     */
    private transient long nextSync = -1L;
    private Number form;
    private Number labelId;
    private Translator<String> label;

    public Label() {
        description = null;
        documentation = null;
        field = null;
        form = null;
        label = null;
        labelId = null;
    }

    /**
     * Orders by form id, then by field name within the same form; both must be set on each label.
     */
    public int compareTo(Label lbl) {
        if( form.longValue() == lbl.form.longValue() ) {
            return field.compareTo(lbl.field);
        }
        else {
            Long myid = new Long(form.longValue());
            Long yourid = new Long(lbl.form.longValue());

            return myid.compareTo(yourid);
        }
    }

    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        // Classes are compared by name, so a subclass instance never equals a Label.
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        Label other = (Label)ob;

        return (labelId.longValue() == other.labelId.longValue());
    }

    public Translator<String> getDescription() {
        return description;
    }

    public Translator<String> getDocumentation() {
        return documentation;
    }

    public String getField() {
        return field;
    }

    public Page getForm() throws PersistenceException {
        return PageFactory.getInstance().getPage(form.longValue());
    }

    public Translator<String> getLabel() {
        return label;
    }

    public long getLabelId() {
        return labelId.longValue();
    }

    public int hashCode() {
        // Hashes as a Long whatever the Number type, so an Integer 7 and a Long 7 id hash alike,
        // matching equals, which compares long values.
        if( labelId instanceof Long ) {
            return labelId.hashCode();
        }
        else {
            return new Long(labelId.longValue()).hashCode();
        }
    }

    /**
     * The refresh time is fetched once, on the first call; the label stays valid for the cache
     * until then.
     */
    public boolean isValidForCache() {
        if( nextSync < 0L ) {
            nextSync = Simplicis.getInstance().getNextDatabaseRefresh();
        }
        return (System.currentTimeMillis() < nextSync);
    }

    public String toString() {
        // Form 12 with field "email" gives "12/email".
        return String.valueOf(form.longValue()) + "/" + field;
    }
}
