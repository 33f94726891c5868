/*
 * Caches the rendered body of a JSP tag in files under the document root and replays it on later
 * requests until it goes stale. doStartTag works out a file path from the template version,
 * session, block number and optional page or custom ID. It then either skips the body when a fresh
 * file exists or asks for the body to be buffered. doEndTag either copies the file to the page, or
 * writes the buffered body to the file and the page. A daemon thread started when the class loads
 * sweeps the cache directory once a minute.
 */
package com.velsanor.cms.template.taglib;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.session.UserSession;
import com.velsanor.cms.template.Template;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

public class CacheTag extends BodyTagSupport {
    static private final long serialVersionUID = 4449574256885044745L;

    /**
     * Runs forever. Every minute it deletes files more than an hour (3,600,000 ms) old, at any
     * depth below each version directory.
     */
    static private void manageCache() {
        for( ; ; ) {
            try {
                String fname = Simplicis.getInstance().getDocumentRoot() + "/cache/template/"; // DIRECTORY
                File dir = new File(fname);

                if( dir.exists() ) {
                    // Each child is a version directory named by getCacheFile; the sweep descends
                    // into it rather than checking the child itself.
                    for( File child : dir.listFiles() ) {
                        deleteOldFiles(child);
                    }
                }
            }
            catch( Throwable t ) {
                t.printStackTrace();
            }
            // An interrupt only cuts the current sleep short; the loop keeps running for the life
            // of the JVM.
            try { Thread.sleep(60000L); }
            catch( InterruptedException e ) { /* ignore */ }
        }
    }

    static private void deleteOldFiles(File dir) {
        for( File cache : dir.listFiles() ) {
            // Children are emptied first, so a directory whose files were all old can itself be
            // deleted in the same pass; File.delete fails on a directory that still has entries.
            if( cache.isDirectory() ) {
                deleteOldFiles(cache);
            }
            if( cache.lastModified() < (System.currentTimeMillis()-3600000L) ) {
                cache.delete();
            }
        }
    }


    static {
        // The sweeper thread is started once, when the class is first loaded, and is a daemon so
        // it does not keep the JVM alive.
        Thread t = new Thread() {
            public void run() {
                manageCache();
            }
        };

        t.setDaemon(true);
        t.setName("simplicis-cms - CACHE MANAGER");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /**
     * Per-use state, set by the attribute setters and doStartTag and cleared at the end of
     * doEndTag, so a reused handler starts clean.
     */
    private File cacheFile  = null;
    private boolean cached  = false;
    private String customId = null;
    private boolean forceRefresh = false;
    private boolean pageUnique = false;

    public CacheTag() { super(); }

    public int doEndTag() throws JspException {
        try {
            if( cached && !forceRefresh ) {
                FileInputStream fis = new FileInputStream(cacheFile);
                try {
                    // Each line is written back followed by "\r\n", so the replayed text always
                    // ends in a line break and uses CRLF endings whatever the cached file held.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis, Charset.forName("utf-8")));
                    String line = null;

                    while( (line=reader.readLine()) != null ) {
                        pageContext.getOut().print(line);
                        pageContext.getOut().print("\r\n");
                    }
                }
                finally {
                    fis.close();
                }
            }
            else {
                // Writes the fresh body to the cache file, if one was set, overwriting it, then
                // sends the same text to the page.
                String value = getBodyContent().getString();

                if( cacheFile != null ) {
                    FileOutputStream fos = new FileOutputStream(cacheFile, false);
                    // If writing fails, the partly written file is removed so a later request does
                    // not replay a truncated body.
                    boolean written = false;
                    try {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos,Charset.forName("utf-8")));

                        writer.write(value);
                        writer.flush();
                        written = true;
                    }
                    finally {
                        fos.close();
                        if( !written ) {
                            cacheFile.delete();
                        }
                    }
                }
                pageContext.getOut().print(value);
            }
            return EVAL_PAGE;
        }
        catch( FileNotFoundException e ) {
            e.printStackTrace();
            throw new JspException("Unable to open file.");
        }
        catch( IOException e ) {
            e.printStackTrace();
            throw new JspException("Unable to read/write file.");
        }
        finally {
            cacheFile = null;
            cached = false;
            customId = null;
            forceRefresh = false;
            pageUnique = false;
        }
    }

    public int doStartTag() throws JspException {
        cacheFile = null;
        cached = false;
        try {
            Template template = (Template)pageContext.findAttribute("self");
            CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
            // A request attribute counts the cache tags run for each template version in this
            // request, so the first is block 1 and the second block 2, and each gets its own file,
            // such as 55-2.cache for session 55.
            Number block = (Number) pageContext.getRequest().getAttribute("template_block_" + template.getVersionId());

            if( block == null ) {
                block = 1;
            }
            else {
                block = block.intValue() + 1;
            }
            pageContext.getRequest().setAttribute("template_block_" + template.getVersionId(), block);
            cacheFile = getCacheFile(template, cms, block.intValue());
            // The body is rendered again when a refresh is forced, no file exists, or the file is
            // older than the configured refresh interval; with an interval of 600000 ms, a file
            // written 11 minutes ago is replaced.
            if( forceRefresh || !cacheFile.exists() || (cacheFile.lastModified() < (System.currentTimeMillis()-Simplicis.getInstance().getCacheRefresh())) ) {
                if( cacheFile.exists() ) {
                    cacheFile.delete();
                }
                cacheFile = getCacheFile(template, cms, block.intValue());
                return EVAL_BODY_BUFFERED;
            }
            else {
                cached = true;
                return SKIP_BODY;
            }
        }
        catch( Throwable t ) {
            forceRefresh = false;
            cached = false;
            pageUnique = false;
            customId = null;
            t.printStackTrace();
            return EVAL_BODY_BUFFERED;
        }
    }

    /**
     * Builds document root +
     * /cache/template/<versionId>[/P<pageId>][/<customId>]/<sessionId>-<block>.cache and creates
     * the directories; version 55, session 9, block 2 and no extra IDs give
     * .../cache/template/55/9-2.cache. Without a CMS or session the session part is "null", and
     * pageUnique has effect only when a CMS is present.
     */
    private File getCacheFile(Template template, CMS cms, int block) throws PersistenceException {
        String fname = Simplicis.getInstance().getDocumentRoot() + "/cache/template/" + template.getVersionId();
        String sid = null;

        if( cms == null ) {
            sid = "null";
        }
        else {
            UserSession session = cms.getSession();
            if( session == null ) {
                sid = "null";
            }
            else {
                sid = String.valueOf(session.getSessionId());
            }
            if( pageUnique ) {
                fname = fname + "/P" + String.valueOf(cms.getPage().getContentId());
            }
        }
        if( customId != null ) {
            // Slashes and dots become underscores so the custom ID always forms a single directory
            // name: "a/b.c" becomes "a_b_c".
            if( customId.indexOf("/") != -1 ) {
                customId = customId.replace('/', '_');
            }
            if( customId.indexOf(".") != -1 ) {
                customId = customId.replace('.', '_');
            }
            fname = fname + "/" + customId;
        }
        new File(fname).mkdirs();
        fname = fname + "/" + sid + "-" + block + ".cache";
        return new File(fname);
    }

    public void setCustomId(String id) throws JspException {
        customId = new ELParser(id).getStringValue(pageContext);
    }

    public void setForceRefresh(String f) throws JspException {
        forceRefresh = new ELParser(f).getBooleanValue(pageContext);
    }

    public void setPageUnique(String pu) throws JspException {
        pageUnique = new ELParser(pu).getBooleanValue(pageContext);
    }
}
