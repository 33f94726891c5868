/*
 * Tests for folders and files shared on forum pages, driven through the servlets by the signed-in
 * Site from MediaIT.admin. Results are checked with MediaIT.query, which returns the first value
 * as a String, or null when no row matches. The upload and folder helpers post a request and then
 * read the new id back by name, so each test uses names no other row has.
 */
package com.velsanor.cms.site;

import static com.velsanor.cms.site.MediaIT.admin;
import static com.velsanor.cms.site.MediaIT.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The extranet jobs: folders and files shared on a forum page, and the filter serving /shared/.
 */
public class ExtranetIT {
    /**
     * Forum whose files only signed-in administrators can fetch, as
     * uploadedFileIsServedToReadersOfItsForum checks.
     */
    static final String CONSOLE = "1100000000000002";

    /**
     * Uploads a text file to the forum (and folder) and returns its file id.
     */
    static String upload(Site site, String forum, String folder, String fileName) throws Exception {
        // The file name also serves as the file's content, so the served body equals the name. The
        // id is looked up by the part before the first dot ("report.txt" gives "report"), because
        // the extension is stored in its own column. A name without a dot makes substring throw.
        MediaIT.multipart(site, "/servlet/upload_file", fileName, "forumId", forum, "parentFolder", folder, "file", fileName.getBytes(StandardCharsets.UTF_8));
        return query("SELECT file_id FROM shared_file WHERE name = '" + fileName.substring(0, fileName.indexOf('.')) + "'");
    }

    /**
     * Folders are always created on forum 1. The name is placed straight into the SQL, so it must
     * not contain a quote.
     */
    static String folder(Site site, String name) throws Exception {
        site.post("/servlet/create_folder", "forumId", "1", "name", name);
        return query("SELECT folder_id FROM shared_folder WHERE name = '" + name + "'");
    }

    @Test
    public void foldersAreCreatedRenamedAndRemoved() throws Exception {
        Site site = admin();
        String id = folder(site, "Minutes");

        assertEquals("1", query("SELECT forum_id FROM shared_folder WHERE folder_id = " + id));
        site.post("/servlet/create_folder", "forumId", "1", "parentFolder", id, "name", "Drafts");
        assertEquals(id, query("SELECT parent_folder FROM shared_folder WHERE name = 'Drafts'"));
        site.post("/servlet/rename_folder", "folderId", id, "name", "Records");
        assertEquals("Records", query("SELECT name FROM shared_folder WHERE folder_id = " + id));
        // a folder holding a folder stays until it is empty
        site.post("/servlet/remove_folder", "folderId", id);
        assertEquals("1", query("SELECT COUNT(*) FROM shared_folder WHERE folder_id = " + id));
        site.post("/servlet/remove_folder", "folderId", query("SELECT folder_id FROM shared_folder WHERE name = 'Drafts'"));
        site.post("/servlet/remove_folder", "folderId", id);
        assertEquals("0", query("SELECT COUNT(*) FROM shared_folder WHERE folder_id = " + id));
    }

    @Test
    public void uploadedFileIsServedToReadersOfItsForum() throws Exception {
        Site site = admin();
        String folder = folder(site, "Reports");
        String id = upload(site, "1", folder, "report.txt");

        assertEquals("report:txt:1:" + folder, query("SELECT CONCAT(name, ':', extension, ':', forum_id, ':', parent_folder) FROM shared_file WHERE file_id = " + id));
        // A new Site is not signed in, yet it still gets a forum 1 file, sent as an attachment
        // under its original name.
        HttpResponse<String> file = new Site().get("/shared/1/" + id + ".txt");

        assertEquals("report.txt", file.body());
        assertEquals("attachment; filename=report.txt", file.headers().firstValue("Content-Disposition").orElse(null));
        // a file on the console page is for its administrators only
        id = upload(site, CONSOLE, null, "secret.txt");
        assertEquals("secret.txt", site.get("/shared/" + CONSOLE + "/" + id + ".txt").body());
        assertNotEquals(200, new Site().get("/shared/" + CONSOLE + "/" + id + ".txt").statusCode());
    }

    @Test
    public void alterExpirationSetsTheFileExpiry() throws Exception {
        Site site = admin();
        String id = upload(site, "1", null, "agenda.txt");

        // The expiration is sent in epoch millis and stored as the same number.
        site.post("/servlet/alter_expiration", "fileId", id, "expiration", "1900000000000");
        assertEquals("1900000000000", query("SELECT expiration FROM shared_file WHERE file_id = " + id));
    }

    @Test
    public void removeFileDropsTheRowAndTheFile() throws Exception {
        Site site = admin();
        String folder = folder(site, "Archive");
        String id = upload(site, "1", folder, "old.txt");

        // a folder holding a file stays until it is empty
        site.post("/servlet/remove_folder", "folderId", folder);
        assertEquals("1", query("SELECT COUNT(*) FROM shared_folder WHERE folder_id = " + folder));
        site.post("/servlet/remove_file", "fileId", id);
        assertNull(query("SELECT file_id FROM shared_file WHERE file_id = " + id));
        // Once the file is removed, its /shared/ path no longer answers with status 200.
        assertNotEquals(200, site.get("/shared/1/" + id + ".txt").statusCode());
        site.post("/servlet/remove_folder", "folderId", folder);
        assertEquals("0", query("SELECT COUNT(*) FROM shared_folder WHERE folder_id = " + folder));
    }
}
