/*
 * Builds chart XML reports of one application's traffic each time the timed event fires. doEvent
 * visits every pair of count type (sessions, page views) and period (day, week, month, year) and
 * collects a list of StatsView objects that runs back from the current time, newest first. It
 * hands that same list to four writers: bars over time, a new-versus-returning split, an origin
 * breakdown and a per-region map with color bands. Two of the writers skip some pairs. Each writer
 * overwrites one file under cms-reports in the document root, named from application id, period,
 * type and report kind. init, if given parameters, picks the application; otherwise id 1 is used.
 */
package com.velsanor.cms.report.events;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.events.TimedEvent;
import com.velsanor.cms.session.StatsView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.dasein.util.CalendarWrapper;

public class CreateDailyReports extends TimedEvent {
    /**
     * The declaration order of these constants sets the order doEvent visits them, and their
     * name() forms part of every output file name, so day and session give names like
     * 1-day-session-bar.xml.
     */
    static private enum Period { day, week, month, year };
    static private enum Type { session, pageView };


    /**
     * Application whose statistics are reported; it stays 1 unless init receives a parameter.
     */
    private long applicationId = 1L;

    public CreateDailyReports() { }

    /**
     * Only the first parameter is read and parsed as a long, and any further ones are ignored. A
     * non-numeric value throws NumberFormatException out of init, since nothing here catches it. A
     * null or empty collection leaves the id unchanged.
     */
    public void init(Collection<String> params) {
        if( params != null && params.size() > 0 ) {
            applicationId = new Long(params.iterator().next());
        }
    }

    public void doEvent() {
        try {
            // The application is looked up on every run, and one timestamp is taken for the whole
            // run, so all eight type/period passes and every caption share the same creation time.
            Application application =   ApplicationFactory.getInstance().getApplication(applicationId);
            CalendarWrapper when = new CalendarWrapper();
            when.setDate(new Date());
            // Every period case assigns list before the writers are called, so the writers never
            // see null or an empty list.
            StatsView start;
            ArrayList<StatsView> list = null;

            /*
             * Figure out report data to create, e.g. daily vs weekly, session vs pageview, etc.
             */
            for( Type t : Type.values() ) {
                for( Period p : Period.values() ) {
                    switch( p ) {
                        case day:
                            list = new ArrayList<StatsView>();
                            start = new StatsView(application, when);

                            list.add(start);
                            // Steps back one hour for each hour already elapsed, so if getHour
                            // returns 14 the list holds 15 views, newest first; at hour 0 only the
                            // current view is kept.
                            int current = when.getHour();

                            if( current > 0 ) {
                                for( int i=0; i<current; i++ ) {
                                    start = start.getPriorHour();
                                    list.add(start);
                                }
                            }
                            break;
                        case week:
                            list = new ArrayList<StatsView>();
                            start = new StatsView(application, when);

                            list.add(start);
                            // The current view plus seven prior days gives eight views in total,
                            // newest first.
                            for( int i=0; i<7; i++ ) {
                                start = start.getPriorDay();
                                list.add(start);
                            }
                            break;
                        case month:
                            list = new ArrayList<StatsView>();
                            // One view per day of the month so far: on the 10th the current view
                            // plus 9 prior days gives 10 entries, and on the 1st only the current
                            // view is kept.
                            current = when.getDayOfMonth();
                            start = new StatsView(application, when);
                            list.add(start);

                            if( current > 1 ) {
                                for( int i=1; i<current; i++ ) {
                                    start = start.getPriorDay();
                                    list.add(start);
                                }
                            }
                            break;
                        case year:
                            list = new ArrayList<StatsView>();
                            // Steps back one month for each month already passed: if getMonth
                            // returns 5 the list holds 5 views, and a value of 1 or below adds no
                            // prior months.
                            current = when.getMonth();
                            start = new StatsView(application, when);
                            list.add(start);
                            if( current != 1 ) {
                                for( int i=1; i<current; i++ ) {
                                    start = start.getPriorMonth();
                                    list.add(start);
                                }
                            }
                            break;
                    }
                    // All four writers receive the same list, and the origin and US reports read
                    // only its first entry, the view built from the current time. An exception
                    // from any writer ends the whole run, so the files for later type/period pairs
                    // keep their previous contents.
                    generateBarReport(applicationId, t, p, when, list);
                    generateNewReport(applicationId, t, p, when, list);
                    generateOriginReport(applicationId, t, p, when, list);
                    generateUSReport(applicationId, t, p, when, list);
                }
            }
        }
        catch( Exception e ) {
            // The failure is recorded through setException rather than rethrown, so doEvent itself
            // returns normally.
            setException(e);
        }
    }

    /**
     * Writes one bar per view. The bar height is the session or page-view count for the unit the
     * period uses: hour for day, day for week and month, month for year. The label is that view's
     * date in the matching pattern: hour, weekday name, day of month or month number.
     */
    private void generateBarReport(long appId, Type type, Period period, CalendarWrapper when, ArrayList<StatsView> list) throws Exception {
        // ldf formats the creation time placed in the x-axis name; wdf is chosen per period inside
        // the loop before its first use.
        DateFormat ldf = new SimpleDateFormat("M/d h:mm aa");
        DateFormat wdf = null;

        StringBuffer sb = new StringBuffer();

        sb.append("<chart palette=\"2\" xAxisName=\"");
        sb.append("(Created: ");
        sb.append(ldf.format(when.getDate()));
        sb.append(")");

        // The y-axis name is the enum name as written, session or pageView.
        sb.append("\" yAxisName=\"" + type.name() + "\" showValues=\"0\" decimals=\"0\" formatNumberScale=\"0\" useRoundEdges=\"1\">");

        // Reverses a copy of the caller's list so the bars run oldest to newest. The new, origin
        // and US reports are called after this one with the same list, and receive it in its
        // original order, newest first.
        list = new ArrayList<StatsView>(list);
        Collections.reverse(list);
        for( StatsView sv : list ) {
            long v = 0;

            switch(type) {
                case session:
                    switch( period ) {
                        case day:
                            v = sv.getSessionCountForHour();
                            wdf = new SimpleDateFormat("h");
                            break;
                        case week:
                            v = sv.getSessionCountForDay();
                            wdf = new SimpleDateFormat("E");
                            break;
                        case month:
                            v = sv.getSessionCountForDay();
                            wdf = new SimpleDateFormat("d");
                            break;
                        case year:
                            v = sv.getSessionCountForMonth();
                            wdf = new SimpleDateFormat("M");
                            break;
                    }
                    break;
                case pageView:
                    switch( period ) {
                        case day:
                            v = sv.getPageViewCountForHour(); 
                            wdf = new SimpleDateFormat("h");
                            break;
                        case week:
                            v = sv.getPageViewCountForDay();
                            wdf = new SimpleDateFormat("E");
                            break;
                        case month:
                            v = sv.getPageViewCountForDay();
                            wdf = new SimpleDateFormat("d");
                            break;
                        case year:
                            v = sv.getPageViewCountForMonth();
                            wdf = new SimpleDateFormat("M");
                            break;
                    }
                    break;
            }
           
            // Every bar gets an empty link attribute.
            sb.append("<set label=\"");
            sb.append(wdf.format(sv.getDate().getDate()));
            sb.append("\" value=\"");
            sb.append(v);
            sb.append("\" link=\"");
            sb.append("\"/>");
        }		
        sb.append("</chart>");

        // mkdir creates only the last directory level, and its result is not checked; if the
        // directory still does not exist, opening the file below throws and the exception
        // propagates to doEvent.
        String dirname = Simplicis.getInstance().getDocumentRoot() + "/cms-reports";

        File dir = new File(dirname);

        if( !dir.exists() ) {
            dir.mkdir();
        }
        // For example, application 1 with period week and type pageView gives
        // 1-week-pageView-bar.xml, and an existing file of that name is overwritten.
        String filename = appId + "-" + period.name() + "-" + type.name() + "-bar.xml";
        File f = new File(dirname + "/" + filename);
        
        // The stream is closed whether or not the write succeeds.
        FileOutputStream fos = new FileOutputStream(f);
        try {
            // Closing the writer also closes fos; the close in finally matters when the write
            // throws before that point.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        }
        finally {
            fos.close();
        }
    }
    

    /**
     * Writes a two-slice pie chart of returning versus new sessions, totalled over the list.
     */
    private void generateNewReport(long appId, Type type, Period period, CalendarWrapper when, Collection<StatsView> list) throws Exception {
        // This report is written only for sessions. The day period sums the hourly new and
        // returning counts of its entries, the year the monthly ones; the others sum the per-day
        // counts of all entries.
        if( type.equals(Type.pageView) ) {
            return;
        }
        DateFormat ldf = new SimpleDateFormat("M/d h:mm aa");
        
        StringBuffer sb = new StringBuffer();

        sb.append("<chart palette=\"2\" showZeroPies=\"0\" showValues=\"0\" decimals=\"0\" formatNumberScale=\"0\" caption=\"");
        sb.append("(Created: ");
        sb.append(ldf.format(when.getDate()));
        sb.append(")");
        sb.append("\">");

        // Running totals over every view in the list: fifteen hours for a day run at hour 14,
        // eight days for a week run, each day so far for a month run.
        int n = 0;
        int r = 0;
        for( StatsView sv : list ) {
            switch(type) {
                case session:
                    switch( period ) {
                        case day:
                            n += sv.getNewSessionsCountForHour();
                            r += sv.getReturningSessionsCountForHour();
                            break;
                        case week:
                            n += sv.getNewSessionsCountForDay();
                            r += sv.getReturningSessionsCountForDay();
                            break;
                        case month:
                            n += sv.getNewSessionsCountForDay();
                            r += sv.getReturningSessionsCountForDay();
                            break;
                        case year:
                            n += sv.getNewSessionsCountForMonth();
                            r += sv.getReturningSessionsCountForMonth();
                            break;
                    }
                    break;
            }
        }
        // Returning is written before New, which fixes the slice order in the chart.
        sb.append("<set label=\"Returning\"");
        sb.append(" value=\"");
        sb.append(r);
        sb.append("\"/>");
           
        sb.append("<set label=\"New\"");
        sb.append(" value=\"");
        sb.append(n);
        sb.append("\"/>");
       
        sb.append("</chart>");
		
        String dirname = Simplicis.getInstance().getDocumentRoot() + "/cms-reports";

        File dir = new File(dirname);

        if( !dir.exists() ) {
            dir.mkdir();
        }
        String filename = appId + "-" + period.name() + "-" + type.name() + "-new.xml";
        File f = new File(dirname + "/" + filename);
        
        FileOutputStream fos = new FileOutputStream(f);
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        }
        finally {
            fos.close();
        }
    }


    /**
     * Origin files are written only for sessions with the day, month or year period. The method
     * reads the origin map of the first view, the one for the creation time, and writes each entry
     * as a slice in the map's own iteration order.
     */
    private void generateOriginReport(long appId, Type type, Period period, CalendarWrapper when, Collection<StatsView> list) throws Exception {
        if( type.equals(Type.pageView) || period.equals(Period.week) ) {
            return;
        }
        DateFormat ldf = new SimpleDateFormat("M/d h:mm aa");
        
        StringBuffer sb = new StringBuffer();

        sb.append("<chart palette=\"2\" showZeroPies=\"0\" showValues=\"0\" showLabels=\"0\" decimals=\"0\" formatNumberScale=\"0\" caption=\"");
        sb.append("(Created: ");
        sb.append(ldf.format(when.getDate()));
        sb.append(")");
        sb.append("\">");

        Map<String,Object> data = null;
        // Only this first view is used; the older views in the list do not affect this report.
        StatsView sv = list.iterator().next();

        switch( period ) {
        case day:
            data = sv.getOriginByDay();
            break;
        case month:
            data = sv.getOriginByMonth();
            break;
        case year:
            data = sv.getOriginByYear();
            break;
        }
        // Week has already returned above, so each remaining period assigns data before this loop.
        for( Map.Entry entry : data.entrySet() ) {
            sb.append("<set label=\"");
            sb.append(entry.getKey());
            sb.append("\" value=\"");
            sb.append(entry.getValue());
            sb.append("\"/>");
        }
        sb.append("</chart>");		

        String dirname = Simplicis.getInstance().getDocumentRoot() + "/cms-reports";

        File dir = new File(dirname);

        if( !dir.exists() ) {
            dir.mkdir();
        }
        String filename = appId + "-" + period.name() + "-" + type.name() + "-origin.xml";
        File f = new File(dirname + "/" + filename);
        
        FileOutputStream fos = new FileOutputStream(f);
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        }
        finally {
            fos.close();
        }
    }

    /**
     * Builds a region map of counts from the first view for every type and period. The color
     * scale's band edges are taken from the region counts that are above zero, sorted ascending.
     */
    private void generateUSReport(long appId, Type type, Period period, CalendarWrapper when, Collection<StatsView> list) throws Exception {
        DateFormat ldf = new SimpleDateFormat("M/d h:mm aa");

        StatsView sv = list.iterator().next();
        Map<String,Object> regions = null;

        switch(type) {
        case session:
            switch( period ) {
            case day:
                regions = sv.getRegionSessionCountForDay();
                break;
            case week:
                regions = sv.getRegionSessionCountForWeek();
                break;
            case month:
                regions = sv.getRegionSessionCountForMonth();
                break;
            case year:
                regions = sv.getRegionSessionCountForYear();
                break;
            }
            break;
        case pageView:
            switch( period ) {
            case day:
                regions = sv.getRegionPageCountForDay();
                break;
            case week:
                regions = sv.getRegionPageCountForWeek();
                break;
            case month:
                regions = sv.getRegionPageCountForMonth();
                break;
            case year:
                regions = sv.getRegionPageCountForYear();
                break;
            }
            break;
        }
        // values is a raw list so that the map's Object values can be sorted; Collections.sort
        // needs them to be mutually comparable, such as all of one Number type.
        ArrayList values = new ArrayList();
        ArrayList<Number> used = new ArrayList<Number>();

        values.addAll(regions.values());
        Collections.sort(values);
        int medianCount = 0;
        int max = 0;
		
        // Because values is sorted ascending, used holds the positive counts in ascending order.
        // Regions with zero or negative counts are left out of the scale but still appear in the
        // data section.
        for( Object ob : values ) {
            Number n = (Number)ob;

            if( n.intValue() > 0 ) {
                used.add(n);
                if( n.intValue() > max ) {
                    max = n.intValue();
                }
                medianCount++;
            }
        }
        // The marks are indexes into used, not counts. With 10 positive values the median index is
        // 5, and lowestMark is round(1.65)=2, secondLowestMark round(3.3)=3, lowerHighMark
        // round(6.65)=7 and higherHighMark round(8.3)=8.
        int median = (int)Math.round(medianCount*0.5);		
        int lowestMark = (int)Math.round(median*0.33);
        int secondLowestMark = (int)Math.round(median*0.66);
        int lowerHighMark = (int)Math.round(median*1.33);
        int higherHighMark = (int)Math.round(median*1.66);

        // Any mark at or past used.size() leaves its value at 0; with a single positive value, for
        // example, the median index is round(0.5)=1 and medianValue stays 0.
        long medianValue = 0L;
        if( used.size() > median ) {
            medianValue = used.get(median).longValue();
        }
        long lowestValue = 0L;
        if( used.size() > lowestMark ) {
            lowestValue = used.get(lowestMark).longValue();
        }
        long secondLowestValue = 0L;
        if( used.size() > secondLowestMark ) {
            secondLowestValue = used.get(secondLowestMark).longValue();
        }
        long lowerHighValue = 0L;
        if( used.size() > lowerHighMark ) {
            lowerHighValue = used.get(lowerHighMark).longValue();
        }
        long higherHighValue = 0L;
        if( used.size() > higherHighMark ) {
            higherHighValue = used.get(higherHighMark).longValue();
        }

        StringBuffer sb = new StringBuffer();

        sb.append("<map animation=\"1\" bgColor=\"E5E8DB\" borderColor=\"FFFFFF\" connectorColor=\"000000\" fillAlpha=\"70\" hoverColor=\"FFFFFF\" showBevel=\"0\" caption=\"");
        sb.append("(Created: ");
        sb.append(ldf.format(when.getDate()));
        sb.append(")");
        sb.append("\">");
        sb.append("<colorRange>");
        // The banded scale is used only with more than three positive regions. Tracing used =
        // 1..10 gives lowestValue 3, secondLowestValue 4, medianValue 6, lowerHighValue 8,
        // higherHighValue 9 and max 10. That yields bands 0-4 labelled Less than 4, then 4-5, 5-7,
        // 7-9, 9-10 and 10-11, each displayed as its minimum to its maximum minus one.
        if( medianCount > 3 ) {
            // A lowestValue of 0 or 1 leaves nothing below it worth labelling, so the first band
            // is shown as no data instead of Less than.
            if( lowestValue+1 <= 2 ) {
                sb.append("<color minValue=\"0\" maxValue=\"1\" displayValue=\"No data from this state.\" color=\"0540ff\"/>");
            }
            else {
                sb.append("<color minValue=\"0\" maxValue=\"");
                sb.append(lowestValue+1);
                sb.append("\" displayValue=\"Less than ");
                sb.append(lowestValue+1);
                sb.append("\" color=\"0540ff\"/>");
            }
            // When the two low marks hold the same count, one wider band, up to secondLowestValue+2
            // or past the median if that is higher, replaces the bands that would run up to the
            // median.
            if( lowestValue==secondLowestValue ) {
                sb.append("<color minValue=\"");
                sb.append(lowestValue);
                sb.append("\" maxValue=\"");
                sb.append(Math.max(secondLowestValue+2, medianValue+1));
                sb.append("\" displayValue=\"");
                sb.append(lowestValue);
                sb.append(" - ");
                sb.append(Math.max(secondLowestValue+2, medianValue));
                sb.append("\" color=\"5f84fc\"/>");
            }
            else {
                sb.append("<color minValue=\"");
                sb.append(lowestValue+1);
                sb.append("\" maxValue=\"");
                sb.append(secondLowestValue+1);
                sb.append("\" displayValue=\"");
                sb.append(lowestValue+1);
                sb.append(" - ");
                sb.append(secondLowestValue);				
                sb.append("\" color=\"5f84fc\"/>");
                sb.append("<color minValue=\"");
                sb.append(secondLowestValue+1);
                sb.append("\" maxValue=\"");
                sb.append(medianValue+1);
                sb.append("\" displayValue=\"");
                sb.append(secondLowestValue+1);
                sb.append(" - ");
                sb.append(medianValue);
                sb.append("\" color=\"bacafe\"/>");
            }
            // The band is dropped when both ends hold the same count. The next band starts at
            // lowerHighValue+1, which then equals medianValue+1, so the bands stay contiguous.
            if( medianValue!=lowerHighValue ) {
                sb.append("<color minValue=\"");
                sb.append(medianValue+1);
                sb.append("\" maxValue=\"");
                sb.append(lowerHighValue+1);
                sb.append("\" displayValue=\"");
                sb.append(medianValue+1);
                sb.append(" - ");
                sb.append(lowerHighValue);
                sb.append("\" color=\"febaba\"/>");
            }
            // Same rule as above: equal marks drop this band, and the top band then starts where
            // this one would have.
            if( lowerHighValue!=higherHighValue ) {
                sb.append("<color minValue=\"");
                sb.append(lowerHighValue+1);
                sb.append("\" maxValue=\"");
                sb.append(higherHighValue+1);
                sb.append("\" displayValue=\"");
                sb.append(lowerHighValue+1);
                sb.append(" - ");
                sb.append(higherHighValue);
                sb.append("\" color=\"fd6a6a\"/>");
            }
            // The top band always ends at max+1, and max is the largest positive count, so the
            // highest region always falls inside a band.
            sb.append("<color minValue=\"");
            sb.append(higherHighValue+1);
            sb.append("\" maxValue=\"");
            sb.append(max+1);
            sb.append("\" displayValue=\"");
            sb.append(higherHighValue+1);
            sb.append(" - ");
            sb.append(max);
            sb.append("\" color=\"fd1919\"/>");
        }
        else {
            // With three or fewer positive regions only two bands are drawn: 0 to 1 as no data,
            // and 1 to max+1 for every region that reported anything.
            sb.append("<color minValue=\"0\" maxValue=\"1\" displayValue=\"No data from this state.\" color=\"0540ff\"/>");
            sb.append("<color minValue=\"1\"");
            sb.append(" maxValue=\"");
            sb.append(max+1);
            sb.append("\" displayValue=\"1 - ");
            sb.append(max);
            sb.append("\" color=\"fd1919\"/>");
        }
        sb.append("</colorRange>");
        sb.append("<data>");
        // Every region in the map is written, including those with zero counts, keyed by the map's
        // own region ids.
        for( Map.Entry entry : regions.entrySet() ) {
            sb.append("<entity id=\"");
            sb.append(entry.getKey());		
            sb.append("\" value=\"");
            sb.append(entry.getValue());
            sb.append("\"/>");
        }
        sb.append("</data>");
        sb.append("<styles><application><apply toObject=\"PLOT\" styles=\"animX,animY\"/></application></styles>");
        sb.append("</map>");
		
        String dirname = Simplicis.getInstance().getDocumentRoot() + "/cms-reports";

        File dir = new File(dirname);

        if( !dir.exists() ) {
            dir.mkdir();
        }
        // US files exist for all eight type/period pairs, for example 1-month-session-us.xml,
        // unlike the new and origin reports.
        String filename = appId + "-" + period.name() + "-" + type.name() + "-us.xml";
        File f = new File(dirname + "/" + filename);
        
        FileOutputStream fos = new FileOutputStream(f);
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        }
        finally {
            fos.close();
        }
    }
}
