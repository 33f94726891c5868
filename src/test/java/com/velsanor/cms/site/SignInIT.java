/*
 * Integration tests for signing in through /servlet/login with the seeded admin and marketing
 * members, each on a fresh Site that opens the login page first. Outcomes are read from the pages
 * that follow and, for actions that should be refused, from the database, which shows whether the
 * administrator-only servlets wrote anything.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * Sign-in through the login action and the seeded principals, and the licence gate behind it.
 */
public class SignInIT {
    @Test
    public void adminSignsInAndLandsOnTheLicenceManager() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        HttpResponse<String> resp = site.signIn("admin", "password");

        // A successful sign-in answers with a redirect; its Location is followed by raw path, so
        // the same Site's cookies go with the request.
        assertEquals(302, resp.statusCode());
        HttpResponse<String> page = site.open(java.net.URI.create(Site.location(resp)).getRawPath());

        assertEquals(200, page.statusCode());
        // The administrator lands on the licence manager form.
        assertTrue(page.body(), page.body().contains("action=\"/servlet/save_license\""));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "wrong");
        HttpResponse<String> page = site.open("/page/1100000000000001/cms_console.jsp");

        // After a refused sign-in, the console serves the login form again.
        assertTrue(page.body(), page.body().contains("action=\"/servlet/login\""));
    }

    @Test
    public void blankSignInShowsTheFieldErrors() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        site.signIn("", "");
        // The field errors show on the login page opened after the blank attempt.
        String page = site.open("/page/1/cms_login.jsp").body();

        assertTrue(page, page.contains("nickname must have a value.") && page.contains("password must have a value."));
    }

    @Test
    public void contentUserIsNoAdmin() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        site.signIn("marketing", "password");
        HttpResponse<String> page = site.open("/page/1100000000000001/cms_console.jsp");

        // the licence gate sends administrators to the licence manager, other members to the console
        assertTrue(page.body(), !page.body().contains("save_license") && !page.body().contains("action=\"/servlet/login\""));
        // saving a group is for administrators: the group is not created
        site.post("/servlet/save_group", "name", "Editors", "applicationId", "1");
        try( Connection conn = Site.database() ) {
            // COUNT(*) always yields one row, so rs.next() only moves onto it before getInt.
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM user_group WHERE name = 'Editors'");

            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void licenceKeyIsRefused() throws Exception {
        Site site = new Site();

        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
        // The key is posted by the signed-in admin, and the database then shows whether it was
        // stored.
        site.post("/servlet/save_license", "licenseKey", "ABCD-EFGH");
        try( Connection conn = Site.database() ) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT license_key FROM application WHERE application_id = 1100000000000001");

            rs.next();
            // license_key staying null shows that the key was refused.
            assertNull(rs.getString(1));
        }
        // With no licence stored, the home page still shows the licence form.
        assertTrue(site.open("/page/1/home.jsp").body().contains("save_license"));
    }
}
