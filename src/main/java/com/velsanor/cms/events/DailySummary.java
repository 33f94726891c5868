/*
 * Emails one application's daily report. doEvent gathers yesterday's session and page-view counts
 * into an HTML message and sends it through the configured SMTP host. init reads the application
 * ID and the recipient list from its first two parameters and ignores any others.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.action.EmailMessage;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.UserSession;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

import org.dasein.util.CalendarWrapper;

public class DailySummary extends TimedEvent {
	private long       application;
	private String     targets;
	
	/**
	 * Counts sessions and page views for the previous calendar day into msg; any failure appends
	 * an error paragraph.
	 * The message is then sent as HTML to the targets (addresses separated by commas).
	 */
	@Override public void doEvent() {
		Application app = ApplicationFactory.getInstance().getApplication(application);
		StringBuffer msg = new StringBuffer();
		CalendarWrapper cal = new CalendarWrapper();
		
		// summarize the previous day
		cal.getCalendar().add(Calendar.DATE, -1);
		msg.append("<h1>Velsanor Online Marketing Platform Daily Summary</h1>\n");
		try {
			String lastIp = null;
			long   count;
			
			msg.append("<p>\n");
			// Counts use yesterday's day, month and year as CalendarWrapper reports them. A
			// failure anywhere in this block is printed, and the error paragraph is appended after
			// any lines already written.
			count = SessionFactory.getInstance().getSessionCountByDayOfMonth(app, cal.getDayOfMonth(), cal.getMonth(), cal.getYear());
			msg.append("<b>Sessions:</b> " + count + "<br/>\n");
			count = SessionFactory.getInstance().getPageViewCountByDayOfMonth(app, cal.getDayOfMonth(), cal.getMonth(), cal.getYear());
			msg.append("<b>Page Views:</b> " + count + "<br/>\n");
			msg.append("</p>\n");
	        
	        for( UserSession session : SessionFactory.getInstance().getSessionsByDay(app, cal.getDayOfMonth(), cal.getMonth(), cal.getYear()) ) {
	        	String ip = session.getRemoteHost();
	        	
	        	if( lastIp != null && ip.equals(lastIp) ) {
	        		
	        	}
	        	lastIp = ip;
	        }
		}
		catch( Throwable t ) {
			msg.append("<p>\n");
			msg.append("An error occurred retrieving daily statistics.");
			msg.append("</p>\n");
			t.printStackTrace();
		}
		try {
			// The sender is "simplicis@" followed by the application's address. targets is split
			// on commas only, so spaces around addresses are kept. Unlike a statistics failure, a
			// send failure is recorded with setException.
			new EmailMessage(Simplicis.getInstance().getSmtpHost()).send(null, "simplicis@" + app.getAddress(), "Daily Summary: " + app.getName(), msg.toString(), null, Arrays.asList(targets.split(",")), null, "text/html");
		}
		catch( Exception e ) {
			setException(e);
		}
	}

	/**
	 * Parameters are positional; with fewer than two, targets stays null.
	 */
	@Override public void init(Collection<String> params) {
		int idx=0;
		
		for( String param : params ) {
			switch( idx++ ) {
			case 0: application = Long.parseLong(param); break;				
			case 1: targets = param; break;
			}
		}
	}
}
