/*
 * Writes three HTML select boxes for day, month and year, named from the name attribute with
 * -date, -month and -year suffixes. Each box opens with a NONE option shown as --. The setters
 * evaluate attribute expressions, and doEndTag applies any given date to the calendar, picks the
 * day and month order from the CMS locale, prints the markup and resets all fields. The calendar
 * field decides what is preselected: null selects nothing, otherwise its day, month and year are
 * marked selected.
 */
package com.velsanor.cms.client.taglib.util;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.taglib.TaglibAttribute;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class SelectDateTag extends TagSupport {
	static private final long serialVersionUID = 4050769303332532791L;
	
	/**
	 * Computed once at class load, so the default range is five years either side of the year the
	 * class was loaded, not the year of each request.
	 */
	static private final int END_YEAR    = Calendar.getInstance().get(Calendar.YEAR) + 5;
	static private final int START_YEAR  = Calendar.getInstance().get(Calendar.YEAR) - 5;

	/**
	 * Starts at the current time, so with neither date nor default set, today is preselected;
	 * setDefault may replace it or set it to null.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Date date         = null;
	private int endYear       = END_YEAR;
	private String name       = null;
	private String onChange   = null;
	private int startYear     = START_YEAR;

    public int doEndTag() throws JspException {
    	try {
	        CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
	        Locale loc = cms.getLocale();
	        String ctry = loc.getCountry();
	        boolean american = true;
	        
	        // The date is applied here rather than in setDate, so it wins over default today
	        // whatever the attribute order; after default empty a fresh calendar is created to
	        // hold it.
	        if( date != null ) {
	        	if( calendar == null ) {
	        		calendar = Calendar.getInstance();
	        	}
	        	calendar.setTime(date);
	        }
	        // A locale with no country counts as American only when its language is English; with
	        // a country, only US does. For example en gives month-day-year, while fr_FR or en_GB
	        // gives day-month-year.
	        if( ctry == null || ctry.length() == 0 ) {
	        	if( !loc.getLanguage().equals("en") ) {
	                american = false;	        		
	        	}
	        }
	        else if( !ctry.equalsIgnoreCase("US") ) {
	        	american = false;
	        }
	        StringBuffer buff = new StringBuffer();
	        
	        if( american ) {
	            buff.append(getMonths(loc));
	            buff.append(getDates(loc));
	        }
	        else {
	            buff.append(getDates(loc));
	            buff.append(getMonths(loc));
	        }
	        buff.append(getYears(loc));
	        pageContext.getOut().print(buff.toString());
	        return EVAL_PAGE;
    	}
    	catch( IOException e ) {
    		throw new JspException(e.getMessage());
    	}
    	finally {
    		// Fields are reset because the container may reuse this handler for the next
    		// occurrence of the tag.
    		calendar = Calendar.getInstance();
    		date = null;
    		endYear = END_YEAR;
    		name = null;
    		onChange = null;
    		startYear = START_YEAR;
    	}
    }
    
    public String getDates(Locale loc) {
        StringBuffer str = new StringBuffer();
        int d;
        
        if( calendar == null ) {
            d = -1;
        }
        else {
            d = calendar.get(Calendar.DAY_OF_MONTH);
        }
        str.append("<select name=\"");
        str.append(escapeAttribute(name));
        str.append("-date\" id=\"");
        str.append(escapeAttribute(name));
        str.append("-date\"");
        if( onChange != null ) {
        	str.append(" onChange=\"");
        	str.append(escapeAttribute(onChange));
        	str.append("\" ");
        }
        str.append(">\n");
        str.append("<option value=\"NONE\">--</option>\n");
        // Days 1 through 31 are listed whatever the month.
        for( int i=1; i<=31; i++ ) {
            str.append("<option value=\"" + i);
            str.append("\"");
            if( d == i ) {
                str.append(" selected=\"selected\"");
            }
            str.append(">" + i);
            str.append("</option>\n");
        }
        str.append("</select>\n");
        return str.toString();
    }

    public String getMonths(Locale loc) {
        StringBuffer str = new StringBuffer();
        int m;
        
        if( calendar == null ) {
            m = -1;
        }
        else {
            m = calendar.get(Calendar.MONTH);
        }
        str.append("<select name=\"");
        str.append(escapeAttribute(name));
        str.append("-month\" id=\"");
        str.append(escapeAttribute(name));
        str.append("-month\"");
        if( onChange != null ) {
        	str.append(" onChange=\"");
        	str.append(escapeAttribute(onChange));
        	str.append("\" ");
        }
        str.append(">\n");
        str.append("<option value=\"NONE\">--</option>\n");
        // Option values follow Calendar.MONTH and run 0 to 11, while the visible labels run 1 to
        // 12, so January is value 0 shown as 1.
        for( int i=0; i<12; i++ ) {
            str.append("<option value=\"" + i);
            str.append("\"");
            if( m == i ) {
                str.append(" selected=\"selected\"");
            }
            str.append(">" + (i+1));
            str.append("</option>\n");
        }
        str.append("</select>\n");
        return str.toString();
    }

    public String getYears(Locale loc) {
        StringBuffer str = new StringBuffer();
        int y;
        
        if( calendar == null ) {
            y = -1;
        }
        else {
            y = calendar.get(Calendar.YEAR);
        }
        str.append("<select name=\"");
        str.append(escapeAttribute(name));
        str.append("-year\" id=\"");
        str.append(escapeAttribute(name));
        str.append("-year\"");
        if( onChange != null ) {
        	str.append(" onChange=\"");
        	str.append(escapeAttribute(onChange));
        	str.append("\" ");
        }
        str.append(">\n");
        str.append("<option value=\"NONE\">--</option>\n");
        // The range is inclusive; if startYear exceeds endYear, only the NONE option is written.
        for( int i=startYear; i<=endYear; i++ ) {
            str.append("<option value=\"" + i);
            str.append("\"");
            if( y == i ) {
                str.append(" selected=\"selected\"");
            }
            str.append(">" + i);
            str.append("</option>\n");
        }
        str.append("</select>\n");
        return str.toString();
    }
    
    public void setDate(String d) throws JspException {
        Object ob = new TaglibAttribute(d).getValue(pageContext);
        
        // Numbers are read as milliseconds since the epoch and Calendars are reduced to their
        // time; any other value must be a Date or the cast throws ClassCastException.
        if( ob == null ) {
        	date = null;
        }
        else if( ob instanceof Number ) {
        	date = new Date(((Number)ob).longValue());
        }
        else if( ob instanceof Calendar ) {
        	date = ((Calendar)ob).getTime();
        }
        else {
        	date = (Date)ob;
        }
    }

    public void setDefault(String def) throws JspException {
    	def = new TaglibAttribute(def).getStringValue(pageContext);
        // Only today and empty are recognised; any other text leaves the calendar as it was.
        if( def.equals("today") ) {
            calendar = Calendar.getInstance();
        }
        else if( def.equals("empty") ) {
            calendar = null;
        }
    }
    
    public void setEndYear(String ey) throws JspException {
        Number num = new TaglibAttribute(ey).getNumberValue(pageContext);
        
        // A null number keeps the previous end year, which defaults to END_YEAR.
        if( num != null ) {
            endYear = num.intValue();
        }
    }
    
    public void setName(String nom) throws JspException {
        name = new TaglibAttribute(nom).getStringValue(pageContext);
    }
    
    public void setOnChange(String str) throws JspException {
    	onChange = new TaglibAttribute(str).getStringValue(pageContext);
    }
    
    public void setStartYear(String sy) throws JspException {
        Number num = new TaglibAttribute(sy).getNumberValue(pageContext);
        
        if( num != null ) {
            startYear = num.intValue();
        }
    }
    
    /**
     * Replaces the five HTML-special characters (ampersand, both angle brackets and both quotes)
     * with entities so names and handlers stay inside their quoted attributes; null is returned as
     * null.
     */
    static private String escapeAttribute(String s) {
        if( s == null ) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        
        for( int i=0; i<s.length(); i++ ) {
            char c = s.charAt(i);
            
            switch( c ) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
