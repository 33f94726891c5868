/*
 * JSP tag that builds statistics views for an application and stores them in a page attribute
 * named by var. The setters evaluate EL expressions into fields, and doEndTag then picks one of
 * three results. A start and end range gives a single view over that range. Without a period it
 * gives a single view for one moment; otherwise it gives a sorted set of views stepping back hour
 * by hour, day by day or month by month from that moment. All fields are reset after each use so
 * the next tag starts with defaults.
 */
package com.velsanor.cms.session.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.session.StatsView;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.CalendarWrapper;

public class WebStatsTag extends TagSupport {

    private static final long serialVersionUID = 6215736468437293149L;

    private Application application = null;
    private Date        date        = null;
    /**
     * -1 marks day, hour, month and year as not supplied; doEndTag only applies values other than
     * -1.
     */
    private int         day         = -1;
    private Calendar    endDate     = null;
    private int         hour        = -1;
    private int         month       = -1;
    private String      period      = null;
    private Calendar    startDate   = null;
    private String      var         = null;
    private int         year        = -1;

    public WebStatsTag() {
        super();
    }

    @SuppressWarnings("unchecked")
	public int doEndTag() throws JspException {
        try {
        	CalendarWrapper when = new CalendarWrapper();
            
            // An explicit date wins over the separate day, hour, month and year fields, which are
            // then ignored.
            if( date != null ) {
                when.setDate(date);
            }
            else {
                if( day != -1 ) {
                    when.getCalendar().set(Calendar.DAY_OF_MONTH, day);
                }
                if( hour != -1 ) {
                    when.getCalendar().set(Calendar.HOUR_OF_DAY, hour);
                }
                if( month != -1 ) {
                    // Month is given one-based, so 3 becomes Calendar.MONTH 2, since Calendar
                    // counts months from 0.
                    when.getCalendar().set(Calendar.MONTH, month-1);
                }
                if( year != -1 ) {
                    when.getCalendar().set(Calendar.YEAR, year);
                }
            }
            // A start and end range takes precedence over any period, and the moment built above
            // goes unused here; if only one of the two is set, the range is ignored.
            if( startDate != null && endDate != null ) {
                pageContext.setAttribute(var, new StatsView(application, startDate, endDate));
            }
            else if( period == null ) {
                pageContext.setAttribute(var, new StatsView(application, when));
            }
            else {
                // The set orders views by StatsView's own comparison, and views that compare equal
                // are kept once.
                TreeSet<StatsView> list = new TreeSet<StatsView>();
                
                if( period.equals("day") ) { // returns all stats for each hour of the selected day
                	// For hour 14 this adds the selected view plus 14 more reached by stepping
                	// back one prior hour at a time, 15 in all.
                	int current = when.getHour();
                	StatsView start = new StatsView(application, when);
                	
                	list.add(start);
                	if( current > 0 ) {
                		for( int i=0; i < current; i++ ) {
                			start = start.getPriorHour();
                			list.add(start);
                		}
                	}
                }
                else if( period.equals("week") ) {
                	StatsView start = new StatsView(application, when);

                	list.add(start);
                    // Adds the selected day and then seven prior days, eight views in total.
                    for( int i=0; i < 7; i++ ) {
                    	start = start.getPriorDay();
                    	list.add(start);
                    }
                }
                else if( period.equals("month") ) { // returns data for each day of the selected month up to the selected day
                    // For day 10 the loop runs 9 times, giving the selected day plus 9 prior days,
                    // 10 views.
                    int current = when.getDayOfMonth();
                    StatsView start = new StatsView(application, when);

                    list.add(start);
                    if( current > 1 ) {
                        for( int i=1; i < current; i++ ) {
                            start = start.getPriorDay();
                            list.add(start);
                        }
                    }
                }
                else if( period.equals("year") ) {
                    // For a month value of 4 the loop adds 3 prior months, so the set holds 4
                    // views; a value of 1 adds none.
                    int current = when.getMonth();
                	StatsView start = new StatsView(application, when);

                	list.add(start);
            	    if( current != 1 ) {
                        for( int i=1; i < current; i++ ) {
                        	start = start.getPriorMonth();
                        	list.add(start);
                        }
            	    }
                }
                else {
                    // Unrecognised period strings fall back to a set holding just the selected
                    // moment.
                    list.add(new StatsView(application, when));
                }
                pageContext.setAttribute(var, list);
            }
            return EVAL_PAGE;
        } catch( PersistenceException e ) {
           // Persistence failures are printed and rethrown as a JspException carrying only the
           // message.
           e.printStackTrace();
           throw new JspException("AN ERROR OCCURRED IN TAG: " + e.getMessage());
        } finally {
            // Tag handlers can be pooled and reused by the container, so every field goes back to
            // its default here whether the tag succeeded or failed.
            application = null;
            date        = null;
            day         = -1;
            endDate     = null;
            hour        = -1;
            month       = -1;
            period      = null;
            startDate   = null;
            var         = null;
            year        = -1;
        }
    }
    
    
    public void setApplication(String app) throws JspException {
        // The expression must evaluate to an Application or the cast throws ClassCastException.
        application = (Application)new ELParser(app).getValue(pageContext);
    }
    
    
    public void setDate(String d) throws JspException {
        date = new ELParser(d).getDateValue(pageContext);
    }
        
    
    public void setDayOfMonth(String dom) throws JspException {
        day = new ELParser(dom).getNumberValue(pageContext).intValue();
    }    
    
    public void setEndDate(String dt) throws JspException {
        // Accepts either a string of epoch milliseconds or a Number; any other non-null type
        // leaves endDate unchanged, and an unparsable string surfaces as a JspException.
        Object obj = new ELParser(dt).getValue(pageContext);
        
        if( obj != null ) {
            try {
                if( obj instanceof String ) {
                    Calendar cal = Calendar.getInstance();
                    
                    cal.setTimeInMillis(Long.parseLong((String)obj));
                    endDate = cal;
                }
                else if( obj instanceof Number ) {
                    Calendar cal = Calendar.getInstance();
                    
                    cal.setTimeInMillis(((Number)obj).longValue());
                    endDate = cal;
                }
            } catch( Exception e ) {
                throw new JspException(e);
            }
        }

    }

    public void setHour(String h) throws JspException {
        hour = new ELParser(h).getNumberValue(pageContext).intValue();
    }
    
    
    public void setMonth(String m) throws JspException {
        month = new ELParser(m).getNumberValue(pageContext).intValue();
    }
    

    public void setPeriod(String p) throws JspException {
        period = new ELParser(p).getStringValue(pageContext);
    }    
    
    public void setStartDate(String dt) throws JspException {
        // Parsed the same way as in setEndDate, but into startDate.
        Object obj=  new ELParser(dt).getValue(pageContext);
        
        if( obj != null ) {
            try {
                if( obj instanceof String ) {
                    Calendar cal = Calendar.getInstance();
                    
                    cal.setTimeInMillis(Long.parseLong((String)obj));
                    startDate = cal;
                }
                else if( obj instanceof Number ) {
                    Calendar cal = Calendar.getInstance();
                    
                    cal.setTimeInMillis(((Number)obj).longValue());
                    startDate = cal;
                }
            } catch( Exception e ) {
                throw new JspException(e);
            }
        }
    }

    public void setVar(String name) {
        var = name;
    }

    public void setYear(String y) throws JspException {
        year = new ELParser(y).getNumberValue(pageContext).intValue();
    }
}
