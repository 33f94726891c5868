/*
 * Timed job that refreshes the cached files of current media assets in the configured
 * applications. init reads a comma-separated list of application ids; doEvent walks every media
 * group of each application in order. For each current asset it rebuilds the plain cache when it
 * is invalid and, when named media URLs are enabled, the named cache as well. It pauses 100 ms
 * between assets, stops on interrupt, and records a PersistenceException, which also ends the run.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class MediaCompiler extends TimedEvent {
    private static final Logger logger = Logger.getLogger(MediaCompiler.class);

    /**
     * Stays null until init runs, so init must come before doEvent.
     */
    private ArrayList<Long> applications = null;

    @Override
    public void doEvent() {
        logger.debug("doEvent() - start - using named media urls: " + Simplicis.getInstance().isUsingNamedMediaUrls());
        try {
            // loop through all configured applications
            MediaFactory       mFactory   = MediaFactory.getInstance();
            ApplicationFactory appFactory = ApplicationFactory.getInstance();

            for( Long application : applications ) {
                for( MediaGroup mediaGroup : mFactory.getMediaGroups(appFactory.getApplication(application)) ) {
                    for( Media media : mediaGroup.getMediaAssets() ) {
                        if( media.isCurrent() ) {
                            boolean valid;

                            logger.debug("compiling - " + media.getName());
                            // The flag is read again for each asset, so a change during a run
                            // affects the assets that follow.
                            if( Simplicis.getInstance().isUsingNamedMediaUrls() ) {
                                valid = media.isFileCacheValid(true, false, 100);
                                if( !valid ) {
                                    logger.debug("caching named - " + media.getName());
                                    media.cacheFile(true, false, 100);
                                }
                            }
                            valid = media.isFileCacheValid(false, false, 100);
                            if( !valid ) {
                                logger.debug("caching - " + media.getName());
                                media.cacheFile(false, false, 100);
                            }
                            try {
                                Thread.sleep(100L);
                            }
                            catch( InterruptedException e ) {
                                logger.debug("Interrupted");
                                // Thread.sleep clears the interrupt status; the return leaves the
                                // remaining assets for a later run.
                                return;
                            }
                        }
                    }
                }
            }
        }
        catch( PersistenceException e ) {
            setException(e);
        }
        finally {
            logger.debug("doEvent() - end");
        }
    }

    @Override
    public void init( @SuppressWarnings("rawtypes") Collection params ) {
        // Only the first parameter is used. For example "1,4" gives [1, 4], while "1, 4" throws
        // NumberFormatException because of the space.
        String   appList         = (String)params.iterator().next();

        applications = new ArrayList<Long>();
        String[] applicationsStr = appList.split(",");

        for( String application : applicationsStr ) {
            applications.add(Long.parseLong(application));
        }
    }
}
