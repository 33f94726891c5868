/*
 * Drives the site's system servlets as a signed-in user and checks each effect in the database,
 * not in the pages returned. Each test posts forms through a Site session from signedIn, then
 * reads rows back with value, passing query parameters after the SQL. The tables read are
 * application, web_address, user_group, application_group and the content tables. Rows are found
 * by a name or address that only one test uses. New applications are copies of skeleton
 * 1100000000000001, the application the first test's name calls the console.
 */
package com.velsanor.cms.site;

import static com.velsanor.cms.site.SecurityIT.signedIn;
import static com.velsanor.cms.site.SecurityIT.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The system actions: applications, their web addresses and their administrative groups.
 */
public class SystemIT {
    @Test
    public void saveApplicationCopiesTheConsoleApplication() throws Exception {
        // Copying a skeleton takes a name, title, description and main address; no applicationId
        // is sent, so a new application is made.
        signedIn("admin", "password").post("/servlet/save_application", "skeleton", "1100000000000001", "name", "sys-Intranet",
                "title", "Intranet", "description", "Staff", "mainAddress", "intranet.localhost");
        // Matching on both the name and the main address ties the id to this test's copy.
        String id = value("SELECT application_id FROM application WHERE name = 'sys-Intranet' AND main_address = 'intranet.localhost'");

        assertNotNull(id);
        // The main address given at save time must be registered in web_address under the new id,
        // not under the skeleton's.
        assertEquals(id, value("SELECT application FROM web_address WHERE address = 'intranet.localhost'"));
        // the address leads to the copy of the home page
        assertNotEquals("0", value("SELECT COUNT(*) FROM page WHERE application = ? AND content_id = (SELECT home_page FROM web_address WHERE address = 'intranet.localhost')", id));
    }

    @Test
    public void addressesAreSavedAndRemoved() throws Exception {
        Site admin = signedIn("admin", "password");
        // Checks the row that the edit below produces: locale fr_CA is stored split into language
        // fr and country CA, and only the edit sets the cookie domain.
        String www = "SELECT cookie_domain FROM web_address WHERE address = 'www.localhost' AND application = 1 AND language = 'fr' AND country = 'CA'";

        // No addressId is sent, so this post adds a new address for application 1.
        admin.post("/servlet/save_address", "application", "1", "address", "www.localhost", "locale", "fr_CA", "homePage", "1", "translationTier", "0");
        // The new row's id lets the later post edit this row rather than add a second one.
        String aid = value("SELECT address_id FROM web_address WHERE address = 'www.localhost'");

        // the address of another application is not taken over
        admin.post("/servlet/save_address", "application", "1100000000000001", "address", "www.localhost", "homePage", "1", "translationTier", "0");
        // Edits the same row by addressId and adds a cookie domain; the check after it holds only
        // if the previous post for the other application left this row's application and locale as
        // they were.
        admin.post("/servlet/save_address", "addressId", aid, "application", "1", "address", "www.localhost", "locale", "fr_CA", "homePage", "1", "translationTier", "0", "cookieDomain", "www.localhost");
        assertEquals("www.localhost", value(www));
        // Removing an address that is not a main address deletes its row.
        admin.post("/servlet/remove_address", "address", "www.localhost");
        assertNull(value("SELECT address_id FROM web_address WHERE address = 'www.localhost'"));
        // the main address stays
        admin.post("/servlet/remove_address", "address", "localhost");
        // localhost is application 1's main address, so its row must still be there; the response
        // is not checked, only the table.
        assertNotNull(value("SELECT address_id FROM web_address WHERE address = 'localhost'"));
    }

    @Test
    public void adminGroupsOfAnApplicationMayManageIt() throws Exception {
        Site admin = signedIn("admin", "password");

        // The new group's id is used both when the application is saved and when the user is
        // created.
        admin.post("/servlet/save_group", "name", "sys-Operators", "description", "Operators");
        String gid = value("SELECT group_id FROM user_group WHERE name = 'sys-Operators'");

        // A fresh copy gives an application that this group is not yet known to manage, which the
        // first post below confirms.
        admin.post("/servlet/save_application", "skeleton", "1100000000000001", "name", "sys-Ops", "title", "Ops", "description", "Ops", "mainAddress", "ops.localhost");
        String app = value("SELECT application_id FROM application WHERE name = 'sys-Ops'");
        // The address form below points at the copy's own home page.
        String home = value("SELECT home_page FROM web_address WHERE address = 'ops.localhost'");
        // Puts sys-oli in the new group; the sign-in that follows uses pw-sys-oli as that user's
        // password.
        SecurityIT.createUser(admin, "sys-oli", "groups", gid);
        Site oli = signedIn("sys-oli", "pw-sys-oli");
        // The same form is posted twice, before and after the group is made an admin group, so the
        // group's right is the only thing that differs between the two attempts.
        String[] form = { "application", app, "address", "ops2.localhost", "homePage", home, "translationTier", "0" };
        String ops = "SELECT address_id FROM web_address WHERE address = 'ops2.localhost'";

        oli.post("/servlet/save_address", form);
        // The post is refused while the group is not an admin group of the application, so no row
        // is written.
        assertNull(value(ops));
        // Saving by applicationId edits the copy: groups links the group to it, and admins marks
        // the group as an administrator group, stored as admin = 'Y'.
        admin.post("/servlet/save_application", "applicationId", app, "name", "sys-Ops", "title", "Ops", "description", "Ops", "mainAddress", "ops.localhost", "groups", gid, "admins", gid);
        assertEquals("Y", value("SELECT admin FROM application_group WHERE application_id = ? AND group_id = ?", app, gid));
        oli.post("/servlet/save_address", form);
        // After that change, the same user's post creates the address.
        assertNotNull(value(ops));
    }

    @Test
    public void copiesOfAnApplicationHaveIdsAndThemesOfTheirOwn() throws Exception {
        Site admin = signedIn("admin", "password");
        // Joins three MySQL comparisons into one string, each 1 when true: for page_version,
        // template and stylesheet, the copy's highest content_id must be below that of the
        // sys_after item made later. For example, if the copy's highest template id is 500 and
        // sys_after's is 501, that part reads 1; the whole string must read 111.
        String after = "SELECT CONCAT((SELECT MAX(content_id) FROM page_version WHERE application = ?) < (SELECT content_id FROM page_version WHERE name = 'sys_after'), "
                + "(SELECT MAX(content_id) FROM template WHERE application = ?) < (SELECT content_id FROM template WHERE key_name = 'sys_after'), "
                + "(SELECT MAX(content_id) FROM stylesheet WHERE application = ?) < (SELECT content_id FROM stylesheet WHERE key_name = 'sys_after'))";

        // Adds a stylesheet to the console's theme before copying, so the copy has theme content
        // of its own.
        admin.post("/servlet/save_stylesheet", "application", "1100000000000001", "theme", "1100000000000001", "name", "sys-sheet", "description", "Sheet", "source", "p { }", "active", "true");
        admin.post("/servlet/save_application", "skeleton", "1100000000000001", "name", "sys-Copy", "title", "Copy", "description", "Copy", "mainAddress", "copy.localhost");
        String app = value("SELECT application_id FROM application WHERE name = 'sys-Copy'");

        // the copy's layouts name the copy of the theme
        assertEquals("1", value("SELECT COUNT(*) FROM layout l JOIN theme t ON t.theme_id = l.theme AND t.application = l.application WHERE l.application = ?", app));
        // content made after the copy takes later ids of the same sequences as the copy's
        admin.post("/servlet/save_page", "name", "sys_after", "application", "1", "layout", "1000000000000001", "linkNumber", "1", "shortTitle", "sys_after",
                "category1", "1000000000000001", "source1", "<p>after</p>");
        // The template and stylesheet are made in application 1, not in the copy, so their ids
        // show where the shared sequences stood after the copy.
        admin.post("/servlet/save_template", "application", "1", "name", "sys_after", "type", "COMPONENT", "mimeType", "text/html", "description", "After", "source", "<p>after</p>", "active", "true");
        admin.post("/servlet/save_stylesheet", "application", "1", "theme", "1000000000000001", "name", "sys_after", "description", "After", "source", "p { }", "active", "true");
        // The copy's id is passed three times, once for each MAX subquery.
        assertEquals("111", value(after, app, app, app));
    }
}
