/*
 * Creates or updates a media asset from an uploaded form. validateAll runs first and does most of
 * the work: it rejects bad input and enriches the shared form-data map with derived values such as
 * mediaType, state, size, mimeType, extension, dimensions, keyName, permissions, metaData and
 * locale parts. execute then reads that same map to create new content or save a chosen version,
 * and applies permissions only if the visitor may grant them. getAction and getResource use the
 * presence of contentId to choose between creation against a media group and modification of an
 * existing asset.
 */
package com.velsanor.cms.media.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.client.action.ValidationException;
import com.velsanor.cms.content.ManagedContent.ContentState;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Action;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dasein.attributes.AttributeMap;
import org.dasein.media.Ingester;
import org.dasein.media.InvalidMediaTypeException;
import org.dasein.media.MimeType;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class SaveMedia extends GenericAction {
		
	public SaveMedia() {
		super("contentId", Media.class);
	}
	
	public Action getAction(CMS cms) {
		// A missing contentId means a new asset, so creation rights are required. Otherwise the
		// request edits an existing asset and needs modify rights.
		Long id = (Long)cms.getUserForm().getData().get("contentId");
		
		if( id == null ) {
			return Action.CREATE;
		}
		else {
			return Action.MODIFY;
		}
	}
	
	public Resource getResource(CMS cms) {
		Long id = (Long)cms.getUserForm().getData().get("contentId");
		
		try {
			if( id == null ) {
				// A new asset has no resource of its own yet, so the target media group is what
				// gets authorized.
				id = (Long)cms.getUserForm().getData().get("mediaGroup");
				return MediaFactory.getInstance().getMediaGroup(id.longValue());
			}
			return MediaFactory.getInstance().getMedia(id.longValue());
		}
		catch( PersistenceException e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws PersistenceException {
		Transaction xaction = Transaction.getInstance();
		
		try {
			Map<String, Object> state = cms.getUserForm().getData();
			Number id = (Number)state.get("contentId");
			Media asset;
			Number vnum = (Number)state.get("versionNumber");
			Map<Group,Role> perms = (Map<Group,Role>)state.get("permissions");
			long now = System.currentTimeMillis();
			// The same timestamp is written into the map that both create and save receive.
			state.put("created", now);
			
			if( id == null ) {
				MediaFactory mf = MediaFactory.getInstance();
				asset = mf.create(xaction, cms.getVisitor().getPrincipal(), state);
			}
			else {
				asset = MediaFactory.getInstance().getMedia(id.longValue());
				// Looks through the asset's versions for the requested number. If none matches,
				// the version number check below falls back to the pending version.
				if(vnum != null) {
					for(Media v : asset.getVersions()) {
						if(v.getVersionNumber() == vnum.intValue()) {
							asset = v;
							break;
						}
					}
					if(asset.getVersionNumber() != vnum.intValue()) {
						asset = (Media) asset.getPendingVersion();	
					}
				} else 
					asset = (Media) asset.getPendingVersion();
				// A Memento of the selected version is passed alongside the new form state.
				asset.save(xaction, cms.getVisitor().getPrincipal(), new Memento(asset), state);
			}
			// Permissions are applied only when validateAll put them in the map and the visitor
			// holds GRANT on the asset's media group. Otherwise any submitted roles are silently
			// skipped.
			if( perms != null && cms.getVisitor().authorize(Action.GRANT, asset.getMediaGroup()) ) {
				AccessControlFactory f = asset.getResourceApplication().getAccessControl();
				f.setRoles(asset, perms);
			}
			xaction.commit();
		}
		finally {
			xaction.rollback();
		}
	}

	@Override
	public Object validate(CMS cms, ActionField field, Object value) throws ValidationException {
		if( field.getName().equals("state") ) {
			// Converts the submitted state name to the enum. A name that matches no constant
			// throws IllegalArgumentException.
			return ContentState.valueOf((String)value);
		}
		else if( field.getName().equals("tags") ) {
			// Tags are trimmed, lowercased, de-duplicated and sorted, and each one is wrapped in
			// commas. For example, "Foo, bar ,foo" becomes ",bar,foo,", while blank input becomes
			// "".
			TreeSet<String> tokens = new TreeSet<String>();
			if(value == null) return "";
			String[] tags = ((String)value).split(",");
			// split never returns null. Only input made entirely of commas, such as ",,", yields
			// an empty array, and in that case the raw string is kept as the single tag.
			if( tags == null || tags.length < 1) {
				tags = new String[1];
				tags[0] = (String)value;
			}
			for( String tag : tags ) {
				tag = tag.trim().toLowerCase();
				if( tag.length() >= 1 ) {
					tokens.add(tag);
				}
			}
			if( tokens.size() < 1 ) {
				return "";
			}
			StringBuffer tmp = new StringBuffer();
			
			tmp.append(",");
			for( String token : tokens ) {
				tmp.append(token);
				tmp.append(",");
			}
			return tmp.toString();
		}
		return value;
	}
	
	@Override
	public void validateAll(CMS cms) throws ValidationException {
		// Most failures are accumulated here and thrown together at the end. Only a failed media
		// group lookup throws early, because later steps need the group.
		ValidationException exception = new ValidationException();
		Map<String, Object> state = cms.getUserForm().getData();
		Number id = (Number)state.get("contentId");
		String nom = (String)state.get("name");
		File file = (File)state.get("content");
		Locale loc = (Locale)state.get("language");
		boolean hasAsset = false;
		Media asset;
		Number applicationId = (Number)state.get("application");
		// An application id is required. Its approval setting decides below whether the state is
		// forced to pending.
		Application app = ApplicationFactory.getInstance().getApplication(applicationId.longValue());
		boolean approvals = app.isRequiringApprovals(Media.class);
		
		if(id != null) {
			try {
				asset = MediaFactory.getInstance().getMedia(id.longValue());
			} catch(PersistenceException e) {
				throw new ValidationException("name", e.getMessage());
			}
		}
		else asset = null;
		Number num = (Number)state.get("mediaGroup");
		MediaGroup group;

		try {
			group = MediaFactory.getInstance().getMediaGroup(num.longValue());
			// The group's media type is recorded for creation and is also used below for ingestion
			// and for the name uniqueness lookup.
			state.put("mediaType", group.getMediaType());
		}
		catch( PersistenceException e ) {
			group = null;
			exception.addFormError("mediaGroup", e.getMessage());
			throw exception;
		}

		// When approvals are required, the state is always forced to pending. Otherwise only new
		// assets without an explicit state get one derived from their dates. For example,
		// activation one hour ahead gives PENDING, expiration yesterday with no activation gives
		// EXPIRED, and no dates at all gives ACTIVE.
		if (approvals) {
			state.put("state", ContentState.PENDING);
		}
		else if( id == null && !state.containsKey("state") ) {
			Number exp = (Number)state.get("expiration");
			Number act = (Number)state.get("activation");
			
			if( exp == null && act == null ) {
				state.put("state", ContentState.ACTIVE);
			}
			else if( act != null && act.longValue() > System.currentTimeMillis() ) {
				state.put("state", ContentState.PENDING);
			}
			else if( exp != null && exp.longValue() <= System.currentTimeMillis() ) {
				state.put("state", ContentState.EXPIRED);
			}
			else {
				state.put("state", ContentState.ACTIVE);
			}
		}

		// Blank defaults are stored so that later saves never see null notes or descriptions.
		if(state.get("versionNotes") == null)
			state.put("versionNotes", "");
		if(state.get("description") == null)
			state.put("description", "");
		
		if( file != null ) {
			hasAsset = true;
			
			try {
				state.put("size", new Long(file.length()));
				
				// Ingestion uses the group's media type, and its ingester extracts the mime type,
				// dimensions and extension from the uploaded file.
				Ingester ingester = group.getMediaType().getIngester();
				
				if( ingester != null ) {
					FileInputStream in = new FileInputStream(file);
					try {
						ingester.setInput(in);
						ingester.ingest();
					}
					finally {
						in.close();
					}

					Map meta = ingester.getMetaData();
					
					state.put("mimeType", ingester.getMimeType());
					state.put("height", meta.get("height"));
					state.put("width", meta.get("width"));
					if(meta.get("extension") != null)
						state.put("extension", meta.get("extension"));
					else {
						// Falls back to the text after the last dot of the uploaded filename. For
						// example, "photo.large.jpg" gives "jpg", and a name with no dot gives a
						// null extension.
						String fname =(String) cms.getFormData().get("content-fname");
						String[] parts = fname.split("\\.");
						String ext = null;
						if(parts.length > 1) ext = parts[parts.length-1];
						state.put("extension", ext);
					}
				} else {
					// With no ingester for this media type, the file is stored as a generic binary
					// and its extension is taken from the filename.
					String fname =(String) cms.getFormData().get("content-fname");
					String[] parts = fname.split("\\.");
					String ext = null;
					if(parts.length > 1) ext = parts[parts.length-1];
					state.put("extension", ext);
					state.put("mimeType", new MimeType("application/octet-stream"));
				}
			}
			catch( IOException e ) {
				exception.addFormError("content", "Could not read media file.");
			}
			catch( InvalidMediaTypeException e ) {
				// Here the filename is read from the state map, while the other two fallbacks read
				// it from getFormData.
				String fname = (String) state.get("content-fname");
				String[] parts = fname.split("\\.");
				String ext = null;
				if(parts.length > 1) ext = parts[parts.length-1];
				state.put("extension", ext);
				// An unsupported type is reported only when height or width has not already been
				// placed in the state map.
				if(!state.containsKey("height"))
					exception.addFormError("content", "Unsupported media type.");
				else if(!state.containsKey("width"))
					exception.addFormError("content", "Unsupported media type.");
				state.put("mimeType", new MimeType("application/octet-stream"));
				
			}
		}
		else if (id == null) {
			exception.addFormError("content", "You must specify a file for your new media.");
		}
		if(hasAsset) {
			// Uploaded files without known dimensions get 0 rather than null, for example a binary
			// file stored with no ingester.
			if(!state.containsKey("height") || state.get("height") == null) {
				state.put("height", 0);
			}
			if(!state.containsKey("width") || state.get("width") == null) {
				state.put("width", 0);
			}
		}
		try {
			// A name already used within the same media type is rejected for new assets. When
			// editing, the match is rejected only if it belongs to different content, so an asset
			// may keep its own name.
			Media tmp = MediaFactory.getInstance().getMedia(group.getMediaType(), nom);
			if( tmp != null ) {
				if( id == null ) {
					exception.addFormError("name", "You must specify a unique name for this " + group.getMediaType() + " that is unique.");
				}
				else if( tmp.getContentId() != id.longValue() ) {
					exception.addFormError("name", "You must specify a unique name for this " + group.getMediaType() + " that is unique.");
				}
			}
		}
		catch( PersistenceException e ) {
			exception.addFormError("name", e.getMessage());
		}
		// The derived key name replaces the raw name in this local variable and is stored under
		// keyName.
		nom = MediaFactory.getInstance().getKeyName(nom);
		state.put("keyName", nom);
		try {
			Map<Group,Role> permissions = getPermissions(cms, Media.class, group, asset);
			
			if( permissions != null ) {
				state.put("permissions", permissions);
			}
		}
		catch( PersistenceException e ) {
			exception.addFormError("--form--", e.getMessage());
		}
			// These date checks run after any automatic state assignment above, so a derived state
			// has to agree with the dates as well. Activation later than expiration is always an
			// error.
			Number act = (Number)state.get("activation");
			Number exp = (Number)state.get("expiration");
			if( act != null && exp != null ) {
				if( act.longValue() > exp.longValue() ) {
					exception.addFormError("activation", "Activation time must pre-date expiration time.");
				}
			}
			if( act != null && act.longValue() > System.currentTimeMillis() ) {
				// An activation time in the future requires PENDING, and an expiration time in the
				// past requires EXPIRED.
				ContentState s = (ContentState)state.get("state");
				if( !s.equals(ContentState.PENDING) ) {
					exception.addFormError("state", "The state must be pending with an activation date in the future.");
				}
			}
			if( exp != null && exp.longValue() < System.currentTimeMillis() ) {
				ContentState s = (ContentState)state.get("state");
				if( !s.equals(ContentState.EXPIRED) ) {
					exception.addFormError("state", "The state must be expired with an expiration date in the past.");
				}
			}
		
		// When editing, the asset's existing metadata is merged, and a missing mediaGroup field
		// falls back to the asset's current group.
		Number mgid = (Number)state.get("mediaGroup");
		//Holds the metadata attribute map of the media asset being edited. Null if
		//	the asset is being saved for the first time
		AttributeMap current = null;
		
		try {
			if(asset != null) {
				current = asset.getMetaData();
				if(mgid == null) {
					try { 
						mgid = asset.getMediaGroup().getMediaGroupId(); 
					} catch(PersistenceException e) {
						throw new ValidationException(e.getMessage());
					}
				}
			}
			MediaGroup mg = MediaFactory.getInstance().getMediaGroup(mgid.longValue());

			AttributeMap md = getMetaData(cms, "mediaGroup", String.valueOf(mgid.longValue()), current, mg.getMetaData());
			if( md != null ) {
				state.put("metaData", md);
			}
		}
		catch( PersistenceException e ) {
			exception.addFormError("mediaGroup", e.getMessage());
		}
		// The Locale is split into a language code and, when it is non-blank, a country code. This
		// replaces the Locale object stored under language.
		state.put("language", loc.getLanguage());
		if(loc.getCountry() != null && loc.getCountry().trim().length() > 0) {
			state.put("country", loc.getCountry());
		}
	
		// Every accumulated field and form error is raised at once, so execute runs only when none
		// were found.
		if( exception.hasErrors() ) {
			throw exception;
		}
	}	
}
