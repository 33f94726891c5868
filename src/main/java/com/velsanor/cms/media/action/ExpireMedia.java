/*
 * Expires the most recent version of the media asset named by the form's contentId, inside a
 * single persistence transaction. The authorization hooks (getAction, getResource) and execute all
 * resolve the asset through getAsset, so the permission check and the expiry apply to the same
 * version object.
 */
package com.velsanor.cms.media.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ExpireMedia extends GenericAction {
	
	public ExpireMedia() {
		super("contentId", Media.class);
	}
	
	public Action getAction(CMS cms) {
		return Action.MODIFY;
	}

	private Media getAsset(Map<String, Object> state) {
		Number id = (Number) state.get("contentId");
		
		try {
			MediaFactory factory = MediaFactory.getInstance();
			Media media =  factory.getMedia(id.longValue());
			// The content record is loaded first, then reloaded by its last version's id, so the
			// object returned is that specific version rather than the record from the plain
			// content lookup.
			ManagedContent m = media.getLastVersion();
			
			return factory.getMediaByVersion(m.getVersionId());
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
		}
		// Reached only when a lookup throws PersistenceException; execute turns this null into its
		// own PersistenceException that names the contentId.
		return null;
	}
	
	public Resource getResource(CMS cms) {
		return getAsset(cms.getUserForm().getData());
	}
	
	public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		Transaction xaction = Transaction.getInstance();
		
		try {
			Media media = getAsset(cms.getUserForm().getData());
			
			if( media == null ) {
				throw new PersistenceException("Unable to load media for content id " + cms.getUserForm().getData().get("contentId"));
			}
			// The asset's current last-modified value is passed back in, so the expiry is tied to
			// the state just read.
			media.expire(xaction, cms.getVisitor().getPrincipal(), media.getLastModified());
			xaction.commit();
		}
		finally {
			// The finally block runs on every exit, including after a successful commit. If
			// anything before commit throws, the rollback discards the transaction's work.
			xaction.rollback();
		}
	}

}
