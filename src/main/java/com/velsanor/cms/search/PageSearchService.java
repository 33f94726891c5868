/*
 * A search service over CMS pages that indexes each page once per supported language. convert
 * flattens a page's static content elements and metadata into one field map per locale. It prefers
 * a translation for that locale and falls back to any available translation. index rebuilds the
 * index from every page of each application in the applications setting. search limits results to
 * the caller's application, country and language. The change handler also calls convert, to add or
 * update the per-language entries of a single page.
 */
package com.velsanor.cms.search;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Content;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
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
import org.dasein.attributes.AttributeMap;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

/**
 * <p>
 * Provides search indexing and querying services for published pages. Each page is indexed once for every
 * supported language.
 * </p>
 */
@Document(
        idField=@Field(field="contentId"),
        defaultField=@Field(field="name"),
        fields={
                @Field(field="application", analyzed=false),
                @Field(field="category", analyzed=false),
                @Field(field="content"),
                @Field(field="contentId", stored=true, analyzed=false),
                @Field(field="country", analyzed=false),
                @Field(field="description"),
                @Field(field="language", analyzed=false),
                @Field(field="longTitle"),
                @Field(field="metaData"),
                @Field(field="name", analyzed=false),
                @Field(field="parent", analyzed=false),
                @Field(field="shared", analyzed=false),
                @Field(field="shortTitle"),
                @Field(field="synopsis")
        },
        analyzers={
                @Analyzer(field="contentId", type=Analyzer.Type.KEYWORD),
                @Analyzer(field="country", type=Analyzer.Type.KEYWORD)
        }
)
@SuppressWarnings("JavaDoc")
public class PageSearchService extends SearchService {
    static private final Logger logger = Logger.getLogger(PageSearchService.class);

    // Type key that identifies this index among the search services.
    @Override
    public String getType() { return "page"; }

    // Mutates the caller's collection by adding three AND terms, so results come only from the
    // entry for the caller's locale.
    public Collection<SearchResult> search(CMS cms, Collection<SearchTerm> searchTerms) {
        if( searchTerms == null ) {
            searchTerms = new ArrayList<SearchTerm>();
        }
        searchTerms.add(new SearchTerm(Long.toString(cms.getApplication().getApplicationId()), "application", SearchTerm.Join.AND));
        // A locale with no country adds an empty-string country term, which matches entries
        // indexed for locales without a country.
        searchTerms.add(new SearchTerm(cms.getLocale().getCountry(), "country", SearchTerm.Join.AND));
        searchTerms.add(new SearchTerm(cms.getLocale().getLanguage(), "language", SearchTerm.Join.AND));
        return search(searchTerms);
    }

    @Override
    public void index() throws PersistenceException {
        // Same comma-separated id format as the media service, for example "3,12".
        String apps = ((String)config.get("applications"));
        Collection<Map<String,String>> list = new ArrayList<Map<String,String>>();

        for( String ap : apps.split(",") ) {
            if( ap == null ) { continue; }

            Application app = ApplicationFactory.getInstance().getApplication(new Long(ap));
            // Unlike the media index, no active filter is applied here; every page the factory
            // returns is converted.
            Collection<Page> pages = PageFactory.getInstance().getPages(app);

            if( logger.isDebugEnabled() ) { logger.debug("Ready to index: " + pages.size() + " records."); }
            for( Page page : pages ) {
                // Each page contributes one map per supported language, so three languages and 100
                // pages give 300 maps.
                list.addAll(convert(page));
            }
        }
        index(list);
    }

    // Gathering content and metadata happens once per page; only the per-locale text choice
    // repeats inside the language loop.
    public Collection<Map<String,String>> convert(Page page) throws PersistenceException {
        Collection<Map<String,String>> list = new ArrayList<Map<String,String>>();
        Collection<Translator<String>> contents = new ArrayList<Translator<String>>();
        // Stays -1 when no element qualifies; otherwise holds the category of the first qualifying
        // element in element order.
        long categoryId = -1L;
        Collection<AttributeMap> attrs = new ArrayList<AttributeMap>();

        for( Content element : page.getContentElements() ) {
            ContentType category = element.getCategory();

            // Elements without a category or with a dynamic category are excluded from content,
            // category and metadata alike.
            if( category != null && !category.isDynamic() ) {
                Translator<String> tmp;

                tmp = element.getSource();
                if( tmp == null ) {
                    // Elements with no source are skipped before they can set the category or add
                    // metadata.
                    continue;
                }
                if( categoryId == -1L ) {
	                categoryId = category.getCategoryId();                
                }
                contents.add(tmp);
                attrs.add(element.getMetaData());
            }
        }
        // The page's own metadata is added last, after the metadata of the qualifying elements.
        attrs.add(page.getMetaData());
        // One state map is built per supported language, each sharing the same contentId.
        for( Locale locale : Simplicis.getInstance().getSupportedLanguages() ) {
            if( logger.isDebugEnabled() ) { logger.debug("Converting: " + page.getName() + " " + locale.getCountry() + " " + locale.getLanguage()); }
            Map<String,String> state = new HashMap<String,String>();

            state.put("application", Long.toString(page.getApplication().getApplicationId()));
            state.put("category", Long.toString(categoryId));
            state.put("contentId", Long.toString(page.getContentId()));
            state.put("country", locale.getCountry());
            state.put("language", locale.getLanguage());
            state.put("name", page.getName());
            // Top-level pages get an empty parent field.
            state.put("parent", (page.getParent() != null ? Long.toString(page.getParent().getContentId()) : ""));
            state.put("shared", Boolean.toString(page.isShared()));

            // Text fields first try the exact translation for the locale, then any translation,
            // then an empty string when the field itself is null.
            Translation t = (page.getDescription() == null ? null : page.getDescription().getExactTranslation(locale));

            if( t == null && page.getDescription() != null ) {
                t = page.getDescription().getAnyTranslation();
            }
            state.put("description", (t == null ? "" : t.getString()));

            t = (page.getLongTitle() == null ? null : page.getLongTitle().getExactTranslation(locale));
            if( t == null && page.getLongTitle() != null ) {
                t = page.getLongTitle().getAnyTranslation();
            }
            state.put("longTitle", (t == null ? "" : t.getString()));

            t = (page.getShortTitle() == null ? null : page.getShortTitle().getExactTranslation(locale));
            if( t == null && page.getShortTitle() != null ) {
                t = page.getShortTitle().getAnyTranslation();
            }
            state.put("shortTitle", (t == null ? "" : t.getString()));

            t = (page.getSynopsis() == null ? null : page.getSynopsis().getExactTranslation(locale));
            if( t == null && page.getSynopsis() != null ) {
                t = page.getSynopsis().getAnyTranslation();
            }
            state.put("synopsis", (t == null ? "" : t.getString()));

            StringBuffer tmp = new StringBuffer();

            for( Translator<String> c : contents ) {
                if( c == null ) {
                    continue;
                }
                // Content uses the best-match translation rather than the exact one, so a regional
                // locale can pick up a general translation before falling back to any.
                t = c.getBestTranslation(locale);
                if( t == null ) {
                    t = c.getAnyTranslation();
                }
                tmp.append(t.getString());
                // Each piece is followed by a comma, so two elements give "a,b," with a trailing
                // separator.
                tmp.append(",");
            }
            state.put("content", tmp.toString());
            tmp = new StringBuffer();

            // Element metadata and page metadata are merged into one comma-joined string; null
            // values are skipped.
            for( AttributeMap attr : attrs ) {
                for( Map.Entry<String,Object> entry : attr.entrySet() ) {
                    Object val = entry.getValue();

                    if( val != null ) {
                        if( val instanceof Translator ) {
                            t = ((Translator)val).getBestTranslation(locale);
                            if( t == null ) {
                                t = ((Translator)val).getAnyTranslation();
                            }
                            tmp.append(t.getString());
                        }
                        else {
                            tmp.append(val.toString());
                        }
                        tmp.append(",");
                    }
                }
            }
            state.put("metaData", tmp.toString());
            // Each map goes into the result in the order of the supported languages.
            list.add(state);
        }
        return list;
    }
}
