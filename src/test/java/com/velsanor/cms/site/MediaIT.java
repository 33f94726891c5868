/*
 * Integration tests for media groups, uploads and their version history, and for how the media
 * filter serves the stored bytes. Uploads go through multipart(), which builds a form-data body by
 * hand, and admin() supplies a signed-in session. query() reads single values from the database to
 * check the stored rows, and fetch() and fetchAt() read files back through the filter. Helpers
 * chain: upload() creates a group with group(), then edit() reads the current name and group so it
 * can post a new version without a file.
 */
package com.velsanor.cms.site;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The media jobs: groups, uploads with their versions, and the media filter that serves them.
 */
public class MediaIT {
    /**
     * Built once for the whole class and used as the reference bytes in every upload and
     * comparison.
     */
    static final byte[] PNG = png();

    static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // A blank 2 by 2 RGB image, encoded as PNG in memory.
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        }
        catch( Exception e ) {
            // Wrapped as unchecked because the static field initializer cannot throw a checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts a multipart form: names and values alternate, null values are left out, and a byte[]
     * value goes as a file called fileName.
     */
    static HttpResponse<String> multipart(Site site, String path, String fileName, Object ... form) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The boundary includes nanoTime, so it is unlikely to occur inside the uploaded bytes.
        String b = "----it" + System.nanoTime();

        // Reads names and values in pairs; form = {"name", "Logo", "content", PNG} gives a text
        // part "name" and a file part "content".
        for( int i=0; i<form.length; i+=2 ) {
            // Skipping nulls lets edit() send no file part at all, and also drops any field whose
            // query found no row.
            if( form[i+1] == null ) {
                continue;
            }
            String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"";

            if( form[i+1] instanceof byte[] ) {
                // Only the byte[] value carries a filename, so the server sees that part as an
                // uploaded file.
                head += "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream";
            }
            body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Other values are sent as their toString text in UTF-8, so numbers can be passed
            // as-is.
            body.write(form[i+1] instanceof byte[] ? (byte[])form[i+1] : form[i+1].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary gets the extra "--" that ends the body.
        body.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return site.post(path, "multipart/form-data; boundary=" + b, body.toByteArray());
    }

    static Site admin() throws Exception {
        Site site = new Site();

        // Opens the login page before signing in on the same session.
        site.open("/page/1/cms_login.jsp");
        site.signIn("admin", "password");
        return site;
    }

    /**
     * The first column of the first row, or null without rows.
     */
    static String query(String sql) throws Exception {
        try( Connection conn = Site.database() ) {
            ResultSet rs = conn.createStatement().executeQuery(sql);

            // getString returns column 1 as text, so counts come back as strings such as "1".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Gets a media address, following the filter's redirect back to it once the file is cached.
     */
    static HttpResponse<byte[]> fetch(Site site, String path) throws Exception {
        HttpResponse<byte[]> resp = site.getBytes(path);

        // Tries again at most three more times, and only while the answer is a 302 whose Location
        // ends with the same path. Any other redirect is returned as it is.
        for( int i=0; i<3 && resp.statusCode() == 302 && Site.location(resp).endsWith(path); i++ ) {
            resp = site.getBytes(path);
        }
        return resp;
    }

    static String group(Site site, String name) throws Exception {
        site.post("/servlet/save_media_group", "name", name, "application", "1", "mediaType", "IMAGE", "description", name);
        // If the save was refused because the name was taken, this returns the existing group's
        // id.
        return query("SELECT media_group_id FROM media_group WHERE name = '" + name + "'");
    }

    /**
     * Uploads a new image to a new group and returns its content id.
     */
    static String upload(Site site, String name) throws Exception {
        // The upload gets a group of its own, named after the asset plus "Group", with "first" as
        // the description of version 1.
        multipart(site, "/servlet/save_media", name + ".png", "name", name, "application", "1", "mediaGroup", group(site, name + "Group"), "description", "first", "content", PNG);
        // Looks up by key_name, which the tests expect to be the lowercased name: "Logo" becomes
        // 'logo'.
        return query("SELECT content_id FROM media WHERE key_name = '" + name.toLowerCase() + "'");
    }

    /**
     * Saves a new version of the asset, without a file.
     */
    static void edit(Site site, String id, String ... more) throws Exception {
        // Sends the current name and group from the first media row of the content, so the new
        // version keeps both.
        List<Object> form = new ArrayList<Object>(List.of("contentId", id, "application", "1",
                "name", query("SELECT name FROM media WHERE content_id = " + id), "mediaGroup", query("SELECT media_group FROM media WHERE content_id = " + id)));

        // Extra pairs such as "description", "second" are appended after these fields.
        form.addAll(List.of(more));
        // A null fileName is harmless because the form has no byte[] value.
        multipart(site, "/servlet/save_media", null, form.toArray());
    }

    static String versions(String id) throws Exception {
        // Sums up all versions in order, for example "1:ACTIVE:first,2:ACTIVE:second".
        return query("SELECT GROUP_CONCAT(version_number, ':', state, ':', description ORDER BY version_number) FROM media WHERE content_id = " + id);
    }

    @Test
    public void saveMediaGroupCreatesAndEdits() throws Exception {
        Site site = admin();
        String id = group(site, "Photos");

        // A new group defaults to /media as name base URL, / as id base URL and application 1.
        assertEquals("IMAGE:/media:/:1", query("SELECT CONCAT(media_type, ':', name_base_url, ':', id_base_url, ':', application) FROM media_group WHERE media_group_id = " + id));
        // base URLs gain a leading slash and lose a trailing one
        site.post("/servlet/save_media_group", "mediaGroupId", id, "timestamp", query("SELECT last_modified FROM media_group WHERE media_group_id = " + id),
                "name", "Pictures", "application", "1", "mediaType", "IMAGE", "description", "d", "nameBaseUrl", "pics/", "idBaseUrl", "ids");
        // "pics/" came back as "/pics", and "ids" came back as "/ids".
        assertEquals("Pictures:/pics:/ids", query("SELECT CONCAT(name, ':', name_base_url, ':', id_base_url) FROM media_group WHERE media_group_id = " + id));
        // a second group may not take the name
        group(site, "Pictures");
        // Still only one group with the name, so the second save was refused.
        assertEquals("1", query("SELECT COUNT(*) FROM media_group WHERE name = 'Pictures'"));
    }

    @Test
    public void saveMediaStoresTheUploadThatTheFilterServes() throws Exception {
        Site site = admin();
        String id = upload(site, "Logo");

        // The size must equal the PNG's byte length, and the first version is ACTIVE.
        assertEquals("png:" + PNG.length + ":ACTIVE", query("SELECT CONCAT(extension, ':', size, ':', state) FROM media WHERE content_id = " + id));
        // Served by content id to the signed-in session.
        assertArrayEquals(PNG, fetch(site, "/image/" + id + ".png").body());
        // Served by name to a new Site that is not signed in.
        assertArrayEquals(PNG, fetch(new Site(), "/media/image/1/logo.png").body());
        // an edit without a file is a new version that keeps the bytes
        edit(site, id, "description", "second");
        // The edit added version 2 and kept version 1.
        assertEquals("1:ACTIVE:first,2:ACTIVE:second", versions(id));
        // media_version must point at the newest version_id of the content.
        assertEquals(query("SELECT MAX(version_id) FROM media WHERE content_id = " + id), query("SELECT version_id FROM media_version WHERE media_id = " + id));
        // Version 2 is requested explicitly in the address and must still return the original
        // bytes.
        assertArrayEquals(PNG, fetch(site, "/image/" + id + ".2-100.png").body());
        // a second asset of the type may not take the name
        multipart(site, "/servlet/save_media", "x.png", "name", "Logo", "application", "1", "mediaGroup", group(site, "Other"), "description", "d", "content", PNG);
        // COUNT DISTINCT content_id is 1, so a second asset named Logo was not created.
        assertEquals("1", query("SELECT COUNT(DISTINCT content_id) FROM media WHERE key_name = 'logo'"));
    }

    @Test
    public void copyOfAnApplicationTakesItsMediaUnderNamesOfTheirOwn() throws Exception {
        Site site = admin();
        String id = upload(site, "Emblem");

        // The skeleton field names application 1 as the one copied into the new application.
        site.post("/servlet/save_application", "skeleton", "1", "name", "media-Copy", "title", "Copy", "description", "c", "mainAddress", "media-copy.localhost");
        // The copy is looked up under the new application by the name it is given, "Copy of
        // Emblem".
        String copy = query("SELECT m.content_id FROM media m JOIN application a ON a.application_id = m.application WHERE a.name = 'media-Copy' AND m.name = 'Copy of Emblem'");

        assertNotEquals(id, copy);
        // In MySQL the comparison yields 1, so the copy's group is named EmblemGroup and belongs
        // to the copy's own application.
        assertEquals("EmblemGroup:1", query("SELECT CONCAT(mg.name, ':', mg.application = m.application) FROM media m JOIN media_group mg ON mg.media_group_id = m.media_group WHERE m.content_id = " + copy));
        // an unshared group's asset is served at its own application's address
        assertArrayEquals(PNG, fetchAt("media-copy.localhost", "/image/" + copy + ".png"));
    }

    /**
     * Gets a media address as a browser of the given site address does, following the filter's
     * redirect once the file is cached, and returns the body.
     */
    static byte[] fetchAt(String host, String path) throws Exception {
        // The raw socket connects to the site's host and port, and the Host header chooses the
        // site address.
        URI base = URI.create(Site.BASE);
        byte[] all = null;

        // Repeats at most three times while the status code reads "302". It starts at index 9,
        // right after the 9 characters of "HTTP/1.1 ".
        for( int i=0; i<3 && (all == null || new String(all, StandardCharsets.ISO_8859_1).startsWith("302", 9)); i++ ) {
            try( Socket s = new Socket(base.getHost(), base.getPort()) ) {
                // An HTTP/1.0 request without keep-alive makes the server close the connection, so
                // readAllBytes returns the whole response.
                s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                all = s.getInputStream().readAllBytes();
            }
        }
        // The body starts 4 bytes past the first blank line, which ends the headers.
        return Arrays.copyOfRange(all, new String(all, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4, all.length);
    }

    @Test
    public void expireMediaAddsAnExpiredVersionNoLongerServedByName() throws Exception {
        Site site = admin();
        String id = upload(site, "Banner");

        site.post("/servlet/expire_media", "contentId", id);
        // Expiring adds version 2 as EXPIRED and keeps the description of version 1.
        assertEquals("1:ACTIVE:first,2:EXPIRED:first", versions(id));
        // Any status but 200 passes, since the name address may refuse or redirect.
        assertNotEquals(200, fetch(new Site(), "/media/image/1/banner.png").statusCode());
    }

    @Test
    public void revertMediaCopiesAnOldVersionForward() throws Exception {
        Site site = admin();
        String id = upload(site, "Icon");

        edit(site, id, "description", "second");
        // Reverts to version 1, chosen by its version_id.
        site.post("/servlet/revert_media", "versionId", query("SELECT version_id FROM media WHERE version_number = 1 AND content_id = " + id));
        // The revert adds version 3 as a copy of version 1 and keeps version 2.
        assertEquals("1:ACTIVE:first,2:ACTIVE:second,3:ACTIVE:first", versions(id));
        // Version 3 must have its own content row holding all the PNG's bytes.
        assertEquals(String.valueOf(PNG.length), query("SELECT LENGTH(c.content) FROM media_content c, media m WHERE c.version_id = m.version_id AND m.version_number = 3 AND m.content_id = " + id));
    }

    @Test
    public void flattenMediaHistoryKeepsOnlyTheCurrentVersion() throws Exception {
        Site site = admin();
        String id = upload(site, "Badge");

        edit(site, id, "description", "second");
        edit(site, id, "description", "third");
        site.post("/servlet/flatten_media_history", "contentId", id);
        // Of three versions one remains, renumbered 1 and carrying the last description.
        assertEquals("1:ACTIVE:third", versions(id));
        // The remaining version must still return the original bytes, although they were uploaded
        // with version 1.
        assertArrayEquals(PNG, fetch(site, "/image/" + id + ".png").body());
    }

    @Test
    public void removeMediaByVersionKeepsTheBytesOfTheRest() throws Exception {
        Site site = admin();
        String id = upload(site, "Seal");

        edit(site, id, "description", "second");
        // Removing version 1, which holds the uploaded bytes, must not lose them for version 2.
        site.post("/servlet/remove_media", "versionId", query("SELECT version_id FROM media WHERE version_number = 1 AND content_id = " + id));
        assertEquals("2:ACTIVE:second", versions(id));
        assertArrayEquals(PNG, fetch(site, "/image/" + id + ".png").body());
    }

    @Test
    public void removeMediaGroupOnlyOnceEmpty() throws Exception {
        Site site = admin();
        String id = upload(site, "Stamp");
        String group = query("SELECT media_group FROM media WHERE content_id = " + id);

        // The group still holds an asset, so this removal must fail.
        site.post("/servlet/remove_media_group", "mediaGroupId", group);
        assertEquals("1", query("SELECT COUNT(*) FROM media_group WHERE media_group_id = " + group));
        site.post("/servlet/remove_media", "contentId", id);
        // Adds both counts, so 0 means neither media rows nor the media_version row remain.
        assertEquals("0", query("SELECT (SELECT COUNT(*) FROM media WHERE content_id = " + id + ") + (SELECT COUNT(*) FROM media_version WHERE media_id = " + id + ")"));
        // With the group now empty, the same request succeeds.
        site.post("/servlet/remove_media_group", "mediaGroupId", group);
        assertEquals("0", query("SELECT COUNT(*) FROM media_group WHERE media_group_id = " + group));
    }

    @Test
    public void rejectContentRejectsOnlyAPendingVersion() throws Exception {
        Site site = admin();
        String id = upload(site, "Flag");

        // Saves version 2 in the PENDING state.
        edit(site, id, "description", "second", "state", "PENDING");
        assertEquals("1:ACTIVE:first,2:PENDING:second", versions(id));
        // Rejecting the pending version 2 is expected to succeed.
        site.post("/servlet/reject_content", "versionId", query("SELECT version_id FROM media WHERE version_number = 2 AND content_id = " + id));
        // an active version is not for rejection
        site.post("/servlet/reject_content", "versionId", query("SELECT version_id FROM media WHERE version_number = 1 AND content_id = " + id));
        // Only version 2 changed, to REJECTED, so the second request left the active version
        // alone.
        assertEquals("1:ACTIVE:first,2:REJECTED:second", versions(id));
        // The rejection is recorded in approved_by on version 2.
        assertEquals("1", query("SELECT approved_by FROM media WHERE version_number = 2 AND content_id = " + id));
    }

    @Test
    public void saveMediaReadsTheImageItStores() throws Exception {
        Site site = admin();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        String group = group(site, "ReadGroup");

        // A 7 by 5 image, so width and height are told apart in the stored row.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        multipart(site, "/servlet/save_media", "wide.png", "name", "Wide", "application", "1", "mediaGroup", group, "description", "d", "content", png.toByteArray());
        String id = query("SELECT content_id FROM media WHERE key_name = 'wide'");

        // The server must have read the MIME type and size from the uploaded bytes.
        assertEquals("image/png:7:5", query("SELECT CONCAT(mime_type, ':', width, ':', height) FROM media WHERE content_id = " + id));
        assertArrayEquals(png.toByteArray(), fetch(site, "/image/" + id + ".png").body());
        // served scaled to half its height
        assertEquals(2, ImageIO.read(new ByteArrayInputStream(fetch(site, "/image/" + id + ".-50.png").body())).getHeight());
        // a file that is no image is refused
        multipart(site, "/servlet/save_media", "note.txt", "name", "Note", "application", "1", "mediaGroup", group, "description", "d", "content", "text".getBytes(StandardCharsets.UTF_8));
        // No row under key 'note' means the text file was refused.
        assertNull(query("SELECT content_id FROM media WHERE key_name = 'note'"));
    }
}
