package com.velsanor.cms.events;

import java.util.Calendar;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Defines the basic interface for timed jobs. This class is an internal bit of code
 * that, when prepared properly, can report in a timely fashion when <code>run()</code>
 * has been called or not. Furthermore, it can report when a timed job has raised an error.
 */
public abstract class TimedEvent {
    private static final Logger logger = Logger.getLogger(TimedEvent.class);

    /**
     * Any frequency other than these four falls through to the last branch of schedule().
     */
    public static final int WEEK      = 1;
    public static final int DAY       = 2;
    public static final int HOUR      = 3;
    public static final int MINUTE    = 4;

    private int       count      = 1;
    private Exception exception  = null;
    private int       frequency  = DAY;
    /**
     * -1 means not yet scheduled; isScheduled computes it on first call.
     */
    private long      nextRun    = -1L;
    private boolean   runOnStart = false;
    private boolean   running    = false;
    private String    time       = "0";

    /**
     * <p>Clears exceptions from the last run of this timed job.</p>
     */
    public synchronized void clearException() {
        exception = null;
    }

    /**
     * The running code that implements a discrete, timed job.
     */
    public abstract void doEvent();

    /**
     * Returns the exception from the last run of this job or <code>null</code>
     * if no such exception exists.
     *
     * @return an exception object from a previous run of this job.
     */
    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Initializes the the job with the specified input parameters.
     *
     * @param params a list of parameters for this job.
     */
    public abstract void init(Collection<String> params);

    /**
     * Indicates whether or not this timed job is currently running.
     *
     * @return <code>true</code> if this job is currently being executed.
     */
    public final synchronized boolean isRunning() {
        return running;
    }

    /**
     * Indicates whether or not this job will be executed upon system startup.
     *
     * @return <code>true</code> if this job is meant to run on startup. Otherwise, <code>false</code>.
     */
    public boolean isRunOnStart() {
        return runOnStart;
    }

    /**
     * Indicates whether or not this job is currently scheduled to run.
     *
     * @return <code>true</code> if this job is currently scheduled to run.
     */
    public final synchronized boolean isScheduled() {
        // Compared in whole seconds, so a job is due from the start of the second that nextRun
        // falls in.
        long now = System.currentTimeMillis() / 1000L;

        if( nextRun == -1L ) {
            schedule();
        }
        long nr = nextRun / 1000L;
        return ( nr <= now );
    }

    /**
     * Spawns a thread to run the doEvent() function and reports status back to the caller.
     */
    public final void run() {
        // A job that is already running is not started again.
        synchronized( this ) {
            if( running ) {
                return;
            }
            running = true;
        }
        nextRun = -1L;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        synchronized( TimedEvent.this ) {
                            running = true;
                        }
                        doEvent();
                    }
                    catch( Exception e ) {
                        synchronized( TimedEvent.this ) {
                            exception = e;
                        }
                    }
                } finally {
                    synchronized( TimedEvent.this ) {
                        running = false;
                    }
                }
            }
        };
        // Daemon thread at one below normal priority, named after the concrete class. Exceptions
        // thrown by doEvent are recorded in exception.
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.setName(getClass().getName());
        thread.start();
        // The next run is computed from the launch moment, not from when doEvent finishes.
        schedule();
    }

    /**
     * Sets a numeric offset for the frequency of this job. For example, setting
     * count to 3 and frequency to <code>DAY</code> schedules this job to run
     * once every three days.
     *
     * @param c the offset frequency
     */
    public final void setCount(int c) {
        count = c;
    }

    /**
     * Records an exception from a run of this job and prints its stack trace.
     *
     * @param e the exception to report
     */
    public synchronized void setException(Exception e) {
        System.err.println("An exception was just reported from a timed event run:");
        e.printStackTrace();

        exception = e;
    }

    /**
     * Declares the frequency with which this job is scheduled to run.
     *
     * @param f the frequency with which this job is to run
     */
    public final void setFrequency(int f) {
        frequency = f;
    }

    /**
     * Declares whether or not this job should run when the system first starts up.
     *
     * @param run set to <code>true</code> is this job should run on system startup
     */
    public final void setRunOnStart(boolean run) {
        runOnStart = run;
    }

    /**
     * Declares the time this job is to be executed. The format of this job differs
     * based on the frequency:<br />
     * <hr />
     * <table border = "1" width="100%">
     * <tr>
     * <td><b>FREQUENCY</b></td>
     * <td><b>TIME FORMAT</b></td>
     * </tr>
     * <tr>
     * <td>MINUTE</td>
     * <td>ignored</td>
     * </tr>
     * <tr>
     * <td>HOUR</td>
     * <td>MINUTE</td>
     * </tr>
     * <tr>
     * <td>DAY</td>
     * <td>HOUR:MINUTE</td>
     * </tr>
     * <tr>
     * <td>WEEK</td>
     * <td>DAY:HOUR:MINUTE</td>
     * </tr>
     * </table>
     * In the above table, DAY is 1 Sunday - 7 Saturday; HOUR is 00 - 23; MINUTE is 00 - 59.
     *
     * @param t the time in the format described in the prior description
     */
    public final void setTime(String t) {
        time = t;
    }

    /**
     * Based on the current time and <code>count</code>, <code>frequency</code>,
     * and <code>time</code>, this method computes the time when this job should
     * next fire. This object maintains this with millisecond precision even though
     * the smallest offset possible is a one minute offset.
     */
    private void schedule() {
        Calendar now = Calendar.getInstance();

        // Seconds and milliseconds are zeroed so HOUR, DAY and WEEK runs fall on a minute
        // boundary. MINUTE uses the unrounded current time.
        now.set(Calendar.MILLISECOND, 0);
        now.set(Calendar.SECOND, 0);
        if( frequency == MINUTE ) {
            nextRun = System.currentTimeMillis() + 60000 * count;
        }
        else if( frequency == HOUR ) {
            // count adds whole periods beyond the first: count 3 with HOUR adds 2 hours.
            long tmp = 3600L * 1000L * ( count - 1 );
            int  x   = 0;

            //noinspection EmptyCatchBlock
            try {
                // A non-numeric time leaves the target minute at 0.
                x = Integer.parseInt(time);
            }
            catch( NumberFormatException ignore ) {
            }
            int minute = now.get(Calendar.MINUTE);

            // E.g. time "15": at 10:40 the minute has passed, so the run goes to 11:15 (35 min
            // ahead); at 10:05 it goes to 10:15.
            if( minute < x ) {
                nextRun = now.getTimeInMillis() + ( ( x - minute ) * 60 * 1000 ) + tmp;
            }
            else {
                nextRun = now.getTimeInMillis() + ( ( 60 - minute + x ) * 60 * 1000 ) + tmp;
            }
        }
        else if( frequency == DAY ) {
            long     tmp   = 24L * 60L * 60L * 1000L * ( count - 1 );
            String[] parts = time.split(":");
            int      h, m;

            try {
                h = Integer.parseInt(parts[0]);
                m = Integer.parseInt(parts[1]);
            }
            catch( NumberFormatException | ArrayIndexOutOfBoundsException ignore ) {
                h = 0;
                m = 0;
            }
            int cm = now.get(Calendar.MINUTE);
            int ch = now.get(Calendar.HOUR_OF_DAY);
            long tx = ( ch * 60L * 60L * 1000L ) + ( cm * 60L * 1000L );
            long ty = ( h * 60L * 60L * 1000L ) + ( m * 60L * 1000L );

            // E.g. "02:30": at 01:00 the run is 90 min away. At 03:00 it moves to the next day,
            // 23.5 h away, and at exactly 02:30 it is 24 h away.
            if( ty > tx ) {
                nextRun = now.getTimeInMillis() + tmp + ( ty - tx );
            }
            else {
                nextRun = now.getTimeInMillis() + tmp + ( ( 24L * 60L * 60L * 1000L ) - tx ) + ty;
            }
        }
        else if( frequency == WEEK ) {
            long     tmp   = 7L * 24L * 60L * 60L * 1000L * ( count - 1 );
            String[] parts = time.split(":");
            int      d, h, m;

            try {
                d = Integer.parseInt(parts[0]);
                h = Integer.parseInt(parts[1]);
                m = Integer.parseInt(parts[2]);
            }
            catch( NumberFormatException | ArrayIndexOutOfBoundsException ignore ) {
                d = 0;
                h = 0;
                m = 0;
            }
            // DAY_OF_WEEK runs from 1 Sunday to 7 Saturday, matching the time format.
            int day  = now.get(Calendar.DAY_OF_WEEK);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            long tx = ( day * 24 * 60 * 60 * 1000L ) + ( hour * 60L * 60L * 1000L ) + ( minute * 60L * 1000L );
            long ty = ( d * 24L * 60L * 60L * 1000L ) + ( h * 60L * 60L * 1000L ) + ( m * 60L * 1000L );

            // An equal time moves to the following week. E.g. "2:09:00" (Monday 09:00) on Wednesday 10:00: ty is
            // 2 d 9 h and tx is 4 d 10 h. The run is therefore 7 d - 2 d 1 h = 4 d 23 h ahead,
            // next Monday 09:00.
            if( ty > tx ) {
                nextRun = now.getTimeInMillis() + ( ty - tx ) + tmp;
            }
            else {
                nextRun = now.getTimeInMillis() + ty + ( ( 7L * 24L * 60L * 60L * 1000L ) - tx ) + tmp;
            }
        }
        else {
            nextRun = now.getTimeInMillis() + ( 24L * 60L * 60L * 1000L );
        }
        logger.debug(getClass().getName() + " scheduling next run for " + nextRun);
    }
}
