/*
 * Integration tests that post design forms through one signed-in client, then read the results
 * back three ways: database queries, files written under target/simplicis, and stylesheets fetched
 * by a client that never signed in. The save helpers post a form and return the saved item's id,
 * found by its lowercased key name. stamp supplies the timestamp that edits, expiries and removals
 * send to show which version they started from. Tests that read a version pointer they just moved
 * sleep for GRACE first.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;

/**
 * The design jobs as the administrator drives them: templates, stylesheets, themes, layouts and
 * action definitions, checked in the database, in the files the CMS writes under the document root
 * and in what the site serves. A version pointer that moves stays cached for three more seconds,
 * so a step that reads it again waits that long first.
 */
public class DesignIT {
    /**
     * Three seconds of cache plus half a second of margin, in milliseconds.
     */
    static private final long GRACE = 3500L;
    /**
     * One seeded id, used as a layout's template and theme and as a page element's category.
     */
    static private final String DEMO = "1000000000000001";

    private final Site site = new Site();

    /**
     * Before each test, the client opens the login page and signs in as admin.
     */
    @Before
    public void signIn() throws Exception {
        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
    }

    /**
     * Form names and values alternate, and String.valueOf turns each one into text, so 1 becomes
     * "1" and true becomes "true".
     */
    private void post(String action, Object ... form) throws Exception {
        String[] values = new String[form.length];

        for( int i=0; i<form.length; i++ ) {
            values[i] = String.valueOf(form[i]);
        }
        site.post("/servlet/" + action, values);
    }

    /**
     * The first row of a query with its columns joined by commas (NULL as ""), or null without a row.
     */
    static private String row(String sql, Object ... args) throws Exception {
        try( Connection conn = Site.database(); PreparedStatement st = conn.prepareStatement(sql) ) {
            for( int i=0; i<args.length; i++ ) {
                st.setObject(i+1, args[i]);
            }
            ResultSet rs = st.executeQuery();

            // A query with no row at all gives null, which the removal tests assert.
            if( !rs.next() ) {
                return null;
            }
            // Objects.toString maps SQL NULL to "". An aggregate over no rows still gives one row,
            // so MAX(created) for a new item yields "".
            StringBuilder str = new StringBuilder(Objects.toString(rs.getObject(1), ""));

            // Later columns follow after commas, so version 2 in the expired state reads
            // "2,EXPIRED".
            for( int i=2; i<=rs.getMetaData().getColumnCount(); i++ ) {
                str.append(',').append(Objects.toString(rs.getObject(i), ""));
            }
            return str.toString();
        }
    }

    /**
     * The number and state of the version a template or stylesheet points to.
     */
    static private String current(String table, Object id) throws Exception {
        // The table name is spliced into the SQL, and the join keeps only the row that the version
        // table points to.
        return row("SELECT t.version_number, t.state FROM " + table + " t, " + table + "_version v WHERE t.version_id = v.version_id AND v.content_id = ?", id);
    }

    /**
     * The timestamp a form sends: the creation time of the latest version ("" for a new one).
     */
    static private String stamp(String table, Object id) throws Exception {
        // For an id with no rows MAX is NULL, which row turns into "", the value a new item's form
        // sends.
        return row("SELECT MAX(created) FROM " + table + " WHERE content_id = ?", id);
    }

    static private String file(String path) throws Exception {
        Path p = Path.of("target/simplicis", path);

        return Files.exists(p) ? Files.readString(p) : null;
    }

    /**
     * Saves a template: a new one for id "", else a new version of it.
     */
    private long template(Object id, String name, String source) throws Exception {
        post("save_template", "contentId", id, "timestamp", stamp("template", id), "application", 1, "name", name, "type", "COMPONENT",
                "mimeType", "text/html", "description", name, "source", source, "active", true);
        // The key name is matched in lowercase, and all versions share one content_id, so MAX
        // gives that id. A name that differs only in case maps to the same template.
        return Long.parseLong(row("SELECT MAX(content_id) FROM template WHERE key_name = LOWER(?)", name));
    }

    private long stylesheet(Object id, String name, Object theme, String source) throws Exception {
        // A theme of "" saves the stylesheet without a theme.
        post("save_stylesheet", "contentId", id, "timestamp", stamp("stylesheet", id), "application", 1, "theme", theme, "name", name,
                "description", name, "source", source, "active", true);
        return Long.parseLong(row("SELECT MAX(content_id) FROM stylesheet WHERE key_name = LOWER(?)", name));
    }

    /**
     * Saves a layout of the demo page template and theme; more holds further form values.
     */
    private long layout(String name, Object ... more) throws Exception {
        // List.of is fixed-size, so it is copied into an ArrayList before the extra values are
        // appended.
        List<Object> form = new ArrayList<Object>(List.of("application", 1, "name", name, "description", name, "template", DEMO, "theme", DEMO, "active", true));

        form.addAll(List.of(more));
        post("save_layout", form.toArray());
        return Long.parseLong(row("SELECT layout_id FROM layout WHERE key_name = LOWER(?)", name));
    }

    static private String css(long id) throws Exception {
        // A new client that never signed in, so this reads the CSS as any visitor would.
        return new Site().open("/style/" + id + ".css").body();
    }

    @Test
    public void saveTemplateWritesItsJsp() throws Exception {
        long id = template("", "DesignSave", "<p>one</p>");

        // A new template starts at version 1, ACTIVE.
        assertEquals("1,ACTIVE", current("template", id));
        // The JSP is a generated header ending in the template id and a c:set of this, followed by
        // the source unchanged.
        assertTrue(file("template/" + id + ".jsp").endsWith("templateId=\"" + id + "\"/><c:set var=\"this\" value=\"${cms.page}\"/><p>one</p>"));
        // Passing the id makes version 2.
        template(id, "DesignSave", "<p>two</p>");
        assertEquals("2,ACTIVE", current("template", id));
        assertTrue(file("template/" + id + ".jsp").endsWith("<p>two</p>"));
        // the name, whatever its case, belongs to the first template
        assertEquals(id, template("", "designSAVE", "<p>three</p>"));
    }

    @Test
    public void expireTemplateDropsItsJsp() throws Exception {
        long id = template("", "DesignExpire", "<p>x</p>");

        // a stale timestamp means someone else changed it meanwhile
        post("expire_template", "contentId", id, "timestamp", 1);
        // Timestamp 1 does not match, so nothing changed.
        assertEquals("1,ACTIVE", current("template", id));
        post("expire_template", "contentId", id, "timestamp", stamp("template", id));
        // Expiry appends version 2 as EXPIRED and points to it.
        assertEquals("2,EXPIRED", current("template", id));
        // Expiry also deletes the template's JSP.
        assertNull(file("template/" + id + ".jsp"));
    }

    @Test
    public void flattenTemplateKeepsTheCurrentVersionAsOne() throws Exception {
        long id = template("", "DesignFlatten", "a");

        template(id, "DesignFlatten", "b");
        // The pointer has just moved to version 2, and waiting out the cache lets flatten see it.
        Thread.sleep(GRACE);
        post("flatten_template", "contentId", id);
        // One row is left, renumbered 1.
        assertEquals("1,1", row("SELECT COUNT(*), MAX(version_number) FROM template WHERE content_id = ?", id));
        // Its content is "b", the current version's.
        assertEquals("b", row("SELECT content FROM template_content c, template_version v WHERE c.version_id = v.version_id AND v.content_id = ?", id));
    }

    @Test
    public void removeTemplateByVersionThenWhole() throws Exception {
        long id = template("", "DesignRemove", "<p>a</p>");

        template(id, "DesignRemove", "<p>b</p>");
        Thread.sleep(GRACE);
        // without its current version the template falls back to the one before, JSP included
        post("remove_template", "versionId", row("SELECT version_id FROM template WHERE content_id = ? AND version_number = 2", id), "timestamp", stamp("template", id));
        assertEquals("1,ACTIVE", current("template", id));
        assertTrue(file("template/" + id + ".jsp").endsWith("<p>a</p>"));
        // The pointer has moved back to 1, so the test waits again before the next step reads it.
        Thread.sleep(GRACE);
        // contentId removes the template with all its versions.
        post("remove_template", "contentId", id, "timestamp", stamp("template", id));
        assertNull(row("SELECT * FROM template WHERE content_id = ?", id));
        assertNull(file("template/" + id + ".jsp"));
    }

    @Test
    public void saveStylesheetWritesAndServesItsCss() throws Exception {
        long id = stylesheet("", "DesignStyle", "", "p { color: red; }");

        assertEquals("1,ACTIVE", current("stylesheet", id));
        // When the stylesheet has no theme, the CSS file holds the source unchanged.
        assertEquals("p { color: red; }", file("style/" + id + ".css"));
        // served to anyone (the licence gate is for pages), and written again when missing
        Files.delete(Path.of("target/simplicis/style/" + id + ".css"));
        assertEquals("p { color: red; }", css(id));
        stylesheet(id, "DesignStyle", "", "p { color: blue; }");
        assertEquals("2,ACTIVE", current("stylesheet", id));
        assertEquals("p { color: blue; }", css(id));
    }

    @Test
    public void expireStylesheetStopsServingIt() throws Exception {
        long id = stylesheet("", "DesignExpireStyle", "", "q.gone {}");

        // Expiry is sent with the current stamp.
        post("expire_stylesheet", "contentId", id, "timestamp", stamp("stylesheet", id));
        assertEquals("2,EXPIRED", current("stylesheet", id));
        assertNull(file("style/" + id + ".css"));
        // The served CSS may still be cached, so the test waits before checking it.
        Thread.sleep(GRACE);
        // The expired rule is no longer served.
        assertFalse(css(id).contains("q.gone"));
    }

    @Test
    public void flattenStylesheetKeepsTheCurrentVersionAsOne() throws Exception {
        long id = stylesheet("", "DesignFlattenStyle", "", "a {}");

        stylesheet(id, "DesignFlattenStyle", "", "b {}");
        Thread.sleep(GRACE);
        post("flatten_stylesheet", "contentId", id);
        // Flattening leaves one row, numbered 1, and it holds the current "b {}".
        assertEquals("1,1", row("SELECT COUNT(*), MAX(version_number) FROM stylesheet WHERE content_id = ?", id));
        assertEquals("b {}", row("SELECT content FROM stylesheet_content c, stylesheet_version v WHERE c.version_id = v.version_id AND v.content_id = ?", id));
    }

    @Test
    public void removeStylesheetByVersionThenWhole() throws Exception {
        long id = stylesheet("", "DesignRemoveStyle", "", "a.one {}");

        stylesheet(id, "DesignRemoveStyle", "", "a.two {}");
        Thread.sleep(GRACE);
        // Removes version 2, the current one, by its version id.
        post("remove_stylesheet", "versionId", row("SELECT version_id FROM stylesheet WHERE content_id = ? AND version_number = 2", id), "timestamp", stamp("stylesheet", id));
        assertEquals("1,ACTIVE", current("stylesheet", id));
        // The served CSS falls back to version 1.
        assertEquals("a.one {}", css(id));
        Thread.sleep(GRACE);
        // After another wait, contentId removes the whole stylesheet.
        post("remove_stylesheet", "contentId", id, "timestamp", stamp("stylesheet", id));
        assertNull(row("SELECT * FROM stylesheet WHERE content_id = ?", id));
        assertNull(file("style/" + id + ".css"));
        // Neither the file nor the served CSS keeps the removed rule.
        assertFalse(css(id).contains("a.one"));
    }

    @Test
    public void saveThemeColoursItsStylesheets() throws Exception {
        // Colour n is named by colorNameN and set by redN, greenN and blueN; this form defines two
        // colours.
        post("save_theme", "application", 1, "name", "DesignTheme", "description", "Warm", "active", true,
                "colorName1", "accent", "red1", 255, "green1", 128, "blue1", 0, "colorName2", "ink", "red2", 1, "green2", 2, "blue2", 3);
        String theme = row("SELECT theme_id FROM theme WHERE name = ?", "DesignTheme");

        // The aggregates pin down both rows: 2 colours, MIN(name) accent (which sorts before ink),
        // MAX(red) 255, MAX(green) 128 and MIN(blue) 0.
        assertEquals("2,accent,255,128,0", row("SELECT COUNT(*), MIN(name), MAX(red), MAX(green), MIN(blue) FROM color WHERE theme = ?", theme));
        // Bracketed colour names in the source refer to the theme's palette.
        long id = stylesheet("", "DesignColoured", theme, "p { color: [accent]; border: [ink]; }");

        // Each [name] is served as rgb(r,g,b): accent as (255,128,0) and ink as (1,2,3).
        assertEquals("p { color: rgb(255,128,0); border: rgb(1,2,3); }", css(id));
        // new colours replace the palette, and the served stylesheet follows its theme
        post("save_theme", "themeId", theme, "timestamp", row("SELECT last_modified FROM theme WHERE theme_id = ?", theme), "application", 1,
                "name", "DesignTheme", "description", "Warm", "active", true, "colorName1", "accent", "red1", 0, "green1", 0, "blue1", 255);
        Thread.sleep(GRACE);
        // accent is now rgb(0,0,255), and [ink] stays as written because the palette no longer has
        // it.
        assertEquals("p { color: rgb(0,0,255); border: [ink]; }", css(id));
    }

    @Test
    public void removeThemeDeactivatesIt() throws Exception {
        post("save_theme", "application", 1, "name", "DesignGone", "description", "Gone", "active", true);
        String theme = row("SELECT theme_id FROM theme WHERE name = ?", "DesignGone");

        post("remove_theme", "themeId", theme, "timestamp", row("SELECT last_modified FROM theme WHERE theme_id = ?", theme));
        // Removal keeps the row but sets active to N.
        assertEquals("N", row("SELECT active FROM theme WHERE theme_id = ?", theme));
    }

    @Test
    public void saveLayoutBindsComponentsAndStylesheets() throws Exception {
        long part = template("", "DesignPart", "<i>part</i>");
        long style = stylesheet("", "DesignLayoutStyle", "", "i {}");
        // Sets contentCount 2, one stylesheet, and the template as element 1.
        long id = layout("DesignLayout", "contentCount", 2, "stylesheets", style, "element-1", part);
        // Counts the layout's links to the template and to the stylesheet, in that order.
        String uses = "SELECT (SELECT COUNT(*) FROM layout_template WHERE layout_id = ? AND content_id = ?), (SELECT COUNT(*) FROM layout_stylesheet WHERE layout_id = ? AND content_id = ?)";

        // The layout row holds the demo template, a count of 2 and active Y.
        assertEquals(DEMO + ",2,Y", row("SELECT template, content_count, active FROM layout WHERE layout_id = ?", id));
        assertEquals("1,1", row(uses, id, part, id, style));
        // what a layout uses stays
        post("remove_template", "contentId", part, "timestamp", stamp("template", part));
        post("remove_stylesheet", "contentId", style, "timestamp", stamp("stylesheet", style));
        // Both removals were refused, since each still has version 1 ACTIVE.
        assertEquals("1,ACTIVE,1,ACTIVE", current("template", part) + "," + current("stylesheet", style));
        // saving it again replaces its lists
        layout("DesignLayout", "layoutId", id, "timestamp", row("SELECT last_modified FROM layout WHERE layout_id = ?", id), "contentCount", 1, "element-1", part);
        assertEquals("1", row("SELECT content_count FROM layout WHERE layout_id = ?", id));
        // The template link stays and the stylesheet link is gone.
        assertEquals("1,0", row(uses, id, part, id, style));
    }

    @Test
    public void expireLayoutDeactivatesIt() throws Exception {
        long id = layout("DesignExpireLayout", "contentCount", 1);

        post("expire_layout", "layoutId", id, "timestamp", row("SELECT last_modified FROM layout WHERE layout_id = ?", id));
        // Expiry keeps the layout row but marks it inactive.
        assertEquals("N", row("SELECT active FROM layout WHERE layout_id = ?", id));
    }

    @Test
    public void removeLayoutDeletesIt() throws Exception {
        long id = layout("DesignRemoveLayout", "contentCount", 1);

        post("remove_layout", "layoutId", id, "timestamp", row("SELECT last_modified FROM layout WHERE layout_id = ?", id));
        // Removal deletes the row, unlike expiry.
        assertNull(row("SELECT * FROM layout WHERE layout_id = ?", id));
    }

    @Test
    public void savedActionAnswersUntilRemoved() throws Exception {
        // A second client that never signs in calls the action as a guest.
        Site guest = new Site();
        // The indexes matter below: form[3] is the name and form[5] is the action class.
        Object[] form = { "application", "1100000000000001", "name", "design_out", "actionClass", "com.velsanor.cms.client.action.security.Logout",
                "get", true, "shortTitle", "Out", "longTitle", "Out", "description", "Out", "documentation", "Out",
                "fieldCount", 1, "field-name-1", "count", "field-type-1", "NUMBER", "paramCount", 1, "param-name-1", "p", "param-value-1", "v" };

        post("save_action", form);
        String id = row("SELECT action_id FROM cms_action WHERE name = ?", "design_out");

        // With get true and no post field, the row reads can_get Y, can_post N, active Y.
        assertEquals("Y,N,Y", row("SELECT can_get, can_post, active FROM cms_action WHERE action_id = ?", id));
        // The field and parameter rows, joined on the action id, give one line: count,NUMBER,p,v.
        assertEquals("count,NUMBER,p,v", row("SELECT f.name, f.field_type, p.name, p.value FROM cms_action_field f, cms_action_parameter p WHERE f.action_id = ? AND p.action_id = f.action_id", id));
        // A guest GET of the action's servlet path redirects to the home page.
        assertTrue(Site.location(guest.get("/servlet/design_out")).endsWith("/page/1/home.jsp"));
        // a class the server does not have is refused
        form[5] = "com.velsanor.cms.NoSuchAction";
        // A new name keeps a refused save apart from the first action.
        form[3] = "design_none";
        post("save_action", form);
        // No row exists under the new name.
        assertNull(row("SELECT * FROM cms_action WHERE name = ?", "design_none"));
        post("remove_action", "actionId", id);
        assertNull(row("SELECT * FROM cms_action WHERE action_id = ?", id));
        // String.valueOf turns a null location into "null", so endsWith can run on it. Once the
        // action is removed, the path no longer redirects home.
        assertFalse(String.valueOf(Site.location(guest.get("/servlet/design_out"))).endsWith("/page/1/home.jsp"));
    }

    @Test
    public void saveStylesheetOverAnExpiredOne() throws Exception {
        // saved without active=true, its only version is expired
        post("save_stylesheet", "contentId", "", "timestamp", "", "application", 1, "theme", "", "name", "DesignIdle", "description", "Idle", "source", "b.idle {}");
        // Key names are stored in lowercase.
        long id = Long.parseLong(row("SELECT content_id FROM stylesheet WHERE key_name = ?", "designidle"));

        assertEquals("1,EXPIRED", current("stylesheet", id));
        // Resaving with active true gives version 2 ACTIVE.
        stylesheet(id, "DesignIdle", "", "b.live {}");
        assertEquals("2,ACTIVE", current("stylesheet", id));
    }

    @Test
    public void removeExpiredCurrentVersionRepoints() throws Exception {
        long tpl = template("", "DesignLapsed", "<p>a</p>");
        long style = stylesheet("", "DesignLapsedStyle", "", "a.lapsed {}");

        // Expiry makes version 2 the current, EXPIRED version of each item.
        post("expire_template", "contentId", tpl, "timestamp", stamp("template", tpl));
        post("expire_stylesheet", "contentId", style, "timestamp", stamp("stylesheet", style));
        // The test waits for the moved pointers to leave the cache.
        Thread.sleep(GRACE);
        // Removes that expired current version 2 of the template, and the next line does the same
        // for the stylesheet.
        post("remove_template", "versionId", row("SELECT version_id FROM template WHERE content_id = ? AND version_number = 2", tpl), "timestamp", stamp("template", tpl));
        post("remove_stylesheet", "versionId", row("SELECT version_id FROM stylesheet WHERE content_id = ? AND version_number = 2", style), "timestamp", stamp("stylesheet", style));
        // Each item points back to version 1, ACTIVE.
        assertEquals("1,ACTIVE", current("template", tpl));
        assertEquals("1,ACTIVE", current("stylesheet", style));
    }

    @Test
    public void removeTemplateKeepsAPageTemplateInUse() throws Exception {
        // A template of type PAGE, unlike the COMPONENT templates that the template helper saves.
        post("save_template", "contentId", "", "timestamp", "", "application", 1, "name", "DesignPage", "type", "PAGE",
                "mimeType", "text/html", "description", "DesignPage", "source", "<html></html>", "active", true);
        String id = row("SELECT content_id FROM template WHERE key_name = ?", "designpage");

        // A layout built on that page template.
        post("save_layout", "application", 1, "name", "DesignPageLayout", "description", "Page", "template", id, "theme", DEMO, "active", true, "contentCount", 1);
        assertEquals(id, row("SELECT template FROM layout WHERE key_name = ?", "designpagelayout"));
        post("remove_template", "contentId", id, "timestamp", stamp("template", id));
        // The template remains at version 1 ACTIVE after the remove request.
        assertEquals("1,ACTIVE", current("template", id));
    }

    @Test
    public void renameLayoutInUseWithoutTheActiveFlag() throws Exception {
        long id = layout("DesignUsed", "contentCount", 1);

        // A page on the layout puts the layout in use.
        post("save_page", "name", "design_used", "application", 1, "layout", id, "linkNumber", 1, "shortTitle", "design_used", "category1", DEMO, "source1", "<p>used</p>");
        assertEquals("1", row("SELECT COUNT(*) FROM page_version pv JOIN page p USING (version_id) WHERE pv.name = ? AND p.layout = ?", "design_used", id));
        // a plain rename leaves active out: the layout stays active
        post("save_layout", "layoutId", id, "timestamp", row("SELECT last_modified FROM layout WHERE layout_id = ?", id), "application", 1,
                "name", "DesignUsedRenamed", "description", "Used", "template", DEMO, "theme", DEMO, "contentCount", 1);
        // The name changed and active is still Y.
        assertEquals("DesignUsedRenamed,Y", row("SELECT name, active FROM layout WHERE layout_id = ?", id));
    }

    @Test
    public void removeTemplateWithoutATimestampIsRefusedWithAFormError() throws Exception {
        long id = template("", "DesignNoStamp", "<p>a</p>");

        // Without a timestamp the answer is a 302 redirect, and the template is left as it was.
        assertEquals(302, site.post("/servlet/remove_template", "contentId", "" + id).statusCode());
        assertEquals("1,ACTIVE", current("template", id));
    }
}
