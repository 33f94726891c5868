/*
 * A search service over media assets. The Document annotation declares the indexed fields, with
 * contentId as the stored, keyword-analyzed identifier. index rebuilds the index from every active
 * asset in each application listed in the service's applications setting. convert turns one asset
 * into a field map, which both index and the change handler use. search limits queries to the
 * caller's application. Full text content is extracted only for PDF assets; all others get a
 * single space as their content.
 */
package com.velsanor.cms.search;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.search.Analyzer;
import com.velsanor.search.Document;
import com.velsanor.search.Field;
import com.velsanor.search.SearchResult;
import com.velsanor.search.SearchService;
import com.velsanor.search.SearchTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 * <p>
 * Search service for all active managed media in the configured applications. Text content is extracted
 * from PDF files only.
 * </p>
 */
@Document(
        idField=@Field(field="contentId"),
        defaultField=@Field(field="name"),
        fields={
                @Field(field="application", analyzed=false),
                @Field(field="content"),
                @Field(field="contentId", stored=true, analyzed=false),
                @Field(field="description"),
                @Field(field="extension", analyzed=false),
                @Field(field="mediaGroup", analyzed=false),
                @Field(field="metaData"),
                @Field(field="name", analyzed=false),
                @Field(field="shared", analyzed=false),
                @Field(field="tags")
        },
        analyzers={
                @Analyzer(field="contentId", type=Analyzer.Type.KEYWORD)
        }
)
@SuppressWarnings({"JavaDoc", "NullableProblems"})
public class MediaSearchService extends SearchService {
    static private final Logger logger = Logger.getLogger(MediaSearchService.class);

    public MediaSearchService() { super(); }

    // Type key that identifies this index among the search services.
    @Override
    public String getType() { return "media"; }

    // Appends the restriction to the collection the caller passed, so that collection gains one
    // extra term each call. A null collection is replaced with a new list.
    public Collection<SearchResult> search(CMS cms, Collection<SearchTerm> searchTerms) {
        if( searchTerms == null ) {
            searchTerms = new ArrayList<SearchTerm>();
        }
        // The application id is indexed unanalyzed, so this must match the exact decimal string
        // that convert writes.
        searchTerms.add(new SearchTerm(Long.toString(cms.getApplication().getApplicationId()), "application", SearchTerm.Join.AND));
        return search(searchTerms);
    }

    /**
     * A top-level method for purging the search index and re-indexing every indexable object.
     * @throws PersistenceException an error occurred loading necessary repository data
     */
    public void index() throws PersistenceException {
        // The setting is a comma-separated list of application ids, for example "3,12", each
        // parsed as a Long.
        String apps = ((String)config.get("applications"));
        Collection<Map<String,String>> list = new ArrayList<Map<String,String>>();

        for( String ap : apps.split(",") ) {
            if( ap == null ) { continue; }

            Application app = ApplicationFactory.getInstance().getApplication(new Long(ap));

            for( MediaGroup group : MediaFactory.getInstance().getMediaGroups(app) ) {
                for( Media media : group.getMediaAssets() ) {
                    // Inactive assets are left out, so a full rebuild drops them from the index.
                    if( !media.isActive() ) { continue; }

                    if( logger.isDebugEnabled() ) { logger.debug("Indexing: " + media.getName()); }
                    list.add(convert(media));
                }
            }
        }
        // All maps are gathered first and handed to the inherited index method in one call.
        index(list);
    } 

    /**
     * Converts a media asset into a map of the fields listed in this class' <code>@Document</code> annotation for indexing
     * and searching.
     * @param media the media object to be converted
     * @return a map of the index states corresponding to the media object as defined in the <code>@Document</code> annotation
     * @throws org.dasein.persist.PersistenceException an error occurred extracting text from the media object
     */
    public Map<String,String> convert(Media media) throws PersistenceException {
        // Metadata text is built once for every supported language and concatenated into one
        // string. With two languages and three non-null values, the string holds six values, each
        // followed by a comma.
        StringBuffer metaData = new StringBuffer();
        for( Locale locale : Simplicis.getInstance().getSupportedLanguages() ) {
            for( Map.Entry<String,Object> entry : media.getMetaData().entrySet() ) {
                Object val = entry.getValue();

                if( val != null ) {
                    if( val instanceof Translator ) {
                        // Uses the translation best suited to the locale, falling back to any
                        // translation when none fits.
                        Translation t = ((Translator)val).getBestTranslation(locale);

                        if( t == null ) {
                            t = ((Translator)val).getAnyTranslation();
                        }
                        metaData.append(t.getString());
                    }
                    else {
                        metaData.append(val.toString());
                    }
                    // Null values are skipped entirely, so they add no empty separator.
                    metaData.append(",");
                }
            }
        }
        Map<String,String> state = new HashMap<String,String>();

        // Every convert result holds all ten annotated fields; content is set in the branch below.
        state.put("application", Long.toString(media.getApplication().getApplicationId()));
        state.put("contentId", Long.toString(media.getContentId()));
        state.put("description", media.getDescription());
        state.put("extension", media.getExtension());
        state.put("mediaGroup", Long.toString(media.getMediaGroup().getMediaGroupId()));
        state.put("metaData", metaData.toString());
        state.put("name", media.getName());
        state.put("shared", Boolean.toString(media.isShared()));
        state.put("tags", media.getTags());
        // The extension comparison ignores case, so "PDF" and "pdf" both take this branch.
        if( media.getExtension().equalsIgnoreCase("pdf") ) {
            // Text extraction runs inside a transaction that is always rolled back in finally, so
            // nothing it touches is committed, even on failure.
            Transaction xaction = Transaction.getInstance();

            try {
	            state.put("content", MediaFactory.getInstance().extractPDFContent(xaction, media));
            }
            finally {
                xaction.rollback();
            }
        }
        else if( media.getExtension().equalsIgnoreCase("rtf") ) {
            // Non-PDF assets store a single space, so the content field is never absent from the
            // map.
            state.put("content", " ");
        }
        else {
            state.put("content", " ");
        }
        return state;
    }
}
