/*
 * Wraps one application together with either a single point in time or a start/end range, and
 * turns it into session, page-view, referrer, campaign and regional statistics. Most getters first
 * rebuild the application from its stored id. They then read the hour, day, month or year from the
 * point in time and pass these to a SessionFactory query. Breakdown maps from those queries become
 * DomainBreakdown or PageBreakdown entries in a TreeSet, so iteration runs from the highest count
 * down, and the getTop helpers take the first entry. The getNext and getPrior methods return a new
 * view shifted by a Calendar field, so callers can step through periods one at a time. Only the
 * range constructor fills the start and end dates; among the queries, only getSessionsBetweenDates
 * reads them, while every other period method and compareTo read the point in time.
 */
package com.velsanor.cms.session;

import com.velsanor.campaign.Campaign;
import com.velsanor.campaign.CampaignFactory;
import com.velsanor.campaign.stats.CampaignStatsFactory;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.dasein.persist.PersistenceException;
import org.dasein.util.CalendarWrapper;

/**
 * Natural order is by the wrapped point in time, earliest first, so views sorted together line up
 * chronologically.
 */
public class StatsView implements Comparable<StatsView> {
    /**
     * Count of sessions for a single domain, ordered by descending count and then by domain.
     */
    static public class DomainBreakdown implements Comparable<DomainBreakdown> {
        /**
         * Number of sessions (or referrals, when built from a referrer breakdown) counted for this
         * domain in the queried period.
         */
        private long count;
        private String domain;

        /**
         * Both values are stored as given; a null domain is kept and only masked later by
         * getDomain.
         */
        public DomainBreakdown(String dmn, long c) {
            count = c;
            domain = dmn;
        }

        /**
         * Sorts largest count first and breaks ties alphabetically by domain; for example ("a",5),
         * ("b",9), ("c",5) iterate as b/9, a/5, c/5.
         */
        public int compareTo(DomainBreakdown db) {
            // Boxing the count lets Long.compareTo give -1, 0 or 1 without the overflow risk of
            // subtracting two longs.
            int x = (new Long(count)).compareTo(db.getCount());

            if( x != 0 ) {
                // Negating the comparison reverses the natural ascending order, so the biggest
                // count sorts first in a TreeSet.
                return -x;
            }
            // Equal counts fall back to the domain text. Since a TreeSet treats a zero result as a
            // duplicate, two entries are only merged when both count and domain match.
            return getDomain().compareTo(db.getDomain());
        }

        public long getCount() {
            return count;
        }

        /**
         * Returns an empty string instead of null, so compareTo and the referrer check in
         * getTopReferer can call String methods without a null test.
         */
        public String getDomain() {
            if( domain == null ) {
                return "";
            }
            return domain;
        }

        /**
         * Uses the raw field, so a null domain prints as "null/count" here, even though getDomain
         * would give an empty string.
         */
        public String toString() {
            return domain + "/" + count;
        }
    }

    /**
     * Count of page views for one page id, ordered like DomainBreakdown: descending count, then
     * ascending page id.
     */
    static public class PageBreakdown implements Comparable<PageBreakdown> {
        private long count;
        /**
         * Only the id is kept; the Page itself is looked up again on each getPage call.
         */
        private long pageId;

        public PageBreakdown(long pid, long c) {
            count = c;
            pageId = pid;
        }

        /**
         * Same ordering rule as DomainBreakdown; for example pages (7,40), (3,40), (9,90) iterate
         * as 9/90, 3/40, 7/40.
         */
        public int compareTo(PageBreakdown pb) {
            int x = (new Long(count)).compareTo(pb.getCount());

            if( x != 0 ) {
                return -x;
            }
            // The page-id tie-break keeps two pages with equal counts from being collapsed into
            // one TreeSet element.
            return (new Long(pageId).compareTo(pb.pageId));
        }

        public long getCount() {
            return count;
        }

        /**
         * Each call goes back to PageFactory, so every call may hit persistence and raise
         * PersistenceException.
         */
        public Page getPage() throws PersistenceException {
            return PageFactory.getInstance().getPage(pageId);
        }

        public String toString() {
            return pageId + "/" + count;
        }
    }

    /**
     * Holds only the application id, not the Application; getApplication resolves it through
     * ApplicationFactory each time it is needed.
     */
    private Number application = null;
    /**
     * The point in time for all hour, day, week, month and year queries, for compareTo and for
     * getStatsFor. Only the first constructor sets it.
     */
    private CalendarWrapper date = null;
    /**
     * End of the range for getSessionsBetweenDates; set only by the range constructor, and left
     * null otherwise.
     */
    private Calendar endDate = null;
    private Calendar startDate = null;

    /**
     * Point-in-time view: the range fields stay null. The application id is read right away, so
     * app must not be null.
     */
    public StatsView(Application app, CalendarWrapper when) {
        date = when;
        application = app.getApplicationId();
    }
    
    /**
     * Range view: date stays null, so only the range-based query and the plain getters are
     * meaningful on a view built here.
     */
    public StatsView(Application app, Calendar start, Calendar end) {
        startDate = start;
        endDate = end;
        application = app.getApplicationId();
    }

    /**
     * Compares the Date values inside both wrappers, so both views must have been built with a
     * point in time.
     */
    public int compareTo(StatsView view) {
        return date.getDate().compareTo(view.date.getDate());
    }

    /**
     * Every statistics method calls this, so each query pays for one application lookup before the
     * SessionFactory call.
     */
    public Application getApplication() throws PersistenceException {
        return ApplicationFactory.getInstance().getApplication(application.longValue());
    }
    
    public CalendarWrapper getDate() {
        return date;
    }
    
    public Calendar getStartDate() {
        return startDate;
    }
    
    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * @return the domain breakdown for the day of this view, ordered by descending count
     * @throws PersistenceException
     */
    public Collection<DomainBreakdown> getDomainBreakdownForDay() throws PersistenceException {
        // The factory is given day, month and year taken from the same wrapper, so the three parts
        // always describe one calendar day.
        Map<String,Long> breakdown = SessionFactory.getInstance().getDomainBreakdownByDayOfMonth(this.getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        // A TreeSet sorts by DomainBreakdown.compareTo as entries are added, so the returned
        // collection iterates from most to fewest sessions.
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }
    
    /**
     * Adds the hour to the day, month and year, narrowing the same breakdown to a single hour of
     * that day.
     */
    public Collection<DomainBreakdown> getDomainBreakdownForHour() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getDomainBreakdownByHour(this.getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    /**
     * Drops the day and hour, so every session in the view's month is counted, whatever day the
     * wrapper points at.
     */
    public Collection<DomainBreakdown> getDomainBreakdownForMonth() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getDomainBreakdownByMonth(this.getApplication(),date.getMonth(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    /**
     * Only the year is passed, so views for any two moments in the same year give the same result.
     */
    public Collection<DomainBreakdown> getDomainBreakdownForYear() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getDomainBreakdownByYear(this.getApplication(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    /**
     * @return the stats view for the next day in sequence (i.e. day after the day represented by this view)
     * @throws PersistenceException
     */
    public StatsView getNextDay() throws PersistenceException {
        // All next and prior methods share getStatsFor, differing only in the Calendar field and
        // the signed amount.
        return getStatsFor(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * @return the stats view for the next hour in sequence (i.e. after the hour represented by this view)
     * @throws PersistenceException
     */
    public StatsView getNextHour() throws PersistenceException {
        return getStatsFor(Calendar.HOUR_OF_DAY, 1);
    }

    /**
     * @return the stats view for the next month in sequence (i.e. the month after the month represented by this view)
     * @throws PersistenceException
     */
    public StatsView getNextMonth() throws PersistenceException {
        return getStatsFor(Calendar.MONTH, 1);
    }

    /**
     * @return the stats view for the next quarter in sequence (i.e. the quarter after the quarter represented by this view)
     * @throws PersistenceException
     */
    public StatsView getNextQuarter() throws PersistenceException {
        // A quarter is stepped as three calendar months from the current moment, not snapped to a
        // quarter boundary; for example mid-February moves to mid-May.
        return getStatsFor(Calendar.MONTH, 3);
    }

    /**
     * @return the stats view for the next week in sequence (i.e. the week after the week represented by this view)
     * @throws PersistenceException
     */
    public StatsView getNextWeek() throws PersistenceException {
        // A week is seven days added to DAY_OF_MONTH; Calendar.add carries into the month and
        // year, so 28 March becomes 4 April.
        return getStatsFor(Calendar.DAY_OF_MONTH, 7);
    }

    /**
     * @return the stats view for the next year in sequence (i.e. the year after the year represented by this view)
     * @throws PersistenceException
     */
    public StatsView getNextYear() throws PersistenceException {
        return getStatsFor(Calendar.YEAR, 1);
    }
    
    /**
     * Returns ids of campaigns whose response count for the view's day is well above the average,
     * yet whose conversion rate is almost zero. Only online-ad and blog campaigns are checked.
     */
    public Collection<Long> getFraudAlerts() throws PersistenceException {
        ArrayList<Long> fraud = new ArrayList<Long>();
        // Both maps are keyed by campaign id for the same day: conversions per campaign, and
        // responses per campaign below.
        Map<Long,Long> conversions = CampaignStatsFactory.getInstance().getCampaignConversionBreakdownByDayOfMonth(this.getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        Map<Long,Long> responses = CampaignStatsFactory.getInstance().getCampaignResponseBreakdownByDayOfMonth(this.getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        // Average responses per responding campaign: the day's total response count divided by how
        // many campaigns appear in the response map. For example, 600 responses over 4 campaigns
        // gives 150.
        double avgr = ((double)CampaignStatsFactory.getInstance().getCampaignResponseCountByDayOfMonth(getApplication(), date.getDayOfMonth(),date.getMonth(), date.getYear()))/(double)responses.size();        
        // A campaign must exceed 1.9 times that average to be flagged; with an average of 150 the
        // bar is 285 responses.
        double var = avgr*1.90d;
        for( Map.Entry<Long,Long> entry : responses.entrySet() ) {
            if( entry.getValue() > 10 ) { // skip campaigns with few responses
                // Each campaign that passes the response floor is loaded by id to read its medium,
                // so the lookup runs once per such campaign.
                Campaign cmp = CampaignFactory.getInstance().getCampaign(entry.getKey());
                Campaign.Medium medium = cmp.getMedium();
                
                // Other media are never flagged, however their numbers look.
                if( medium.equals(Campaign.Medium.ONLINE_AD) || medium.equals(Campaign.Medium.BLOG) ) {
                    Long nc = conversions.get(entry.getKey());
                    
                    // A campaign with responses but no entry in the conversion map has had no
                    // conversions that day, so it counts as zero instead of failing on unboxing.
                    if( nc == null ) {
                        nc = 0L;
                    }
                    // r is a percentage, so the 0.05 limit below means fewer than one conversion
                    // in 2000 responses. For example, 1 conversion on 300 responses gives 0.33 and
                    // is not flagged, while 0 on 300 gives 0; 1 on 2500 gives 0.04.
                    double r = ((100d*nc)/entry.getValue());
                    // flag a very low conversion rate on an unusually high response count
                    if( r < 0.05d && entry.getValue() > var ) {
                        fraud.add(entry.getKey());
                    }
                }
            }
        }
        return fraud;
    }
    
    /**
     * Same pattern as the domain breakdowns, but keyed by page id; the TreeSet orders pages by
     * view count, highest first.
     */
    public Collection<PageBreakdown> getPageBreakdownForDay() throws PersistenceException {
        Map<Long,Long> breakdown = SessionFactory.getInstance().getPageViewBreakdownByDayOfMonth(this.getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        TreeSet<PageBreakdown> list = new TreeSet<PageBreakdown>();

        for( Map.Entry<Long,Long> entry : breakdown.entrySet() ) {
            list.add(new PageBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }
    
    /**
     * Hour-level page breakdown for the view's hour on its day.
     */
    public Collection<PageBreakdown> getPageBreakdownForHour() throws PersistenceException {
        Map<Long,Long> breakdown = SessionFactory.getInstance().getPageViewBreakdownByHour(this.getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        TreeSet<PageBreakdown> list = new TreeSet<PageBreakdown>();

        for( Map.Entry<Long,Long> entry : breakdown.entrySet() ) {
            list.add(new PageBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    public Collection<PageBreakdown> getPageBreakdownForMonth() throws PersistenceException {
        Map<Long,Long> breakdown = SessionFactory.getInstance().getPageViewBreakdownByMonth(this.getApplication(),date.getMonth(),date.getYear());
        TreeSet<PageBreakdown> list = new TreeSet<PageBreakdown>();

        for( Map.Entry<Long,Long> entry : breakdown.entrySet() ) {
            list.add(new PageBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }    

    public Collection<PageBreakdown> getPageBreakdownForYear() throws PersistenceException {
        Map<Long,Long> breakdown = SessionFactory.getInstance().getPageViewBreakdownByYear(this.getApplication(),date.getYear());
        TreeSet<PageBreakdown> list = new TreeSet<PageBreakdown>();

        for( Map.Entry<Long,Long> entry : breakdown.entrySet() ) {
            list.add(new PageBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    /**
     * Returns the count directly from the factory with no local processing, like the other count
     * getters below.
     */
    public long getPageViewCountForDay() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public long getPageViewCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public long getPageViewCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

    public long getPageViewCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewCountByYear(getApplication(), date.getYear());
    }

    /**
     * Returns the factory's collection as-is, with no sorting or copying here.
     */
    public Collection<PageView> getPageViewsForDay() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewsByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public Collection<PageView> getPageViewsForHour() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewsByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public Collection<PageView> getPageViewsForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewsByMonth(getApplication(),date.getMonth(),date.getYear());
    }

    public Collection<PageView> getPageViewsForYear() throws PersistenceException {
        return SessionFactory.getInstance().getPageViewsByYear(getApplication(),date.getYear());
    }

    /**
     * @return the stats view for the day prior to the day represented by this view
     * @throws PersistenceException
     */
    public StatsView getPriorDay() throws PersistenceException {
        // Passing -1 makes Calendar.add move backwards, rolling over into the previous month or
        // year when needed; for example, 1 March becomes the last day of February.
        return getStatsFor(Calendar.DAY_OF_MONTH, -1);
    }

    /**
     * @return the stats view for the hour prior to the hour represented by this view
     * @throws PersistenceException
     */
    public StatsView getPriorHour() throws PersistenceException {
        return getStatsFor(Calendar.HOUR_OF_DAY, -1);
    }

    /**
     * @return the stats view for the month prior to the month represented by this view
     * @throws PersistenceException
     */
    public StatsView getPriorMonth() throws PersistenceException {
        return getStatsFor(Calendar.MONTH, -1);
    }

    /**
     * @return the stats view for the quarter prior to the quarter represented by this view
     * @throws PersistenceException
     */
    public StatsView getPriorQuarter() throws PersistenceException {
        // Three months back from the current moment; for example mid-May becomes mid-February.
        return getStatsFor(Calendar.MONTH, -3);
    }

    /**
     * @return the stats view for the week prior to the week represented by this view
     * @throws PersistenceException
     */
    public StatsView getPriorWeek() throws PersistenceException {
        return getStatsFor(Calendar.DAY_OF_MONTH, -7);
    }

    /**
     * @return the stats view for the year prior to the year represented by this view
     * @throws PersistenceException
     */
    public StatsView getPriorYear() throws PersistenceException {
        return getStatsFor(Calendar.YEAR, -1);
    }

    /**
     * Referrer counts reuse DomainBreakdown, so they share the descending-count ordering and the
     * empty-string handling of null keys.
     */
    public Collection<DomainBreakdown> getRefererBreakdownForDay() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getRefererBreakdownByDayOfMonth(this.getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }
    
    public Collection<DomainBreakdown> getRefererBreakdownForHour() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getRefererBreakdownByHour(this.getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    public Collection<DomainBreakdown> getRefererBreakdownForMonth() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getRefererBreakdownByMonth(this.getApplication(),date.getMonth(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    public Collection<DomainBreakdown> getRefererBreakdownForYear() throws PersistenceException {
        Map<String,Long> breakdown = SessionFactory.getInstance().getRefererBreakdownByYear(this.getApplication(),date.getYear());
        TreeSet<DomainBreakdown> list = new TreeSet<DomainBreakdown>();

        for( Map.Entry<String,Long> entry : breakdown.entrySet() ) {
            list.add(new DomainBreakdown(entry.getKey(),entry.getValue()));
        }
        return list;
    }

    /**
     * Session counts for the same periods as the page-view counts, and through the same factory.
     */
    public long getSessionCountForDay() throws PersistenceException {
        return SessionFactory.getInstance().getSessionCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public long getSessionCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getSessionCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public long getSessionCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getSessionCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

    public long getSessionCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getSessionCountByYear(getApplication(), date.getYear());
    }
    
    /**
     * The only query that reads the start and end dates instead of the point in time, so it is the
     * one meant for views built with the range constructor. The collection is returned untyped, as
     * the factory gives it.
     */
    public Collection getSessionsBetweenDates() throws PersistenceException {
        return SessionFactory.getInstance().getSessionsBetweenDates(getApplication(),getStartDate(),getEndDate());
    }

    /**
     * Sessions for the view's calendar day, returned as the factory gives them.
     */
    public Collection<UserSession> getSessionsForDay() throws PersistenceException {
        return SessionFactory.getInstance().getSessionsByDay(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public Collection<UserSession> getSessionsForHour() throws PersistenceException {
        return SessionFactory.getInstance().getSessionsByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

    public Collection<UserSession> getSessionsForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getSessionsByMonth(getApplication(),date.getMonth(),date.getYear());
    }

    public Collection<UserSession> getSessionsForYear() throws PersistenceException {
        return SessionFactory.getInstance().getSessionsByYear(getApplication(),date.getYear());
    }

    /**
     * Builds a new view for the same application, moved by amount units of any Calendar field
     * constant; this view is not modified.
     */
    public StatsView getStatsFor(int field, int amount) throws PersistenceException {
        // A fresh wrapper is used so that shifting it cannot change this view's own date.
        CalendarWrapper when = new CalendarWrapper();

        // Copies only the moment from this view's wrapper; the shift below then works on the
        // copy's Calendar.
        when.setDate(date.getDate());
        // field may be any Calendar field constant, and amount may be negative.
        when.getCalendar().add(field, amount);
        // The application is resolved again here and its id read back by the constructor, so
        // stepping costs one lookup per new view.
        return new StatsView(getApplication(), when);
    }

    /**
     * Returns null for an empty breakdown; otherwise returns the first element, which in the
     * TreeSet from the breakdown methods is the highest count, ties going to the alphabetically
     * first domain.
     */
    private DomainBreakdown getTopDomain(Collection<DomainBreakdown> opts) throws PersistenceException {
        if( opts.isEmpty() ) {
            return null;
        }
        else {
            // Depends on the collection being ordered; with a TreeSet of DomainBreakdown, the
            // first element is the largest count.
            return opts.iterator().next();
        }
    }

    /**
     * Runs the full day breakdown and keeps only its head, so the cost is the same as fetching the
     * whole breakdown.
     */
    public DomainBreakdown getTopDomainByDay() throws PersistenceException {
        return getTopDomain(getDomainBreakdownForDay());
    }

    public DomainBreakdown getTopDomainByHour() throws PersistenceException {
        return getTopDomain(getDomainBreakdownForHour());
    }

    public DomainBreakdown getTopDomainByMonth() throws PersistenceException {
        return getTopDomain(getDomainBreakdownForMonth());
    }

    public DomainBreakdown getTopDomainByYear() throws PersistenceException {
        return getTopDomain(getDomainBreakdownForYear());
    }
    
    /**
     * Same rule as getTopDomain for pages: null when empty, otherwise the most-viewed page, with
     * ties going to the lower page id.
     */
    private PageBreakdown getTopPage(Collection<PageBreakdown> opts) throws PersistenceException {
        if( opts.isEmpty() ) {
            return null;
        }
        else {
            return opts.iterator().next();
        }
    }

    /**
     * Null when no page views were recorded for the day.
     */
    public PageBreakdown getTopPageForDay() throws PersistenceException {
        return getTopPage(getPageBreakdownForDay());
    }

    public PageBreakdown getTopPageForHour() throws PersistenceException {
        return getTopPage(getPageBreakdownForHour());
    }

    public PageBreakdown getTopPageForMonth() throws PersistenceException {
        return getTopPage(getPageBreakdownForMonth());
    }

    public PageBreakdown getTopPageForYear() throws PersistenceException {
        return getTopPage(getPageBreakdownForYear());
    }

    /**
     * Like getTopDomain, but an empty referrer at the top is skipped in favour of the next entry.
     * For example, ("",50), ("x",20) gives x/20, while a set holding only ("",50) still gives that
     * entry.
     */
    private DomainBreakdown getTopReferer(Collection<DomainBreakdown> opts) throws PersistenceException {
        if( opts.isEmpty() ) {
            return null;
        }
        else {
            // Uses an explicit iterator so the second element can be taken when the first is
            // skipped.
            Iterator<DomainBreakdown> it = opts.iterator();
            DomainBreakdown d = it.next();

            // an empty domain at the top gives way to the next entry, if there is one
            if( d.getDomain() == null || d.getDomain().length() < 1 ) {
                if( it.hasNext() ) {
                    return it.next();
                }
                else {
                    // With no other entry to fall back to, the empty referrer is returned, so the
                    // result is null only for an empty breakdown.
                    return d;
                }
            }
            return d;
        }
    }

    /**
     * Top referrer for the view's day, skipping an empty referrer when another exists.
     */
    public DomainBreakdown getTopRefererByDay() throws PersistenceException {
        return getTopReferer(getRefererBreakdownForDay());
    }

    public DomainBreakdown getTopRefererByHour() throws PersistenceException {
        return getTopReferer(getRefererBreakdownForHour());
    }

    public DomainBreakdown getTopRefererByMonth() throws PersistenceException {
        return getTopReferer(getRefererBreakdownForMonth());
    }

    public DomainBreakdown getTopRefererByYear() throws PersistenceException {
        return getTopReferer(getRefererBreakdownForYear());
    }
    
    /**
     * Year is passed before month here, unlike the other month-level queries, which pass month
     * then year.
     */
    public Collection<SessionFactory.PageStatGroup> getViewGroupForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getViewsForMonthAsPageGroup(getApplication(), date.getYear(), date.getMonth());
    }

    /**
     * Returning-session counts per period, passed straight through from the factory.
     */
    public long getReturningSessionsCountForDay() throws PersistenceException {
        return SessionFactory.getInstance().getReturningSessionCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public long getReturningSessionsCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getReturningSessionCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public long getReturningSessionsCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getReturningSessionCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

     public long getReturningSessionsCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getReturningSessionCountByYear(getApplication(),date.getYear());
    }
     
    /**
     * New-session counts per period, taking the same arguments as the returning-session counts.
     */
    public long getNewSessionsCountForDay() throws PersistenceException {
        return SessionFactory.getInstance().getNewSessionCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public long getNewSessionsCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getNewSessionCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public long getNewSessionsCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getNewSessionCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

     public long getNewSessionsCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getNewSessionCountByYear(getApplication(),date.getYear());
    }
     
     /**
      * Region maps are passed through as the factory builds them; their keys and values are
      * defined there.
      */
     public Map<String,Object>  getRegionSessionCountForDay() throws PersistenceException {
        return SessionFactory.getInstance().getRegionSessionCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }
     
      public Map<String,Object> getRegionSessionCountForWeek() throws PersistenceException {
        // Week queries take day, month and year plus the whole wrapper, so the factory receives
        // both the parts and the full moment.
        return SessionFactory.getInstance().getRegionSessionCountByWeek(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear(),date);
    }
      
       public Map<String,Object> getRegionSessionCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getRegionSessionCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getRegionSessionCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getRegionSessionCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getRegionSessionCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getRegionSessionCountByYear(getApplication(),date.getYear());
    }
     
     /*Europe*/
     
     public Map<String,Object>  getEuropeSessionCountForDay() throws PersistenceException {
        // Same argument pattern as the region session queries, sent to the Europe-specific factory
        // methods.
        return SessionFactory.getInstance().getEuropeSessionCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }
     
      public Map<String,Object> getEuropeSessionCountForWeek() throws PersistenceException {
        return SessionFactory.getInstance().getEuropeSessionCountByWeek(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear(),date);
    }
      
       public Map<String,Object> getEuropeSessionCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getEuropeSessionCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getEuropeSessionCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getEuropeSessionCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getEuropeSessionCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getEuropeSessionCountByYear(getApplication(),date.getYear());
    }
     
     
     /**
      * Region page counts per period, with the same argument shapes as the region session counts.
      */
     public Map<String,Object> getRegionPageCountForDay() throws PersistenceException {
        return SessionFactory.getInstance().getRegionPageCountByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }
     
     public Map<String,Object> getRegionPageCountForWeek() throws PersistenceException {
        // Week variant: passes the wrapper as well as its parts, like the other week queries.
        return SessionFactory.getInstance().getRegionPageCountByWeek(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear(),date);
    }
      
     public Map<String,Object> getRegionPageCountForHour() throws PersistenceException {
        return SessionFactory.getInstance().getRegionPageCountByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getRegionPageCountForMonth() throws PersistenceException {
        return SessionFactory.getInstance().getRegionPageCountByMonth(getApplication(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getRegionPageCountForYear() throws PersistenceException {
        return SessionFactory.getInstance().getRegionPageCountByYear(getApplication(),date.getYear());
    }
     
      /**
       * Origin maps per period, returned directly from the factory.
       */
      public Map<String,Object> getOriginbByHour() throws PersistenceException {
        return SessionFactory.getInstance().getOriginByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getOriginByDay() throws PersistenceException {
        return SessionFactory.getInstance().getOriginByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }
     public Map<String,Object> getOriginByWeek() throws PersistenceException {
        return SessionFactory.getInstance().getOriginByWeek(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear(),date);
    }
     public Map<String,Object> getOriginByMonth() throws PersistenceException {
        return SessionFactory.getInstance().getOriginByMonth(getApplication(),date.getMonth(),date.getYear());
    }
     public Map<String,Object> getOriginByYear() throws PersistenceException {
        return SessionFactory.getInstance().getOriginByYear(getApplication(),date.getYear());
    }
     
     /**
      * Search-term maps per period, returned directly; hour, day, month and year come from the
      * same wrapper.
      */
     public Map<String,Object> getSearchTermsByHour() throws PersistenceException {
        return SessionFactory.getInstance().getSearchTermsByHour(getApplication(),date.getHour(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }

     public Map<String,Object> getSearchTermsByDay() throws PersistenceException {
        return SessionFactory.getInstance().getSearchTermsByDayOfMonth(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear());
    }
     public Map<String,Object> getSearchTermsByWeek() throws PersistenceException {
        // Week search terms take the view's day, month, year and the wrapper itself, matching the
        // other week queries.
        return SessionFactory.getInstance().getSearchTermsByWeek(getApplication(),date.getDayOfMonth(),date.getMonth(),date.getYear(),date);
    }
     public Map<String,Object> getSearchTermsByMonth() throws PersistenceException {
        return SessionFactory.getInstance().getSearchTermsByMonth(getApplication(),date.getMonth(),date.getYear());
    }
     public Map<String,Object> getSearchTermsByYear() throws PersistenceException {
        return SessionFactory.getInstance().getSearchTermsByYear(getApplication(),date.getYear());
    }
}
