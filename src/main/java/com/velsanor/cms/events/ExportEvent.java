/*
 * Writes an export of one application's content to a file. init chooses the exporter class, file
 * name, permissions flag, span and content types. doEvent turns the span into a start timestamp,
 * instantiates the exporter, writes into a temporary file in the target's directory and renames it
 * onto the target. If the application's properties already hold lastReplication, that entry is
 * then set to this run's start time inside a transaction.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.replication.Exporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class ExportEvent extends TimedEvent {
    /**
     * ALL exports everything, LAST starts from the previous replication, and the rest reach back a
     * fixed length from now.
     */
    public enum Span { ALL, LAST, HOUR, DAY, WEEK, MONTH, YEAR };
    
	private long                   application = 1L;
    private Class<? extends Exporter> exporter = null;
    private String                 fileName = null;
    /**
     * Start time of this instance's previous run, 0 until the first run.
     */
    private long                   lastRun = 0L;
	private boolean                permissions = false;
	private Span                   span = Span.ALL;
	private Collection<Exporter.Type> types = null;

    @Override public void doEvent() {
        long now = System.currentTimeMillis();
        Number timestamp = null;
        Application app = ApplicationFactory.getInstance().getApplication(application);
        Transaction xaction = Transaction.getInstance();
        
        // ALL leaves timestamp null, which selects the export overloads without a time. LAST
        // prefers the stored property and otherwise uses lastRun, which is 0 on the first run.
        // MONTH is 30 days and YEAR 365 days; DAY gives now minus 86,400,000 ms.
        switch( span ) {
        case LAST:
            if( app.getProperties().containsKey("lastReplication") ) {
                timestamp = (Number)app.getProperties().get("lastReplication");
            }
            else {
                timestamp = lastRun;
            }
            break;
        case HOUR:
            timestamp = now - (1000L * 60L * 60L);
            break;
        case DAY:
            timestamp = now - (1000L * 60L * 60L * 24L);
            break;
        case WEEK:
            timestamp = now - (1000L * 60L * 60L * 24L * 7L);
            break;
        case MONTH:
            timestamp = now - (1000L * 60L * 60L * 24L * 30L);
            break;
        case YEAR:
            timestamp = now - (1000L * 60L * 60L * 24L * 365L);
            break;
        }
        // lastRun is updated before exporting, so a failed run still moves the LAST start point
        // forward.
        lastRun = now;
        try {
            // The temporary file is created in the target's own directory, so the final rename
            // stays within that directory.
            File file = File.createTempFile("export", ".exp", new File(fileName).getAbsoluteFile().getParentFile());
            File target = new File(fileName);
            Exporter xp;
            
            try {
                // If init could not load the class, exporter is null, and the resulting
                // NullPointerException is caught and recorded like any other instantiation
                // failure.
                xp = exporter.newInstance();
            }
            catch( Exception e ) {
                e.printStackTrace();
                setException(e);
                return;
            }
            file.deleteOnExit();
            
            FileOutputStream out = new FileOutputStream(file);
            try {
            
            if( timestamp == null ) {
                if( types == null ) {
                    xp.export(out, app, permissions);
                }
                else {
                    xp.export(out, app, types, permissions);
                }
            }
            else {
                if( types == null ) {
                    xp.export(out, app, timestamp.longValue(), permissions);
                }
                else {
                    xp.export(out, app, types, timestamp.longValue(), permissions);
                }
            }
            out.flush();
            }
            finally {
                out.close();
            }
            if( !file.renameTo(target) ) {
                System.err.println("Unable to rename to target file.");
                throw new IOException("Unable to rename target file.");
            }
            // Only an existing lastReplication entry is updated. All current properties are
            // copied, so the update carries the whole set with lastReplication set to now.
            if( app.getProperties().containsKey("lastReplication") ) {
                Map<String,Object> attrs = new HashMap<String,Object>();
                Iterator iter = app.getProperties().attributes();
                
                while( iter.hasNext() ) {
                    String key = (String)iter.next();
                    
                    attrs.put(key, app.getProperties().get(key));
                }
                attrs.put("lastReplication", now);
                AttributeMap attrMap = new AttributeMap(attrs);
                Map<String,Object> state = new HashMap<String,Object>();

                state.put("properties", attrMap);
                app.update(xaction, null, state);
                xaction.commit();
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            setException(e);
            return;
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            setException(e);
            return;
        }
        finally {
            // Rollback runs on every path, including after commit and when no update was made.
            xaction.rollback();
        }
    }
    
    @Override public void init(Collection<String> params) {
        Iterator<String> it = params.iterator();
        
        // Application ID, exporter class name and file name are required, in that order. Then come
        // an optional permissions flag ("true", ignoring case), a span name spelled exactly as in
        // Span, and comma-separated Exporter.Type names. A class that fails to load is only
        // printed.
        application = Long.parseLong(it.next());
        try {
            exporter = (Class<? extends Exporter>)Class.forName(it.next());
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        fileName = it.next();
        if( it.hasNext() ) {
            permissions = it.next().equalsIgnoreCase("true");
        }
        if( it.hasNext() ) {
            span = Span.valueOf(it.next());
        }
        types = null;
        if( it.hasNext() ) {
            String tmp = it.next();
            
            types = new ArrayList<Exporter.Type>();
            // Splitting a single name yields one element, so the loop handles both one type and
            // many.
            String[] list = tmp.split(",");
            
            if( list.length < 1 ) {
                types.add(Exporter.Type.valueOf(tmp));
            }
            else {
                for( String t: list ) {
                    types.add(Exporter.Type.valueOf(t));
                }
            }
        }
    }

}
