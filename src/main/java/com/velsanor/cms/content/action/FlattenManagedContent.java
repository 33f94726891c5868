/*
 * Runs as a form action for the one application given by "applicationId". authorize admits only
 * authenticated visitors who are admins of that application. execute then loads the application
 * and flattens pages, media, templates and stylesheets in that order, all inside one transaction
 * that commits only after every step succeeds. Each step selects items whose version number is
 * above 1 and which are both active and current. Media go through MediaFactory.flatten, while
 * pages, templates and stylesheets flatten themselves.
 */
package com.velsanor.cms.content.action;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.action.ActionException;
import com.velsanor.cms.client.action.GenericAction;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;

/**
 * Flattens the version history of all active, current pages, media, templates and stylesheets
 * of an application that have more than one version.
 */
public class FlattenManagedContent extends GenericAction {
    /**
     * Start and finish are logged at warn level, each flattened item at debug level.
     */
    private static final Logger logger = Logger.getLogger(FlattenManagedContent.class);

    public FlattenManagedContent() {
        super("contentId", ManagedContent.class);
    }

    @Override
    public boolean authorize(CMS cms) {
        if( !cms.getVisitor().isAuthenticated() ) {
            return false;
        }

        Number applicationId = (Number) cms.getUserForm().getData().get("applicationId");

        try {
            // A lookup failure and a non-admin visitor both lead to refusal; an unauthenticated
            // visitor is refused before any lookup.
            if( !cms.getVisitor().isAdmin(ApplicationFactory.getInstance().getApplication(applicationId.longValue())) ) {
                return false;
            }
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void execute(CMS cms, HttpServletRequest req, HttpServletResponse resp) throws ActionException, PersistenceException {
        long start = System.currentTimeMillis();

        logger.warn("Beginning to flatten all managed content.");

        Map<String, Object> data = cms.getUserForm().getData();
        Number applicationId = (Number) data.get("applicationId");
        Application application = ApplicationFactory.getInstance().getApplication(applicationId.longValue());
        Principal principal = cms.getVisitor().getPrincipal();
        Transaction xaction = Transaction.getInstance();

        // A failure in any step skips the commit, so the rollback in finally also discards the
        // work of the earlier steps.
        try {
            flattenPages(xaction, application, principal);
            flattenMedia(xaction, application, principal);
            flattenTemplates(xaction, application, principal);
            flattenStyles(xaction, application, principal);

            xaction.commit();
        }
        finally {
            xaction.rollback();

            // Logged whether or not the run succeeded; a start at 1000 ms and a finish at 1250 ms
            // logs 250 milliseconds.
            logger.warn("Flattening of managed content completed in " + (System.currentTimeMillis() - start) + " milliseconds.");
        }
    }

    private void flattenMedia(Transaction xaction, Application application, Principal principal) throws PersistenceException {
        MediaFactory factory = MediaFactory.getInstance();
        // Media are reached through each media group of the application, then each asset in the
        // group.
        Collection<MediaGroup> groups = factory.getMediaGroups(application);

        for( MediaGroup group : groups ) {
            Collection<Media> medias = group.getMediaAssets();

            for( Media media : medias ) {
                // Items with a version number of 1 or less are skipped, as are inactive and
                // non-current ones.
                if( media.getVersionNumber() > 1 && media.isActive() && media.isCurrent() ) {
                    logger.debug("Attemping to flatten media " + media.getContentId());
                    factory.flatten(xaction, principal, media);
                }
            }
        }
    }

    private void flattenPages(Transaction xaction, Application application, Principal principal) throws PersistenceException {
        PageFactory factory = PageFactory.getInstance();
        Collection<Page> pages = factory.getPages(application);

        for( Page page : pages ) {
            if( page.getVersionNumber() > 1 && page.isActive() && page.isCurrent() ) {
                logger.debug("Attemping to flatten page " + page.getContentId());
                page.flatten(xaction, principal);
            }
        }
    }

    private void flattenStyles(Transaction xaction, Application application, Principal principal) throws PersistenceException {
        StylesheetFactory.getInstance();
        // Stylesheets are found through the application's themes rather than queried directly.
        ThemeFactory themeFactory = ThemeFactory.getInstance();
        Collection<Theme> themes = themeFactory.getThemes(application);

        for( Theme theme : themes ) {
            Collection<Stylesheet> styles = theme.getStylesheets();

            for( Stylesheet style : styles ) {
                if( style.getVersionNumber() > 1 && style.isActive() && style.isCurrent() ) {
                    logger.debug("Attemping to flatten style " + style.getContentId());
                    style.flatten(xaction, principal);
                }
            }
        }
    }

    private void flattenTemplates(Transaction xaction, Application application, Principal principal) throws PersistenceException {
        TemplateFactory factory = TemplateFactory.getInstance();
        // getTemplates takes no application, so templates belonging to other applications are
        // filtered out below by comparing ids.
        Collection<Template> templates = factory.getTemplates();
        long applicationId = application.getApplicationId();

        for( Template template : templates ) {
            if( applicationId != template.getApplication().getApplicationId() ) {
                continue;
            }
            if( template.getVersionNumber() > 1 && template.isActive() && template.isCurrent() ) {
                logger.debug("Attemping to flatten template " + template.getContentId());
                template.flatten(xaction, principal);
            }
        }
    }
}
