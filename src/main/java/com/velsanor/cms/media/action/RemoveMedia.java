/*
 * Deletes either a whole media asset or one of its versions, depending on which ids the form
 * supplies. validateAll rejects a form that has neither contentId nor versionId. getAsset picks
 * the object to authorize and act on, and execute chooses the removal call based on whether
 * versionId is present.
 */
package com.velsanor.cms.media.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveMedia extends GenericAction {

	public RemoveMedia() {
		super("contentId", Media.class);
	}
	
	public Action getAction(CMS cms) {
		return Action.DELETE;
	}
	
	/**
	 * contentId takes precedence. versionId is consulted only when contentId is absent, and
	 * validateAll guarantees that in that case versionId is set.
	 */
	private Media getAsset(Map<String, Object> state) {
		Number id = (Number)state.get("contentId");
		
		if( id == null) {	
			try { 
				id = (Number)state.get("versionId");
				return MediaFactory.getInstance().getMediaByVersion(id.longValue()); 
				
			}
			catch( PersistenceException e ) { e.printStackTrace(); return null; }
		} else {
			try { return MediaFactory.getInstance().getMedia(id.longValue()); }
			catch( PersistenceException e ) { e.printStackTrace(); return null; }
			
		}
	}
	
	public Resource getResource(CMS cms) {
		return getAsset(cms.getUserForm().getData());
	}

	public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		Transaction xaction = Transaction.getInstance();
		
		try {
			// The branch is chosen from versionId alone. When both ids are sent, getAsset has
			// loaded by contentId, so the version removed is the one that lookup returns and not
			// the submitted versionId.
			Number id = (Number)cms.getUserForm().getData().get("versionId");
			Media media = getAsset(cms.getUserForm().getData());
			
			if(id == null)
				MediaFactory.getInstance().removeMedia(xaction, cms.getVisitor().getPrincipal(), media.getContentId());
			else
				MediaFactory.getInstance().removeVersion(xaction, cms.getVisitor().getPrincipal(), media.getVersionId());
			xaction.commit();
		}
		finally {
			xaction.rollback();
		}
	}
	
	@Override
	public void validateAll(CMS cms) throws ValidationException {
		Map<String, Object> state = cms.getUserForm().getData();
		Number vid = (Number) state.get("versionId"); 
		Number cid = (Number) state.get("contentId"); 
		if(vid == null && cid == null) {
			ValidationException e = new ValidationException();
			e.addFormError("--form--", "You must specify either a version ID or media ID for deletion.");
			throw e;
		}
	}
}
