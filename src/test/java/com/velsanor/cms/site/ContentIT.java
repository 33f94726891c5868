/*
 * Integration tests that post forms to a running site as the admin and then check the outcome
 * directly, in the database and in the files under target/simplicis. Private helpers save pages
 * and look up page ids, element ids and creation timestamps. The rows helper flattens any query
 * result into one string, so each check is a single string comparison. Each query opens its own
 * connection, so it sees what the site has committed.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

/**
 * The content jobs, which reach the database and the document root through ContentFactory: content
 * types, pages with their content elements, approval, flattening, expiry, removal, moves and links.
 */
public class ContentIT {
    /** The seeded category demo_text: dynamic, so its content is stored as the layout's text/html. */
    static private final String HTML = "1000000000000001";

    /** The menu of a page: the page id of each local link, the address of each external one. */
    static private final String MENU = "SELECT COALESCE(ll.page, el.url) FROM page_version pv JOIN page p USING (version_id) JOIN menu_item mi ON mi.menu = p.menu "
            + "LEFT JOIN local_link ll ON ll.link_id = mi.link LEFT JOIN external_link el ON el.link_id = mi.link WHERE pv.content_id = ? ORDER BY mi.item_number";

    private final Site site = new Site();

    /**
     * Runs before each test: it opens the login page and then signs in as admin, so the later
     * posts go out through that signed-in client.
     */
    @Before
    public void signIn() throws Exception {
        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
    }

    @Test
    public void contentTypeIsSavedEditedAndRemoved() throws Exception {
        // Saved without a dynamic flag, so the next check expects dynamic N and the template
        // compiled into /ct/<id>.jsp after the <cms:init/> tag.
        site.post("/servlet/save_content_type", "name", "ct_news", "application", "1", "description", "News", "template", "<h1>News</h1>");
        long id = id("SELECT category_id FROM content_type WHERE name = 'ct_news'");

        assertEquals("N 1 <h1>News</h1>", rows("SELECT dynamic, application, template FROM content_type WHERE category_id = ?", id));
        assertTrue(file("/ct/" + id + ".jsp").endsWith("<cms:init/><h1>News</h1>"));
        // an edit carries the modification time it started from
        site.post("/servlet/save_content_type", "categoryId", "" + id, "timestamp", rows("SELECT last_modified FROM content_type WHERE category_id = ?", id),
                "name", "ct_news", "application", "1", "description", "Tidings", "template", "<h2>Tidings</h2>");
        // One joined row shows the new template and the new description, which is stored as the
        // type's translation.
        assertEquals("<h2>Tidings</h2> Tidings", rows("SELECT template, translation FROM content_type JOIN content_type_translation ON owner_id = category_id WHERE category_id = ?", id));
        assertTrue(file("/ct/" + id + ".jsp").endsWith("<cms:init/><h2>Tidings</h2>"));
        // names are unique within the application
        site.post("/servlet/save_content_type", "name", "ct_news", "application", "1", "description", "Again");
        // The second save under the same name adds no row.
        assertEquals("1", rows("SELECT COUNT(*) FROM content_type WHERE name = 'ct_news'"));
        site.post("/servlet/remove_content_type", "categoryId", "" + id);
        // Both counts are 0 because the type and its translations are deleted together.
        assertEquals("0 0", rows("SELECT COUNT(*), (SELECT COUNT(*) FROM content_type_translation WHERE owner_id = ?) FROM content_type WHERE category_id = ?", id, id));
        // The compiled JSP is deleted with the type.
        assertNull(file("/ct/" + id + ".jsp"));
    }

    @Test
    public void pageIsSavedWithItsContentAndEditedIntoNewVersions() throws Exception {
        // A type with no template, which the next step uses as the element's category.
        site.post("/servlet/save_content_type", "name", "sp_markup", "application", "1", "description", "Markup");
        String cat = rows("SELECT category_id FROM content_type WHERE name = 'sp_markup'");
        // With preview set, the response is expected to redirect to the page's JSP.
        HttpResponse<String> resp = savePage("sp_about", cat, "Hello [b]world[/b]", "preview", "true");
        long pid = page("sp_about");
        long cid = element(pid);

        // a preview compiles the page and sends the editor to it
        assertEquals(Site.BASE + "/page/1/sp_about.jsp", Site.location(resp));
        assertNotNull(file("/page/1/sp_about.jsp"));
        assertEquals("1 ACTIVE", rows("SELECT version_number, state FROM page WHERE content_id = ?", pid));
        // The element's first version is stored as text/simplicis in that category, and its raw
        // markup is kept as the 'source' translation.
        assertEquals("1 ACTIVE text/simplicis " + cat + " Hello [b]world[/b]", rows("SELECT version_number, state, mime_type, category, translation FROM content JOIN content_translation ON owner_id = version_id AND attribute = 'source' WHERE content_id = ?", cid));
        // The compiled copy holds the markup turned into HTML, so [b]world[/b] becomes
        // <b>world</b>. The file name carries the content id, the locale and the type.
        assertTrue(file("/content/" + cid + ".en_US.simplicis.jsp").endsWith("<cms:init/>Hello <b>world</b>"));
        // an edit makes version 2 of the page and of its element, and both pointers move to them
        savePage("sp_about", cat, "Bye [i]now[/i]", "contentId", "" + pid, "contentId1", "" + cid, "ptimestamp", created(pid));
        // There is one row per page version: version 1 lists element version 1 and version 2 lists
        // element version 2, giving "1 1|2 2".
        assertEquals("1 1|2 2", rows("SELECT p.version_number, c.version_number FROM page p JOIN page_content pc ON pc.version_id = p.version_id JOIN content c ON c.version_id = pc.content_id WHERE p.content_id = ? ORDER BY 1", pid));
        assertEquals("2 2", rows("SELECT p.version_number, c.version_number FROM page_version pv JOIN page p ON p.version_id = pv.version_id, content_version cv JOIN content c ON c.version_id = cv.version_id WHERE pv.content_id = ? AND cv.content_id = ?", pid, cid));
        assertTrue(file("/content/" + cid + ".en_US.simplicis.jsp").endsWith("<cms:init/>Bye <i>now</i>"));
        // an edit from an outdated copy of the page is refused
        savePage("sp_about", cat, "Stale", "contentId", "" + pid, "contentId1", "" + cid, "ptimestamp", "1");
        // There are still two versions of each, so the stale edit wrote nothing.
        assertEquals("2 2", rows("SELECT COUNT(*), (SELECT COUNT(*) FROM content WHERE content_id = ?) FROM page WHERE content_id = ?", cid, pid));
        // a category still holding content stays
        site.post("/servlet/remove_content_type", "categoryId", cat);
        assertEquals("1", rows("SELECT COUNT(*) FROM content_type WHERE category_id = ?", cat));
    }

    @Test
    public void pendingPageVersionIsApproved() throws Exception {
        // an application of its own, a copy of the console, whose administrator turns approvals on
        site.post("/servlet/save_application", "skeleton", "1100000000000001", "name", "ap-Approvals", "title", "Approvals", "description", "Approvals", "mainAddress", "approvals.localhost");
        // The later forms and the metadata field name both use this new application's id.
        String aid = rows("SELECT application_id FROM application WHERE name = 'ap-Approvals'");

        // A second save with applicationId edits the application. The flag's field name embeds the
        // id, as in md_application_<aid>_requireApprovals.
        site.post("/servlet/save_application", "applicationId", aid, "name", "ap-Approvals", "title", "Approvals", "description", "Approvals", "mainAddress", "approvals.localhost",
                "md_application_" + aid + "_requireApprovals", "true");
        site.post("/servlet/save_page", "name", "ap_page", "application", aid, "layout", "1000000000000001", "linkNumber", "1", "shortTitle", "ap_page", "category1", HTML, "source1", "<p>approved</p>");
        long pid = page("ap_page");
        long cid = element(pid);
        // The page has only one version row here, so this gives the single version id to approve.
        String pv = rows("SELECT version_id FROM page WHERE content_id = ?", pid);
        // The third column is true where the element row is the one its content_version pointer
        // names.
        String elements = "SELECT c.version_number, c.state, c.version_id = cv.version_id FROM page p JOIN page_content pc ON pc.version_id = p.version_id "
                + "JOIN content c ON c.version_id = pc.content_id JOIN content_version cv ON cv.content_id = c.content_id WHERE p.content_id = ?";

        // With approvals on, the new page waits as PENDING and is not active.
        assertEquals("PENDING N", rows("SELECT state, active FROM page_version JOIN page USING (version_id) WHERE page_version.content_id = ?", pid));
        // Element version 1 is both pending and current.
        assertEquals("1 PENDING 1", rows(elements, pid));
        // an unknown version is refused
        assertEquals(302, site.post("/servlet/approve_content", "versionId", "9100000000000001").statusCode());
        site.post("/servlet/approve_content", "versionId", pv);
        assertEquals("ACTIVE Y", rows("SELECT state, active FROM page_version JOIN page USING (version_id) WHERE page_version.content_id = ?", pid));
        // the element is published as a new active version of the pending one, which the approved page names
        assertEquals("2 ACTIVE 1", rows(elements, pid));
        assertTrue(file("/content/" + cid + ".en_US.html.jsp").endsWith("<p>approved</p>"));
        // only pending versions are approved
        site.post("/servlet/approve_content", "versionId", pv);
        // There are still two element rows, so the second approval published nothing new.
        assertEquals("2", rows("SELECT COUNT(*) FROM content WHERE content_id = ?", cid));
    }

    @Test
    public void pageHistoryIsFlattened() throws Exception {
        // Before flattening by page id, the page and its element each have versions 1 and 2.
        long[] ids = twoVersions("fp_page");

        site.post("/servlet/flatten_page", "contentId", "" + ids[0]);
        assertFlat(ids);
    }

    @Test
    public void managedContentOfTheApplicationIsFlattened() throws Exception {
        long[] ids = twoVersions("fm_page");

        // Flattening all of application 1 covers the page made just above, so the same end state
        // is checked.
        site.post("/servlet/flatten_managed_content", "applicationId", "1");
        assertFlat(ids);
    }

    @Test
    public void pageIsExpired() throws Exception {
        savePage("ex_page", HTML, "<p>old</p>");
        long pid = page("ex_page");
        long cid = element(pid);

        // The element's JSP exists before expiry, so its absence below comes from the expire
        // request.
        assertNotNull(file("/content/" + cid + ".en_US.html.jsp"));
        site.post("/servlet/expire_page", "contentId", "" + pid, "timestamp", created(pid));
        // Expiry keeps version 1 ACTIVE and adds version 2 in state EXPIRED.
        assertEquals("1 ACTIVE|2 EXPIRED", rows("SELECT version_number, state FROM page WHERE content_id = ? ORDER BY 1", pid));
        // The page pointer moves to version 2, and the page is marked inactive.
        assertEquals("2 N", rows("SELECT version_number, active FROM page_version JOIN page USING (version_id) WHERE page_version.content_id = ?", pid));
        // The element gets the same treatment: its current version is a new EXPIRED version 2.
        assertEquals("2 EXPIRED", rows("SELECT version_number, state FROM content_version JOIN content USING (version_id) WHERE content_version.content_id = ?", cid));
        // Expiry deletes the compiled element file.
        assertNull(file("/content/" + cid + ".en_US.html.jsp"));
    }

    @Test
    public void pageIsRemovedWithItsContent() throws Exception {
        savePage("rm_page", HTML, "<p>gone</p>");
        long pid = page("rm_page");
        long cid = element(pid);

        site.post("/servlet/remove_page", "contentId", "" + pid, "timestamp", created(pid));
        // All four counts must be 0: the page rows, the page pointer, the element rows and the
        // element pointer are all gone.
        assertEquals("0 0 0 0", rows("SELECT (SELECT COUNT(*) FROM page WHERE content_id = ?), (SELECT COUNT(*) FROM page_version WHERE content_id = ?), "
                + "(SELECT COUNT(*) FROM content WHERE content_id = ?), (SELECT COUNT(*) FROM content_version WHERE content_id = ?)", pid, pid, cid, cid));
        assertNull(file("/content/" + cid + ".en_US.html.jsp"));
    }

    @Test
    public void pageIsMovedUnderAnother() throws Exception {
        savePage("mv_top", HTML, "<p>top</p>");
        savePage("mv_child", HTML, "<p>child</p>");
        long top = page("mv_top");
        long child = page("mv_child");

        // The move is posted with the creation time of the child's current version as its
        // timestamp.
        site.post("/servlet/move_page", "pageId", "" + child, "parent", "" + top, "timestamp", created(child));
        // The parent column of the child's current version now names top.
        assertEquals("" + top, rows("SELECT parent FROM page_version JOIN page USING (version_id) WHERE page_version.content_id = ?", child));
        // the parent's menu links to it
        assertEquals("" + child, rows(MENU, top));
    }

    @Test
    public void linkIsSavedAndRemoved() throws Exception {
        savePage("ln_page", HTML, "<p>links</p>");
        long pid = page("ln_page");

        // An external link becomes item 1 of the page's menu.
        site.post("/servlet/save_link", "parent", "" + pid, "url", "http://example.com/", "itemNumber", "1");
        // No local_link row matches, so MENU falls back through COALESCE to the url.
        assertEquals("http://example.com/", rows(MENU, pid));
        site.post("/servlet/remove_link", "parent", "" + pid, "linkId", rows("SELECT link_id FROM external_link WHERE url = 'http://example.com/'"));
        // An empty menu gives no rows, so rows returns the empty string.
        assertEquals("", rows(MENU, pid));
    }

    @Test
    public void linkNumbersFollowConsecutiveEdits() throws Exception {
        savePage("ln_order", HTML, "<p>order</p>");
        long pid = page("ln_order");
        String url = "http://example.com/order";

        // an external link first, the home page put before it, then the external link back first
        site.post("/servlet/save_link", "parent", "" + pid, "url", url, "itemNumber", "1");
        // A local link to page 1 is also put at item 1.
        site.post("/servlet/save_link", "parent", "" + pid, "page", "1", "itemNumber", "1");
        // The external link's id, which is needed to edit that link in place.
        String link = rows("SELECT link_id FROM external_link WHERE url = ?", url);
        // Passing linkId edits the existing external link instead of adding a new one.
        site.post("/servlet/save_link", "parent", "" + pid, "linkId", link, "url", url, "itemNumber", "1");
        // The menu now reads the external url at item 1, then page 1.
        assertEquals(url + "|1", rows(MENU, pid));
        // The numbers are 1 and 2, so the edits left neither gaps nor duplicates.
        assertEquals("1|2", rows("SELECT mi.item_number FROM page_version pv JOIN page p USING (version_id) JOIN menu_item mi ON mi.menu = p.menu WHERE pv.content_id = ? ORDER BY 1", pid));
        // a removed link leaves no row behind
        site.post("/servlet/remove_link", "parent", "" + pid, "linkId", link);
        // The external_link row is deleted too, not only the menu item.
        assertEquals("0", rows("SELECT COUNT(*) FROM external_link WHERE link_id = ?", link));
    }

    /**
     * Saves a page of application 1 in the one-element layout demo_page, with its element in the
     * category; more form names and values follow.
     */
    private HttpResponse<String> savePage(String name, String category, String source, String ... more) throws Exception {
        // The fixed fields save element 1 of the layout with its category and its source.
        String[] form = { "name", name, "application", "1", "layout", "1000000000000001", "linkNumber", "1", "shortTitle", name, "category1", category, "source1", source };
        // copyOf pads the array with nulls to the full length, and arraycopy then fills that tail
        // with the extra pairs, so they come after the fixed ones.
        String[] all = java.util.Arrays.copyOf(form, form.length + more.length);

        System.arraycopy(more, 0, all, form.length, more.length);
        return site.post("/servlet/save_page", all);
    }

    /**
     * A new page edited once: versions 1 and 2 of the page and of its element. Gives the page and
     * the element ids.
     */
    private long[] twoVersions(String name) throws Exception {
        savePage(name, HTML, "<p>one</p>");
        long pid = page(name);
        long cid = element(pid);

        // The second save names the page and element ids, so it is an edit that makes version 2 of
        // both.
        savePage(name, HTML, "<p>two</p>", "contentId", "" + pid, "contentId1", "" + cid);
        // Confirms that both histories have two rows before the caller flattens them.
        assertEquals("2 2", rows("SELECT COUNT(*), (SELECT COUNT(*) FROM content WHERE content_id = ?) FROM page WHERE content_id = ?", cid, pid));
        return new long[] { pid, cid };
    }

    /**
     * Only the current versions are left: the page's numbered 1, and its element's.
     */
    private void assertFlat(long[] ids) throws Exception {
        // One page row is left: numbered 1, ACTIVE and named by the page_version pointer (the
        // third column is 1).
        assertEquals("1 ACTIVE 1", rows("SELECT version_number, state, page.version_id = page_version.version_id FROM page JOIN page_version USING (content_id) WHERE content_id = ?", ids[0]));
        // One element row is left, and its current source is the second save's "<p>two</p>", so
        // the kept version is the latest.
        assertEquals("1 <p>two</p>", rows("SELECT COUNT(*), (SELECT translation FROM content_version JOIN content_translation ON owner_id = version_id AND attribute = 'source' WHERE content_id = ?) FROM content WHERE content_id = ?", ids[1], ids[1]));
    }

    static private long page(String name) throws SQLException {
        // Looks the page up by name in page_version, so the name must match only one page.
        return id("SELECT content_id FROM page_version WHERE name = ?", name);
    }

    /**
     * The content id of the page's element.
     */
    static private long element(long pid) throws SQLException {
        // DISTINCT folds the rows from several page versions that name the same element into one,
        // because id needs a single value.
        return id("SELECT DISTINCT c.content_id FROM page p JOIN page_content pc ON pc.version_id = p.version_id JOIN content c ON c.version_id = pc.content_id WHERE p.content_id = ?", pid);
    }

    static private String created(long pid) throws SQLException {
        // The creation time of the page's current version, which edit forms send as their
        // timestamp or ptimestamp.
        return rows("SELECT created FROM page_version JOIN page USING (version_id) WHERE page_version.content_id = ?", pid);
    }

    /**
     * Binds each argument by position, starting at parameter 1.
     */
    static private PreparedStatement prepare(Connection conn, String sql, Object ... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);

        for( int i=0; i<params.length; i++ ) {
            ps.setObject(i+1, params[i]);
        }
        return ps;
    }

    static private void execute(Connection conn, String sql, Object ... params) throws SQLException {
        try( PreparedStatement ps = prepare(conn, sql, params) ) {
            ps.execute();
        }
    }

    static private long id(String sql, Object ... params) throws SQLException {
        // Parses the whole result of rows, so the query must give exactly one row and one column;
        // a result of "" or "5|6" throws NumberFormatException.
        return Long.parseLong(rows(sql, params));
    }

    /**
     * The rows of a query: columns joined by spaces, rows by "|".
     */
    static private String rows(String sql, Object ... params) throws SQLException {
        // Opens a fresh connection for each query, and try-with-resources closes it together with
        // the statement.
        try( Connection conn = Site.database(); PreparedStatement ps = prepare(conn, sql, params) ) {
            StringBuilder str = new StringBuilder();
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();

            while( rs.next() ) {
                for( int i=1; i<=n; i++ ) {
                    // Column 1 gets "|" before it on every row but the first, and the other
                    // columns get a space. For example, rows (1,ACTIVE) and (2,EXPIRED) give "1
                    // ACTIVE|2 EXPIRED", and a NULL value appears as "null".
                    str.append(i == 1 ? (rs.isFirst() ? "" : "|") : " ").append(rs.getString(i));
                }
            }
            return str.toString();
        }
    }

    /**
     * A file the CMS wrote under the document root, or null when there is none.
     */
    static private String file(String path) throws IOException {
        // The paths passed in start with "/", so concatenation gives a path such as
        // target/simplicis/content/7.en_US.html.jsp, relative to the working directory.
        Path p = Path.of("target/simplicis" + path);

        return (Files.exists(p) ? Files.readString(p) : null);
    }

    @Test
    public void elementTextsKeepTheirOtherLanguagesOnAnEdit() throws Exception {
        // The first save stores the titles without a language field, and the check below finds
        // them under en.
        savePage("lg_page", HTML, "<p>one</p>", "longTitle", "Long", "description", "Told");
        long pid = page("lg_page");
        long cid = element(pid);

        // The edit sets the French texts through language=fr_FR.
        savePage("lg_page", HTML, "<p>deux</p>", "contentId", "" + pid, "contentId1", "" + cid, "language", "fr_FR", "longTitle", "Longue", "description", "Dit");
        // After the edit both languages of both attributes are present, sorted by attribute and
        // then by language.
        assertEquals("description en Told|description fr Dit|longTitle en Long|longTitle fr Longue", rows("SELECT attribute, language, translation FROM content_version "
                + "JOIN content_translation ON owner_id = version_id WHERE content_id = ? AND attribute IN ('longTitle', 'description') ORDER BY 1, 2", cid));
    }
}
