/*
 * Only updates trigger work: onUpdate copies the content ID and item type into final locals, then
 * starts a thread that finds the content using that item and re-caches each one. Because the work
 * runs on its own thread, onUpdate returns at once and any failure is only logged.
 */
package com.velsanor.cms;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;

import java.util.Collection;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * When a content item changes, this handler waits 4 seconds in a background thread and then
 * re-caches, for every supported language, the files of all content that uses the changed item.
 *
 */
public class ChangeContentLink extends OnContentChange {
    private static final Logger logger = Logger.getLogger(ChangeContentLink.class);

    public ChangeContentLink() { }

    @Override
    public void onCreate(Principal author, ManagedContent version) { }

    @Override
    public void onRemove(Principal author, ManagedContent version) { }

    @Override
    public void onUpdate(Principal author, ManagedContent version) {
        final long contentId = version.getContentId();
        // Media items are looked up by their media type name and every other item as "page", which
        // is the kind getContentUsingItem searches on.
        final String type = (version instanceof Media ? ((Media)version).getMediaType().getName() : "page");

        version = null;
        Thread t = new Thread() {
            public void run() {
                // An interrupt only cuts the wait short; the re-caching still runs.
                try { Thread.sleep(4000L); }
                catch( InterruptedException e ) { }
                try {
                    Collection<Content> contents = ContentFactory.getInstance().getContentUsingItem(type, contentId);

                    if(contents == null){
                        return;
                    }
                    for( Content content : contents ) {
                        // A content record without a source is logged by version ID and skipped,
                        // while the rest are still cached.
                        if( content.getSource() == null ) {
                            logger.error("Content version doesn't have a source: " + content.getVersionId());
                            continue;
                        }
                        for( Locale locale : Simplicis.getInstance().getSupportedLanguages() ) {
                            // Each supported language gets its own translated source, written
                            // under that locale's file name with the content's MIME type and
                            // state.
                            String source = content.getSource().getTranslation(locale).getString();

                            ContentFactory.getInstance().cacheFile(content.getMimeType(), content, content.getFileName(locale), content.getState(), source);
                        }
                    }
                }
                catch( PersistenceException e ) {
                    // The catch lies outside both loops, so one persistence failure stops the rest
                    // of the re-caching.
                    logger.warn(e.getMessage(), e);
                }
            }
        };
        // Not a daemon, so the JVM waits for a pending re-cache before it exits.
        t.setDaemon(false);
        t.setPriority(Thread.NORM_PRIORITY-1);
        t.setName("ChangeContentLink.onUpdate() " + System.currentTimeMillis());
        t.start();
    }
}
