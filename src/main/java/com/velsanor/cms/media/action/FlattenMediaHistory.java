/*
 * Collapses the version history of the media asset named by contentId, inside one transaction.
 * Because flattening is authorized as a DELETE, the visitor needs delete rights on the asset
 * returned by getAsset.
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

public class FlattenMediaHistory extends GenericAction {

	public FlattenMediaHistory() {
		super("contentId", Media.class);
	}
	
	@Override
	public Action getAction(CMS cms) {
		return Action.DELETE;
	}
	
	private Media getAsset(Map<String, Object> state) {
		Number id = (Number)state.get("contentId");
		
		// A failed lookup is printed and reported as null, which leaves the resource to be checked
		// as null.
		try { return MediaFactory.getInstance().getMedia(id.longValue()); }
		catch( PersistenceException e ) { e.printStackTrace(); return null; }
	}
	
	@Override
	public Resource getResource(CMS cms) {
		return getAsset(cms.getUserForm().getData());
	}
	
	@Override
	public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		Transaction xaction = Transaction.getInstance();
		
		try {
			// This reads contentId directly rather than going through getAsset, so a lookup
			// failure here propagates as PersistenceException instead of becoming null.
			Media media = MediaFactory.getInstance().getMedia(((Number)cms.getUserForm().getData().get("contentId")).longValue());
			MediaFactory.getInstance().flatten(xaction, cms.getVisitor().getPrincipal(), media);
			xaction.commit();
		}
		finally {
			// Runs after commit as well as on failure, so an exception thrown by flatten leaves
			// none of its partial writes committed.
			xaction.rollback();
		}
	}
}
