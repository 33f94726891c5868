/*
 * Checks how requests are routed and filtered before they reach pages. Guests use fresh Site
 * sessions, the administrator uses the session from MediaIT.admin, and a raw HttpClient is used
 * where cookies must be sent by hand. Site.get does not follow redirects, so tests read the status
 * and Location directly. path keeps only the raw path of Location, so the checks do not depend on
 * host or port. One test runs the menu debugger inside the test JVM, after setting
 * TimedEventListener's start time and capturing System.out.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.velsanor.cms.events.MenuDebugger;
import com.velsanor.cms.events.TimedEventListener;

/**
 * The web wiring of web.xml and the host: the site's root, the directory, legacy and access filters,
 * the menu debugger, the remedy pages' form errors and the guest tag cookie.
 */
public class WiringIT {
    static private String path(HttpResponse<?> resp) {
        // URI.create throws when the response has no Location, which fails the test.
        return URI.create(Site.location(resp)).getRawPath();
    }

    @Test
    public void rootIsTheHomePageBehindTheLicenceGate() throws Exception {
        Site guest = new Site();

        // A guest is sent to the login form, and the administrator is held at the licence form.
        assertTrue(guest.open("/").body().contains("action=\"/servlet/login\""));
        assertTrue(MediaIT.admin().open("/").body().contains("action=\"/servlet/save_license\""));
    }

    @Test
    public void directoryAndLegacyFiltersRedirect() throws Exception {
        Site site = new Site();
        HttpResponse<String> resp = site.get("/site/1/home.jsp");

        // The directory filter moves /site/... to /page/... with a temporary 302.
        assertEquals(302, resp.statusCode());
        assertEquals("/page/1/home.jsp", path(resp));
        // the alias of /cms/aliases.cfg, then an address without one: the web site's home page
        resp = site.get("/legacy/Login.html");
        // A legacy address that has an alias moves permanently with 301.
        assertEquals(301, resp.statusCode());
        assertEquals("/page/1/cms_login.jsp", path(resp));
        // index.html has no alias, so it falls back to the home page.
        assertEquals("/page/1/home.jsp", path(site.get("/legacy/index.html")));
    }

    @Test
    public void reportsAreForAdministrators() throws Exception {
        // The report is written into the served webapp, under the cms-reports path that the access
        // filter guards.
        Path report = Path.of("target/simplicis/cms-reports/wiring-test.xml");
        Site guest = new Site();

        Files.createDirectories(report.getParent());
        Files.writeString(report, "<chart/>");
        // Opening the login page first gives the guest the site's visitor cookie before it asks
        // for the report.
        guest.open("/page/1/cms_login.jsp");
        // Whatever the guest receives, it must not be the file's content.
        assertFalse(guest.open("/cms-reports/wiring-test.xml").body().contains("<chart/>"));
        HttpResponse<String> resp = MediaIT.admin().get("/cms-reports/wiring-test.xml");

        assertEquals(200, resp.statusCode());
        assertEquals("<chart/>", resp.body());
    }

    @Test
    public void menuDebuggerPrintsPagesAndTrees() throws Exception {
        // The listener must be declared in the deployed web.xml; the rest of the test then runs
        // the listener here instead of in the server.
        assertTrue(Files.readString(Path.of("target/simplicis/WEB-INF/web.xml")).contains("<listener-class>com.velsanor.cms.events.MenuDebugger</listener-class>"));
        Naming.install();
        // as after the site's start; an interrupt ends the debugger's minute of waiting
        Field started = TimedEventListener.class.getDeclaredField("started");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // started is a private static field, so reflection is needed to set it to the current
        // time.
        started.setAccessible(true);
        started.set(null, System.currentTimeMillis());
        // The PrintStream flushes automatically, so everything the debugger prints reaches buf as
        // it is written.
        System.setOut(new PrintStream(buf, true));
        try {
            new MenuDebugger().contextInitialized(null);
            // Finds the debugger's thread by its name, interrupts its wait, and waits up to a
            // minute for it to finish printing.
            for( Thread t : Thread.getAllStackTraces().keySet() ) {
                if( t.getName().equals("simplicis-cms - MENU DEBUGGER") ) {
                    t.interrupt();
                    t.join(60000L);
                }
            }
        }
        finally {
            // Restores the real System.out even when the debugger throws.
            System.setOut(out);
        }
        String printed = buf.toString();

        // The backreference \1 requires the verified count to equal the counted one, for example
        // 12 pages counted for Starter Web Site/12 verified.
        assertTrue(printed, printed.matches("(?s).*\\b(\\d+) pages counted for Starter Web Site/\\1 verified\\..*"));
        assertTrue(printed, printed.contains("Verifying TREE: home"));
    }

    @Test
    public void remedyPagesShowFormErrors() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        // A wrong password is answered with a redirect whose path leads to the remedy page that
        // shows the error.
        HttpResponse<String> resp = site.signIn("admin", "wrong");

        assertTrue(site.open(path(resp)).body().contains("Your login attempt failed."));
        site.signIn("admin", "password");
        // A malformed key is refused, again with a redirect to a page that shows the error.
        resp = site.post("/servlet/save_license", "licenseKey", "ABCD-EFGH");
        assertTrue(site.open(path(resp)).body().contains("Invalid license: "));
    }

    @Test
    public void guestTagsAreMerged() throws Exception {
        // This client has no cookie handler, so the tag cookie is sent only when it is added by
        // hand.
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(Site.BASE + "/servlet/tag_user"))
                .header("Content-Type", "application/x-www-form-urlencoded");
        // tags=a%2Cb is the form encoding of a,b.
        HttpResponse<String> first = client.send(req.copy().POST(HttpRequest.BodyPublishers.ofString("tags=a%2Cb")).build(), HttpResponse.BodyHandlers.ofString());
        // Keeps only the name=value part of the first VLTTAG Set-Cookie and drops the attributes
        // after the semicolon; get() fails the test when no such cookie is set.
        String cookie = first.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("VLTTAG=")).findFirst().get().split(";")[0];
        HttpResponse<String> second = client.send(req.copy().header("Cookie", cookie).POST(HttpRequest.BodyPublishers.ofString("tags=c")).build(), HttpResponse.BodyHandlers.ofString());

        // The tags are stored wrapped in commas, giving ,a,b,.
        assertEquals("VLTTAG=,a,b,", cookie);
        // The second post sends the cookie back and adds c, which must give ,a,b,c,.
        assertTrue(second.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("VLTTAG=,a,b,c,;")));
    }
}
