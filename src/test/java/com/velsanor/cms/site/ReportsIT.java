/*
 * Integration tests for the site's reports and for two command-line programs. Programs are started
 * through run, which launches bin/run as a child process and returns its combined output for
 * pattern checks. The session-statistics tests write rows straight into user_session (and
 * page_view) through Site.database, either with insertSession or an inline loop. They then ask
 * SessionFactory or CreateDailyReports for figures and compare them with a count taken before the
 * insert, or look for a marker value unique to the run. Each of those tests calls Naming.install
 * before running the report event or using the factories, and clock-derived ids give each run's
 * rows fresh keys.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.dasein.util.CalendarWrapper;
import org.junit.Test;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.report.events.CreateDailyReports;
import com.velsanor.cms.session.SessionDelegate;
import com.velsanor.cms.session.SessionFactory;

/**
 * The reports (the daily charts, the RTF content report) and the command-line programs, run as the
 * README shows: bin/run with the build's class path, against the started site.
 */
public class ReportsIT {
    /**
     * Runs bin/run with the given arguments and returns what it printed.
     */
    static private String run(String ... args) throws Exception {
        // The program's class name is passed first among the arguments, so bin/run receives it
        // right after the script name.
        List<String> cmd = new ArrayList<String>(List.of("bin/run"));

        cmd.addAll(List.of(args));
        // Standard error is merged into standard output, so messages and stack traces end up in
        // the returned text, which callers use as the message of a failed assertion.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

        // A process that has not exited within 60 seconds is killed and the test fails with the
        // full command line; fail throws, so nothing is read from a killed process.
        if( !p.waitFor(60, TimeUnit.SECONDS) ) {
            p.destroyForcibly();
            fail(String.join(" ", cmd));
        }
        // The output is read only after the process has exited and is decoded as UTF-8.
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void passwordGeneratorSkipsBlankLines() throws Exception {
        // The CSV holds a full row, an empty line and a row with only a last name, so the blank
        // line is the one that must produce no output.
        File csv = File.createTempFile("people", ".csv");

        Files.writeString(csv.toPath(), "Lee,Ann,ann@example.com\n\nVan Dyke\n");
        // The output is split on newline characters; two lines means one line for each non-blank
        // row.
        String[] lines = run("com.velsanor.cms.cmd.PasswordGenerator", csv.getPath()).split("\n");

        assertEquals(2, lines.length);
        // Each output line is tab-separated: the three input fields, a nickname built from the
        // names, then 32 hex digits; Lee,Ann gives the nickname alee.
        assertTrue(lines[0], lines[0].matches("Lee\tAnn\tann@example.com\talee\t[0-9a-f]{32}"));
        // The missing first name and e-mail stay as empty fields, which gives three tabs in a row,
        // and the space in Van Dyke becomes an underscore in van_dyke.
        assertTrue(lines[1], lines[1].matches("Van Dyke\t\t\tvan_dyke\t[0-9a-f]{32}"));
    }

    @Test
    public void automatedDeploymentExportsAndImportsApplication1() throws Exception {
        File zip = File.createTempFile("application-1", ".zip");
        // Source and destination are the same site and the same admin account, so one run exports
        // application 1 to the temporary zip and imports it back.
        String out = run("com.velsanor.cms.replication.AutomatedDeployment", "-sourceUrl=" + Site.BASE, "-sourceUser=admin", "-sourcePassword=password",
                "-destinationUrl=" + Site.BASE, "-destinationUser=admin", "-destinationPassword=password", "-applicationId=1", "-permissions=true",
                "-xmlImportClass=com.velsanor.cms.replication.XMLImporter", "-fileOutput=" + zip, "-export=true", "-import=true");

        // The text check shows that the import step ran; the zip check shows that the export wrote
        // page-1.xml.
        assertTrue(out, out.contains("Import Successful"));
        try( ZipFile z = new ZipFile(zip) ) {
            assertTrue(z.getEntry("page-1.xml") != null);
        }
    }

    @Test
    public void dailyReportsCountTheDaysSessionsOnce() throws Exception {
        CalendarWrapper now = new CalendarWrapper();
        // id comes from the clock, so the five session ids id*10+0 to id*10+4 are new on each run.
        long before, year, id = System.currentTimeMillis();

        Naming.install();
        // The day and year figures are read before the insert, so the test compares increases
        // rather than absolute counts, which depend on the sessions the site already holds.
        before = newSessions("day");
        year = newSessions("year");
        // three today on application 1's login page, one on another day of the month, one today on the console's page
        try( Connection conn = Site.database(); PreparedStatement stmt = conn.prepareStatement("INSERT INTO user_session (session_id, entry, entry_year, entry_month, entry_date, entry_hour, entry_page, first_request_uri) VALUES (?,?,?,?,?,?,?,'/')") ) {
            for( int i=0; i<5; i++ ) {
                stmt.setLong(1, id * 10 + i);
                stmt.setLong(2, now.getDate().getTime());
                stmt.setInt(3, now.getYear());
                stmt.setInt(4, now.getMonth());
                // Row 3 goes on day 1 of the month, or on day 2 when today is the 1st, so it falls
                // in this year and month but never on today.
                stmt.setInt(5, i != 3 ? now.getDayOfMonth() : now.getDayOfMonth() == 1 ? 2 : 1);
                stmt.setInt(6, now.getHour());
                // Row 4 keeps today's date but has a different entry page.
                stmt.setLong(7, i != 4 ? 103L : 1100000000000002L);
                stmt.executeUpdate();
            }
        }
        // The day count rises by 3, from rows 0 to 2: row 3 is on another day and row 4 is on the
        // other page.
        assertEquals(before + 3, newSessions("day"));
        // The year count rises by 4, from rows 0 to 3, so row 3 counts for the year though not for
        // the day, while row 4 stays out of both figures.
        assertEquals(year + 4, newSessions("year"));
    }

    /**
     * The "New" value of the period's new/returning pie that CreateDailyReports writes.
     */
    static private long newSessions(String period) throws Exception {
        // Each call runs the whole daily report event for application 1 and rewrites the files, so
        // the value read reflects the database at that moment.
        CreateDailyReports event = new CreateDailyReports();

        event.init(new ArrayList<String>(List.of("1")));
        event.doEvent();
        // The file path is the document root, then cms-reports, then the application id, the
        // period and session-new.xml; the period is day or year in these tests.
        String pie = Files.readString(new File(Simplicis.getInstance().getDocumentRoot() + "/cms-reports/1-" + period + "-session-new.xml").toPath());
        // Only the first New label is taken; a file without one fails the test, with the file's
        // text as the message.
        Matcher m = Pattern.compile("label=\"New\" value=\"([0-9]+)\"").matcher(pie);

        assertTrue(pie, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void administratorDownloadsTheContentReport() throws Exception {
        Site site = MediaIT.admin();

        // a page saved with a blank body has content without a source
        site.post("/servlet/save_page", "name", "rep_blank", "application", "1", "layout", "1000000000000001", "category1", "1000000000000001",
                "linkNumber", "1", "shortTitle", "rep_blank", "longTitle", "Blank Body", "description", "d", "source1", "");
        // The same report is requested for application 1 and for 1100000000000001, and only the
        // first must list the page just saved.
        for( String app : new String[] { "1", "1100000000000001" } ) {
            HttpResponse<String> resp = site.get("/cms-reports/content-report.jsp?applicationId=" + app);

            assertEquals(app, 200, resp.statusCode());
            assertEquals("application/rtf", resp.headers().firstValue("Content-Type").orElse(""));
            // The body must begin like RTF and carry the report title, even though application 1
            // now holds a page with no source.
            assertTrue(resp.body(), resp.body().startsWith("{\\rtf") && resp.body().contains("Content Report"));
            assertEquals(app, app.equals("1"), resp.body().contains("Blank Body"));
        }
    }

    @Test
    public void dailyRegionMapIsWellFormedXml() throws Exception {
        CreateDailyReports event = new CreateDailyReports();

        Naming.install();
        event.init(new ArrayList<String>(List.of("1")));
        event.doEvent();
        // parse throws on malformed XML, which is the failure this test looks for, so no assertion
        // follows.
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(Simplicis.getInstance().getDocumentRoot() + "/cms-reports/1-day-session-us.xml"));
    }

    @Test
    public void refererBreakdownCountsEachSessionOnce() throws Exception {
        CalendarWrapper now = new CalendarWrapper();
        // The trailing 7 keeps this clock-based id apart from the ids the other tests build the
        // same way, and the id also makes the referrer domain unique.
        long id = System.currentTimeMillis() * 10 + 7;
        String domain = "r" + id + ".example";

        Naming.install();
        try( Connection conn = Site.database() ) {
            insertSession(conn, id, now, 103L, "referer_domain", domain);
            // There are two page views on the one session: counting views would give 2, while
            // counting sessions gives 1.
            try( PreparedStatement stmt = conn.prepareStatement("INSERT INTO page_view (view_id, session, application) VALUES (?,?,1)") ) {
                for( int i=0; i<2; i++ ) {
                    stmt.setLong(1, id + i);
                    stmt.setLong(2, id);
                    stmt.executeUpdate();
                }
            }
        }
        // The breakdown covers today's day of the month for application 1 and is keyed by referrer
        // domain.
        Map<String,Long> breakdown = SessionFactory.getInstance().getRefererBreakdownByDayOfMonth(ApplicationFactory.getInstance().getApplication(1L), now.getDayOfMonth(), now.getMonth(), now.getYear());

        assertEquals(Long.valueOf(1L), breakdown.get(domain));
    }

    @Test
    public void weeklyOriginCountsTheWeeksReferrals() throws Exception {
        CalendarWrapper now = new CalendarWrapper();
        long before;

        Naming.install();
        // The figure is read before and after the insert, so the sessions already in the week do
        // not matter.
        before = weeklyReferrals(now);
        try( Connection conn = Site.database() ) {
            // A session today on entry page 103 with a referrer URL must raise the referral figure
            // by exactly one.
            insertSession(conn, System.currentTimeMillis() * 10 + 8, now, 103L, "referer_url", "http://example.com/");
        }
        assertEquals(before + 1, weeklyReferrals(now));
    }

    static private long weeklyReferrals(CalendarWrapper now) throws Exception {
        Application app = ApplicationFactory.getInstance().getApplication(1L);

        // The referral entry is cast to Number to read it as a long; a fresh CalendarWrapper is
        // passed as the last argument.
        return ((Number)SessionFactory.getInstance().getOriginByWeek(app, now.getDayOfMonth(), now.getMonth(), now.getYear(), new CalendarWrapper()).get("referral")).longValue();
    }

    @Test
    public void domainGroupsCountOnlyTheApplicationsSessions() throws Exception {
        CalendarWrapper now = new CalendarWrapper();
        // count stays 0 when no group carries the domain, so a missing group fails the same way as
        // a wrong count.
        long count = 0, id = System.currentTimeMillis() * 100 + 90;
        String domain = "d" + id + ".example";

        Naming.install();
        try( Connection conn = Site.database() ) {
            insertSession(conn, id, now, 103L, "remote_domain", domain);
            // The second session shares the domain but has the other entry page, so it must not
            // add to application 1's group.
            insertSession(conn, id + 1, now, 1100000000000002L, "remote_domain", domain);
        }
        for( SessionDelegate.DomainStatGroup g : SessionFactory.getInstance().getSessionsByMonthForDomainGroup(ApplicationFactory.getInstance().getApplication(1L), now.getMonth(), now.getYear()) ) {
            if( domain.equals(g.getDomain()) ) {
                count = g.getCount();
            }
        }
        assertEquals(1, count);
    }

    @Test
    public void searchTermsAreThoseOfThePeriod() throws Exception {
        CalendarWrapper now = new CalendarWrapper();
        long id = System.currentTimeMillis() * 100 + 80;
        Application app = ApplicationFactory.getInstance().getApplication(1L);

        Naming.install();
        try( Connection conn = Site.database() ) {
            insertSession(conn, id, now, 103L, "search_terms", "t" + id);
        }
        // The term must appear in this year's top searches but not in the previous year's, which
        // shows that the year filter is applied.
        assertTrue(((Collection<?>)SessionFactory.getInstance().getSearchTermsByYear(app, now.getYear()).get(SessionDelegate.GetSearchTerms.TOP_SEARCHES)).contains("t" + id));
        assertFalse(((Collection<?>)SessionFactory.getInstance().getSearchTermsByYear(app, now.getYear() - 1).get(SessionDelegate.GetSearchTerms.TOP_SEARCHES)).contains("t" + id));
    }

    /**
     * Inserts one session stamped with now's date, hour and entry time, and sets one extra column
     * to value. column is spliced into the SQL text, so it must name a user_session column, while
     * value is bound as a string.
     */
    static private void insertSession(Connection conn, long id, CalendarWrapper now, long page, String column, String value) throws Exception {
        try( PreparedStatement stmt = conn.prepareStatement("INSERT INTO user_session (session_id, entry, entry_year, entry_month, entry_date, entry_hour, entry_page, first_request_uri, " + column + ") VALUES (?,?,?,?,?,?,?,'/',?)") ) {
            stmt.setLong(1, id);
            stmt.setLong(2, now.getDate().getTime());
            stmt.setInt(3, now.getYear());
            stmt.setInt(4, now.getMonth());
            stmt.setInt(5, now.getDayOfMonth());
            stmt.setInt(6, now.getHour());
            stmt.setLong(7, page);
            stmt.setString(8, value);
            stmt.executeUpdate();
        }
    }
}
