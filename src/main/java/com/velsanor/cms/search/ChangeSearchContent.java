/*
 * A content-change handler that keeps the site search indexes in step with created, updated and
 * removed content. Each callback captures the content id and whether the content is media, then
 * starts its own background thread. That thread waits about 3.1 seconds, reloads the content by
 * id, and passes it to the page or media search service to add, update or delete entries. Errors
 * while loading content are logged as warnings and never reach the caller.
 */
package com.velsanor.cms.search;

import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.workflow.handlers.OnContentChange;
import com.velsanor.search.SearchTerm;

import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

/**
 * Automatically indexes new and updated content for use in site search.
 */
public class ChangeSearchContent extends OnContentChange {
    static private final Logger logger = Logger.getLogger(ChangeSearchContent.class);

    public ChangeSearchContent() { }

    /**
     * Returns at once; indexing happens later on the started thread, so a caller cannot tell
     * whether it succeeded.
     */
    public void onCreate(final Principal author, final ManagedContent version) {
        // Only these two primitive values are captured, and the thread reloads fresh objects by id
        // instead of using the passed version.
        final boolean media = version instanceof Media;
        final long contentId = version.getContentId();

        Thread t = new Thread() {
            public void run() {
                // The pause means the lookup runs about 3.1 s after the callback. An interrupt
                // only shortens the wait; the work still proceeds.
                try { Thread.sleep(3100L); }
                catch( InterruptedException ignore ) { }
                try {
                    if( !media ) {
                        Page page = PageFactory.getInstance().getPage(contentId);

                        // Content that cannot be loaded as a page by then is silently skipped.
                        if( page == null ) {
                            return;
                        }
                        PageSearchService pss = new PageSearchService();

                        // A page converts to one map per supported language, and each map is added
                        // as a separate index entry.
                        for( Map<String,String> state : pss.convert(page) ) {
                            pss.add(state);
                        }
                    }
                    else if( media ) {
                        Media tmp = MediaFactory.getInstance().getMedia(contentId);

                        if( tmp != null ) {
                            MediaSearchService mss = new MediaSearchService();

                            // A media asset converts to a single map, giving one entry.
                            mss.add(mss.convert(tmp));
                        }
                    }
                }
                catch( PersistenceException e ) {
                    logger.warn(e.getMessage(), e);
                    return;
                }
            }
        };
        // Non-daemon, so a pending indexing thread keeps the JVM running until it finishes.
        t.setDaemon(false);
        // One step below normal priority, which is 4.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        // The millisecond timestamp distinguishes threads from separate events in thread dumps and
        // logs.
        t.setName("ChangeSearchContent.onCreate() " + System.currentTimeMillis());
        t.start();
    }

    /**
     * Removal needs no reload; entries are deleted by matching the stored contentId field against
     * the id.
     */
    public void onRemove(Principal author, final ManagedContent version) {
        final boolean media = version instanceof Media;
        final long contentId = version.getContentId();

        Thread t = new Thread() {
            public void run() {
                try { Thread.sleep(3100L); }
                catch( InterruptedException ignore ) { }

                if( !media ) {
                    PageSearchService pss = new PageSearchService();
                    // Matches every language entry of the page at once, since all share this
                    // contentId value.
                    SearchTerm st = new SearchTerm(Long.toString(contentId), "contentId");

                    pss.delete(st);
                }
                else if( media ) {
                    MediaSearchService mss = new MediaSearchService();
                    SearchTerm st = new SearchTerm(Long.toString(contentId), "contentId");

                    mss.delete(st);
                }
            }
        };
        t.setDaemon(false);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.setName("ChangeSearchContent.onRemove() " + System.currentTimeMillis());
        t.start();
    }

    /**
     * Same threading and delay as onCreate, but existing entries are updated by the contentId
     * term.
     */
    public void onUpdate(Principal author, final ManagedContent version) {
        final boolean media = version instanceof Media;
        final long contentId = version.getContentId();

        Thread t = new Thread() {
            public void run() {
                try { Thread.sleep(3100L); }
                catch( InterruptedException ignore ) { }
                try {
                    if( !media ) {
                        Page page = PageFactory.getInstance().getPage(contentId);
                        if( page == null ) { return; }

                        PageSearchService pss = new PageSearchService();
                        SearchTerm st = new SearchTerm(Long.toString(contentId), "contentId");

                        for( Map<String,String> state : pss.convert(page) ) {
                            // Each language map is passed to update with the same contentId term,
                            // once per supported language.
                            pss.update(st, state);
                        }
                    }
                    else if( media ) {
                        Media tmp = MediaFactory.getInstance().getMedia(contentId);

                        if( tmp != null ) {
                            MediaSearchService mss = new MediaSearchService();
                            SearchTerm st = new SearchTerm(Long.toString(contentId), "contentId");
                            // Media has one state map, so a single update call suffices.
                            Map<String,String> state = mss.convert(tmp);

                            mss.update(st, state);
                        }
                    }
                }
                catch( PersistenceException e ) {
                    logger.warn(e.getMessage(), e);
                    return;
                }
            }
        };
        t.setDaemon(false);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.setName("ChangeSearchContent.onUpdate() " + System.currentTimeMillis());
        t.start();
    }
}
