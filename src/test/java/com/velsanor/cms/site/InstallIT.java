package com.velsanor.cms.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The first start installs an empty database, converts it to the last build and serves requests.
 */
public class InstallIT {
    @Test
    public void installReachesTheLastBuild() throws Exception {
        try( Connection conn = Site.database() ) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT build_number FROM simplicis_component WHERE component_name = 'simplicis-cms'");

            assertTrue(rs.next());
            assertEquals(1862, rs.getInt(1));
            // from the 3.0.5.0 and 3.0.9.0 conversions, and the extranet tables of the 1575 upgrade
            for( String table : new String[] { "bot_view", "page_view_query", "color", "stylesheet_version", "shared_file", "shared_folder" } ) {
                assertTrue(table, conn.getMetaData().getTables(null, null, table, null).next());
            }
            rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM cms_action");
            rs.next();
            assertEquals(56, rs.getInt(1));
        }
    }

    @Test
    public void requestsReachPagesAndActions() throws Exception {
        Site site = new Site();
        HttpResponse<String> page = site.open("/page/1/cms_login.jsp");

        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("action=\"/servlet/login\""));
        // logout answers GET and sends the visitor to the site's home page
        HttpResponse<String> out = site.get("/servlet/logout");

        assertEquals(302, out.statusCode());
        assertTrue(Site.location(out), Site.location(out).endsWith("/page/1/home.jsp"));
    }
}
