/*
 * Gives one form's field help texts and field labels in a fixed locale, reading labels through the
 * shared FormFactory, which caches label ids per form and field. The form id is the page id of the
 * form's page.
 */
package com.velsanor.cms.form;

import com.velsanor.cms.Page;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

public class FormHelp {
    public static FormHelp getInstance(Page p, Locale loc) throws PersistenceException {
        return new FormHelp(p.getPageId(), loc);
    }

    public static FormHelp getInstance(Number pid, Locale loc) throws PersistenceException {
        return new FormHelp(pid.longValue(), loc);
    }

    private long formId;
    private Locale locale;

    private FormHelp(long pid, Locale loc) {
        formId = pid;
        locale = loc;
    }

    /**
     * Returns the documentation text for the field in this locale, null when the field has no
     * label, and the field name itself on a persistence error.
     */
    public String getHelp(String field) {
        try {
            Label label = FormFactory.getInstance().getLabel(formId, field);

            if( label == null ) {
                return null;
            }
            return label.getDocumentation().getTranslation(locale).getString();
        }
        catch( PersistenceException e ) {
            return field;
        }
    }

    /**
     * Maps each field of the form to its documentation text; on a persistence error the entries
     * gathered so far are returned.
     */
    public Map<String,String> getKeywords() {
        Map<String,String> help = new HashMap<String,String>();

        try {
            for( Label label : FormFactory.getInstance().getLabels(formId) ) {
                Translator<String> doc  = label.getDocumentation();
                help.put(label.getField(), doc.getTranslation(locale).getString());
            }
            return help;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return help;
        }
    }

    /**
     * Like getHelp, but returns the label text, and null on a persistence error.
     */
    public String getLabel(String field) {
        try {
            Label label = FormFactory.getInstance().getLabel(formId, field);

            if( label == null ) {
                return null;
            }
            return label.getLabel().getTranslation(locale).getString();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each field to its label text; errors yield the partial map without logging.
     */
    public Map<String,String> getLabels() {
        Map<String,String> help = new HashMap<String,String>();

        try {
            for( Label label : FormFactory.getInstance().getLabels(formId) ) {
                Translator<String> doc  = label.getLabel();
                help.put(label.getField(), doc.getTranslation(locale).getString());
            }
            return help;
        }
        catch( PersistenceException e ) {
            return help;
        }
    }

    public long getFormId() {
        return formId;
    }

    /**
     * Depends only on the form id, so help objects for different locales of one form share a hash.
     */
    public int hashCode() {
        return new Long(formId).hashCode();
    }
}
