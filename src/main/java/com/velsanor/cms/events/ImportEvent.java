/*
 * Timed job that reads a file and pulls its contents into one application through an Importer
 * class chosen at setup. init takes its parameters in order: application id, importer class name,
 * file name, then an optional permissions flag. doEvent looks up the application, creates a fresh
 * importer, opens the file, prints the item count that pull returns, and records any failure with
 * setException.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.replication.Importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.dasein.persist.PersistenceException;

public class ImportEvent extends TimedEvent {
    private long                       application = 1L;
    private Class<? extends Importer>  importer    = null;
    private String                     fileName    = null;
    private boolean                    permissions = false;

    public void doEvent() {
        try {
            Application app  = ApplicationFactory.getInstance().getApplication(application);
            File        src;
            Importer    imp;

            src = new File(fileName);
            try {
                // If the class name failed to load in init, importer is still null and this
                // throws; the catch records it and returns before the file is opened.
                imp = importer.newInstance();
            }
            catch( Exception e ) {
                e.printStackTrace();
                setException(e);
                return;
            }
            FileInputStream in = new FileInputStream(src);
            // The finally closes the stream even when pull throws.
            try {
                System.out.println("Imported " + imp.pull(in, app, permissions) + " items.");
            }
            finally {
                in.close();
            }
        }
        catch( IOException e ) {
            e.printStackTrace();
            setException(e);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            setException(e);
        }
    }

    /**
     * Fewer than three parameters makes it.next throw, and a non-numeric id makes Long.parseLong
     * throw NumberFormatException.
     */
    public void init(Collection<String> params) {
        Iterator<String> it = params.iterator();

        application = Long.parseLong(it.next());
        try {
            //noinspection unchecked
            importer = (Class<? extends Importer>)Class.forName(it.next());
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        fileName = it.next();
        if( it.hasNext() ) {
            // Only the word true, in any case, turns permissions on; any other value leaves them
            // off.
            permissions = it.next().equalsIgnoreCase("true");
        }
    }
}
