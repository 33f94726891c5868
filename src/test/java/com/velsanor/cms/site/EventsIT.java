/*
 * Integration tests that run each scheduled job inside the test JVM against the site's database
 * and document root, then check the rows and files the job leaves behind. The helpers build the
 * input data: sql runs a prepared statement, session inserts a user_session with its page_view,
 * upload posts a multipart form through a Site, and zip builds an import archive. The mail tests
 * read what a minimal SMTP server built by smtp receives on a socket thread, and port25 keeps one
 * such listener on port 25 for all tests. The @BeforeClass method must run first, because it loads
 * the application that several tests pass to services directly.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.dasein.util.CalendarWrapper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.events.ConvertXML;
import com.velsanor.cms.events.DataCleanupEvent;
import com.velsanor.cms.events.ExportEvent;
import com.velsanor.cms.events.HandlerFactory;
import com.velsanor.cms.events.ImportEvent;
import com.velsanor.cms.events.MailQueue;
import com.velsanor.cms.events.MediaCompiler;
import com.velsanor.cms.events.PageCompiler;
import com.velsanor.cms.events.TimedEvent;
import com.velsanor.cms.replication.XMLImporter;
import com.velsanor.cms.report.aggregate.PageViewAggregateService;
import com.velsanor.cms.report.aggregate.SessionAggregateService;
import com.velsanor.cms.report.events.CreateDailyReports;
import com.velsanor.cms.search.PageSearchService;
import com.velsanor.cms.session.SessionFactory;
import com.velsanor.cms.session.StatsView;
import com.velsanor.cms.session.handlers.OnNewSession;
import com.velsanor.cms.share.events.FileExpirationEvent;
import com.velsanor.search.SearchResult;
import com.velsanor.search.SearchTerm;

/**
 * The timed events of scheduler.cfg, run in the test JVM on the site's database the way the scheduler
 * runs them (init with the schedule's parameters, then doEvent), and the jobs behind the stand-ins.
 */
public class EventsIT {
    /**
     * Application 1, loaded once in naming and handed to XMLImporter, StatsView and the CMS proxy;
     * it is null until naming has run.
     */
    static private Application app;

    /**
     * Installs Naming before the factory lookup on the following line, then caches application 1
     * for the whole class.
     */
    @BeforeClass
    static public void naming() {
        Naming.install();
        app = ApplicationFactory.getInstance().getApplication(1L);
    }

    /**
     * The parameters go in as a mutable ArrayList copy of the varargs, because List.of alone is
     * immutable. The job reports a failure through getException, which the mail test shows is set
     * while doEvent returns normally, so the assertion is what turns a failed run into a failed
     * test.
     */
    static private void run(TimedEvent event, String ... params) {
        event.init(new ArrayList<String>(List.of(params)));
        event.doEvent();
        assertNull(event.getException());
    }

    static private String root() {
        return Simplicis.getInstance().getDocumentRoot();
    }

    /**
     * Runs a statement on the site's database: a query's first value, or 0 for an update.
     */
    static private long sql(String sql, Object ... params) throws Exception {
        // Each call opens and closes its own connection, and binds the parameters by position
        // starting at 1.
        try( Connection conn = Site.database(); PreparedStatement stmt = conn.prepareStatement(sql) ) {
            for( int i=0; i<params.length; i++ ) {
                stmt.setObject(i+1, params[i]);
            }
            // execute returns false when the statement yields an update count rather than a result
            // set, so inserts and deletes return 0 without reading anything.
            if( !stmt.execute() ) {
                return 0L;
            }
            ResultSet rs = stmt.getResultSet();

            // Reads the first column of the first row as a long, so a SQL NULL reads as 0. With no
            // row, next is false and getLong throws, so callers only query COUNT(*) or rows they
            // know exist.
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * A form of name and value pairs and then one file, posted as multipart/form-data.
     */
    static private void upload(Site site, String path, String file, String text, String ... form) throws Exception {
        // Parts are separated by the fixed boundary "b". The form is read in pairs, with the name
        // at the even index and the value at the odd one, so an odd-length form throws. The file
        // part always goes last, and its filename is the text's first word plus ".txt": "notes to
        // cache" uploads as notes.txt.
        StringBuilder body = new StringBuilder();

        for( int i=0; i<form.length; i+=2 ) {
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(form[i]).append("\"\r\n\r\n").append(form[i+1]).append("\r\n");
        }
        body.append("--b\r\nContent-Disposition: form-data; name=\"").append(file).append("\"; filename=\"").append(text.split(" ")[0])
            .append(".txt\"\r\nContent-Type: text/plain\r\n\r\n").append(text).append("\r\n--b--\r\n");
        site.post(path, "multipart/form-data; boundary=b", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A session of application 1 (entering at cms_login) that started at <code>when</code>, with a
     * page view there.
     */
    static private void session(long id, Calendar when, Long campaign, boolean converted) throws Exception {
        // CalendarWrapper splits the start time into the entry_year, entry_month, entry_date and
        // entry_hour columns, while entry holds the epoch millis. Both the entry page and the
        // viewed page are 103. conversion_time equals the start only when converted is true, and
        // is NULL otherwise. view_id is set to the session id, so a test can check both rows by
        // one number.
        CalendarWrapper cal = new CalendarWrapper();

        cal.setDate(when.getTime());
        sql("INSERT INTO user_session (session_id, entry, entry_year, entry_month, entry_date, entry_hour, entry_page, campaign, conversion_time, first_request_uri) VALUES (?,?,?,?,?,?,103,?,?,'/')",
                id, when.getTimeInMillis(), cal.getYear(), cal.getMonth(), cal.getDayOfMonth(), cal.getHour(), campaign, converted ? when.getTimeInMillis() : null);
        sql("INSERT INTO page_view (view_id, session, page, viewed, application) VALUES (?,?,103,?,1)", id, id, when.getTimeInMillis());
    }

    /**
     * An import archive holding the given XML documents.
     */
    static private byte[] zip(String ... docs) throws IOException {
        // Entries are named 0.xml, 1.xml and so on in argument order. The stream is closed before
        // toByteArray so the archive is complete.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try( ZipOutputStream zip = new ZipOutputStream(out) ) {
            for( int i=0; i<docs.length; i++ ) {
                zip.putNextEntry(new ZipEntry(i + ".xml"));
                zip.write(docs[i].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    @Test
    public void pageCompilerWritesEveryPage() throws Exception {
        // Deletes the compiled JSP of every active page of both applications first, at
        // root/page/<application>/<name>.jsp, so finding each file afterwards proves the compiler
        // wrote it. Both applications are passed as one comma-joined parameter.
        List<File> files = new ArrayList<File>();

        try( Connection conn = Site.database() ) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT p.name, p.application FROM page p JOIN page_version pv ON pv.version_id = p.version_id WHERE p.state = 'ACTIVE' AND p.application IN ( 1, 1100000000000001 )");

            while( rs.next() ) {
                files.add(new File(root() + "/page/" + rs.getLong(2) + "/" + rs.getString(1) + ".jsp"));
                files.get(files.size()-1).delete();
            }
        }
        run(new PageCompiler(), "1,1100000000000001");
        for( File f : files ) {
            assertTrue(f.getPath(), f.exists());
        }
    }

    @Test
    public void mediaCompilerCachesUploadedFiles() throws Exception {
        // Creates a DOCUMENT media group, then uploads a file into it using the group id read back
        // by name.
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
        site.post("/servlet/save_media_group", "name", "Notes", "description", "Notes", "application", "1", "mediaType", "DOCUMENT");
        upload(site, "/servlet/save_media", "content", "notes to cache", "name", "notes", "description", "Notes", "application", "1",
                "mediaGroup", String.valueOf(sql("SELECT media_group_id FROM media_group WHERE name = 'Notes'")));
        // The cache path is built from the media row's content_id. The file is deleted before the
        // run so its content afterwards must have been written by MediaCompiler.
        File cached = new File(root() + "/document/" + sql("SELECT content_id FROM media WHERE name = 'notes'") + ".txt");

        cached.delete();
        run(new MediaCompiler(), "1");
        assertEquals("notes to cache", Files.readString(cached.toPath()));
    }

    @Test
    public void dataCleanupRemovesSessionsAndViewsBeforeLastYear() throws Exception {
        Calendar old = Calendar.getInstance(), kept = Calendar.getInstance();

        // "year 1" keeps this year and the last: the cutoff is the end of the year before last
        old.set(old.get(Calendar.YEAR) - 2, Calendar.DECEMBER, 30);
        kept.set(kept.get(Calendar.YEAR) - 1, Calendar.JANUARY, 2);
        // The two sessions sit on either side of the cutoff: December 30 two years ago is removed
        // along with its view, and January 2 last year is kept. Calendar.set with year, month and
        // day keeps the current time of day.
        session(9200000001L, old, null, false);
        session(9200000002L, kept, null, false);
        run(new DataCleanupEvent(), "year", "1");
        assertEquals(0, sql("SELECT COUNT(*) FROM user_session WHERE session_id = 9200000001"));
        assertEquals(0, sql("SELECT COUNT(*) FROM page_view WHERE view_id = 9200000001"));
        assertEquals(1, sql("SELECT COUNT(*) FROM user_session WHERE session_id = 9200000002"));
        assertEquals(1, sql("SELECT COUNT(*) FROM page_view WHERE view_id = 9200000002"));
    }

    @Test
    public void dailyReportsCountTheSessionsOfEachDay() throws Exception {
        Calendar day = Calendar.getInstance();

        // Four sessions three days back are the only ones expected on that day's bar, so any other
        // session that day would change the value of 4.
        day.add(Calendar.DATE, -3);
        for( int i=0; i<4; i++ ) {
            session(9300000001L + i, day, null, false);
        }
        run(new CreateDailyReports(), "1");
        // Splitting on "<set " puts the text before the first bar at index 0, so index 1 is seven
        // days ago and index 5 is three days ago, the day of the sessions. The label is the short
        // weekday name from SimpleDateFormat("E") in the default locale.
        String week = Files.readString(new File(root() + "/cms-reports/1-week-session-bar.xml").toPath());

        // oldest first: seven days ago is the first bar, today the eighth
        assertTrue(week, week.split("<set ")[5].startsWith("label=\"" + new SimpleDateFormat("E").format(day.getTime()) + "\" value=\"4\""));
    }

    @Test
    public void fileExpirationRemovesExpiredSharedFiles() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
        // Expiration is given in epoch millis: one second in the past for "gone" and one hour
        // ahead for "kept". The files land under shared/1/<file_id>.txt.
        upload(site, "/servlet/upload_file", "file", "gone", "forumId", "1", "expiration", String.valueOf(System.currentTimeMillis() - 1000L));
        upload(site, "/servlet/upload_file", "file", "kept", "forumId", "1", "expiration", String.valueOf(System.currentTimeMillis() + 3600000L));
        long gone = sql("SELECT file_id FROM shared_file WHERE name = 'gone'");
        File file = new File(root() + "/shared/1/" + gone + ".txt");

        assertTrue(file.exists());
        // FileExpirationEvent takes no parameters. Only the expired file must lose both its row
        // and its file on disk.
        run(new FileExpirationEvent());
        assertEquals(0, sql("SELECT COUNT(*) FROM shared_file WHERE name = 'gone'"));
        assertFalse(file.exists());
        assertEquals(1, sql("SELECT COUNT(*) FROM shared_file WHERE name = 'kept'"));
    }

    @Test
    public void mailQueueSendsNewestFirstAndKeepsTheRestAfterAFailure() throws Exception {
        // Both listeners bind port 0 to get free ports. dead is closed at once, so the "second"
        // message is addressed to a port that refuses connections.
        try( ServerSocket server = new ServerSocket(0); ServerSocket dead = new ServerSocket(0) ) {
            StringBuffer mail = smtp(server);
            MailQueue queue = new MailQueue();
            int port = dead.getLocalPort();

            dead.close();
            // The event is initialised by hand here because its first doEvent is expected to fail,
            // which run would reject.
            queue.init(new ArrayList<String>());
            MailQueue.send(message(server.getLocalPort(), "first"));
            MailQueue.send(message(port, "second"));
            // the newest cannot be delivered: the run stops there and keeps the other
            queue.doEvent();
            assertNotNull(queue.getException());
            // Nothing reached the live server, so "first" was not sent before the failure: the
            // newest message is tried first.
            assertEquals("", mail.toString());
            // Resets the stored error so that the assertion inside run reflects only the second
            // pass.
            queue.clearException();
            run(queue);
            assertTrue(mail.toString(), mail.toString().contains("Subject: first"));
        }
    }

    @Test
    public void captchaStopsAMessageWithAWrongAnswer() throws Exception {
        // the site sends its mail to localhost on the SMTP port
        StringBuffer mail = port25();
        // The admin defines an action, send_checked, built on SendEmail with three string fields
        // and a captcha parameter set to true. The visitor then posts a wrong answer with token
        // "none", followed by an ordinary send_email.
        Site admin = new Site(), visitor = new Site();

        admin.open("/page/1/cms_login.jsp");
        admin.signIn("admin", "password");
        admin.post("/servlet/save_action", "name", "send_checked", "application", "1100000000000001", "actionClass", "com.velsanor.cms.client.action.xtra.SendEmail",
                "post", "true", "shortTitle", "Checked", "longTitle", "Checked", "description", "Checked", "documentation", "Checked",
                "fieldCount", "3", "field-name-1", "message", "field-type-1", "STRING", "field-name-2", "tokenKey", "field-type-2", "STRING", "field-name-3", "answer", "field-type-3", "STRING",
                "paramCount", "3", "param-name-1", "smtp-host", "param-value-1", "localhost", "param-name-2", "targets", "param-value-2", "postmaster@localhost", "param-name-3", "captcha", "param-value-3", "true");
        visitor.open("/page/1/cms_login.jsp");
        visitor.post("/servlet/send_checked", "message", "answered wrongly", "tokenKey", "none", "answer", "4");
        visitor.post("/servlet/send_email", "message", "asked nothing", "email", "visitor@example.com");
        // Both messages go to the same listener, so the arrival of the second shows delivery
        // works, and the absence of the first is down to the captcha check.
        assertTrue(mail.toString(), mail.toString().contains("asked nothing") && !mail.toString().contains("answered wrongly"));
        // The action is removed by the id looked up from its name, and its count is checked to be
        // zero.
        admin.post("/servlet/remove_action", "actionId", String.valueOf(sql("SELECT action_id FROM cms_action WHERE name = 'send_checked'")));
        assertEquals(0, sql("SELECT COUNT(*) FROM cms_action WHERE name = 'send_checked'"));
    }

    /**
     * Each message gets its own Session whose SMTP host and port point at the given port, so the
     * queue delivers each message to the server the test chose for it.
     */
    static private MimeMessage message(int port, String subject) throws Exception {
        Properties props = new Properties();

        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", String.valueOf(port));
        MimeMessage msg = new MimeMessage(Session.getInstance(props, null));

        msg.setFrom(new InternetAddress("site@localhost"));
        msg.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress("admin@localhost"));
        msg.setSubject(subject);
        msg.setText("queued");
        return msg;
    }

    /**
     * The port-25 buffer, created on the first call of port25 and reused after that.
     */
    static private StringBuffer port25;

    /**
     * The listener on 127.0.0.1:25, where the site sends its mail: opened once for the whole run and shared
     * by the tests, as a closed listener frees the port only when its accept thread ends. Its buffer starts empty.
     */
    static synchronized StringBuffer port25() throws IOException {
        // synchronized keeps two first calls from both trying to bind port 25.
        if( port25 == null ) {
            port25 = smtp(new ServerSocket(25, 50, InetAddress.getByName("127.0.0.1")));
        }
        // Cleared on each call so the calling test sees only mail sent after it asked for the
        // buffer.
        port25.setLength(0);
        return port25;
    }

    /**
     * A minimal SMTP server on <code>server</code> that accepts every message; the messages' text is
     * appended to the buffer returned.
     */
    static StringBuffer smtp(ServerSocket server) {
        // A daemon thread serves one connection at a time. It greets with 220, answers 354 to DATA
        // and 250 to every other command. Between DATA and the lone "." line it appends each line
        // to the buffer. StringBuffer is synchronized, which matters because this thread writes
        // while the test reads.
        StringBuffer mail = new StringBuffer();
        Thread t = new Thread(() -> {
            while( !server.isClosed() ) {
                try( Socket s = server.accept() ) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
                    boolean data = false;

                    out.write("220 localhost\r\n");
                    out.flush();
                    // The conversation ends on QUIT or at end of stream, and either way 221 is
                    // sent.
                    for( String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
                        if( data && !line.equals(".") ) {
                            mail.append(line).append('\n');
                            continue;
                        }
                        out.write(line.startsWith("DATA") ? "354 go on\r\n" : "250 OK\r\n");
                        out.flush();
                        // A trace: "DATA" gets 354 and sets data; "Subject: first" is appended;
                        // "." gets 250 and clears data, because "." does not start with DATA.
                        data = line.startsWith("DATA");
                    }
                    out.write("221 bye\r\n");
                    out.flush();
                }
                catch( IOException ignore ) { }
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        t.setDaemon(true);
        t.start();
        return mail;
    }

    @Test
    public void exportEventWritesEveryPageOfTheApplication() throws Exception {
        // The archive may hold several entries, so their text is joined before counting. Splitting
        // on "<page " and subtracting one counts the page elements, which must match the number of
        // distinct content_id values of application 1.
        File target = File.createTempFile("export", ".zip");

        run(new ExportEvent(), "1", "com.velsanor.cms.replication.XMLExporter", target.getPath(), "false", "ALL", "PAGE");
        try( ZipFile zip = new ZipFile(target) ) {
            StringBuilder all = new StringBuilder();

            for( ZipEntry e : java.util.Collections.list(zip.entries()) ) {
                all.append(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals(sql("SELECT COUNT(DISTINCT content_id) FROM page WHERE application = 1"), all.toString().split("<page ").length - 1);
            assertTrue(all.toString(), all.toString().contains("name=\"cms_login\""));
        }
    }

    @Test
    public void importEventCreatesThePagesOfTheFile() throws Exception {
        File source = File.createTempFile("import", ".zip");

        // A one-entry archive with page 7001; the assertion expects the pageId attribute to end up
        // in content_id.
        Files.write(source.toPath(), zip("<page pageId=\"7001\" versionId=\"7001\" lastModified=\"1735689600000\" application=\"1\" name=\"imported\" layout=\"1000000000000001\" state=\"ACTIVE\" mimeType=\"text/html\">"
                + "<shortTitle><translator><translation language=\"en\" country=\"US\"><string>Imported</string></translation></translator></shortTitle></page>"));
        run(new ImportEvent(), "1", "com.velsanor.cms.replication.XMLImporter", source.getPath());
        assertEquals(1, sql("SELECT COUNT(*) FROM page WHERE name = 'imported' AND application = 1 AND content_id = 7001"));
    }

    @Test
    public void convertXmlTransformsASourceWithAStyle() throws Exception {
        // ConvertXML takes key=value parameters, with source and style given as file URIs and
        // target as a plain path. The stylesheet prints each page's name followed by ";", and text
        // output adds no XML declaration, which gives "a;b;".
        File source = File.createTempFile("source", ".xml"), style = File.createTempFile("style", ".xsl"), target = File.createTempFile("target", ".txt");

        Files.writeString(source.toPath(), "<pages><page name=\"a\"/><page name=\"b\"/></pages>");
        Files.writeString(style.toPath(), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
                + "<xsl:template match=\"page\"><xsl:value-of select=\"@name\"/>;</xsl:template></xsl:stylesheet>");
        run(new ConvertXML(), "action=transform", "source=" + source.toURI(), "style=" + style.toURI(), "target=" + target.getPath());
        assertEquals("a;b;", Files.readString(target.toPath()));
    }

    @Test
    public void fraudAlertsFlagBusyCampaignsThatNeverConvert() throws Exception {
        StringBuilder xml = new StringBuilder();
        Calendar day = Calendar.getInstance();
        long id = 9400000000L;

        // The day is fixed at noon on a date in 2001, so the sessions of other tests fall on other
        // days.
        day.set(2001, Calendar.FEBRUARY, 3, 12, 0);
        // campaigns come into the site by import
        for( int c=1; c<=5; c++ ) {
            xml.append("<campaign campaignId=\"90" + c + "\" lastModified=\"1\" created=\"1\" application=\"1\" name=\"c" + c + "\" active=\"true\" code=\"c" + c + "\" group=\"1\" medium=\"ONLINE_AD\"/>");
        }
        // The lookbehind split cuts after each "/>", putting each campaign element in its own zip
        // entry.
        new XMLImporter().pull(new ByteArrayInputStream(zip(xml.toString().split("(?<=/>)"))), app, false);
        // 901: 30 responses, none converted; 902: 30 responses, one converted; 903-905: one each
        for( int i=0; i<30; i++ ) {
            session(++id, day, 901L, false);
            session(++id, day, 902L, i == 0);
        }
        for( long c=903; c<=905; c++ ) {
            session(++id, day, c, false);
        }
        // StatsView reads the statistics of the same day. Tracing the figures: 63 responses over 5
        // campaigns average 12.6, and 1.9 times that is 23.94. Both 901 and 902 exceed it with 30,
        // but 902 converted 1 of 30, about 3.3%, so only 901 is flagged.
        CalendarWrapper when = new CalendarWrapper();

        when.setDate(day.getTime());
        // 63 responses over 5 campaigns: flagged above 1.9 times 12.6 with under 0.05% converted
        assertEquals(List.of(901L), new ArrayList<Long>(new StatsView(app, when).getFraudAlerts()));
    }
    @Test
    public void searchFindsASavedPageByItsDescription() throws Exception {
        // The proxy answers getApplication with app and getLocale with Locale.US, and returns null
        // for every other method, so the search must need nothing else. A method with a primitive
        // return type would fail on that null.
        CMS cms = (CMS)Proxy.newProxyInstance(CMS.class.getClassLoader(), new Class<?>[] { CMS.class },
                (p, m, a) -> m.getName().equals("getApplication") ? app : (m.getName().equals("getLocale") ? Locale.US : null));
        List<SearchTerm> terms = new ArrayList<SearchTerm>();
        Collection<SearchResult> results = null;

        // ChangeSearchContent indexes a page a few seconds after it is saved: here by importing a new version
        for( String v : new String[] { "7002\">Stripes", "7003\">A striped zebra" } ) {
            // Each string holds the versionId value and its closing quote, then the description
            // after ">". For "7003\">A striped zebra", split(">")[1] gives "A striped zebra". Both
            // imports use pageId 7002, so the second is a newer version of the same page.
            new XMLImporter().pull(new ByteArrayInputStream(zip("<page pageId=\"7002\" lastModified=\"1735689600000\" application=\"1\" name=\"stripes\" layout=\"1000000000000001\" state=\"ACTIVE\" mimeType=\"text/html\" versionId=\""
                    + v + "<description><translator><translation language=\"en\" country=\"US\"><string>" + v.split(">")[1] + "</string></translation></translator></description></page>")), app, false);
        }
        // the terms of the search tag for keywords
        for( String field : new String[] { "content", "description", "metaData", "name", "synopsis" } ) {
            terms.add(new SearchTerm("Zebra", field, SearchTerm.Join.OR));
        }
        // The search is for "Zebra" in any of the five fields, with shared true as a further OR
        // term.
        terms.add(new SearchTerm("true", "shared", SearchTerm.Join.OR));
        // Polls up to 40 times, 250 ms apart (about 10 seconds), until a result appears. If the
        // index is still empty after that, the size assertion fails.
        for( int i=0; i<40 && (results == null || results.isEmpty()); i++ ) {
            Thread.sleep(250L);
            results = new PageSearchService().search(cms, new ArrayList<SearchTerm>(terms));
        }
        assertEquals(1, results.size());
        // The result id is the page id 7002, not the version id 7003.
        assertEquals(7002L, results.iterator().next().getResultId());
    }

    @Test
    public void aggregatesSumTheSessionsAndPageViewsFedToThem() throws Exception {
        // Only sessions entered since start are handed on. There are two visits: one from Site
        // with no referrer, counted as direct, and one from HttpClient with an external Referer,
        // counted as referral.
        long start = System.currentTimeMillis();
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();

        new Site().open("/page/1/cms_login.jsp");
        client.send(HttpRequest.newBuilder(URI.create(Site.BASE + "/page/1/cms_login.jsp")).header("Referer", "http://elsewhere.example/links").build(), HttpResponse.BodyHandlers.discarding());
        // as SessionFactory hands each new session to the OnNewSession handlers, AggregateSession among them
        try( Connection conn = Site.database() ) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT session_id FROM user_session WHERE entry >= " + start);

            while( rs.next() ) {
                // The handlers run through HandlerFactory, the same way SessionFactory would run
                // them for a new session.
                HandlerFactory.getInstance().exec(OnNewSession.class, "onNewSession", SessionFactory.getInstance().getSession(rs.getLong(1)));
            }
        }
        SessionAggregateService sessions = new SessionAggregateService();

        // Totals are keyed by a list holding the application id, 1.
        assertEquals(2L, sessions.getTotals("sessions", start).get(List.of(1L)).get("sessions"));
        assertEquals(2L, sessions.getTotals("visitors", start).get(List.of(1L)).get("new"));
        assertEquals(Map.of("campaign", 0L, "direct", 1L, "referral", 1L, "search", 0L), sessions.getTotals("origins", start).get(List.of(1L)));
        // and each saved page view to PageViewAggregateService
        session(9500000001L, Calendar.getInstance(), null, false);
        // A single saved page view is aggregated once, so the count for application 1 up to now is
        // 1.
        new PageViewAggregateService().aggregate(SessionFactory.getInstance().getPageView(9500000001L));
        assertEquals(Map.of(List.of(1L), Map.of("pageViews", 1L)), new PageViewAggregateService().getTotals("pageViews", System.currentTimeMillis()));
    }
}
