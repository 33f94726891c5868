/*
 * Loads, creates and removes form field labels through dasein persistence, and caches which label
 * id belongs to each form field. Small nested classes configure the JDBC create, delete and find
 * operations by target class and criteria. LabelDependency stores each label's three translated
 * texts alongside the row, keyed by the label id as a string. The singleton's constructor wires
 * these into one PersistentFactory.
 */
package com.velsanor.cms.form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.Creator;
import org.dasein.persist.jdbc.Deleter;
import org.dasein.persist.jdbc.Loader;
import org.dasein.util.Translator;

public class FormFactory {
    /**
     * Configured by target only; the PersistentFactory registers it as the create operation.
     */
    static public class CreateLabel extends Creator {
        public CreateLabel() {
            setTarget(Label.class);
        }
    }

    static public class DeleteLabel extends Deleter {
        public DeleteLabel() {
            setTarget(Label.class);
            // Deletes by label id alone.
            setCriteria(new String[] { Label.LABEL_ID });
        }
    }

    static public class FindLabels extends Loader {
        public FindLabels() {
            setTarget(Label.class);
        }
    }

    /**
     * Backs the singleton lookup registered under LABEL_ID.
     */
    static public class FindLabelByLabelId extends FindLabels {
        public FindLabelByLabelId() {
            setCriteria(new String[] { Label.LABEL_ID });
        }
    }

    static public class FindLabelsByForm extends FindLabels {
        public FindLabelsByForm() {
            setCriteria(new String[] { Label.FORM });
        }
    }

    /**
     * Used directly by getLabel(fid, field); the factory itself only registers the by-form search.
     */
    static public class FindLabelsByFormField extends FindLabels {
        public FindLabelsByFormField() {
            setCriteria(new String[] { Label.FORM, Label.FIELD });
        }
    }

    static public class LabelDependency implements PersistentFactory.DependencyManager<Label> {
        private PersistentFactory<Label> factory;

        public LabelDependency(PersistentFactory<Label> f) {
            factory = f;
        }

        /**
         * Saves the description, documentation and label translations in the caller's transaction,
         * all keyed by the label id string; the id must already be in the state map.
         */
        public void createDependencies(Transaction xaction, Map<String,Object> state) throws PersistenceException {
            Translator<String> t = (Translator<String>)state.get(Label.DESCRIPTION);
            Number id = (Number)state.get(Label.LABEL_ID);

            factory.saveTranslation(xaction, id.toString(), Label.DESCRIPTION, t);
            t = (Translator<String>)state.get(Label.DOCUMENTATION);
            factory.saveTranslation(xaction, id.toString(), Label.DOCUMENTATION, t);
            t = (Translator<String>)state.get(Label.LABEL);
            factory.saveTranslation(xaction, id.toString(), Label.LABEL, t);
        }

        public void loadDependencies(Map<String,Object> state) throws PersistenceException {
            Number id = (Number)state.get(Label.LABEL_ID);
            // Loading opens its own transaction; the rollback in finally covers the case where
            // loading throws before the commit.
            Transaction xaction = Transaction.getInstance();

            try {
                state.putAll(factory.loadTranslations(xaction, id.toString()));
                xaction.commit();
            }
            finally {
                xaction.rollback();
            }
        }

        public void removeDependencies(Transaction xaction, Map<String,Object> state) throws PersistenceException {
            Number id = (Number)state.get(Label.LABEL_ID);

            factory.removeTranslations(xaction, id.toString());
        }

        /**
         * Rewrites translations only when a description is supplied: all stored translations for
         * the id are removed, then the three in the state are saved again.
         */
        public void updateDependencies(Transaction xaction, Label lbl, Map<String,Object> state) throws PersistenceException {
            Translator<String> t = (Translator<String>)state.get(Label.DESCRIPTION);

            if( t != null ) {
                Number id = (Number)state.get(Label.LABEL_ID);

                factory.removeTranslations(xaction, id.toString());
                factory.saveTranslation(xaction, id.toString(), Label.DESCRIPTION, t);
                t = (Translator<String>)state.get(Label.DOCUMENTATION);
                factory.saveTranslation(xaction, id.toString(), Label.DOCUMENTATION, t);
                t = (Translator<String>)state.get(Label.LABEL);
                factory.saveTranslation(xaction, id.toString(), Label.LABEL, t);
            }
        }
    }

    /**
     * Eagerly created shared instance returned by getInstance.
     */
    static private FormFactory factory = new FormFactory();

    static public FormFactory getInstance() {
        return factory;
    }

    private PersistentFactory<Label> labels;
    /**
     * Maps form id to a map of field name to label id; filled by getLabel(fid, field), dropped per
     * form by removeLabels, and guarded by its own monitor.
     */
    private HashMap<Long,Map<String,Number>> labelMap;

    public FormFactory() {
        labels = new PersistentFactory(Label.class, new String[] { Label.LABEL_ID });
        labels.addSingleton(Label.LABEL_ID, FindLabelByLabelId.class);
        labels.addSearch(Label.FORM, FindLabelsByForm.class);
        labels.setDependency(new LabelDependency(labels));
        labels.setCreate(CreateLabel.class);
        labels.setRemove(DeleteLabel.class);
        labelMap = new HashMap<Long,Map<String,Number>>();
    }

    public Label createLabel(Transaction xaction, Map<String,Object> label) throws PersistenceException {
        Number id = (Number)label.get(Label.LABEL_ID);

        if( id == null ) {
            // With no id supplied, one is drawn from the sequencer named after the Label class
            // plus ".labelId" and written back into the caller's map.
            id = Sequencer.getInstance(Label.class.getName() + "." + Label.LABEL_ID).next();
            label.put(Label.LABEL_ID, id);
        }
        return labels.create(xaction, label);
    }

    public Label getLabel(long lid) throws PersistenceException {
        return labels.get(Label.LABEL_ID, lid);
    }

    /**
     * Returns the label for one field of a form, or null if none. A cached id is resolved through
     * the singleton lookup; otherwise the form-field search runs and the first result's id is
     * cached. Misses are not cached, so each lookup of an unlabeled field queries again.
     */
    public Label getLabel(long fid, String field) throws PersistenceException {
        Map<String,Number> map;
        Number lid = null;

        synchronized( labelMap ) {
            map = labelMap.get(fid);
            if( map != null ) {
                lid = map.get(field);
            }
            else {
                // An empty map is registered on the first lookup for a form, so later fields of
                // that form share it.
                map = new HashMap<String,Number>();
                labelMap.put(fid, map);
            }
        }
        if( lid != null ) {
            return getLabel(lid.longValue());
        }
        Map<String,Object> criteria = new HashMap<String,Object>();

        criteria.put(Label.FORM, fid);
        criteria.put(Label.FIELD, field);

        Iterator<Label> it = labels.find(FindLabelsByFormField.class, criteria).iterator();

        if( it.hasNext() ) {
            Label lbl = it.next();

            synchronized( labelMap ) {
                // map is the same object stored in labelMap, so this put updates the cache; it
                // holds the lock because other threads use the same inner map.
                map.put(field, lbl.getLabelId());
            }
            return lbl;
        }
        return null;
    }

    public Collection<Label> getLabels(long fid) throws PersistenceException {
        return labels.find(Label.FORM, fid);
    }

    /**
     * Each label of the form is removed in the given transaction, then the form's cache entry is
     * dropped.
     */
    public void removeLabels(Transaction xaction, long fid) throws PersistenceException {
        for( Label lbl : getLabels(fid) ) {
            labels.remove(xaction, lbl);
        }
        synchronized( labelMap ) {
            labelMap.remove(fid);
        }
    }
}
