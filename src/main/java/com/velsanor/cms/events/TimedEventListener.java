/*
 * Boots the CMS when the servlet context starts and runs timed events until the context stops. On
 * start it either installs the database schema from installation.cfg or, if a page table already
 * answers, runs the component upgrader. It then starts every Simplicis component, reads the
 * scheduler file into a list of TimedEvent objects and starts a non-daemon thread that precompiles
 * home pages, runs run-on-start events and then runs due events once a minute. The static started
 * and running flags publish progress; on shutdown, components end, sessions close, and running is
 * cleared under the schedule lock to wake and stop the thread.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.install.InstallationException;
import com.velsanor.cms.install.Installer;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.upgrade.ComponentUpgrader;
import com.velsanor.cms.upgrade.UpgradeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.dasein.persist.Execution;

public class TimedEventListener implements ServletContextListener {
    /**
     * Classpath resource read by schedule(); each non-comment line names an event class, a count,
     * a frequency and a time.
     */
    static public final String SCHEDULE = "/cms/scheduler.cfg";

    /**
     * Set true once init and scheduling finish, even if they failed, and cleared by
     * contextDestroyed; the event thread exits when it sees false.
     */
    private static boolean running = false;
    /**
     * Zero until startup reaches a finish point; volatile so the polling in waitForStart sees the
     * write made by the servlet thread.
     */
    private static volatile long started = 0L;
    /**
     * Taken when the class loads, not when the context starts.
     */
    private static long startTime = System.currentTimeMillis();

    /**
     * Ends components in their enum order; called from contextDestroyed before sessions close.
     */
    private void close() {
        System.out.println("SYSTEM - components STOPPING...");
        for( Simplicis.Component cmp : Simplicis.Component.values() ) {
            cmp.end();
        }
        System.out.println("SYSTEM - components STOPPED.");
    }

    static public long getStartTime() {
        return startTime;
    }

    static public boolean isRunning() {
        return running;
    }

    /**
     * Polls every half second until contextInitialized records a start time, which every exit path
     * of contextInitialized does, including a failed upgrade, so callers wake even when startup
     * failed. Interrupts are swallowed and the wait goes on.
     */
    static public void waitForStart() {
        while( started == 0L ) {
            try { Thread.sleep(500L); }
            catch( InterruptedException ignore ) { /* ignore */ }
        }
    }

    /**
     * Events parsed from the scheduler file; the list is also the monitor the event thread waits
     * on and contextDestroyed notifies.
     */
    private ArrayList<TimedEvent> schedule = new ArrayList<TimedEvent>();

    public void contextInitialized(ServletContextEvent event) {
        System.out.println("SYSTEM - system STARTING...");
        try {
            // install() returns true when it attempted installation or found no config for it, and
            // then the upgrade is skipped; false means the schema exists or no connection was
            // available, so the upgrader runs.
            if( !install() ) {
                try { upgrade(); }
                catch( UpgradeException e ) {
                    e.printStackTrace();
                    System.err.println("Unable to complete the upgrade process. Please correct the errors then restart the server.");
                    // A checked upgrade failure stops startup here: no components start, no events
                    // are scheduled, running stays false and the session factory is not opened,
                    // but started is set so waiters are released.
                    started = System.currentTimeMillis();
                    return;
                }
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
            started = System.currentTimeMillis();
        }
        try {
            try {
                init();
                schedule();
            } finally {
                started = System.currentTimeMillis();
                running = true;
            }
            Thread t = new Thread() {
                public void run() {
                    try {
                        System.out.println("simplicis-cms - Home pages PRECOMPILING...");
                        for( Application app : ApplicationFactory.getInstance().getApplications() ) {
                            Page p = app.getHomePage();

                            p.compile();
                            for( Template tpl : p.getLayout().getComponents() ) {
                                tpl.compile();
                            }
                        }
                        System.out.println("simplicis-cms - Home pages PRECOMPILED");
                    }
                    catch( Throwable t ) {
                        t.printStackTrace();
                    }
                    // Ten-second pause after precompiling before run-on-start events fire.
                    try { Thread.sleep(10000L); }
                    catch( InterruptedException ignore ) { /* ignore */ }
                    startup();

                    Calendar cal = Calendar.getInstance();
                    // Sleeping (60 - second) seconds aligns the first tick to a minute boundary;
                    // at second 42 the thread sleeps 18000 ms.
                    int seconds = cal.get(Calendar.SECOND);

                    try { Thread.sleep((60-seconds)*1000L); }
                    catch( InterruptedException ignore ) { /* ignore */ }
                    
                    while( true ) {
                        // Waiting on the schedule monitor for up to 60 s gives a one-minute tick
                        // that contextDestroyed can cut short with notifyAll; running is checked
                        // after every wake-up.
                        synchronized( schedule ) {
                            try { schedule.wait(60000); }
                            catch( InterruptedException ignore ) { /* ignore */ }
                            if( !running ) {
                                System.out.println("simplicis-cms - event queue STOPPED");
                                return;
                            }
                        }
                        runEvents();
                    }
                }
            };
            // Non-daemon, so the JVM does not exit while this loop runs; clearing running in
            // contextDestroyed is what ends it.
            t.setDaemon(false);
            t.setName("simplicis-cms: EVENT LISTENER");
            t.start();
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
        SessionFactory.getInstance().open();
        System.out.println("SYSTEM - system STARTED");
    }

    public void contextDestroyed(ServletContextEvent event) {
        System.out.println("SYSTEM - system STOPPING...");
        close();
        SessionFactory.getInstance().close();
        // running is changed under the same lock the event thread waits on, so the notify cannot
        // slip between its wait and its check.
        synchronized( schedule ) {
            running = false;
            schedule.notifyAll();
        }
        System.out.println("SYSTEM - system STOPPED");
    }

    private void init() {
        for( Simplicis.Component cmp : Simplicis.Component.values() ) {
            cmp.start();
        }
    }

    /**
     * Returns false when no connection can be obtained or the page table already exists, closing
     * the connection in that case. Returns true after any installation attempt, whether it
     * succeeded, failed or had no readable installation.cfg.
     */
    private boolean install() {
        final Connection conn;

        {
            try {
                // The data source name resolved for this class is used as the JNDI lookup key.
                String dsn = Execution.getDataSourceName(getClass().getName());
                InitialContext ctx = new InitialContext();
                DataSource ds = (DataSource)ctx.lookup(dsn);

                conn = ds.getConnection();
            }
            catch( SQLException e ) {
                e.printStackTrace();
                return false;
            }
            catch( NamingException e ) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            // A failing query on page is taken to mean the schema is absent and installation
            // should start.
            conn.createStatement().executeQuery("SELECT name FROM page");
            conn.close();
            return false;
        }
        catch( SQLException e ) {
            System.out.println("Installing Simplicis...");
        }

        InputStream in = TimedEventListener.class.getResourceAsStream("/installation.cfg");
        final Properties props = new Properties();

        if( in == null ) {
            System.out.println("The installation.cfg file is missing. Simplicis is unable to install.");
            System.out.println("To install Simplicis, create the file classes/installation.cfg and restart.");
            return true;
        }
        try { props.load(in); }
        catch( IOException e ) {
            e.printStackTrace();
            System.out.println("The installation.cfg file is missing. Simplicis is unable to install.");
            System.out.println("To install Simplicis, create the file classes/installation.cfg and restart.");
            return true;
        }
        finally {
            try { in.close(); }
            catch( IOException ignore ) { /* ignore */ }
        }

        // The still-open connection and the loaded properties are handed to the installer.
        final Installer installer = Installer.getInstance(conn, props);

        try { installer.install(); }
        catch( InstallationException e ) {
            e.printStackTrace();
            return true;
        }
        System.out.println("Installation complete.");
        return true;
    }

    /**
     * Runs once per minute tick; sessions are cleared before the events are walked in file order.
     */
    private void runEvents() {
        Simplicis.getInstance().clearSessions();
        try {
            for( Iterator it = schedule.iterator(); it.hasNext(); ) {
                TimedEvent event = (TimedEvent)it.next();

                {
                    // An exception left by the event's previous run is reported once and cleared.
                    Exception e = event.getException();

                    if( e != null ) {
                        event.clearException();
                        System.err.println("An error occurred running an event:");
                        e.printStackTrace();
                    }
                }
                if( !event.isScheduled() ) {
                    continue;
                }
                // An event still running from an earlier tick is skipped rather than started
                // again.
                if( event.isRunning() ) {
                    System.err.println("Event " + event + " is still running.");
                    continue;
                }
                event.run();
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }

    /**
     * Runs every event flagged with a leading colon on its count, in file order, once before the
     * minute loop starts; one Throwable stops the rest.
     */
    public void startup() {
        try {
            for( Iterator it = schedule.iterator(); it.hasNext(); ) {
                TimedEvent event = (TimedEvent)it.next();

                if( event.isRunOnStart() ) {
                    event.run();
                }
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void schedule() throws IOException {
        InputStream is = TimedEventListener.class.getResourceAsStream(SCHEDULE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
        String line = reader.readLine();

        while( line != null ) {
            line = line.trim();
            if( (line.length() < 1) || line.startsWith("#") ) {
                line = reader.readLine();
                continue;
            }
            // Splitting on single spaces means repeated spaces produce empty tokens that count
            // toward the four-part minimum.
            String[] parts = line.split(" ");

            if( parts.length < 4 ) {
                System.err.println("Invalid line in scheduler: " + line);
                line = reader.readLine();
                continue;
            }
            try {
                boolean run = false;
                // Instantiation needs a public no-arg constructor; a failure here is caught below
                // and the line is skipped.
                TimedEvent event = (TimedEvent)Class.forName(parts[0]).newInstance();

                if( parts[1].startsWith(":") ) {
                    parts[1] = parts[1].substring(1);
                    run = true;
                }
                int count;

                try { count = Integer.parseInt(parts[1]); }
                catch( NumberFormatException e ) {
                	System.err.println("Invalid line in scheduler: " + line);
                    line = reader.readLine();
                    continue;
                }
                event.setRunOnStart(run);
                event.setCount(count);
                if( parts[2].equalsIgnoreCase("week") ) {
                    event.setFrequency(TimedEvent.WEEK);
                }
                else if( parts[2].equalsIgnoreCase("day") ) {
                    event.setFrequency(TimedEvent.DAY);
                }
                else if( parts[2].equalsIgnoreCase("hour") ) {
                    event.setFrequency(TimedEvent.HOUR);
                }
                else if( parts[2].equalsIgnoreCase("minute") ) {
                    event.setFrequency(TimedEvent.MINUTE);
                }
                else {
                	System.err.println("Invalid line in scheduler: " + line);
                    line = reader.readLine();
                    continue;
                }
                event.setTime(parts[3]);
                // The event is added before init, so an event whose init throws stays in the
                // schedule.
                schedule.add(event);
                // Tokens after the time are passed to init as strings; with none, init still gets
                // an empty list.
                if( parts.length > 4 ) {
                    ArrayList tmp = new ArrayList();

                    for( int i=4; i<parts.length; i++ ) {
                        tmp.add(parts[i]);
                    }
                    try { event.init(tmp); }
                    catch( Throwable t ) {
                        System.err.println("Unable to intialize event " + event + ": ");
                        t.printStackTrace();
                    }
                }
                else {
                    try { event.init(new ArrayList()); }
                    catch( Throwable t ) {
                        System.err.println("Unable to intialize event " + event + ": ");
                        t.printStackTrace();
                    }
                }
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
            line = reader.readLine();
        }
        }
        finally { reader.close(); }
    }

    /**
     * RuntimeExceptions are logged and rethrown, so contextInitialized treats them as generic
     * failures and carries on, unlike UpgradeException, which halts startup.
     */
    private void upgrade() throws UpgradeException {
        System.out.println("Running upgrader...");
        try { ComponentUpgrader.getInstance().upgrade(); }
        catch( RuntimeException e ) {
            e.printStackTrace();
            throw e;
        }
    }
}
