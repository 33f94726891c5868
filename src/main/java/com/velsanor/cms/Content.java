/*
 * Represents one version of a managed content item, with localized source text that is written out
 * as files under the document root. Compiling resolves a file name from the locale and MIME type
 * and compiles the category template first. It skips the write when the file on disk is at least
 * as new as the content's last modification. URLs use the locale of the translation actually
 * found, and differ for current and older versions. Expiry, flattening, removal, version lookup
 * and XML export are delegated to the ContentFactory singleton. Modifying creates new content from
 * a memento's state after a concurrent-edit check.
 */
package com.velsanor.cms;

import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.security.auth.Principal;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.media.MimeType;
import org.dasein.persist.DataIntegrityException;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translation;
import org.dasein.util.Translator;

public class Content extends ManagedContent<Content> {
    /**
     * ID number for serializing content objects
     */
    private static final long serialVersionUID = 581899675775704635L;

    /**
     * Logger for this class
     */
    static private final Logger logger = Logger.getLogger(Content.class);

    /**
     * Attribute keys; each string value is the name of the matching field below.
     */
    public static final String CATEGORY = "category";
    public static final String DESCRIPTION = "description";
    public static final String KEYWORDS = "keywords";
    public static final String LONG_TITLE = "longTitle";
    public static final String NAME = "name";
    public static final String SCRIPT = "script";
    public static final String SHORT_TITLE = "shortTitle";
    public static final String SOURCE = "source";
    public static final String SYNOPSIS = "synopsis";

    /**
     * Identifier of the owning ContentType; getCategory and getTypeId dereference it, so it must
     * be set before they are called.
     */
    private Number category = null;
    /**
     * Localized values, read for a given locale through getTranslation or get.
     */
    private Translator<String> description = null;
    private Translator<String> keywords = null;
    private Translator<String> longTitle = null;
    private String name = null;
    private String script = null;
    private Translator<String> shortTitle = null;
    private Translator<String> source = null;
    private Translator<String> synopsis = null;

    public Content() { }

    /**
     * Orders by name, then by ascending version number; a null argument always makes this object
     * sort after it.
     */
    public int compareTo(Content ob) {
        if( ob == null ) {
            return 1;
        }
        int x = name.compareTo(ob.name);
        if( x == 0 ) {
            // Example: two items named "about" with versions 2 and 5 compare as negative, so
            // version 2 sorts first.
            x = new Integer(getVersionNumber()).compareTo(ob.getVersionNumber());
        }
        return x;
    }

    /**
     * Compiles this content for all available languages
     * @throws org.dasein.persist.PersistenceException
     */
    public void compile() throws PersistenceException {
        logger.debug("enter - compile()");
        try {
            // Compiles once per supported language, each time with this content's own MIME type;
            // the per-locale boolean results are ignored.
            for( Locale locale : Simplicis.getInstance().getSupportedLanguages() ) {
                compile(locale, getMimeType());
            }
        }
        finally {
            logger.debug("exit - compile()");
        }
    }

    /**
     * Compiles this content for the specified locale.
     * @param loc the locale fo which to compile
     * @param t the mime type for the file
     * @return true where this content was actually compiled
     * @throws org.dasein.persist.PersistenceException
     */
    public boolean compile(Locale loc, MimeType t) throws PersistenceException {
        logger.debug("enter - compile(Locale,MimeType)");
        if( logger.isDebugEnabled() ) {
            logger.debug("Locale=" + loc + ",MimeType=" + t);
        }
        try {
            // Document root plus local URL; the local URL already uses the locale of the
            // translation found, which may differ from loc.
            String fname = getFileName(loc, t);

            if( logger.isDebugEnabled() ) {
                logger.debug("File name=" + fname);
            }
            File file = new File(fname);
            ContentType cat = getCategory();

            // A missing category is only logged; the content file is still compiled without its
            // template.
            if( cat == null ) {
                logger.error("Found content " + getContentId() + " that references old category " + category);
            }
            else {
                logger.debug("Compiling category template...");
                // The template is compiled before the freshness check, so it is refreshed even
                // when this content's file is up to date.
                cat.compile();
                logger.debug("Done.");
            }
            // Freshness check: a file stamped 2000 ms against content last modified at 1500 ms is
            // left alone and false is returned; a file that does not exist always falls through to
            // the write.
            if( file.exists() && file.lastModified() >= getLastModified() ) {
                return false;
            }
            Translator<String> tmp = getSource();

            // With no source, an empty string is cached as the file body.
            if( tmp == null ) {
                logger.warn("Missing source for: " + getContentId());
                ContentFactory.getInstance().cacheFile(t, this, fname, getState(), "");
            }
            else {
                // The translation for loc supplies the body, cached together with the content's
                // state under the computed file name.
                ContentFactory.getInstance().cacheFile(t, this, fname, getState(), tmp.getTranslation(loc).getString());
            }
            return true;
        }
        finally {
            logger.debug("exit - compile(Locale,MimeType)");
        }
    }

    /**
     * Compares class names rather than Class objects, then content IDs only; name and version
     * number play no part.
     */
    public boolean equals(Object ob) {
        if( ob == null ) {
            return false;
        }
        if( ob == this ) {
            return true;
        }
        if( !getClass().getName().equals(ob.getClass().getName()) ) {
            return false;
        }
        Content other = (Content)ob;

        return (other.getContentId() == getContentId());
    }

    public Content expire(Transaction xaction, Principal agent, long expiration, Page pageContext) throws PersistenceException {
        return ( ContentFactory.getInstance().expire(xaction, agent, this, expiration, pageContext) );
    }

    public void flatten(Transaction xaction, Principal agent) throws PersistenceException {
        ContentFactory.getInstance().flatten(xaction, agent, this);
    }

    public AttributeMap getAttributes() throws PersistenceException {
        return getMetaData();
    }

    /**
     * Looked up through ContentFactory on every call; compile treats a null result as a reference
     * to an old category.
     */
    public ContentType getCategory() throws PersistenceException {
        return ContentFactory.getInstance().getCategory(category.longValue());
    }

    public ContentType getContentType() throws PersistenceException {
        return getCategory();
    }

    public String getDefaultLocalUrl(Locale loc) throws PersistenceException {
        return getDefaultLocalUrl(loc, getMimeType());
    }

    /**
     * Location from the content ID, locale and type alone, without a version number.
     */
    public String getDefaultLocalUrl(Locale loc, MimeType t) throws PersistenceException {
        return ContentFactory.getInstance().getContentLocation(getContentId(), loc, t);
    }

    public Translator<String> getDescription() {
        return description;
    }

    public String getFileName(Locale loc) {
        return getFileName(loc, getMimeType());
    }

    /**
     * Plain string concatenation, so the document root must supply any separator the local URL
     * lacks.
     */
    public String getFileName(Locale loc, MimeType t) {
        return Simplicis.getInstance().getDocumentRoot() + getLocalUrl(loc, t);
    }

    @Override
    public ManagedContent<Content> getFirstVersion() throws PersistenceException {
        Content first = null;

        for( Content v : getVersions() ) {
            if( first == null ) {
                first = v;
            }
            else if( v.getVersionNumber() < first.getVersionNumber() ) {
                first = v;
            }
        }
        return first;
    }

    @Override
    public ManagedContent<Content> getLastVersion() throws PersistenceException {
        Content last = null;

        for( Content v : getVersions() ) {
            if( last == null ) {
                last = v;
            }
            else if( v.getVersionNumber() > last.getVersionNumber() ) {
                last = v;
            }
        }
        return last;
    }

    public Translator<String> getKeywords() {
        return keywords;
    }

    public String getLocalUrl() {
        // Uses the owning application's default locale and this content's MIME type.
        return getLocalUrl(getApplication().getDefaultLocale());
    }

    public String getLocalUrl(Locale loc) {
        return getLocalUrl(loc, getMimeType());
    }

    /**
     * If the source translator returns a translation for loc, that translation's locale replaces
     * the requested one. The current version then gets the unversioned default location, and any
     * other version gets a location that includes its version number.
     */
    public String getLocalUrl(Locale loc, MimeType t) {
        if( logger.isDebugEnabled() ) {
            logger.debug("enter - getLocalUrl(Locale,MimeType)");
            logger.debug("Locale=" + loc + ",MimeType=" + t);
        }
        try {
            Translator<String> src = getSource();
            Translation<String> target = (src == null ? null : src.get(loc));

            if( target != null ) {
                loc = target.getLocale();
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("LOCALE=" + loc);
            }
            if( isCurrent() ) {
                logger.debug("Getting current URL");
                return getDefaultLocalUrl(loc, t);
            }
            else {
                logger.debug("Getting versioned URL");
                return ContentFactory.getInstance().getContentLocation(getContentId(), loc, t, getVersionNumber());
            }
        }
        catch( PersistenceException e ) {
            System.err.println("The error that follows may cause wrong versions of the content to show up.");
            e.printStackTrace();
            return ContentFactory.getInstance().getContentLocation(getContentId(), loc, t, getVersionNumber());
        }
    }

    public Translator<String> getLongTitle() {
        return longTitle;
    }

    public String getName() {
        return name;
    }

    public Content getPublishedVersion() throws PersistenceException {
        return ContentFactory.getInstance().getPublishedVersion(this);
    }

    public int getReferenceCount() throws PersistenceException {
        // Counts referencing pages with activeOnly false.
        return getReferenceCount(false);
    }

    public int getReferenceCount(boolean activeOnly) throws PersistenceException {
        // The count comes from PageFactory, with activeOnly passed through unchanged.
        return PageFactory.getInstance().getPageCount(this, activeOnly);
    }

    public String getScript() {
        return script;
    }

    public Translator<String> getShortTitle() {
        return shortTitle;
    }

    public Translator<String> getSource() {
        return source;
    }

    public Translator<String> getSynopsis() {
        return synopsis;
    }

    public Class<?> getTypeClass() {
        return ContentType.class;
    }

    public String getTypeId() {
        // The category number as a string; category must be non-null.
        return category.toString();
    }

    public Collection<Content> getVersions() throws PersistenceException {
        return ContentFactory.getInstance().getContentVersions(getContentId());
    }

    public boolean isExportable() {
        return true;
    }

    public boolean isRemoveable() throws PersistenceException {
        // Removable only when getReferenceCount, which counts without the activeOnly restriction,
        // is zero.
        return (getReferenceCount() < 1);
    }

    /**
     * Does not change this object; the memento's state map is adjusted in place and passed to
     * ContentFactory.createContent, whose result is returned.
     */
    protected ManagedContent<Content> modify(Transaction xaction, Principal agent, Memento<Content> memento) throws PersistenceException {
        Map<String,Object> state = memento.getState();
        Number pid = (Number)state.get("pageContext");
        Number ts = (Number)state.get("timestamp");
        ContentState st = (ContentState)state.get("state");

        // Concurrent-edit check: it only applies when both a timestamp and a state are present.
        // Example: timestamp 1000 against last modified 1200 with a non-PENDING state throws; the
        // same mismatch with PENDING, or with no state entry, passes.
        if( ts != null && ts.longValue() != getLastModified() && st != null && !st.equals(ContentState.PENDING) ) {
            throw new DataIntegrityException("You attempted to modify content that was already modified by another user.");
        }
        // Only edits made with a page context are reset to PENDING, and only when the application
        // requires approvals for Page; approved and approvedBy are cleared so the new content
        // carries no earlier approval.
        if( pid != null ) {
            boolean approvals = getApplication().isRequiringApprovals(Page.class);

            if( approvals ) {
                state.put("approved", null);
                state.put("approvedBy", null);
                state.put("state", ContentState.PENDING);
            }
        }
        return ContentFactory.getInstance().createContent(xaction, agent, state);
    }

    public void remove(Transaction xaction, Principal agent) throws PersistenceException {
        // Removes with no page context.
        remove(xaction, agent, null);
    }

    public void remove(Transaction xaction, Principal agent, Page pageContext) throws PersistenceException {
        // pageContext may be null, as the two-argument overload passes.
        ContentFactory.getInstance().remove(xaction, agent, this, pageContext);
    }

    public String toString() {
        // Name followed by version number, for example "about 3".
        return (name + " " + getVersionNumber());
    }

    public void toXml(OutputStream out) throws PersistenceException {
        ContentFactory.getInstance().toXml(this, out);
    }
}
