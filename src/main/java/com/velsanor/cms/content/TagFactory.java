/*
 * Stores and reads one comma-wrapped tag string per content item, in a table named by the SQL name
 * of the content's class plus "_tags". The public methods fill a parameter map with the class
 * name, content id and tags, then hand it to a Transaction that runs one of the nested
 * AutomatedSql statements. In each statement getStatement builds the SQL from the class name,
 * prepare binds the values and run executes. Tag text is normalised by getUniqueTags before
 * insertion. saveTags replaces a row by deleting and then inserting in the caller's transaction,
 * while getTags reads in a transaction of its own.
 */
package com.velsanor.cms.content;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.persist.jdbc.AutomatedSql;

/**
 * Class for performing CRUD actions on content tags. Responsible for retrieval of comma delimited
 * tags and associating tags with content.
 */
public class TagFactory {
    /**
     * The factory keeps no per-call state, so getInstance hands this one object to all callers.
     */
    private static final TagFactory factory = new TagFactory();
    
    /**
     * Returns a factory instance for browsing and managing tags associated with content.
     * @return a factory for managing content tags
     */
    public static TagFactory getInstance() {
        return factory;
    }
    
    /**
     * Inserts one row pairing a content id with its tag string; params must carry "className",
     * "contentId" and "tags".
     */
    static public class CreateTags extends AutomatedSql {
        @Override
        public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
            String cname = (String)params.get("className");
            // The table name comes from the content class, so each content class has its own tags
            // table.
            String tname = getSqlNameForClassName(cname) + "_tags";
            StringBuffer str = new StringBuffer();
            
            
            str.append("INSERT INTO ");
            str.append(getIdentifier(tname));
            str.append(" ( ");
            str.append(getIdentifier(getSqlName("contentId")));
            str.append(", ");
            str.append(getIdentifier(getSqlName("tags")));
            str.append(" ) VALUES ( ?, ? ) ");
            return str.toString();
        }
        
        public void prepare(Map<String,Object> params) throws SQLException {
            Number id = (Number)params.get("contentId");
            String tags = (String)params.get("tags");
            
            statement.setLong(1, id.longValue());
            // A null tag string is stored as an empty string, so this statement never writes SQL
            // NULL to the column.
            statement.setString(2, tags == null ? "" : tags);
        }
        
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
            // Binding through prepare must come before executing; the map returned is the caller's
            // own params.
            prepare(params);
            statement.executeUpdate();
            return params;
        }
    }
    
    /**
     * Normalises the tags and inserts them in the caller's transaction without deleting any
     * existing row first; saveTags does the replacement. Example: " News,sport, news" is stored as
     * ",news,sport,".
     */
    @SuppressWarnings("unchecked")
    public void createTags(Transaction xaction, ManagedContent content, String tags) throws PersistenceException {
        HashMap<String, Object> criteria = new HashMap<String, Object>();
        
        // Null becomes an empty string here and skips normalisation entirely.
        if( tags == null ) {
            tags = "";
        } else {
            tags = getUniqueTags(tags);
        }
        criteria.put("className", content.getClass().getName());
        criteria.put("contentId", content.getContentId());
        criteria.put("tags", tags);
        xaction.execute(CreateTags.class, criteria);
    }
    
    /**
     * Selects the tag column for one content id from the class's tags table.
     */
    static public class LoadTags extends AutomatedSql {
        @Override
        public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
            String cname = (String)params.get("className");
            String tname = getSqlNameForClassName(cname) + "_tags";
            StringBuffer str = new StringBuffer();
            
            
            str.append("SELECT ");
            str.append(getIdentifier(tname, getSqlName("tags")));
            str.append(" FROM ");
            str.append(getIdentifier(tname));
            str.append(" WHERE ");
            str.append(getIdentifier(tname, getSqlName("contentId")));
            str.append(" = ? ");
            return str.toString();
        }
        
        public void prepare(Map<String,Object> params) throws SQLException {
            Number id = (Number)params.get("contentId");
            
            statement.setLong(1, id.longValue());
        }
        
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
            HashMap<String,Object> data = new HashMap<String,Object>();
            String tags;
            
            prepare(params);
            results = statement.executeQuery();
            // Only the first matching row is read; a content id with no row yields an empty
            // string, not null.
            if( results.next() ) {
                tags = results.getString(1);
            } else {
                tags = "";
            }
            data.put("tags", tags);
            return data;
        }
    }
    
    /**
     * Reads in its own transaction. A persistence failure is passed on to the caller, so it is
     * never mistaken for a missing row. The rollback in finally also covers
     * the path where commit is never reached.
     */
    public ContentTags getTags(ManagedContent content) throws PersistenceException {
        Map<String, Object> state = new HashMap<String, Object>();
        Transaction xaction = Transaction.getInstance();
        String tags;
        
        state.put("className", content.getClass().getName());
        state.put("contentId", content.getContentId());
        try {
            state = xaction.execute(LoadTags.class, state);
            xaction.commit();
            tags = (String)state.get("tags");
        }
        catch( PersistenceException e ) {
            throw e;
        }
        finally {
            xaction.rollback();
        }
        // Tags are "" when no row exists, and are otherwise the stored string with its surrounding
        // commas.
        return new ContentTags(content.getContentId(), tags);
    }
    
    /**
     * Splits on commas, trims and lower-cases each part, drops empty parts, and joins the sorted
     * distinct set with a comma before and after every tag. Example: "B, a,,b" gives ",a,b,".
     * Blank input such as "" yields "," because the set is empty but the leading comma is still
     * appended. Input made only of commas splits to no parts and is returned unchanged.
     */
    public String getUniqueTags(String tags) {
        if (tags == null) {
            tags = "";
        } else {
            // TreeSet removes duplicates after lower-casing and orders tags alphabetically, so
            // equal tag sets always produce the same string.
            TreeSet<String> set = new TreeSet<String>();
            String[] parts = tags.split(",");
            
            if (parts.length > 0) {
                StringBuffer tmp = new StringBuffer();
                
                for (String t : parts) {
                    t = t.trim().toLowerCase();
                    if (t.length() > 0) {
                        set.add(t);
                    }
                }
                tmp.append(",");
                for( String tag : set ) {
                    tmp.append(tag);
                    tmp.append(",");
                }
                tags = tmp.toString();
            }
        }
        return tags;
    }
    
    /**
     * Applies the same normalisation as getUniqueTags, but returns an empty string when no
     * non-blank tag remains; for example "  , ," becomes "".
     */
    public String getValidTags(String value) {
        TreeSet<String> tokens = new TreeSet<String>();
        String[] tags;

        if (value == null) {
            return "";
        }
        tags = value.split(",");
        // A value made only of commas splits to an empty array, and the whole value is then
        // treated as one token.
        if (tags == null || tags.length < 1) {
            tags = new String[1];
            tags[0] = value;
        }
        for (String tag : tags) {
            tag = tag.trim().toLowerCase();
            if (tag.length() < 1) {
                continue;
            }
            tokens.add(tag);
        }
        if (tokens.size() < 1) {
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
    
    /**
     * Deletes every tags row for one content id from the class's tags table.
     */
    static public class RemoveTags extends AutomatedSql {
        @Override
        public String getStatement(Connection conn, Map<String,Object> params) throws SQLException {
            String cname = (String)params.get("className");
            String tname = getSqlNameForClassName(cname) + "_tags";
            StringBuffer str = new StringBuffer();
            
            
            str.append("DELETE FROM ");
            str.append(getIdentifier(tname));
            str.append(" WHERE ");
            str.append(getIdentifier(getSqlName("contentId")));
            str.append(" = ? ");
            return str.toString();
        }
        
        public void prepare(Map<String,Object> params) throws SQLException {
            Number id = (Number)params.get("contentId");
            
            statement.setLong(1, id.longValue());
        }
        
        public Map<String,Object> run(Transaction xaction, Map<String,Object> params) throws SQLException {
            prepare(params);
            statement.executeUpdate();
            return params;
        }
    }
    
    /**
     * Takes the class and id directly, so it can be called without a loaded content object.
     */
    public void removeTags(Transaction xaction, Class<? extends ManagedContent> cls, long contentId) throws PersistenceException {
        HashMap<String, Object> criteria = new HashMap<String, Object>();
        
        criteria.put("className", cls.getName());
        criteria.put("contentId", contentId);
        xaction.execute(RemoveTags.class, criteria);
    }

    /**
     * Marks an insert failure that happened after the old tags row was already deleted in the same
     * transaction.
     */
    static public class UnrecoverableTagException extends PersistenceException {
        private static final long serialVersionUID = 9222226224894236521L;

        public UnrecoverableTagException(PersistenceException e) {
            super(e);
        }
    }

    /**
     * The delete runs first so the insert leaves a single row for the content, which is the row
     * LoadTags reads. A failure in the delete propagates unchanged; only an insert failure is
     * wrapped.
     */
    public void saveTags(Transaction xaction, ManagedContent content, String tags) throws PersistenceException {
        removeTags(xaction, content.getClass(), content.getContentId());
        try {
            createTags(xaction, content, tags);
        }
        catch( PersistenceException e ) {
            throw new UnrecoverableTagException(e);
        }
    }
}
