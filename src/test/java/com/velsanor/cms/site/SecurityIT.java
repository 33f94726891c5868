/*
 * Integration tests for the security servlets, driven over HTTP as the seeded admin and marketing
 * members or as guests, with each outcome checked by reading the database directly. signedIn opens
 * the login page, signs in and returns the Site only when the sign-in redirects to the console, so
 * a null result is how these tests prove that a password does not work. createUser posts save_user
 * as an administrator and looks up the new principal's system ID, which the later queries are
 * keyed on. value runs one query per call on a fresh connection and returns the first column as
 * text, so counts are compared as strings such as "0".
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The security actions through the built-in directory: principals, passwords, groups, the
 * visitor's preferences and tags, and logout.
 */
public class SecurityIT {
    /**
     * The query is keyed by system ID, not by nickname; comparing its result before and after a
     * request shows whether the stored password changed.
     */
    static final String CREDENTIAL = "SELECT password FROM credentials WHERE principal = ?";

    /**
     * The first column of the first row, or null when there is none.
     */
    static String value(String sql, Object ... args) throws Exception {
        // A new connection is opened for each query and closed on return; the statement and result
        // set are used only inside it.
        try( Connection conn = Site.database() ) {
            PreparedStatement stmt = conn.prepareStatement(sql);

            for( int i=0; i<args.length; i++ ) {
                // The arguments bind in order to the ? markers, starting at index 1.
                stmt.setObject(i+1, args[i]);
            }
            ResultSet rs = stmt.executeQuery();

            // Only the first row is read, and getString turns numbers such as COUNT(*) into text.
            return (rs.next() ? rs.getString(1) : null);
        }
    }

    static Site signedIn(String nickname, String password) throws Exception {
        Site site = new Site();

        // Each sign-in in these tests opens the login page before posting the credentials.
        site.open("/page/1/cms_login.jsp");
        HttpResponse<String> resp = site.signIn(nickname, password);

        // String.valueOf turns a missing Location into the text "null", so both a missing redirect
        // and a redirect elsewhere return null rather than throwing.
        return (String.valueOf(Site.location(resp)).endsWith("/cms_console.jsp") ? site : null);
    }

    /**
     * Creates an active user with the password "pw-" + nickname as the administrator; returns
     * its system ID.
     */
    static String createUser(Site admin, String nickname, String ... more) throws Exception {
        String[] form = { "nickname", nickname, "password", "pw-" + nickname, "active", "true", "application", "1" };
        // The fixed fields come first and the extra name/value pairs are appended: two pairs in
        // more make a 12-element form.
        String[] all = java.util.Arrays.copyOf(form, form.length + more.length);

        System.arraycopy(more, 0, all, form.length, more.length);
        admin.post("/servlet/save_user", all);
        // Returns null when the save did not create the user.
        return value("SELECT system_id FROM registered_principal WHERE user_id = ?", nickname);
    }

    @Test
    public void savePrincipalCreatesUsersAndChangesTheOwnPassword() throws Exception {
        Site admin = signedIn("admin", "password");
        String id = createUser(admin, "sec-ann", "firstName", "Ann", "email", "ann@example.com", "groups", "content");

        assertEquals("Ann", value("SELECT first_name FROM registered_principal WHERE system_id = ?", id));
        // A password set by the administrator does not require a change, unlike the case that
        // follows.
        assertEquals("N", value("SELECT password_change_required FROM registered_principal WHERE system_id = ?", id));
        assertEquals("content", value("SELECT group_id FROM registered_principal_user_group WHERE system_id = ?", id));
        // without a password the user gets a temporary one and must change it
        admin.post("/servlet/save_user", "nickname", "sec-tim", "application", "1", "active", "true");
        // The user is found only if the change flag is Y, so a null here means the temporary
        // password was not flagged.
        String tim = value("SELECT system_id FROM registered_principal WHERE user_id = 'sec-tim' AND password_change_required = 'Y'");

        assertNotNull(value(CREDENTIAL, tim));
        // the form on the password page: a wrong current password changes nothing
        Site ann = signedIn("sec-ann", "pw-sec-ann");
        String before = value(CREDENTIAL, id);
        // Index 7 holds the value of opw, the current password the member must give.
        String[] form = { "systemId", id, "application", "1", "active", "true", "opw", "wrong", "password", "second2", "confirm", "second2" };

        ann.post("/servlet/save_user", form);
        assertEquals(before, value(CREDENTIAL, id));
        // Putting the real current password in place of the wrong one makes the same form succeed.
        form[7] = "pw-sec-ann";
        ann.post("/servlet/save_user", form);
        // The old password must now fail and the new one must work.
        assertNull(signedIn("sec-ann", "pw-sec-ann"));
        assertNotNull(signedIn("sec-ann", "second2"));
    }

    @Test
    public void resetPasswordSetsAPasswordToChange() throws Exception {
        Site admin = signedIn("admin", "password");
        String id = createUser(admin, "sec-rex", "email", "rex@example.com");

        // other members may not reset it
        signedIn("marketing", "password").post("/servlet/reset_password", "systemId", id, "password", "reset0");
        // Had the marketing member's reset gone through, reset0 would sign in.
        assertNull(signedIn("sec-rex", "reset0"));
        // notify is false, so this reset by the administrator sends no mail.
        admin.post("/servlet/reset_password", "systemId", id, "password", "reset1", "notify", "false");
        assertEquals("Y", value("SELECT password_change_required FROM registered_principal WHERE system_id = ?", id));
        // A password that must be changed still signs in and redirects to the console.
        assertNotNull(signedIn("sec-rex", "reset1"));
        // found by e-mail address with a random password: the mail fails (nothing listens on the SMTP port here), the reset stands
        String before = value(CREDENTIAL, id);

        // Only the e-mail address identifies the user here: the credential must differ from
        // before, and reset1 must stop working.
        admin.post("/servlet/reset_password", "email", "rex@example.com");
        assertNotEquals(before, value(CREDENTIAL, id));
        assertNull(signedIn("sec-rex", "reset1"));
    }

    @Test
    public void removePrincipalDeletesTheUserAndEndsItsSignIn() throws Exception {
        Site admin = signedIn("admin", "password");
        String id = createUser(admin, "sec-rob", "groups", "content");

        // Signing in first leaves an open authentication row, which the removal must close.
        assertNotNull(signedIn("sec-rob", "pw-sec-rob"));
        admin.post("/servlet/remove_principal", "systemId", id);
        // Removal must clear the principal, its group memberships and its credential, and leave no
        // authentication row without a logout time.
        assertNull(value("SELECT user_id FROM registered_principal WHERE system_id = ?", id));
        assertNull(value("SELECT group_id FROM registered_principal_user_group WHERE system_id = ?", id));
        assertNull(value(CREDENTIAL, id));
        assertEquals("0", value("SELECT COUNT(*) FROM authentication WHERE principal = ? AND logged_out IS NULL", id));
    }

    @Test
    public void groupsAreSavedJoinedAndRemoved() throws Exception {
        Site admin = signedIn("admin", "password");

        // A new group saved for application 1 gets a row that links it to that application.
        admin.post("/servlet/save_group", "name", "sec-Staff", "applicationId", "1");
        String gid = value("SELECT group_id FROM user_group WHERE name = 'sec-Staff'");

        assertEquals("1", value("SELECT application_id FROM application_group WHERE group_id = ?", gid));
        // Saving with a groupId updates the existing group, and the notifications value true is
        // stored as Y.
        admin.post("/servlet/save_group", "groupId", gid, "name", "sec-Team", "description", "The team", "notifications", "true");
        assertEquals("sec-Team", value("SELECT name FROM user_group WHERE group_id = ?", gid));
        assertEquals("Y", value("SELECT notifications FROM group_profile WHERE group_id = ?", gid));
        // an existing user's groups are replaced
        String id = createUser(admin, "sec-gus", "groups", "content");

        // GROUP_CONCAT of the memberships must equal the new group alone, which shows that content
        // was dropped rather than kept alongside it.
        admin.post("/servlet/save_user", "systemId", id, "application", "1", "active", "true", "groups", gid);
        assertEquals(gid, value("SELECT GROUP_CONCAT(group_id) FROM registered_principal_user_group WHERE system_id = ?", id));
        // Removing the group also removes the memberships that point to it.
        admin.post("/servlet/remove_group", "groupId", gid);
        assertNull(value("SELECT name FROM user_group WHERE group_id = ?", gid));
        assertNull(value("SELECT group_id FROM registered_principal_user_group WHERE system_id = ?", id));
        // an administrative group stays
        admin.post("/servlet/remove_group", "groupId", "admin");
        assertNotNull(value("SELECT name FROM user_group WHERE group_id = 'admin'"));
    }

    @Test
    public void localeAndThemeAreKeptAsPreferences() throws Exception {
        Site admin = signedIn("admin", "password");
        String id = createUser(admin, "sec-lea");
        Site lea = signedIn("sec-lea", "pw-sec-lea");
        // Preferences are name/value rows per principal; the theme is stored under the name
        // theme:1.
        String pref = "SELECT preference FROM preferences WHERE principal_id = ? AND name = ?";

        lea.post("/servlet/set_locale", "locale", "fr_FR", "permanent", "true");
        lea.post("/servlet/set_theme", "themeId", "1000000000000001", "permanent", "true");
        assertEquals("fr_FR", value(pref, id, "locale"));
        assertEquals("1000000000000001", value(pref, id, "theme:1"));
        // the administrator may set another user's locale, other members may not
        admin.post("/servlet/set_locale", "locale", "de_DE", "systemId", id);
        // The marketing request comes after the administrator's, so de_DE surviving proves it was
        // refused; in the other order the final check would pass either way.
        signedIn("marketing", "password").post("/servlet/set_locale", "locale", "it_IT", "systemId", id);
        assertEquals("de_DE", value(pref, id, "locale"));
    }

    @Test
    public void tagsAreMergedIntoTheProfileOrTheGuestCookie() throws Exception {
        Site admin = signedIn("admin", "password");
        String id = createUser(admin, "sec-tom");

        admin.post("/servlet/tag_user", "systemId", id, "tags", "Blue, red");
        admin.post("/servlet/tag_user", "systemId", id, "tags", "green,blue");
        // Tags are lower-cased, trimmed, kept without duplicates and stored in sorted order
        // between commas: "Blue, red" followed by "green,blue" gives ",blue,green,red,".
        assertEquals(",blue,green,red,", value("SELECT tags FROM user_profile WHERE principal_id = ?", id));
        // A guest has no profile, so the tags come back in a Set-Cookie header, in the same
        // comma-wrapped form.
        HttpResponse<String> resp = new Site().post("/servlet/tag_user", "tags", "Sports");

        assertTrue(resp.headers().allValues("Set-Cookie").toString(), resp.headers().allValues("Set-Cookie").toString().contains(",sports,"));
    }

    @Test
    public void logoutEndsTheSignIn() throws Exception {
        String id = createUser(signedIn("admin", "password"), "sec-liz");
        Site liz = signedIn("sec-liz", "pw-sec-liz");

        liz.post("/servlet/logout");
        // Logout must close every open authentication row for the user.
        assertEquals("0", value("SELECT COUNT(*) FROM authentication WHERE principal = ? AND logged_out IS NULL", id));
        // The same Site's cookies no longer reach the console, and the login form is served
        // instead.
        assertTrue(liz.open("/page/1100000000000001/cms_console.jsp").body().contains("action=\"/servlet/login\""));
    }

    @Test
    public void importedResourceWithoutPermissionsTakesNoneOfThePreviousOnes() throws Exception {
        // The zip is built in memory and holds two category documents.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();

        try( java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes) ) {
            for( String id : new String[] { "1000000000000961", "1000000000000962" } ) {
                zip.putNextEntry(new java.util.zip.ZipEntry("category-" + id + ".xml"));
                // Only the document whose id ends in 1 carries a permissions element with an acl
                // entry for the content group; the other document has none.
                zip.write(("<category categoryId=\"" + id + "\" lastModified=\"1735689600000\" created=\"1735689600000\" application=\"1\" name=\"acl_" + id
                        + "\" dynamic=\"true\" active=\"true\" shared=\"false\"><source></source>" + (id.endsWith("1") ? "<permissions resourceId=\"" + id
                        + "\" resourceClass=\"com.velsanor.cms.ContentType\" resourceApplication=\"1\"><acl groupId=\"content\" roleId=\"5\"/></permissions>" : "")
                        + "</category>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // The zip is posted to the multipart import endpoint with the admin credentials in the
        // form and permissions enabled.
        MediaIT.multipart(new Site(), "/import/xml", "acl.zip", "nickname", "admin", "password", "password", "application", "1", "permissions", "true",
                "xmlImportClass", "com.velsanor.cms.replication.XMLImporter", "filePart", bytes.toByteArray());
        // The category with permissions gets its single acl row; the one without must get none,
        // not a copy of the acl from the category written before it in the zip.
        assertEquals("1", value("SELECT COUNT(*) FROM acl WHERE resource_id = '1000000000000961'"));
        assertEquals("0", value("SELECT COUNT(*) FROM acl WHERE resource_id = '1000000000000962'"));
    }

    @Test
    public void memberSavingTheOwnProfileKeepsTheGroups() throws Exception {
        String id = createUser(signedIn("admin", "password"), "sec-ida", "groups", "content");

        Site ida = signedIn("sec-ida", "pw-sec-ida");

        // A member who saves their own record with the same group list must keep content.
        ida.post("/servlet/save_user", "systemId", id, "application", "1", "active", "true", "firstName", "Ida", "groups", "content");
        // Name and memberships are checked together, since a lost or extra group would change the
        // concatenated text.
        assertEquals("Ida content", value("SELECT CONCAT(first_name, ' ', GROUP_CONCAT(group_id)) FROM registered_principal JOIN registered_principal_user_group USING (system_id) WHERE system_id = ?", id));
        // without an application the console application is taken
        ida.post("/servlet/save_user", "systemId", id, "active", "true", "firstName", "Idabel");
        assertEquals("Idabel", value("SELECT first_name FROM registered_principal WHERE system_id = ?", id));
    }

    @Test
    public void memberTagsTheOwnProfile() throws Exception {
        String id = createUser(signedIn("admin", "password"), "sec-ted", "groups", "content");

        // The request has no systemId, so the tag goes to the member's own profile and is stored
        // as ",jazz,".
        signedIn("sec-ted", "pw-sec-ted").post("/servlet/tag_user", "tags", "Jazz");
        assertEquals(",jazz,", value("SELECT tags FROM user_profile WHERE principal_id = ?", id));
    }
}
