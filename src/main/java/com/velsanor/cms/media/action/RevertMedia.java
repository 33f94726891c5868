/*
 * Reverts a media asset to the version named by versionId, inside one transaction.
 */
package com.velsanor.cms.media.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RevertMedia extends GenericAction {

	public RevertMedia() {
		// The id field registered here is contentId, yet every lookup in this class reads
		// versionId.
		super("contentId", Media.class);
	}
	
	public Action getAction(CMS cms) {
		return Action.MODIFY;
	}
	
	/**
	 * The asset is resolved by version, so both the permission check and the revert target that
	 * exact version rather than the latest one.
	 */
	private Media getAsset(Map<String, Object> state) {
		Number id = (Number)state.get("versionId");
		try { return MediaFactory.getInstance().getMediaByVersion(id.longValue()); }
		catch( PersistenceException e ) { e.printStackTrace(); return null; }
	}
	
	public Resource getResource(CMS cms) {
		return getAsset(cms.getUserForm().getData());
	}

	public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		Transaction xaction = Transaction.getInstance();
		
		try {
			Media media = getAsset(cms.getUserForm().getData());
			// The selected version object is handed to the factory, which performs the revert
			// inside the same transaction.
			MediaFactory.getInstance().revert(xaction, cms.getVisitor().getPrincipal(), media);
			xaction.commit();
		}
		finally {
			// Runs after commit too, so a failed revert leaves no partial change committed.
			xaction.rollback();
		}
	}
}
