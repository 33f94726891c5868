/*
 * Reports how many stylesheets use a theme, and which ones, by delegating to the shared
 * StylesheetFactory theme lookups. Only current stylesheet versions are counted, optionally just
 * the active ones.
 */
package com.velsanor.cms.style;

import com.velsanor.cms.reference.ReferenceCounter;

import java.util.Collection;

import org.dasein.persist.PersistenceException;

public class StylesheetThemeReferenceCounter implements ReferenceCounter<Theme> {

    public Class<Theme> getReferenceClass() {
        return Theme.class;
    }

    public int getReferenceCount(Theme theme, boolean activeOnly) throws PersistenceException {
        return StylesheetFactory.getInstance().getStylesheetCount(theme, activeOnly);
    }

    public Collection getReferencesTo(Theme theme, boolean activeOnly) throws PersistenceException {
        return StylesheetFactory.getInstance().getStylesheets(theme, activeOnly);
    }    
}
