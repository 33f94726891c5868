package com.velsanor.cms.share;

import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.PersistentFactory;
import org.dasein.persist.Sequencer;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.Loader;

public class ExtranetFactory {
    static public final String LISTING = "listing";
    
    /**
     * Created eagerly on class load; the private constructor keeps this the only instance.
     */
    static private ExtranetFactory factory = new ExtranetFactory();
    
    static public ExtranetFactory getInstance() {
        return factory;
    }
    
    private PersistentFactory<SharedFile>   files   = null;
    private PersistentFactory<SharedFolder> folders = null;
    
    private ExtranetFactory() {
        // Files are keyed by fileId and folders by folderId, the fields used by getFile and
        // getFolder.
        files = new PersistentFactory<SharedFile>(SharedFile.class, new String[] { SharedFile.FILE_ID });
        folders = new PersistentFactory<SharedFolder>(SharedFolder.class, new String[] { SharedFolder.FOLDER_ID });
    }
    
    public void clean() throws PersistenceException {
        long now = System.currentTimeMillis();
        
        // Every file record is loaded and checked against one fixed timestamp, and each expired
        // file is removed and committed in its own transaction, so removals committed before a
        // later failure remain.
        for( SharedFile file : getFiles() ) {
            if( file.isExpired(now) ) {
                Transaction xaction = Transaction.getInstance();
                
                try {
                    remove(xaction, file);
                    xaction.commit();
                }
                finally { xaction.rollback(); }
            }
        }
    }

    
    /**
     * mkdir creates a single level, so the shared directory is made first and the per-forum
     * directory inside it second; existing directories are left as they are.
     */
    private void createShared(long fid) throws PersistenceException {
        File file = new File(Simplicis.getInstance().getDocumentRoot() + "/shared");
        
        if( !file.exists() ) {
            if( !file.mkdir() ) {
                throw new PersistenceException("Unable to created shared directory.");
            }
        }
        file = new File(file.getAbsolutePath() + "/" + fid);
        if( !file.exists() ) {
            if( !file.mkdir() ) {
                throw new PersistenceException("Unable to created shared directory for forum: " + fid + ".");
            }
        }
    }
    
    public SharedFile getFile(long id) throws PersistenceException {
        return files.get(SharedFile.FILE_ID, id);
    }
    
    public Collection<SharedFile> getFiles() throws PersistenceException {
        return files.list();
    }
    
    
    /**
     * Loads a forum's files that sit at the top level, outside any folder.
     */
    static public class FindRootFiles extends Loader {
		public FindRootFiles() {
			setTarget(SharedFile.class);
			setTranslating(false);
			setCriteria(SharedFile.FORUM_ID);
		}
		
		private transient String sql = null;
		
		@Override
		public String getStatement(Connection conn) throws SQLException {
			// The statement is built once per loader instance: the base query for the forum
			// criterion with a parentFolder IS NULL condition appended.
			if( sql == null ) {
				sql = super.getStatement(conn) + " AND " + getIdentifier(getSqlName(SharedFile.class), getSqlName(SharedFile.PARENT_FOLDER)) + " IS NULL";
			}
			return sql;
		}
    }
    
    public Collection<SharedFile> getFiles(Page forum) throws PersistenceException {
    	HashMap<String,Object> state = new HashMap<String,Object>();
    	
    	state.put(SharedFile.FORUM_ID, forum.getContentId());
        return files.find(FindRootFiles.class, state);
    }
 
    public Collection<SharedFile> getFiles(String nom) throws PersistenceException {
        return files.find(SharedFile.NAME, nom);
    }
    
    /**
     * Matches by name in the database, then keeps only files whose forum equals the given page,
     * filtering in memory.
     */
    public Collection<SharedFile> getFiles(Page forum, String nom) throws PersistenceException {
        ArrayList<SharedFile> tmp = new ArrayList<SharedFile>();
        
        for( SharedFile file : getFiles(nom) ) {
            if( file.getForum().equals(forum) ) {
                tmp.add(file);
            }
        }
        return tmp;
    }

    public Collection<SharedFile> getFiles(Principal principal) throws PersistenceException {
        return files.find(SharedFile.OWNER_ID, principal.getSystemId());
    }
    
    /**
     * For forum 12, file 345 and extension pdf this yields /shared/12/345.pdf, relative to the
     * document root.
     */
    public String getLocalUrl(long forumId, long fileId, String ext) {
        return "/shared/" + forumId + "/" + fileId + "." + ext;
    }

    void modify(Transaction xaction, SharedFile file, Map<String,Object> state) throws PersistenceException {
    	// The state passed in is routed through a memento of the file before update writes it, and
    	// the resulting state is loaded back into the same instance so it matches what was
    	// written.
    	Memento<SharedFile> memento = new Memento<SharedFile>(file);
    	
    	memento.save(state);
    	state = memento.getState();
    	files.update(xaction, file, state);
    	memento.load(state);
    }

    public void remove(Transaction xaction, long fid) throws PersistenceException {
        remove(xaction, getFile(fid));
    }
    
    public void remove(Transaction xaction, SharedFile file) throws PersistenceException {
        // The disk path is resolved before the record is removed; a file already missing from disk
        // is not an error, while a failed delete throws after the record removal was issued in the
        // transaction.
        File f = new File(Simplicis.getInstance().getDocumentRoot() + file.getLocalUrl());
        
        files.remove(xaction, file);
        if( f.exists() ) {
            if( !f.delete() ) {
                throw new PersistenceException("Unable to delete file from server.");
            }
        }
    }
    
    public SharedFile upload(Transaction xaction, Principal who, Page forum, SharedFolder parent, File f, String nom, String ext, long exp) throws PersistenceException {
        // Ids come from a sequencer named after the class and id field, and the same id names the
        // file on disk.
        Sequencer seq = Sequencer.getInstance(SharedFile.class.getName() + "." + SharedFile.FILE_ID);
    	HashMap<String,Object> state = new HashMap<String,Object>();
    	long id;
    	
        id = seq.next();
        state.put(SharedFile.PARENT_FOLDER, parent == null ? null : parent.getFolderId());
        state.put(SharedFile.FILE_ID, id);
        state.put(SharedFile.OWNER_ID, who.getSystemId());
        state.put(SharedFile.FORUM_ID, forum.getContentId());
        state.put(SharedFile.NAME, nom);
        state.put(SharedFile.CREATION, System.currentTimeMillis());
        state.put(SharedFile.EXTENSION, ext);
        state.put(SharedFile.EXPIRATION, exp);
        
        // The target directory is created before the rename, because renameTo needs the parent
        // directory to exist; the record is only created once the file is in place.
        File loc = new File(Simplicis.getInstance().getDocumentRoot() + getLocalUrl(forum.getContentId(), id, ext));
        
        createShared(forum.getContentId());
        if( !f.renameTo(loc) ) {
            throw new PersistenceException("Unable to save file to server file system.");
        }
        return files.create(xaction, state);
    }

    public Collection<SharedFile> getContents(SharedFolder folder) throws PersistenceException {
        return files.find(SharedFile.PARENT_FOLDER, folder.getFolderId());
    }
    
    public SharedFolder getFolder(long folderId) throws PersistenceException {
        return folders.get(SharedFolder.FOLDER_ID, folderId);
    }

    /**
     * Same as FindRootFiles but for folders; SharedFile.FORUM_ID and SharedFolder.FORUM_ID hold
     * the same string, so the criterion matches the key set in getFolders.
     */
    static public class FindRootFolders extends Loader {
		public FindRootFolders() {
			setTarget(SharedFolder.class);
			setTranslating(false);
			setCriteria(SharedFile.FORUM_ID);
		}
		
		private transient String sql = null;
		
		@Override
		public String getStatement(Connection conn) throws SQLException {
			if( sql == null ) {
				sql = super.getStatement(conn) + " AND " + getIdentifier(getSqlName(SharedFolder.class), getSqlName(SharedFolder.PARENT_FOLDER)) + " IS NULL";
			}
			return sql;
		}
    }

    public Collection<SharedFolder> getFolders(Page forum) throws PersistenceException {
    	HashMap<String,Object> state = new HashMap<String, Object>();

    	state.put(SharedFolder.FORUM_ID, forum.getContentId());
        return folders.find(FindRootFolders.class, state);
    }
    
    public Collection<SharedFolder> getFolders(SharedFolder parent) throws PersistenceException {
        return folders.find(SharedFolder.PARENT_FOLDER, parent.getFolderId());
    }
    
    public SharedFolder createFolder(Transaction xaction, Principal principal, Page forum, SharedFolder prnt, String name) throws PersistenceException {
    	HashMap<String,Object> state = new HashMap<String, Object>();
        
    	// A parent from another forum is rejected so a folder tree never spans forums.
    	if( prnt != null && !prnt.getForum().equals(forum) ) {
    		throw new DataIntegrityException("Forum mismatch: " + forum + " vs. " + prnt.getForum());
    	}
    	state.put(SharedFolder.FOLDER_ID, folders.getNewKeyValue());
    	state.put(SharedFolder.FORUM_ID, forum.getContentId());
    	state.put(SharedFolder.NAME, name);
    	// A null parent stores a null parentFolder, which makes the folder a root found by
    	// FindRootFolders.
    	state.put(SharedFolder.PARENT_FOLDER, prnt == null ? null : prnt.getFolderId());
    	return folders.create(xaction, state);
    }
    
    public void rename(Transaction xaction, SharedFolder folder, String name) throws PersistenceException {
        Map<String,Object> state = new HashMap<String,Object>();
        Memento<SharedFolder> memento = new Memento<SharedFolder>(folder);

        state.put(SharedFolder.NAME, name);
        memento.save(state);
        state = memento.getState();
        folders.update(xaction, folder, state);
        memento.load(state);
    }
    
    public void remove(Transaction xaction, SharedFolder folder) throws PersistenceException {
        // Only folders with no files and no child folders may be removed; see
        // SharedFolder.isRemoveable.
        if( !folder.isRemoveable() ) {
            throw new DataIntegrityException("Illegal attempt to remove folder.");
        }
        folders.remove(xaction, folder);
    }
}
