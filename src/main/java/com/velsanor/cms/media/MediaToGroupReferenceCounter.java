/*
 * Reports a media group's assets as its references: both the count and the list come from
 * MediaFactory, limited to active assets when activeOnly is set.
 */
package com.velsanor.cms.media;

import com.velsanor.cms.reference.ReferenceCounter;

import java.util.Collection;

import org.dasein.persist.PersistenceException;

public class MediaToGroupReferenceCounter implements ReferenceCounter<MediaGroup> {
    public Class<MediaGroup> getReferenceClass() {
        return MediaGroup.class;
    }

    public int getReferenceCount(MediaGroup group, boolean activeOnly) throws PersistenceException {
        return MediaFactory.getInstance().getMediaAssetCount(group, activeOnly);
    }

    public Collection getReferencesTo(MediaGroup group, boolean activeOnly) throws PersistenceException {
        return MediaFactory.getInstance().getMediaAssets(group, activeOnly);
    }
}
