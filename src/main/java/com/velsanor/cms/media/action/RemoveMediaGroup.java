/*
 * Deletes a media group, but only when the group exists and holds no media assets. validateAll
 * enforces both conditions before execute runs. execute loads the group outside the transaction,
 * then removes it inside the transaction on behalf of the visitor.
 */
package com.velsanor.cms.media.action;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class RemoveMediaGroup extends GenericAction {
		
	public RemoveMediaGroup() {
		super("mediaGroupId", MediaGroup.class);
	}
	
	@Override
	public Action getAction(CMS cms) {
		return Action.DELETE;
	}

	@Override
	public Resource getResource(CMS cms) {
		// This casts to Long, whereas execute and validateAll read the same field through Number
		// from getFormData. A non-Long value would fail here with a ClassCastException.
		Long mgid = (Long) cms.getUserForm().getData().get("mediaGroupId");
		try {
			return MediaFactory.getInstance().getMediaGroup(mgid.longValue());
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		Number id = (Number)cms.getFormData().get("mediaGroupId");
		// The group is loaded before the transaction is opened, so a lookup failure throws without
		// touching any transaction.
		MediaGroup mg = MediaFactory.getInstance().getMediaGroup(id.longValue());
		Transaction xaction = Transaction.getInstance();
		
		try {
			mg.remove(xaction, cms.getVisitor().getPrincipal());
			xaction.commit();
		}
		finally {
			xaction.rollback();
		}
	}
	
	@Override
	public void validateAll(CMS cms) throws ValidationException {
		// Errors are collected into one exception and thrown together. For example, an existing
		// group holding three assets yields a single error on the mediaGroupId field.
		ValidationException exception = new ValidationException();
		Number id = (Number)cms.getFormData().get("mediaGroupId");
	
		try {
			MediaGroup mg = MediaFactory.getInstance().getMediaGroup(id.longValue()); 
			if(mg == null) {
				exception.addFormError("mediaGroupId", "No such media group: " + id);
			} else if(mg.getMediaAssets().size() > 0) {
				exception.addFormError("mediaGroupId", "You cannot delete a media group with assets in it.");
			}
		}
		catch( PersistenceException e ) {
			// A lookup failure becomes a form-wide error instead of propagating, so the user sees
			// the persistence message.
			exception.addFormError("--form--", e.getMessage());
		}
		if( exception.hasErrors() ) {
			throw exception;
		}
	}
}
