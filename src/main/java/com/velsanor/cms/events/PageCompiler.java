/*
 * Timed job that calls compile on every page of the configured applications. init reads
 * comma-separated application ids from the first parameter, so "2,5" gives [2, 5]. doEvent then
 * goes through those applications in that order. A PersistenceException stops the run and is
 * recorded, leaving later pages for the next run. Unchecked exceptions reach the thread in
 * TimedEvent.run, which stores them.
 */
package com.velsanor.cms.events;

import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

public class PageCompiler extends TimedEvent {
    private static final Logger logger = Logger.getLogger(PageCompiler.class);

    /**
     * Stays null until init runs, so init must come before doEvent.
     */
    private ArrayList<Long> applications = null;

    @Override
    public void doEvent() {
        logger.debug("doEvent() - start");
        try {
            // loop through all configured applications
            ApplicationFactory appFactory = ApplicationFactory.getInstance();

            for( Long application : applications ) {
                for( Page page : PageFactory.getInstance().getPages(appFactory.getApplication(application)) ) {
                    page.compile();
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
        String   appList = (String)params.iterator().next();

        applications = new ArrayList<Long>();
        String[] applicationsStr = appList.split(",");
        for( String application : applicationsStr ) {
            applications.add(Long.parseLong(application));
        }
    }
}
