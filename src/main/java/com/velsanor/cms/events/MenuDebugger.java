/*
 * Servlet listener that, at web app startup, starts a daemon thread which waits for the
 * timed-event scheduler, sleeps one minute, then prints a diagnostic dump of each application's
 * pages. For each application it first lists every page with its short title, element count and
 * active flag, counting those read without error. It then walks the link tree from the home page.
 * Errors are printed per page and skipped, so one bad page does not stop the dump.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.menu.Link;
import com.velsanor.cms.menu.LocalLink;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.dasein.persist.PersistenceException;

public class MenuDebugger implements ServletContextListener {
    public void contextInitialized(ServletContextEvent event) {
        // A separate thread lets contextInitialized return at once instead of blocking startup
        // through the wait and the sleep.
        Thread t = new Thread() {
            @Override
            public void run() {
                startDebugger();
            }
        };

        // Daemon, so this thread does not keep the JVM alive.
        t.setDaemon(true);
        t.setName("simplicis-cms - MENU DEBUGGER");
        t.start();
    }

    private void startDebugger() {
        TimedEventListener.waitForStart();
        //noinspection EmptyCatchBlock
        try {
            // An interrupt only cuts the sleep short; the dump still runs.
            Thread.sleep(60000L);
        }
        catch( InterruptedException e ) {
        }
        try {
            for( Application app : ApplicationFactory.getInstance().getApplications() ) {
                int              count     = 0;
                int              verified  = 0;

                System.out.println("Verifying ALL PAGES for " + app.getName());
                for( Page page : PageFactory.getInstance().getPages(app) ) {
                    count++;
                    try {
                        System.out.println("\n\tVerifying ALL PAGES: " + page.getName());
                        System.out.println("\tST: " + page.getShortTitle());
                        // count includes pages that throw, while verified counts only pages whose
                        // getters all succeeded. For example, 10 pages with one failure print "10
                        // pages counted ... /9 verified."
                        int sz = page.getContentElements().size();

                        System.out.println("\tElement count: " + sz);
                        System.out.println("\tActive: " + page.isActive());
                        verified++;
                    }
                    catch( Throwable t ) {
                        System.err.println("\tError while verifying ALL PAGES: " + page.getName() + ":");
                        t.printStackTrace();
                    }
                }
                System.out.println(count + " pages counted for " + app.getName() + "/" + verified + " verified.");
                System.out.println("Verifying TREE for " + app.getName());
                verifyTree(app.getHomePage());
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        // do nothing
    }

    /**
     * Depth-first walk: it numbers children from 1 in getAllLinks order, counting null links too,
     * and recurses into each local child page.
     */
    private void verifyTree( Page page ) {
        try {
            int count = 0;

            System.out.println("\n\tVerifying TREE: " + page.getName());
            Page parent = page.getParent();

            System.out.println("\tParent: " + ( parent == null ? "NULL" : parent.getName() ));
            for( Link link : page.getAllLinks() ) {
                count++;
                if( link == null ) {
                    System.err.println("\tFound null link as child #" + count + " of " + page.getName());
                    continue;
                }
                // Remote and folder links are reported but not followed.
                if( !link.isLocal() ) {
                    if( !link.isFolder() ) {
                        System.out.println("\tChild #" + count + " of " + page.getName() + " is a remote link to " + link.getUrl());
                    }
                    else {
                        System.out.println("\tChild #" + count + " of " + page.getName() + " is a folder link.");
                    }
                    continue;
                }
                // The cast relies on isLocal meaning a LocalLink; a ClassCastException would land
                // in the catch below.
                Page childPage = ( (LocalLink)link ).getPage();

                if( childPage == null ) {
                    System.err.println("\tReference to child #" + count + " of " + page.getName() + " is NULL.");
                }
                else {
                    System.out.println("\tChild #" + count + " of " + page.getName() + " is: " + childPage.getName() + " (" + link.isNavigable() + ")");
                    System.out.println("\t**********");
                    verifyTree(childPage);
                    System.out.println("\t**********\n");
                }
            }
        }
        catch( Throwable t ) {
            System.err.println("\tError while verifying TREE: " + page.getName() + ":");
            t.printStackTrace();
        }
    }
}
