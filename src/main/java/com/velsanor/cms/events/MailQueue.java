/*
 * Outgoing mail queue emptied by the scheduler. send pushes a message onto a static stack shared
 * by all instances and wakes waiters on it, but throws unless init has run on some instance first.
 * Each doEvent pops and sends messages until the stack is empty or 45 seconds have passed, pausing
 * half a second between sends. Being a stack, the newest message is sent first, and whatever is
 * left waits for the next run.
 */
package com.velsanor.cms.events;

import java.util.Collection;
import java.util.Stack;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailQueue extends TimedEvent {
    private static final Logger logger = Logger.getLogger(MailQueue.class);

    static private boolean                inProcess = false;
    static private final Stack<MimeMessage> queue     = new Stack<MimeMessage>();

    static @SuppressWarnings("UnusedDeclaration") public void send(MimeMessage msg) {
        logger.debug("enter - send(MimeMessage)");
        try {
            if( !inProcess ) {
                throw new RuntimeException("Mail queue is not configured for the scheduler.");
            }
            synchronized( queue ) {
                queue.push(msg);
                //noinspection NotifyWithoutCorrespondingWait,deprecation
                queue.notifyAll();
            }
            logger.debug("return - send(MimeMessage)");
        }
        finally {
            logger.debug("exit - send(MimeMessage)");
        }
    }

    public void doEvent() {
        logger.debug("start - doEvent()");
        try {
            MimeMessage msg;
            long        start = System.currentTimeMillis();

            while( true ) {
                synchronized( queue ) {
                    if( queue.isEmpty() ) {
                        break;
                    }
                    else {
                        long now = System.currentTimeMillis();

                        // The time limit is checked only before each pop, so a slow send can carry
                        // a run past 45 seconds.
                        if( now - start > 45000L ) {
                            break;
                        }
                    }
                    // Only the pop holds the lock; Transport.send runs outside it, so callers of
                    // send are not blocked during network I/O.
                    msg = queue.pop();
                }
                if( logger.isDebugEnabled() ) {
                    logger.debug("Sending message: " + msg);
                }
                Transport.send(msg);
                logger.debug("Sent.");
                try {
                    Thread.sleep(500L);
                }
                catch( InterruptedException e ) {
                    // ignore
                }
            }
        }
        catch( MessagingException e ) {
            logger.error(e);
            setException(e);
        }
        finally {
            logger.debug("exit - doEvent()");
        }
    }

    /**
     * Sets the static flag, so from now on send accepts messages for every instance.
     */
    public void init(Collection params) {
        inProcess = true;
    }
}
