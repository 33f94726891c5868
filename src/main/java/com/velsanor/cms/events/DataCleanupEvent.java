/*
 * Removes data older than a cutoff: old sessions, page views, ad clicks and ad impressions are
 * each deleted in their own transaction. A failure in one step is recorded with setException, and
 * the later steps still run. init must run first; it supplies a period name and a count, and
 * doEvent moves today's midnight back by that many weeks, months or years to get the cutoff.
 */
package com.velsanor.cms.events;

import com.velsanor.ad.stats.AdStatsFactory;
import com.velsanor.cms.session.SessionFactory;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

public class DataCleanupEvent extends TimedEvent {
    String period = null;
    int periodQuantity = 0;
    
    public DataCleanupEvent() { }

    @Override public void doEvent() {
        Transaction xaction;
        
        Calendar threshold = Calendar.getInstance();
	    
	    threshold.set(Calendar.HOUR_OF_DAY, 0);
	    threshold.set(Calendar.MINUTE, 0);
	    threshold.set(Calendar.SECOND, 0);
	    threshold.set(Calendar.MILLISECOND, 0);
	    
	    // Example: period month with count 2 (stored as -2), run on 15 March, gives 15 January at
	    // 00:00. An unrecognized period leaves the cutoff at today's midnight.
	    if(period.equals("week")) {
	        threshold.add(Calendar.WEEK_OF_YEAR, periodQuantity);
	    }
	    else if(period.equals("month")) {
	        threshold.add(Calendar.MONTH, periodQuantity);
	    }
	    else if(period.equals("year")) {
	        threshold.set(Calendar.DAY_OF_YEAR, 0);
	        threshold.add(Calendar.YEAR, periodQuantity);
	    }
	    
	    StringBuffer sb = new StringBuffer("Data Cleanup executing based on ");
	    
	    // Negating again prints the configured positive count.
	    sb.append(periodQuantity * -1);
	    sb.append(" ");
	    sb.append(period);
	    sb.append(", with a date of: ");
	    sb.append(threshold.getTime());
	    
	    System.out.println(sb.toString());

	    xaction = Transaction.getInstance();
	    
	    try {
		    SessionFactory.getInstance().removeOldSessions(xaction, threshold.getTimeInMillis());
		    xaction.commit();
		}
		catch( PersistenceException e ) {
		    setException(e);
		}
	    finally {
	        // This rollback runs on every path, including after a successful commit.
	        xaction.rollback();
	    }
	    
	    xaction = Transaction.getInstance();
	    
	    try {
		    SessionFactory.getInstance().removeOldPageViews(xaction, threshold.getTimeInMillis());
		    xaction.commit();
		}
		catch( PersistenceException e ) {
		    setException(e);
		}
	    finally {
	        xaction.rollback();
	    }
	    
	    xaction = Transaction.getInstance();
	    
	    try {
		    AdStatsFactory.getInstance().removeOldClicks(xaction, threshold.getTimeInMillis());
		    xaction.commit();
		}
		catch( PersistenceException e ) {
		    setException(e);
		}
	    finally {
	        xaction.rollback();
	    }
	    
	    xaction = Transaction.getInstance();
	    
	    try {
		    AdStatsFactory.getInstance().removeOldImpressions(xaction, threshold.getTimeInMillis());
		    xaction.commit();
		}
		catch( PersistenceException e ) {
		    setException(e);
		}
	    finally {
	        xaction.rollback();
	    }
    }

    @Override public void init(Collection<String> params) {
        Iterator<String> it = params.iterator();
        
        // Parameters are positional: the period name, matched case-insensitively, then the count.
        // Fewer than two parameters throws NoSuchElementException.
        period = it.next().toLowerCase();
        // stored negated so it can be added to the calendar directly
        periodQuantity = Integer.parseInt(it.next()) * -1;
    }
}
