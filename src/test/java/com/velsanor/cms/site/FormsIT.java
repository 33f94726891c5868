/*
 * Integration tests that post admin forms with blank or missing optional fields to the running
 * site's servlet actions, then query the site's database to see what was stored or refused. Each
 * test posts alternating name/value pairs through post(), which fails the test on any answer but a
 * 302, and checks the outcome with SecurityIT.value queries. Rows are matched by the fixed names
 * posted here, so the checks rely on those names being new to the site.
 */
package com.velsanor.cms.site;

import static com.velsanor.cms.site.SecurityIT.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Forms that leave an optional field blank or out: the action stores what was sent, or sends the
 * visitor back with a form error; either way a redirect, never a server error.
 */
public class FormsIT {
    /**
     * Posted as both the template and the theme of the layouts saved below, and as the layout of
     * the page in contentSavesTakeBlankOrLeftOutFields.
     */
    static private final String DEMO = "1000000000000001";

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own signed-in
     * admin session.
     */
    private final Site site = MediaIT.admin();

    /**
     * Declared to throw because the field initializer calls MediaIT.admin(), and Java requires
     * every constructor to declare the checked exceptions its instance initializers throw.
     */
    public FormsIT() throws Exception { }

    /**
     * Posts a form and checks that the site answers with a redirect.
     */
    private void post(String action, Object ... form) throws Exception {
        // Site.post takes strings, so each form value is converted first.
        String[] values = new String[form.length];

        for( int i=0; i<form.length; i++ ) {
            // String.valueOf turns true into "true" and 1 into "1", which lets callers write
            // booleans and numbers directly.
            values[i] = String.valueOf(form[i]);
        }
        // The action name is the assertion message, so a failing status tells which servlet
        // answered wrongly.
        assertEquals(action, 302, site.post("/servlet/" + action, values).statusCode());
    }

    @Test
    public void designSavesTakeBlankTexts() throws Exception {
        // The empty description is the blank optional text under test, and each save must still
        // answer with a redirect.
        post("save_template", "application", 1, "name", "FormsTemplate", "type", "COMPONENT", "mimeType", "text/html", "description", "", "source", "<p/>", "active", true);
        post("save_stylesheet", "application", 1, "name", "FormsStyle", "description", "", "source", "p {}", "active", true);
        post("save_theme", "application", 1, "name", "FormsTheme", "description", "", "active", true);
        post("save_layout", "application", 1, "name", "FormsLayout", "description", "", "template", DEMO, "theme", DEMO, "contentCount", 1);
        // Posts fieldCount and paramCount as 0, so the action is saved with no field or parameter
        // rows.
        post("save_action", "application", "1100000000000001", "name", "forms_out", "actionClass", "com.velsanor.cms.client.action.security.Logout",
                "get", true, "shortTitle", "", "longTitle", "", "description", "", "documentation", "", "fieldCount", 0, "paramCount", 0);
        // CONCAT_WS joins the five counts, so "1,1,1,1,1" means each save stored exactly one row.
        // Template and stylesheet are matched by lowercased key_name, the others by the name as
        // posted.
        assertEquals("1,1,1,1,1", value("SELECT CONCAT_WS(',', (SELECT COUNT(*) FROM template WHERE key_name = 'formstemplate'), (SELECT COUNT(*) FROM stylesheet WHERE key_name = 'formsstyle'),"
                + " (SELECT COUNT(*) FROM theme WHERE name = 'FormsTheme'), (SELECT COUNT(*) FROM layout WHERE name = 'FormsLayout'), (SELECT COUNT(*) FROM cms_action WHERE name = 'forms_out'))"));
        // Removes the saved action again once its count has been checked.
        post("remove_action", "actionId", value("SELECT action_id FROM cms_action WHERE name = 'forms_out'"));
        // a layout needs a theme
        post("save_layout", "application", 1, "name", "FormsNoTheme", "description", "d", "template", DEMO, "theme", "", "contentCount", 1);
        // A null result means no row exists, so the layout posted with a blank theme was refused
        // while the post still redirected.
        assertNull(value("SELECT layout_id FROM layout WHERE name = 'FormsNoTheme'"));
    }

    @Test
    public void mediaSavesTakeBlankTexts() throws Exception {
        // Leaves the group's description blank, the case this test is about.
        post("save_media_group", "application", 1, "name", "FormsGroup", "mediaType", "IMAGE", "description", "");
        String group = value("SELECT media_group_id FROM media_group WHERE name = 'FormsGroup'");

        // The media save is multipart, so it goes through MediaIT.multipart rather than post(),
        // which also checks for a 302.
        assertEquals(302, MediaIT.multipart(site, "/servlet/save_media", "forms.png", "name", "FormsPicture", "application", "1", "mediaGroup", group,
                "description", "", "versionNotes", "", "content", MediaIT.PNG).statusCode());
        // In MySQL CONCAT yields NULL if either argument is NULL, so "" proves both the
        // description and the version notes were stored as empty strings rather than NULL.
        assertEquals("", value("SELECT CONCAT(description, version_notes) FROM media WHERE key_name = 'formspicture'"));
    }

    @Test
    public void contentSavesTakeBlankOrLeftOutFields() throws Exception {
        post("save_content_type", "application", 1, "name", "forms_type", "description", "");
        // The content type's category_id is posted below as category1 of each page.
        String type = value("SELECT category_id FROM content_type WHERE name = 'forms_type'");

        // a new page without a link number
        post("save_page", "name", "forms_page", "application", 1, "layout", DEMO, "shortTitle", "Page", "category1", type, "source1", "x");
        // The page was posted without linkNumber, and a row must still exist.
        assertNotNull(value("SELECT content_id FROM page_version WHERE name = 'forms_page'"));
        // without a layout it is refused
        post("save_page", "name", "forms_bare", "application", 1, "linkNumber", 1, "shortTitle", "Bare", "category1", type, "source1", "x");
        // This page has a linkNumber but no layout, and no row may exist for it.
        assertNull(value("SELECT content_id FROM page_version WHERE name = 'forms_bare'"));
    }

    @Test
    public void saveApplicationStoresPortsAndFlags() throws Exception {
        // a new name on each run: with -Dit.test both failsafe executions run this class on one site
        String name = "forms-" + System.currentTimeMillis();
        // Values alternate with names; port at index 12 has its value at index 13, posted blank
        // first.
        Object[] form = { "name", name, "title", "Forms", "description", "", "mainAddress", name + ".localhost",
                "accessControl", "com.velsanor.cms.security.simplicis.SimplicisAccessControl", "authentication", "com.velsanor.cms.security.auth.simplicis.SimplicisAuthentication",
                "port", "", "sslPort", 8443, "vendor", 0, "tracking", "", "indexContent", true };

        // the port is required
        post("save_application", form);
        // The blank port must have left no application row, so the select finds nothing.
        assertNull(value("SELECT port FROM application WHERE name = ?", name));
        // Index 13 is the value after "port", so this fills in the missing port and reposts the
        // same form.
        form[13] = 8080;
        post("save_application", form);
        // Expects the blank tracking field stored as N and indexContent true as Y. CONCAT_WS skips
        // NULLs, so any NULL column would drop out and fail the comparison.
        assertEquals("8080,8443,0,N,Y", value("SELECT CONCAT_WS(',', port, ssl_port, vendor, tracking, index_content) FROM application WHERE name = ?", name));
        // its address, which the administrator adds next: the site's jobs need a main address of each application
        post("save_address", "application", value("SELECT application_id FROM application WHERE name = ?", name), "address", name + ".localhost", "homePage", 0, "translationTier", 0);
        // The address must exist as its own web_address row, looked up by the posted host name.
        assertNotNull(value("SELECT address_id FROM web_address WHERE address = ?", name + ".localhost"));
    }

    @Test
    public void groupRefusalsComeBackAsFormErrors() throws Exception {
        // A blank name on a new group must be refused.
        post("save_group", "applicationId", 1, "name", "", "description", "Nameless");
        // Counts both NULL and empty names, so either way of storing a blank would fail the check.
        assertEquals("0", value("SELECT COUNT(*) FROM user_group WHERE name IS NULL OR name = ''"));
        post("save_group", "applicationId", 1, "name", "forms-Group");
        // Edits the new group to a blank name, which must be refused like the new one.
        post("save_group", "groupId", value("SELECT group_id FROM user_group WHERE name = 'forms-Group'"), "name", "");
        assertEquals("0", value("SELECT COUNT(*) FROM user_group WHERE name IS NULL OR name = ''"));
        // Tries to remove the group whose id is "admin".
        post("remove_group", "groupId", "admin");
        // The admin group must still be there after the removal attempt.
        assertNotNull(value("SELECT name FROM user_group WHERE group_id = 'admin'"));
    }
}
