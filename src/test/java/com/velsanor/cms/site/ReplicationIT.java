/*
 * Round-trip integration tests for replication. AutomatedDeployment exports whole applications to
 * zip files through the running site, and the tests compare each entry's XML text before and after
 * removing the objects through admin actions and importing them back. deploy() builds the tool's
 * argument list from fixed admin credentials plus per-test flags, documents() reads a zip into an
 * ordered name-to-text map, and rows() counts the affected tables. The tests also cover who may
 * export or import, how credentials are taken, and importing a zip built by hand.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsanor.cms.replication.AutomatedDeployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Replication: XMLExporter through /export/xml and XMLImporter through /import/xml, driven by AutomatedDeployment.
 * The site serves one database and caches its objects, so instead of importing into a second database the test
 * removes through the site's own actions what the exports hold (five pages with their content, the category, an
 * action; the page template stays, the layout uses it), imports the exports back and exports again: every document
 * must come back unchanged.
 * ExportEvent runs only inside the site on a schedule and is not tested.
 */
public class ReplicationIT {
    /**
     * The expected entry names of application 1's export, in zip order; the comparison checks
     * their order as well as their names.
     */
    static private final String APP = "[theme-1000000000000001.xml, template-1000000000000001.xml, layout-1000000000000001.xml, "
            + "category-1000000000000001.xml, content-1000000000000103.xml, content-1000000000000105.xml, content-1000000000000106.xml, "
            + "page-1.xml, page-101.xml, page-103.xml, pageContent-10001.xml, page-104.xml, page-105.xml, pageContent-10002.xml, "
            + "page-106.xml, pageContent-10003.xml]";

    @Test
    public void applicationsComeBackFromTheirExports() throws Exception {
        // Each application gets its own temporary zip, which later exports overwrite for the
        // second comparison.
        File demo = File.createTempFile("replication", ".zip"), console = File.createTempFile("replication", ".zip");
        Site site = new Site();

        deploy(demo, "1", "-export=true");
        deploy(console, "1100000000000001", "-export=true");
        // Both maps keep the text of each document for the final equality checks.
        Map<String,String> app = documents(Files.readAllBytes(demo.toPath())), cms = documents(Files.readAllBytes(console.toPath()));

        // in the order the import needs: a page follows the content it shows and precedes its pageContent
        assertEquals(APP, app.keySet().toString());
        // The other application's export must hold 63 documents.
        assertEquals(63, cms.size());
        assertTrue(cms.get("action-1100000000000152.xml"), cms.get("action-1100000000000152.xml").contains("<parameter name=\"smtp-host\" value=\"localhost\"/>"));
        // The marketing member is refused with 403 even with a correct password.
        assertEquals(403, site.post("/export/xml", "nickname", "marketing", "password", "password", "type", "application", "objectId", "1").statusCode());
        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
        for( String id : new String[] { "101", "103", "104", "105", "106" } ) {
            // Removes the five pages that the export holds besides page 1.
            site.post("/servlet/remove_page", "contentId", id, "timestamp", "0");
        }
        site.post("/servlet/remove_content_type", "categoryId", "1000000000000001");
        site.post("/servlet/remove_action", "actionId", "1100000000000152");
        // Pages, content, page content, templates, categories and actions after the removals: 1,
        // 0, 1, 1, 0 and 55.
        assertEquals("1 0 1 1 0 55", rows());
        // a content member may not import
        deploy(demo, "1", "-import=true", "-destinationUser=marketing");
        // The counts are unchanged, so the import as marketing added nothing.
        assertEquals("1 0 1 1 0 55", rows());
        deploy(demo, "1", "-import=true");
        deploy(console, "1100000000000001", "-import=true");
        // Imports restore 5 pages (6), 3 contents, 3 page contents (4) and the category, and the
        // action count rises from 55 to 56.
        assertEquals("6 3 4 1 1 56", rows());
        deploy(demo, "1", "-export=true");
        deploy(console, "1100000000000001", "-export=true");
        // Map equality compares every entry name and its whole XML text with the first export.
        assertEquals(app, documents(Files.readAllBytes(demo.toPath())));
        assertEquals(cms, documents(Files.readAllBytes(console.toPath())));
        // After the import the login page must still be served with its login form.
        assertTrue(new Site().open("/page/1/cms_login.jsp").body().contains("action=\"/servlet/login\""));
    }

    static private void deploy(File zip, String app, String ... args) {
        // Source and destination are both the test site, using the admin account and importing
        // with permissions.
        List<String> list = new ArrayList<String>(Arrays.asList("-sourceUser=admin", "-sourcePassword=password", "-sourceUrl=" + Site.BASE,
                "-destinationUser=admin", "-destinationPassword=password", "-destinationUrl=" + Site.BASE, "-permissions=true",
                "-xmlImportClass=com.velsanor.cms.replication.XMLImporter", "-applicationId=" + app, "-fileOutput=" + zip));

        // Test arguments come after the defaults; the tests that pass -sourceUser or
        // -destinationUser expect their value to apply.
        list.addAll(Arrays.asList(args));
        AutomatedDeployment.main(list.toArray(new String[0]));
    }

    static private Map<String,String> documents(byte[] zip) throws Exception {
        // A LinkedHashMap keeps the zip's entry order, which the APP comparison relies on.
        Map<String,String> docs = new LinkedHashMap<String,String>();

        try( ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)) ) {
            for( ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry() ) {
                // readAllBytes reads only the current entry, up to where the next one starts.
                docs.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return docs;
    }

    /**
     * Pages, content, page content, templates and categories of application 1, and the console's actions.
     */
    static private String rows() throws Exception {
        try( Connection conn = Site.database() ) {
            // The template and category counts take application 1 only; page_content is counted
            // over all applications.
            ResultSet rs = conn.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM page WHERE application = 1), "
                    + "(SELECT COUNT(*) FROM content WHERE application = 1), (SELECT COUNT(*) FROM page_content), "
                    + "(SELECT COUNT(*) FROM template WHERE application = 1), (SELECT COUNT(*) FROM content_type WHERE application = 1), "
                    + "(SELECT COUNT(*) FROM cms_action WHERE application = 1100000000000001)");

            rs.next();
            // Joins the six counts with spaces, for example "1 0 1 1 0 55".
            return rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6);
        }
    }

    @Test
    public void exportTakesTheCredentialsFromThePostedForm() throws Exception {
        File zip = File.createTempFile("replication", ".zip");

        // A nickname with a plus sign, which must survive the form encoding.
        SecurityIT.createUser(SecurityIT.signedIn("admin", "password"), "rep+admin", "groups", "admin");
        deploy(zip, "1", "-export=true", "-sourceUser=rep+admin", "-sourcePassword=pw-rep+admin");
        // The export worked with these credentials when its zip contains page-1.xml.
        assertTrue(documents(Files.readAllBytes(zip.toPath())).containsKey("page-1.xml"));
        // not from the query string
        assertEquals(405, new Site().get("/export/xml?nickname=admin&password=password&type=application&objectId=1").statusCode());
    }

    @Test
    public void importRunsPastAnOlderScriptAndANewAction() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try( ZipOutputStream zip = new ZipOutputStream(bytes) ) {
            // a script of an older export (sxv 1) has no content id and is left out
            zip.putNextEntry(new ZipEntry("script-1.xml"));
            // An older script document, without a content id, that must not stop the import.
            zip.write("<script sxv=\"1\" lastModified=\"1735689600000\" application=\"1\" name=\"legacy\"><source>x</source></script>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("action-1000000000000971.xml"));
            // A new action for application 1, with its permissions element.
            zip.write(("<action actionId=\"1000000000000971\" lastModified=\"1735689600000\" application=\"1\" name=\"rep_action\" actionClass=\"com.velsanor.cms.client.action.xtra.SendEmail\" "
                    + "active=\"true\" post=\"true\" get=\"false\" encrypted=\"false\"><permissions resourceId=\"1000000000000971\" "
                    + "resourceClass=\"com.velsanor.cms.client.action.ActionController\" resourceApplication=\"1\"></permissions></action>").getBytes(StandardCharsets.UTF_8));
        }
        // Posts the zip directly to /import/xml, with the credentials in the form, and expects
        // 200.
        assertEquals(200, MediaIT.multipart(new Site(), "/import/xml", "old.zip", "nickname", "admin", "password", "password", "application", "1", "permissions", "true",
                "xmlImportClass", "com.velsanor.cms.replication.XMLImporter", "filePart", bytes.toByteArray()).statusCode());
        // The action is in the database, so the import went past the script.
        assertEquals("1", SecurityIT.value("SELECT COUNT(*) FROM cms_action WHERE action_id = 1000000000000971"));
        // out of application 1's export again
        SecurityIT.signedIn("admin", "password").post("/servlet/remove_action", "actionId", "1000000000000971");
    }

    @Test
    public void deniedExportKeepsTheEarlierFile() throws Exception {
        File zip = File.createTempFile("replication", ".zip");

        // Gives the file known content before the denied export.
        Files.writeString(zip.toPath(), "earlier export");
        // The denied export must leave the file's content as it was.
        deploy(zip, "1", "-export=true", "-sourceUser=marketing");
        assertEquals("earlier export", Files.readString(zip.toPath()));
    }
}
