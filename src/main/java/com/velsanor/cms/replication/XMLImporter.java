/*
 * Imports a zip archive of XML records and media files into one CMS application, parsing each XML
 * entry with SAX through this handler. Start handlers copy the attributes of a top-level record
 * into the shared state map, nested value elements leave their parsed value in lastObject, and the
 * end handler of each wrapper element moves that value into state under a fixed key. When a
 * top-level record element such as page, content, layout or template ends, a save method looks the
 * object up by id and creates it or writes a new version in its own transaction, then applies the
 * last parsed ACL if permissions were requested. Records whose application attribute differs from
 * the target application are skipped. Media metadata and media binaries are matched by id and
 * saved by whichever of the two arrives second.
 */
package com.velsanor.cms.replication;

import com.velsanor.ad.Ad;
import com.velsanor.ad.AdFactory;
import com.velsanor.ad.AdGroup;
import com.velsanor.campaign.Campaign;
import com.velsanor.campaign.CampaignFactory;
import com.velsanor.campaign.CampaignGroup;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Content;
import com.velsanor.cms.ContentFactory;
import com.velsanor.cms.ContentType;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageContent;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.PageVersion;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.action.ActionController;
import com.velsanor.cms.client.action.ActionFactory;
import com.velsanor.cms.client.action.ActionField;
import com.velsanor.cms.content.ManagedContent;
import com.velsanor.cms.form.FormFactory;
import com.velsanor.cms.layout.Layout;
import com.velsanor.cms.layout.LayoutFactory;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;
import com.velsanor.cms.menu.Menu;
import com.velsanor.cms.menu.MenuFactory;
import com.velsanor.cms.script.Script;
import com.velsanor.cms.script.ScriptFactory;
import com.velsanor.cms.security.SecurityFactory;
import com.velsanor.cms.security.access.AccessControlFactory;
import com.velsanor.cms.security.access.Resource;
import com.velsanor.cms.security.access.Role;
import com.velsanor.cms.security.auth.Group;
import com.velsanor.cms.security.auth.Principal;
import com.velsanor.cms.style.Stylesheet;
import com.velsanor.cms.style.StylesheetFactory;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.cms.template.Template;
import com.velsanor.cms.template.TemplateFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.dasein.attributes.AttributeMap;
import org.dasein.attributes.DataType;
import org.dasein.attributes.DataTypeFactory;
import org.dasein.attributes.DataTypeMap;
import org.dasein.media.MediaType;
import org.dasein.media.MimeType;
import org.dasein.persist.Memento;
import org.dasein.persist.PersistenceException;
import org.dasein.persist.Transaction;
import org.dasein.util.Translator;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback handler and importer in one object: pull sets the target application and permission
 * flag, then reuses this same instance as the handler for every XML entry of the archive, so all
 * fields below carry state across entries.
 */
public class XMLImporter extends DefaultHandler implements Importer {
    static private final Logger logger = Logger.getLogger(XMLImporter.class);
    
    /**
     * Holder for the value of the most recent value element (string, number, boolean, date,
     * version, translator or an id reference); the type tag records which kind was parsed and the
     * enclosing element's end handler reads value.
     */
    static public class EmbeddedValue {
        public String type  = null;
        public Object value = null;
    }
    /**
     * ACL of the most recent permissions element. It is cleared when each document starts and
     * when a permissions element starts.
     */
    static public class Permissions {
        public HashMap<Group, Role> acl = new HashMap<Group, Role>();
        public String               resourceId;
        public String               resourceClass;
        public String               resourceApplication;
        public String               resourceParent;
    }
    /**
     * Wraps the zip stream handed to the parser so that the parser's close call after a document
     * does nothing, which leaves the shared ZipInputStream open for pull to read the following
     * entries.
     */
    static public class FSInputStream extends InputStream {
    	private InputStream input;
    	
    	public FSInputStream(InputStream in) {
    		this.input = in;
    	}
        
        public int available() throws IOException {return input.available();}
        /**
         * Deliberately a no-op: closing here would close the whole archive stream, not just the
         * current entry.
         */
        public void close() {}
        public void mark(int i) {input.mark(i);}
        public boolean markSupported() {return input.markSupported();}
        public int read() throws IOException {return input.read();}
        public int read(byte[] buf) throws IOException {return input.read(buf);}
        public int read(byte[] buf, int off, int len) throws IOException {return input.read(buf, off, len);}
        public void reset() throws IOException {input.reset();}
        public long skip(int count) throws IOException {return input.skip(count);}
    }
    /**
     * One entry of a record's version history, built from a version element's attributes and
     * collected into a TreeSet.
     */
    static public class Version implements Comparable<Version> {
        public long versionId;
        public int versionNumber;
        public long created;
        public String author;
        
        /**
         * Orders by versionNumber alone, so a TreeSet holding versions 3, 1 and 2 iterates 1, 2,
         * 3, and a second version carrying number 2 is treated as a duplicate and not added even
         * if its versionId differs.
         */
        public int compareTo(Version v) {
            return (new Integer(versionNumber).compareTo(new Integer(v.versionNumber)));
        }
        /**
         * Two versions are equal when both versionId and versionNumber match; the TreeSet in
         * endElement uses compareTo, not this method, to detect duplicates.
         */
        @Override
		public boolean equals(Object obj) {
        	if( obj == null ) {
        		return false;
        	}
        	if( obj == this ) {
        		return true;
        	}
        	Version other = (Version)obj;
        	return other.versionId == versionId && other.versionNumber == versionNumber;
        }
    }
    /**
     * Declared metadata attribute type from an attributeType element; getMetaData and the
     * per-group save methods turn these into DataType objects through DataTypeFactory.
     */
    static public class Type {
        public String name;
        public String type;
        public String parameters;
        public boolean multiLingual;
        public boolean multiValued;
        public boolean required;
    }

    /**
     * Id of the application being imported into, set by pull; every save method compares a
     * record's application attribute against it and skips records that differ.
     */
    private long                          application;
    /**
     * Stays null unless an application element was parsed; pull only updates the application when
     * this map exists.
     */
    private HashMap<String,Object>        applicationState;
    /**
     * Text accumulated since the most recent start tag; startElement resets it to null, so for a
     * leaf element it holds exactly that element's text, and null means the element had no text at
     * all.
     */
    private StringBuffer                  cdata           = null;
    /**
     * Version ids from element children of a page, collected in document order and consumed and
     * reset by savePage.
     */
    private ArrayList<Long>               contentElements = null;
    private String                        currentAttribute = null;
    private String                        currentElement  = null;
    /**
     * Fields of the label being parsed; reused for every label, so the end handler copies it
     * before storing.
     */
    private HashMap<String,Object>        currentLabel    = new HashMap<String,Object>();
    /**
     * The link most recently started; nested description, shortTitle and synopsis elements write
     * into it.
     */
    private HashMap<String,Object>        currentLink     = null;
    /**
     * Locale set by the latest translation or source start tag and read when that element ends;
     * null when a source carries no language.
     */
    private Locale                        currentLocale   = null;
    private boolean                       currentMultiValued = false;
    private Permissions                   currentPermissions = new Permissions();
    /**
     * Locale-to-value map filled by translation children and wrapped into a Translator when the
     * translator element ends.
     */
    private HashMap<Locale,Object>        currentTranslator = null;
    private Type                          currentType     = null;
    /**
     * Value produced by the latest value element; wrapper elements such as title or description
     * read it at their end tag, so a wrapper with no value child would see a stale or null value.
     */
    private EmbeddedValue                 lastObject      = null;
    /**
     * When true, savePermissions writes currentPermissions to each saved resource; set from the
     * perms argument of pull.
     */
    private boolean                       permissions     = false;
    /**
     * Names of the open elements; after popping the closing element, the top is the parent, and an
     * empty stack marks a top-level record.
     */
    private Stack<String>                 stack           = new Stack<String>();
    /**
     * Attributes and child values of the current top-level record; cleared by each record's start
     * handler and passed as-is to the factories' create and modify calls.
     */
    private Map<String, Object>           state           = new HashMap<String, Object>();
    private Number                        timestamp       = null;
    /**
     * Snapshot of each media record's state keyed by media id, kept until the matching binary file
     * has been extracted.
     */
    private Map<Long, Map<String,Object>> media;
    /**
     * Extracted temporary files keyed by media id, kept until the matching media XML record has
     * been parsed; saveMedia removes and deletes each entry.
     */
    private Map<Long, File>               mediaFiles;

    public XMLImporter() {
        super();
        media      = new HashMap<Long, Map<String,Object>>();
        mediaFiles = new HashMap<Long, File>();
    }
    
    /**
     * SAX may split one text node into several calls, so chunks are appended rather than replacing
     * earlier ones.
     */
    public void characters(char[] chars, int start, int len) {
        if( cdata == null ) {
            cdata = new StringBuffer();
        }
        cdata.append(new String(chars, start, len));
    }
    public void endDocument() throws SAXException {
        if( timestamp != null ) {
        }
    }
    
    /**
     * Dispatches on the closing element's name; top-level record elements trigger a save, wrapper
     * elements move lastObject or cdata into state, currentLabel or currentLink according to the
     * parent element.
     */
    public void endElement(String uri, String nom, String qname) throws SAXException {
    	try {
    		nom = getName(nom, qname);
    		String pelem = null;
    	
    		logger.debug("End element: " + nom);
    		// Popping first makes the peek below return the parent of the element that is closing,
    		// not the element itself.
    		stack.pop();
    		if( !stack.isEmpty() ) {
    			pelem = stack.peek();
    		}
    		// A nested action element is only a reference inside another record, so only a
    		// top-level one is saved.
    		if( nom.equals("action") ) {
    			if( pelem == null ) {
    				saveAction();
    			}
    		}
    		else if( nom.equals("ad") ) {
    			if( pelem == null ) {
    				saveAd();
    			}
    		}
    		else if( nom.equals("adGroup") ) {
    			if( pelem == null ) {
    				saveAdGroup();
    			}
    		}
    		else if( nom.equals("campaign") ) {
    			if( pelem == null ) {
    				saveCampaign();
    			}
    		}
    		else if( nom.equals("campaignGroup") ) {
    			if( pelem == null ) {
    				saveCampaignGroup();
    			}
    		}
    		else if( nom.equals("content") ) {
    			if( pelem == null ) {
    				saveContent();
    			}
    		}
    		else if( nom.equals("deletion") ) {
    			// Deletion elements are routed to deleteItem.
    			deleteItem();
    		}
    		else if( nom.equals("string") ) {
    			// An empty string element has null cdata and still yields an empty String, so
    			// consumers that cast lastObject.value to String get a value.
    			if( cdata != null ) {
    				lastObject = new EmbeddedValue();
    				lastObject.type = "string";
    				lastObject.value = cdata.toString();
    			}
    			else {
    				lastObject = new EmbeddedValue();
    				lastObject.type = "string";
    				lastObject.value = "";
    			}
    		}
    		else if( nom.equals("targetUrl") ) {
    			// The target URL is stored as text; a missing body stores the empty string rather
    			// than leaving an earlier value in place.
    			if( cdata != null ) {
    				state.put("targetUrl", cdata.toString());
    			}
    			else {
    				state.put("targetUrl", "");
    			}
    		}
    		else if( nom.equals("template") ) {
    			if( pelem == null ) {
    				saveTemplate();
    			}
    		}
    		else if( nom.equals("translation") ) {
    			// Stores the value parsed inside this translation under the locale its start tag
    			// set; both are cleared so the next translation starts fresh.
    			currentTranslator.put(currentLocale, lastObject.value);
    			lastObject = null;
    			currentLocale = null;
    		}
    		else if( nom.equals("translator") ) {
    			// Wraps every translation collected since the translator start tag into one
    			// Translator, which the enclosing element reads next.
    			lastObject = new EmbeddedValue();
    			lastObject.type = "translator";
    			lastObject.value = new Translator(currentTranslator);
    		}
    		else if( nom.equals("documentation") ) {
    			// Documentation inside a label belongs to that label; anywhere else it is a
    			// property of the current record.
    			if( pelem.equals("label") ) {
    				currentLabel.put("documentation", lastObject.value);
    			}
    			else {
    				state.put("documentation", lastObject.value);
    			}
    		}
    		else if( nom.equals("description") && pelem.equals("link") ) {
    			if( currentLink != null ) {
    				// A link with a name is a folder link, whose description is a plain String;
    				// other links carry a Translator.
    				String name = (String)currentLink.get("name");
    				if( name == null ) {
    					Translator<String> trans = (Translator<String>)lastObject.value;
    					
    					currentLink.put("description", trans);
    				}
    				else {
    					String str = (String)lastObject.value;
    					
    					currentLink.put("description", str);
    				}
    			}
    		}
    		else if( nom.equals("description") && pelem.equals("label") ) {
    			currentLabel.put("description", lastObject.value);
    		}
    		else if( nom.equals("description") ) {
    			Translator<String> trans;
    			Object value;
    			String key;
    			
    			if( pelem.equals("media") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("campaign") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("action") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("ad") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("campaign") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("campaignGroup") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("adGroup") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("mediaGroup") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("layout") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("stylesheet") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("template") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else if( pelem.equals("theme") ) {
    				value = lastObject.value;
    				key = "description";
    			}
    			else {
    				trans = (Translator<String>)lastObject.value;
    				value = trans;
    				if( pelem.equals("template") ) {
    					key = "description";
    				}
    				else if( pelem.equals("category") ) {
    					key = "description";
    				}
    				else if( pelem.equals("application") ) {
    					key = "description";
    				}
    				else if( pelem.equals("content") ) {
    					key = "description";
    				}
    				else if( pelem.equals("page") ) {
    					key = "description";
    				}
    				else {
    					key = "description";
    				}
    			}
    			state.put(key, value);
    		}
    		else if( nom.equals("keywords") ) {
    			// Keywords are kept only for content and page records; under any other parent the
    			// value is dropped.
    			Translator<String> trans = (Translator<String>)lastObject.value;
    			Object value = trans;
    			
    			if( pelem.equals("content") ) {
    				state.put("keywords", value);
    			}
    			else if( pelem.equals("page") ) {
    				state.put("keywords", value);
    			}
    		}
    		else if( nom.equals("label") ) {
    			// The labels list is created on the first label of a record and lives in state, so
    			// state.clear at the next record discards it.
    			Collection<Map<String,Object>> labels = (Collection<Map<String,Object>>)state.get("labels");
    			HashMap<String,Object> lbl = new HashMap<String,Object>();
    			
    			if( labels == null ) {
    				labels = new ArrayList<Map<String,Object>>();
    				state.put("labels", labels);
    			}
    			// A copy is stored because currentLabel is cleared and refilled at the next label
    			// start.
    			lbl.putAll(currentLabel);
    			labels.add(lbl);
    		}
    		else if( nom.equals("labelText") ) {
    			currentLabel.put("label", lastObject.value);
    		}
    		else if( nom.equals("layout") ) {
    			if( pelem == null ) {
    				saveLayout();
    			}
    		}
    		else if( nom.equals("longTitle") ) {
    			// Action titles are stored as parsed, while content and page titles are expected
    			// to be Translators; other parents drop the value.
    			if( pelem.equals("action") ) {
    				state.put("longTitle", lastObject.value);
    			}
    			else if( pelem.equals("content") ) {
    				Translator<String> trans = (Translator<String>)lastObject.value;
    				Object value = trans;
    				
    				state.put("longTitle", value);
    			}
    			else if( pelem.equals("page") ) {
    				Translator<String> trans = (Translator<String>)lastObject.value;
    				Object value = trans;
    				
    				state.put("longTitle", value);
    			}
    		}
    		else if( nom.equals("mediaGroup") ) {
    			if( pelem == null ) {
    				saveMediaGroup();
    			}
    		}
    		else if( nom.equals("shortTitle") ) {
    			if( pelem.equals("action") ) {
    				state.put("shortTitle", lastObject.value);
    			}
    			else if( pelem.equals("content") ) {
    				Translator<String> trans = (Translator<String>)lastObject.value;
    				Object value = trans;
    				
    				state.put("shortTitle", value);
    			}
    			else if( pelem.equals("page") ) {
    				Translator<String> trans = (Translator<String>)lastObject.value;
    				Object value = trans;
    				
    				state.put("shortTitle", value);
    			}
    			else if( pelem.equals("link") ) {
    				// A link's short title is stored under the key title in the link map, not in
    				// the record's state.
    				if( currentLink != null ) {
    					Translator<String> trans = (Translator<String>)lastObject.value;
    					Object value = trans;
    					
    					currentLink.put("title", value);
    				}
    			}
    		}
    		else if( nom.equals("source") ) {
    			// Source text is raw cdata, not a value element, and the empty string stands in
    			// for a source with no text.
    			String str;
    			
    			if( cdata != null ) {
    				str = cdata.toString();
    			}
    			else {
    				str = "";
    			}
    			// A top-level source has nothing to attach to, so its text is only printed.
    			if( pelem == null ) {
    				System.out.println("Got a source with a null pelem: " + cdata);
    			}
    			else if( pelem.equals("template") ) {
    				state.put("source", str);
    			}
    			else if( pelem.equals("stylesheet") ) {
    				state.put("source", str);
    			}
    			else if( pelem.equals("script") ) {
    				state.put("source", str);
    			}
    			else if( pelem.equals("category") ) {
    				// A category's source text is stored under the template key, not under source.
    				state.put("template", str);
    			}
    			else if( pelem.equals("content") ) {
    				// Content sources accumulate into one Translator per record: a first source in
    				// locale en creates a Translator, and a second source in fr adds to it through
    				// newTranslator, giving one entry per locale.
    				Translator<String> trans = (Translator<String>)state.get("source");
    	
    				if( trans == null ) {
    					trans = new Translator<String>(currentLocale, str);
    				}
    				else {
    					trans = trans.newTranslator(currentLocale, str);
    				}
    				state.put("source", trans);
    			}
    		}
    		else if( nom.equals("script") ) {
    			if( pelem == null ) {
    				saveScript();
    			}
    		}
    		else if( nom.equals("stylesheet") ) {
    			if( pelem == null ) {
    				saveStylesheet();
    			}
    		}
    		else if( nom.equals("synopsis") ) {
    			Translator<String> trans = (Translator<String>)lastObject.value;
    			Object value = trans;
    			
    			if( pelem.equals("content") ) {
    				state.put("synopsis", value);
    			}
    			else if( pelem.equals("page") ) {
    				state.put("synopsis", value);
    			}
    			else if( pelem.equals("link") ) {
    				if( currentLink != null ) {
    					currentLink.put("synopsis", value);
    				}
    			}
    		}
    		else if( nom.equals("theme") ) {
    			if( pelem == null ) {
    				saveTheme();
    			}
    		}
    		else if( nom.equals("title") ) {
    			Object value;
    			String key;
    			
    			// An application title is cast to Translator; any other parent stores the raw
    			// value under the same title key.
    			if( pelem.equals("application") ) {
    				Translator<String> trans = (Translator<String>)lastObject.value;
    				value = trans;
    				key = "title";
    			}
    			else {
    				key = "title";
    				value = lastObject.value;
    			}
    			state.put(key, value);
    		}
    		else if( nom.equals("version") ) {
    			// Versions are gathered into a TreeSet ordered by versionNumber; the set is
    			// created on the first version of a record.
    			TreeSet<Version> versions = (TreeSet<Version>)state.get("versions");
    			
    			if( versions == null ) {
    				versions = new TreeSet<Version>();
    				state.put("versions", versions);
    			}
    			versions.add((Version)lastObject.value);
    		}
    		else if( nom.equals("versionNotes") ) {
    			state.put("versionNotes", lastObject.value);
    		}

    		else if( nom.equals("attribute") ) {
    			// Attribute values go into the metaData map keyed by the name from the attribute
    			// start tag; the save methods later wrap this map in an AttributeMap.
    			Map<String, Object> tmp = (Map<String,Object>)state.get("metaData");
    	            	
    			if( tmp == null ) {
    				tmp = new HashMap<String,Object>();
    				state.put("metaData", tmp);
    			}
    			if( !currentMultiValued ) {
    				tmp.put(currentAttribute, lastObject.value);
    			}
    			else {
    				// When currentMultiValued is set, the value's text is split at commas, so a
    				// value a,b is stored as the two-element array {a, b}.
    				tmp.put(currentAttribute, lastObject.value.toString().split(","));
    			}
    			// Clearing the name also ends the attribute context that startLink checks before
    			// adding a link to the record's link list.
    			currentAttribute = null;
    		}
    		else if( nom.equals("attributeType") ) {
    			// Type declarations are keyed by attribute name; a second declaration with the
    			// same name replaces the first.
    			Map<String, Object> tmp = (Map<String,Object>)state.get("metaDataTypes");
    	            	
    			if( tmp == null ) {
    				tmp = new HashMap<String,Object>();
    				state.put("metaDataTypes", tmp);
    			}
    			tmp.put(currentType.name, currentType);
    		}
    		else if( nom.equals("category") ) {
    			if( pelem == null ) {
    				saveCategory();
    			}
    		}
    		else if( nom.equals("media") ) {
    			if( pelem == null ) {
    				// The media state is stored as a copy because state is cleared when the next
    				// record starts; the id comes from the mediaId attribute saved as contentId.
    				Long id = (Long)state.get("contentId");
            	    
    				state.put("metaData", state.get("metaData"));
    				media.put(id, new HashMap<String,Object>(state));
    				// If the binary was extracted before this XML, the media is saved now;
    				// otherwise pull saves it once the binary arrives.
    				if( mediaFiles.containsKey(id) ) {
    					saveMedia(id);
    				}
    			}
    		}
    		else if( nom.equals("page") ) {
    			if( pelem == null ) {
    				savePage();
    			}
    		}
    		else if( nom.equals("pageContent") ) {
    			if( pelem == null ) {
    				savePageContent();
    			}
    		}
    		else if( nom.equals("optimizeConversion") ) {
    			// Each optimize element stores its text only when it has some; an empty element
    			// leaves any previous value in state.
    			if( cdata != null )
    				state.put("optimizeConversion", cdata.toString());
    		}
    		else if( nom.equals("optimizeLink") ) {
    			if( cdata != null )
    				state.put("optimizeLink", cdata.toString());
    		}
    		else if( nom.equals("optimizeOriginal") ) {
    			if( cdata != null )
    				state.put("optimizeOriginal", cdata.toString());
    		}
    		else if( nom.equals("optimizeOriginalEnd") ) {
    			if( cdata != null )
    				state.put("optimizeOriginalEnd", cdata.toString());
    		}
    		else if( nom.equals("optimizeVariants") ) {
    			if( cdata != null )
    				state.put("optimizeVariants", cdata.toString());
    		}
    	}
    	catch( RuntimeException e ) {
    		e.printStackTrace();
    		throw e;
    	}
    }
    /**
     * Builds a name-to-value map of the tag's attributes, keyed by local name, or by qualified
     * name when the local name is empty.
     */
    private Map<String, String> getAttributes(Attributes attrs) {
        HashMap<String, String> map = new HashMap<String, String>();

        for( int i=0; i<attrs.getLength(); i++ ) {
            String anom = attrs.getLocalName(i);

            anom = getName(anom, attrs.getQName(i));
            map.put(anom, attrs.getValue(i));
        }    	
        return map;
    }
    
    /**
     * Converts the record's attributeType declarations into a DataTypeMap; with no declarations
     * the map is empty rather than null.
     */
    private DataTypeMap getMetaData() {
    	Map<String, Type> types = (Map<String,Type>)state.get("metaDataTypes");
    	HashMap<String, DataType<?>> md = new HashMap<String, DataType<?>>();

    	if( types != null ) {
    		for( Map.Entry<String, Type> tmap : types.entrySet() ) {
    			Type t = tmap.getValue();
    			DataTypeFactory f = DataTypeFactory.getInstance(t.type);
    			String[] params;
    				
    			if( t.parameters == null ) {
    				params = null;
    			}
    			else {
    				// Parameters are colon-separated, so 10:20 becomes two parameters; a string of
    				// only colons such as :: splits into nothing and is then passed whole as a
    				// single parameter.
    				params = t.parameters.split(":");
    				if( params.length < 1 ) {
    					if( t.parameters.equals("") ) {
    						params = null;
    					}
    					else {
    						params = new String[1];
    						params[0] = t.parameters;
    					}
    				}
    			}
    			md.put(tmap.getKey(), f.getType(t.multiLingual, t.multiValued, t.required, params));
    		}
    	}
		return new DataTypeMap(md);
    }
    
    /**
     * Non-namespace-aware parsers report an empty local name, in which case the qualified name is
     * used.
     */
    private String getName(String nom, String qnom) {
        if( nom.length() > 0 ) {
            return nom;
        }
        return qnom;
    }
    /**
     * Parses one XML entry into this handler, which saves each record as it closes; returns true
     * on success and turns any SAX or parser configuration error into a PersistenceException, so a
     * false return never happens.
     */
    private boolean importObject(InputStream in, Application app) throws PersistenceException, IOException {
        try {
            SAXParserFactory sax = SAXParserFactory.newInstance();
            // imported archives must not pull in external entities
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = sax.newSAXParser();
            // The wrapper keeps the parser from closing the archive stream when it finishes this
            // entry.
            FSInputStream fsin = new FSInputStream(in);

            parser.parse(fsin, this);            
            return true;
        }
        catch( org.xml.sax.SAXException e ) {
            // The element being processed and the open element stack are printed to locate the
            // failure inside the entry.
            System.err.println("Encountered an error while processing: " + currentElement + "/" + stack);
            e.printStackTrace();
            throw new PersistenceException(e);
        }
        catch( javax.xml.parsers.ParserConfigurationException e ) {
            System.err.println("Encountered an error while processing: " + currentElement + "/" + stack);
            e.printStackTrace();
            throw new PersistenceException(e);
        }
    }

    /**
     * Reads every zip entry in order: XML entries are parsed and counted, media binaries are
     * copied to temporary files and matched to their media records by id; the return value is the
     * number of XML entries parsed.
     */
    public int pull(InputStream in, Application app, boolean perms) throws PersistenceException {
		permissions = perms;
		application = app.getApplicationId();
        try {
            ZipInputStream zip = new ZipInputStream(in);
            int count = 0;
            ZipEntry entry;
            int b;
            
            while( (entry = zip.getNextEntry()) != null ) {
                String nom = entry.getName();
                
                // Directory entries carry no data and are not counted.
                if( entry.isDirectory() ) { continue; }
                if( logger.isInfoEnabled() ) { logger.info("Importing: " + nom); }
                // Every entry outside media/ is treated as XML, whatever its extension.
                if( !nom.startsWith("media/") ) {
                    if( importObject(zip, app) ) {
                        count++;
                    }
                } 
                else {
                    if( nom.endsWith(".xml") ) {
                        if( importObject(zip, app) ) {
                            count++;
                        }
                    }
                    else {
                        FileOutputStream fout;
                        File f;
                        
                        // Temp files are removed once the media is saved, or at the latest
                        // when the JVM exits.
                        f = File.createTempFile("xmlimp", ".xim");
                        f.deleteOnExit();
                        fout = new FileOutputStream(f);
                        try {
                            // The binary is copied one byte at a time until the entry ends; the
                            // stream is closed even if a write fails.
                            while( (b = zip.read()) != -1 ) {
                                fout.write(b);
                            }
                        }
                        finally {
                            fout.close();
                        }
                        
                        // The media id is the file name without the media/ prefix and the last
                        // extension, so media/12345.jpg gives 12345; a name that is not numeric
                        // after this throws NumberFormatException, which is not caught here.
                        String tmp = nom.substring(6);
                        int idx = tmp.lastIndexOf(".");
                        
                        if( idx != -1 ) {
                        	tmp = tmp.substring(0, idx);
                        }
                        Long id = Long.parseLong(tmp);
                        
                        mediaFiles.put(Long.parseLong(tmp), f);
                        // If the media record was already parsed, the media is saved as soon as
                        // its binary is available.
                        if( media.containsKey(id) ) {
                        	saveMedia(id);
                        }
                    }
                }
                // Closing the entry moves the zip stream to the next entry even if the parser
                // stopped reading early.
                zip.closeEntry();
            }
            // Only an archive that contained an application element updates the application, in
            // its own transaction after all entries.
            if( applicationState != null ) {
                Transaction xaction = Transaction.getInstance();
                
                try {
                	// The application's current properties and last-modified time are passed along
                	// with the imported version fields.
                	applicationState.put("properties", app.getProperties());
                	applicationState.put("timestamp", app.getLastModified());
                    app.update(xaction, null, applicationState);
                    xaction.commit();
                } finally {
                    xaction.rollback();
                }
            }
            return count;
        }
        catch( IOException e ) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Records the given modification time in timestamp and otherwise imports exactly like the
     * three-argument pull.
     */
    public int pull(InputStream in, Application app, long mod, boolean perms) throws PersistenceException {    
        timestamp = new Long(mod);
        return pull(in, app, perms);
    }
        
    private void deleteItem() {
       
    }
    
    /**
     * Moves an existing page out of the way of a new page with the same name: an expireable page
     * is expired, any other page is renamed to a free name of the form name_old_N.
     */
    private void expire(Transaction xaction, Page p) throws PersistenceException {
        if( p.isExpireable() ) {
            p.expire(xaction, null, p.getLastModified());
        }
        else {            
            HashMap<String,Object> state = new HashMap<String,Object>();
            String nom = (p.getName() + "_old_");
            int x = 1;
            Page match;
            
            // The counter is incremented before the first lookup, so for a page named home the
            // names tried are home_old_2, then home_old_3, until one is not found.
            do {
                x++;
                match = PageFactory.getInstance().getPage(p.getApplication(), nom + x, true);
            } while( match != null );
            state.put("name", nom + x);
            p.save(xaction, null, new Memento<Page>(p), state);
        }        
    }

    
    /**
     * Creates or updates an ad from the parsed state; unchanged ads, judged by equal lastModified,
     * are skipped without touching permissions.
     */
    private void saveAd() {
        Number aid = (Number)state.get("application");
        Object metaData;
        
        if( aid.longValue() != application ) {
            return;
        }
        // Attribute values from the metaData map are passed to the factory as an AttributeMap
        // under the attributes key; with none, an empty map is passed.
        metaData = state.get("metaData");
        if( metaData == null ) {
        	metaData = new AttributeMap();
        }
        else {
            metaData = new AttributeMap((Map<String,Object>)metaData);
        }
        state.put("attributes", metaData);
        Number id = (Number)state.get("adId");
        Transaction xaction = Transaction.getInstance();
        
        try {
            Ad ad = AdFactory.getInstance().getAd(id.longValue());
            Translator<String> desc = (Translator<String>)state.get("description");
            
            // The description must be present as a Translator; the ad stores only its US English
            // text as a plain string.
            state.put("description", desc.getTranslation(Locale.US).getData());
            if( ad == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating ad: " + id); }
                ad = AdFactory.getInstance().createAd(xaction, null, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                
                // Matching lastModified means the stored ad already has this revision, so the
                // method returns before saving or applying permissions.
                if( lm.longValue() == ad.getLastModified() ) {
                    return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating ad: " + id); }
                // The stored object's current lastModified is passed as timestamp to the modify
                // call.
                state.put("timestamp", ad.getLastModified());
                ad.modify(xaction, null, state);
            }
            xaction.commit();
            // Permissions are applied only after the commit; a PersistenceException from either
            // step is printed and the import goes on with the next record.
            savePermissions(ad);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Creates or updates an ad group; its declared attribute types are built into a DataTypeMap
     * under attributeTypes, before the application check.
     */
    private void saveAdGroup() {
        Number aid = (Number)state.get("application");
    	Map<String, Type> types = (Map<String,Type>)state.get("metaDataTypes");
    	HashMap<String, DataType<?>> md = new HashMap<String, DataType<?>>();

    	if( types != null ) {
    		for( Map.Entry<String, Type> tmap : types.entrySet() ) {
    			Type t = tmap.getValue();
    			DataTypeFactory f = DataTypeFactory.getInstance(t.type);
    			String[] params;
    				
    			if( t.parameters == null ) {
    				params = null;
    			}
    			else {
    				params = t.parameters.split(":");
    				if( params.length < 1 ) {
    					if( t.parameters.equals("") ) {
    						params = null;
    					}
    					else {
    						params = new String[1];
    						params[0] = t.parameters;
    					}
    				}
    			}
    			md.put(tmap.getKey(), f.getType(t.multiLingual, t.multiValued, t.required, params));
    		}
    	}
    	state.put("attributeTypes", new DataTypeMap(md));

        if( aid.longValue() != application ) {
            return;
        }
        Number id = (Number)state.get("adGroupId");
        Transaction xaction = Transaction.getInstance();
        
        try {
        	// A group is created when its id is unknown, and otherwise modified only when its
        	// lastModified differs from the stored one.
        	AdGroup type = AdFactory.getInstance().getAdGroup(id.longValue());
            if( type == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating ad type: " + id); }
                type = AdFactory.getInstance().createAdGroup(xaction, null, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                if( lm.longValue() == type.getLastModified() ) {
                    return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating ad type: " + id); }
                state.put("timestamp", type.getLastModified());
                type.modify(xaction, null, state);
            }
            xaction.commit();
            savePermissions(type);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Creates or updates an action from the state built by startAction and the title, description
     * and documentation elements.
     */
    private void saveAction() {
        Number aid = (Number)state.get("application");

        if( aid.longValue() != application ) {
            return;
        }
        // actionClass is absent when Class.forName failed in startAction, and the action is then
        // skipped.
        if( state.get("actionClass") == null ) {
            return;
        }
        Number id = (Number)state.get("actionId");
        Transaction xaction = Transaction.getInstance();
        
        try {
            ActionController action = ActionFactory.getInstance().getAction(Long.valueOf(id.longValue()));
            String nom = (String)state.get("name");
            Translator<String> trans = (Translator<String>)state.get("shortTitle");
            
            // Missing titles, description and documentation default to a US English Translator
            // holding the action's name.
            if( trans == null ) {
                state.put("shortTitle", new Translator<String>(Locale.US, nom));
            }
            trans = (Translator<String>)state.get("longTitle");
            if( trans == null ) {
                state.put("longTitle", new Translator<String>(Locale.US, nom));
            }
            trans = (Translator<String>)state.get("description");
            if( trans == null ) {
                state.put("description", new Translator<String>(Locale.US, nom));
            }
            trans = (Translator<String>)state.get("documentation");
            if( trans == null ) {
                state.put("documentation", new Translator<String>(Locale.US, nom));
            }
            if( action == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating action: " + id + "/" + nom); }
                action = ActionFactory.getInstance().create(xaction, state);
            }
            else {
                if( logger.isInfoEnabled() ) { logger.info("Modifying action: " + id + "/" + nom); }
                state.put("timestamp", action.getLastModified());
                // Unlike the other saves, an existing action is always modified, since no
                // lastModified comparison is made.
                action.modify(xaction, action.getLastModified(), state, false);
            }
            xaction.commit();
            savePermissions(action);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Creates or updates a campaign; createdBy or lastModifiedBy is resolved to a Principal
     * through the application's authentication, or null when absent.
     */
    private void saveCampaign() {
        Number aid = (Number)state.get("application");
        Object metaData;
        
        if( aid.longValue() != application ) {
        	return;
        }
        metaData = state.get("metaData");
        if( metaData == null ) {
            metaData = new AttributeMap();
        }
        else {
            metaData = new AttributeMap((Map<String,Object>)metaData);
        }
        state.put("attributes", metaData);
        
        Number id = (Number)state.get("campaignId");
        Transaction xaction = Transaction.getInstance();
        try {
        	Campaign campaign = CampaignFactory.getInstance().getCampaign(id.longValue());
            
            if( campaign == null ) {
                String uid = (String)state.get("createdBy");
                Principal auth;
                
                if( uid == null ) {
                	auth = null;
                }
                else {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                if( logger.isInfoEnabled() ) { logger.info("Creating campaign: " + id); }
                campaign = CampaignFactory.getInstance().create(xaction, auth, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                
                if( lm.longValue() == campaign.getLastModified() ) {
                	return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating campaign: " + id); }
                String uid = (String)state.get("lastModifiedBy");
                Principal auth;
                
                if( uid == null ) {
                	auth = null;
                }
                else {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                state.put("timestamp", campaign.getLastModified());
                campaign.modify(xaction, auth, state);
            }
            xaction.commit();
            savePermissions(campaign);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }
    }
    
    /**
     * Same create-or-update pattern as saveCampaign for campaign groups, with attributes built
     * from the declared attribute types.
     */
    private void saveCampaignGroup() {
        Number aid = (Number)state.get("application");

        if( aid.longValue() != application ) {
        	return;
        }
        state.put("attributes", getMetaData());

        Number id = (Number)state.get("campaignGroupId");
        Transaction xaction = Transaction.getInstance();
        
        try {
        	CampaignGroup group = CampaignFactory.getInstance().getGroup(id.longValue());
            
            if( group == null ) {
                String uid = (String)state.get("createdBy");
                Principal auth;
                
                if( logger.isInfoEnabled() ) { logger.info("Creating campaign group: " + id); }
                if( uid == null ) {
                	auth = null;
                }
                else {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                group = CampaignFactory.getInstance().createGroup(xaction, auth, state);
            }
            else {
                String uid = (String)state.get("lastModifiedBy");
                Number lm = (Number)state.get("lastModified");
                
                if( lm.longValue() == group.getLastModified() ) {
                	return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating campaign group: " + id); }
                Principal auth;
                
                if( uid == null ) {
                	auth = null;
                }
                else {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                state.put("timestamp", group.getLastModified());
                group.modify(xaction, auth, state);
            }
            xaction.commit();
            savePermissions(group);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Creates or updates a content category; declared attribute types become its attributes, and
     * an update goes through save with a Memento of the stored category.
     */
    private void saveCategory() {
        Number aid = (Number)state.get("application");

        if( aid.longValue() != application ) {
        	return;
        }
        state.put("attributes", getMetaData());
        Number id = (Number)state.get("categoryId");
        Transaction xaction = Transaction.getInstance();
        
        try {
        	ContentType ct = ContentFactory.getInstance().getCategory(id.longValue());
            String nom = (String)state.get("name");
            
            state.put("name", nom);
            if( ct == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating category: " + id); }
                ct = ContentFactory.getInstance().createContentType(xaction, null, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                
                if( lm.longValue() == ct.getLastModified() ) {
                	return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating category: " + id); }
                state.put("timestamp", ct.getLastModified());
                ct.save(xaction, null, new Memento<ContentType>(ct), state);
            }
            xaction.commit();
            savePermissions(ct);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Creates content, or writes a new version when the imported versionId differs from the stored
     * one; the same versionId means nothing is saved, though permissions are still applied.
     */
    private void saveContent() {
        Number aid = (Number)state.get("application");
        
        if( aid.longValue() != application ) {
        	return;
        }
        // A missing or null versionNotes entry is replaced by an empty string.
        if( !state.containsKey("versionNotes") || (state.get("versionNotes") == null) ) {
            state.put("versionNotes", "");
        }
        Object metaData = state.get("metaData");
        
        if( metaData == null ) {
        	metaData = new AttributeMap();
        }
        else {
        	metaData = new AttributeMap((Map<String,Object>)metaData);
        }
        state.put("metaData", metaData);
        Transaction xaction = Transaction.getInstance();
        
        try {
            // createdBy here holds the lastModifiedBy attribute of the content element; the
            // principal is used only when saving a new version, while creation passes null.
            String pid = (String)state.get("createdBy");
            Principal auth;
            
            if( pid != null ) {
            	auth = SecurityFactory.getInstance().getPrincipalBySystemId(pid);
            }
            else {
            	auth = null;
            }
            Number id = (Number)state.get("contentId");
            Content content = ContentFactory.getInstance().getContent(id.longValue());
            
            if( content == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating content: " + id); }
                content = ContentFactory.getInstance().createContent(xaction, null, state);
            }
            else {
                Number vid = (Number)state.get("versionId");
                
                if( vid.longValue() != content.getVersionId() ) {
                    if( logger.isInfoEnabled() ) { logger.info("Modifying content: " + id); }
                    Memento<Content> memento = new Memento<Content>(content);
                    
                    content.save(xaction, auth, memento, state);
                }
            }
            xaction.commit();
            savePermissions(content);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }

    /**
     * Replaces all labels stored for the given id with the imported ones in one transaction; a
     * failure is printed and that transaction is rolled back.
     */
    private void saveLabels(long pid, Collection<Map<String,Object>> labels) {
        Transaction xaction = Transaction.getInstance();
        FormFactory factory = FormFactory.getInstance();
        
        try {
            // Existing labels are removed first, so a label missing from the import is deleted.
            factory.removeLabels(xaction, pid);
            for( Map<String,Object> label : labels ) {
                factory.createLabel(xaction, label);
            }
            xaction.commit();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }
    }
    
    /**
     * Creates or updates a layout; declared attribute types are converted as in getMetaData and
     * passed under attributes.
     */
    private void saveLayout() {
        Number aid = (Number)state.get("application");
    	Map<String, Type> types = (Map<String,Type>)state.get("metaDataTypes");

        if( aid.longValue() != application ) {
        	return;
        }
        HashMap<String, DataType<?>> md = new HashMap<String, DataType<?>>();

    	if( types != null ) {
    		for( Map.Entry<String, Type> tmap : types.entrySet() ) {
    			Type t = tmap.getValue();
    			DataTypeFactory f = DataTypeFactory.getInstance(t.type);
    			String[] params;
    				
    			if( t.parameters == null ) {
    				params = null;
    			}
    			else {
    				params = t.parameters.split(":");
    				if( params.length < 1 ) {
    					if( t.parameters.equals("") ) {
    						params = null;
    					}
    					else {
    						params = new String[1];
    						params[0] = t.parameters;
    					}
    				}
    			}
    			md.put(tmap.getKey(), f.getType(t.multiLingual, t.multiValued, t.required, params));
    		}
    	}
    	state.put("attributes", new DataTypeMap(md));

        Number id = (Number)state.get("layoutId");
        Transaction xaction = Transaction.getInstance();
        
        try {
            Layout pt = LayoutFactory.getInstance().getLayout(id.longValue());
            if( pt == null ) {
                Principal auth = null;
                
                if( logger.isInfoEnabled() ) { logger.info("Creating layout: " + id); }
                String uid = (String)state.get("createdBy");
                if( uid != null ) {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                pt = LayoutFactory.getInstance().create(xaction, auth, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                Principal auth = null;
                if( lm.longValue() == pt.getLastModified() ) {
                	return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating layout: " + id); }
                String uid = (String)state.get("lastModifiedBy");
                if( uid != null ) {
                	auth =  Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                state.put("timestamp", pt.getLastModified());
                // An update passes the stored lastModified as timestamp and the principal from
                // lastModifiedBy, when given.
                pt.update(xaction, auth, state);
            }
            xaction.commit();
            savePermissions(pt);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        catch( RuntimeException e ) {
            e.printStackTrace();
            throw e;
        }
        finally {
            xaction.rollback();
        }       
    }

    /**
     * Saves a page record with its labels, content elements and menu links; labels are written
     * first in their own transaction, so they persist even if the page save fails.
     */
    private void savePage() {
        Collection<Map<String,Object>> labels = (Collection<Map<String,Object>>)state.get("labels");
        Number aid = (Number)state.get("application");
        
        if( aid.longValue() != application ) {
        	System.out.println("Application mismatch.");
        	return;
        }
        Number id = (Number)state.get("contentId");
        if( labels != null ) {
            saveLabels(id.longValue(), labels);
        }
        Object metaData = state.get("metaData");
        
        if( metaData == null ) {
        	metaData = new AttributeMap();
        }
        else {
        	metaData = new AttributeMap((Map<String,Object>)metaData);
        }
        state.put("metaData", metaData);
        if( !state.containsKey("versionNotes") || (state.get("versionNotes") == null) ) {
            state.put("versionNotes", "");
        }
        Transaction xaction = Transaction.getInstance();
        
        try {
            Collection<Map<String,Object>> links = (Collection<Map<String,Object>>)state.get("links");
            Page p = PageFactory.getInstance().getPage(id.longValue());
            Number mid = (Number)state.get("menu");
            ArrayList<Content> elements = new ArrayList<Content>();
            
            // Content elements are resolved from their version ids in document order and passed to
            // the factory as Content objects under contentElements.
            if( contentElements != null ) {
	            for( long elementId : contentElements ) {
	                elements.add(ContentFactory.getInstance().getContentByVersionId(elementId));
	            }
            }
            state.put("contentElements", elements);
            // Reset so the next page starts with no elements.
            contentElements = null;
            if( p == null ) {
                String nom = (String)state.get("name");
                
                if( logger.isInfoEnabled() ) { logger.info("Creating page: " + id); }
                // Before creating a page with a new id, an active page with the same name in this
                // application is expired or renamed so the names do not clash.
                p = PageFactory.getInstance().getPage(ApplicationFactory.getInstance().getApplication(application), nom, true);
                if( p != null && p.isActive() ) {
                    expire(xaction, p);
                }
                p = PageFactory.getInstance().create(xaction, null, state);
            }
            else {
                Number vid = (Number)state.get("versionId");
                boolean known = false;
                
                // A new version is written only when the imported versionId is neither the current
                // version nor any version in the page's history.
                if( vid.longValue() != p.getVersionId() ) {
                	for( Page v : p.getVersions() ) {
                		if( v.getVersionId() == vid.longValue() ) {
                			known = true;
                		}
                	}
                	if( !known ) {
                    	if( logger.isInfoEnabled() ) { logger.info("Updating page: " + id); }
                        state.put("timestamp", p.getLastModified());
                        p.save(xaction, null, new Memento<Page>(p), state);
                        
                        PageVersion pv = PageFactory.getInstance().getPageVersion(p);

                        if( logger.isInfoEnabled() ) { logger.info("Forcing page version invalidation: " + pv.getVersionId()); }
                        // The stored version is invalidated right after the save so that the new
                        // content is used.
                        pv.forceInvalidate();
                    }
                }
            }
            if( mid == null ) {
                mid = (Number)state.get("menu");
            }
            // A menu element in the page record names its menu; an unknown menu is created with
            // the placeholder name A menu followed by the id.
            if( mid != null ) {
                HashMap<String,Object> mdata = new HashMap<String,Object>();
                Menu menu = MenuFactory.getInstance().getMenu(mid.longValue());
            
                mdata.put("menuId", mid);
                if( menu == null ) {
                    mdata.put("name", "A menu " + mid);
                    menu = MenuFactory.getInstance().createMenu(xaction, mdata);
                }
                if( links != null ) {
                    // Links are numbered in document order starting at 1, so three links get item
                    // numbers 1, 2 and 3; links without a page id are marked available, links with
                    // one get page and navigable.
                    int i = 1;
                
                    for( Map<String,Object> link : links ) {
                        Number pid = (Number)link.get("pageId");

                        link.put("itemNumber", i++);
                        if( pid == null ) 
                        	link.put("available", true);
                        else {
                            link.put("page", pid);
                            link.put("navigable", link.get("navigable"));
                        }
                    }
                    menu.setLinks(xaction, links);
                }
                // The page is attached to the menu only when it has no menu yet; an existing
                // assignment is left as it is.
                if( p.getMenu() == null ) {
                    if( logger.isInfoEnabled() ) { logger.info("Updating page's menu: " + id); }
                    p.updateMenu(xaction, mid.longValue());
                }
            }
            xaction.commit();
            savePermissions(p);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Replaces the content at one position of a page version; the page must already exist, which
     * holds when its page record saved earlier in this import.
     */
    private void savePageContent() {
        Transaction xaction = Transaction.getInstance();
        try {
            Number   position	= (Number)state.get("position");
            Number   versionId	= (Number)state.get("versionId");
            
            Page     page = PageFactory.getInstance().getPageByVersionId(versionId.longValue());
            if( page == null ) {
            	logger.info("Page version: " + versionId + " failed to save earlier in this replication!!!!! Skipping pageContent.");
            	return;
            }
            PageContent pageContent = PageFactory.getInstance().getPageContentByPosition(page, position.intValue());
            if( pageContent == null ) {
            	logger.info("Creating page content: "+versionId+" "+position);
            }
            else {
            	logger.info("Updating page content: "+versionId+" "+position);
            	// An existing entry at the same position is removed before the new one is created,
            	// in the same transaction.
            	PageFactory.getInstance().removePageContent(xaction, pageContent);
            }
            PageFactory.getInstance().createPageContent(xaction, state);
            xaction.commit();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Saves one media item once both its metadata snapshot and its extracted file exist; the
     * temporary file is deleted afterwards in every case.
     */
    private void saveMedia(long id) {
        Transaction xaction = Transaction.getInstance();
        Map<String, Object> mstate = media.get(id);
        Number aid = (Number)mstate.get("application");

        if( aid.longValue() != application ) {
        	// Media of another application is not imported, but its temporary file is still
        	// removed.
        	mediaFiles.remove(id).delete();
        	return;
        }
        // The extracted file is handed to the factory as the content value.
        mstate.put("content", mediaFiles.get(id));
        if( !mstate.containsKey("versionNotes") || (mstate.get("versionNotes") == null) ) {
            mstate.put("versionNotes", "");
        }
        try {
            String pid = (String)mstate.get("createdBy");
            Principal auth;
            
            if( pid != null ) {
            	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(pid);
            }
            else {
            	auth = null;
            }
            Media media = MediaFactory.getInstance().getMedia(id);
            
            if( media == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating media: " + id); }
                media = MediaFactory.getInstance().create(xaction, auth, mstate);
            }
            else {
                Long vid = (Long)mstate.get("versionId");
                
                // As with content, an existing media item gets a new version only when the
                // imported versionId differs from the stored one.
                if( vid.longValue() != media.getVersionId() ) {
                    if( logger.isInfoEnabled() ) { logger.info("Modifying media: " + id); }
                    Memento<Media> memento = new Memento<Media>(media);
                    
                    media.save(xaction, auth, memento, mstate);
                }
            }
            xaction.commit();
            savePermissions(media);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
            // The file is deleted whether or not the save succeeded, and the id is removed from
            // mediaFiles.
            mediaFiles.remove(id).delete();
        }       
    }
    
    /**
     * Creates or updates a media group; here the converted attribute types are stored under
     * metaData, not under attributes.
     */
    private void saveMediaGroup() {
        Number aid = (Number)state.get("application");
    	Map<String, Type> types = (Map<String,Type>)state.get("metaDataTypes");

        if( aid.longValue() != application ) {
        	return;
        }
        HashMap<String, DataType<?>> md = new HashMap<String, DataType<?>>();

    	if( types != null ) {
    		for( Map.Entry<String, Type> tmap : types.entrySet() ) {
    			Type t = tmap.getValue();
    			DataTypeFactory f = DataTypeFactory.getInstance(t.type);
    			String[] params;
    				
    			if( t.parameters == null ) {
    				params = null;
    			}
    			else {
    				params = t.parameters.split(":");
    				if( params.length < 1 ) {
    					if( t.parameters.equals("") ) {
    						params = null;
    					}
    					else {
    						params = new String[1];
    						params[0] = t.parameters;
    					}
    				}
    			}
    			md.put(tmap.getKey(), f.getType(t.multiLingual, t.multiValued, t.required, params));
    		}
    	}
    	state.put("metaData", new DataTypeMap(md));

        Number id = (Number)state.get("mediaGroupId");        
        Transaction xaction = Transaction.getInstance();
        
        try {
            MediaGroup group = MediaFactory.getInstance().getMediaGroup(id.longValue());
            
            if( group == null ) {
                Principal auth = null;
                
                if( logger.isInfoEnabled() ) { logger.info("Creating media group: " + id); }
                String uid = (String)state.get("createdBy");
                if( uid != null ) {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                group = MediaFactory.getInstance().createMediaGroup(xaction, auth, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                Principal auth = null;
                if( lm.longValue() == group.getLastModified() ) {
                	return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Updating media group: " + id); }
                String uid = (String)state.get("lastModifiedBy");
                if( uid != null ) {
                	auth = Simplicis.getInstance().getApplication().getAuthentication().getPrincipalBySystemId(uid);
                }
                state.put("timestamp", group.getLastModified());
                group.modify(xaction, auth, state);
            }
            xaction.commit();
            savePermissions(group);
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }
    }
    
    /**
     * Applies the ACL from the latest permissions element to the resource; within one entry with
     * no permissions element the ACL is empty, because startDocument clears it.
     */
    private void savePermissions(Resource rsc) throws PersistenceException {
    	if( permissions ) {
    		AccessControlFactory f = Simplicis.getInstance().getApplication().getAccessControl();
    		
        	f.setRoles(rsc, currentPermissions.acl);
    	}
    }

    /**
     * Creates a script, or adds a version when the imported version id is unknown and the import
     * is newer; conflicts are logged, not saved.
     */
    private void saveScript() {
        Number       aid    = (Number)state.get("application");
        Number       id     = (Number)state.get("contentId");
        
        // A script of an older export (sxv 1) carries no content id and is skipped, as its
        // references are.
        if( id == null || aid.longValue() != application ) {
        	return;
        }
        if( !state.containsKey("versionNotes") || (state.get("versionNotes") == null) ) {
            state.put("versionNotes", "");
        }
        try {
        	Script script = ScriptFactory.getInstance().getScript(id.longValue());
        	String nom = (String)state.get("name");
        	
        	// The lookup key is derived from the name by the script factory.
        	state.put("keyName", ScriptFactory.getInstance().getKeyName(nom));
        	
        	if( script == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating script: " + id); }
                Transaction xaction = Transaction.getInstance();
                
                try {
                    script = ScriptFactory.getInstance().create(xaction, null, state);
                    xaction.commit();
                }
                finally {
                    xaction.rollback();
                }
            }
            else {
            	Number  vid      = (Number)state.get("versionId");
                Number  lm       = (Number)state.get("created");
                Script  version  = ScriptFactory.getInstance().getScriptByVersionId(vid.longValue());

                // An unknown version that was created after the stored script is saved as a new
                // version; an unknown version that is not newer is a conflict; a known version is
                // left alone.
                if( version == null && lm.longValue() > script.getCreated() ) {
                    String by = (String)state.get("createdBy");
                    Principal auth;
                    
                    if( by != null ) {
                    	auth = SecurityFactory.getInstance().getPrincipalBySystemId(by);
                    }
                    else {
                    	auth = null;
                    }
                    if( logger.isInfoEnabled() ) { logger.info("Modifying script: " + id); }
                    state.put("timestamp", script.getLastModified());
                    Transaction xaction = Transaction.getInstance();
                    
                    try {
                        script.save(xaction, auth, new Memento<Script>(script), state);
                        xaction.commit();
                    }
                    finally {
                        xaction.rollback();
                    }
                }
                else if( version == null ) {
                    logger.warn("Conflict detected while importing script: " + script.getContentId() + " (" + script.getDisplayName() + ")");
                }
            }
            // Permissions are applied even when the script itself was unchanged.
            savePermissions(script);
        }
        catch( PersistenceException e ) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Same versioning rules as saveScript for stylesheets; the lookup key is the lower-cased name.
     */
    private void saveStylesheet() {
        Number       aid    = (Number)state.get("application");
        Number       id     = (Number)state.get("contentId");
        
        if( aid.longValue() != application ) {
        	return;
        }
        if( !state.containsKey("versionNotes") || (state.get("versionNotes") == null) ) {
            state.put("versionNotes", "");
        }
        try {
        	Stylesheet style = StylesheetFactory.getInstance().getStylesheet(id.longValue());
        	String nom = (String)state.get("name");
        	
        	state.put("keyName", nom.toLowerCase());
        	
        	if( style == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating stylesheet: " + id); }
                Transaction xaction = Transaction.getInstance();
                
                try {
                    style = StylesheetFactory.getInstance().create(xaction, null, state);
                    xaction.commit();
                }
                finally {
                    xaction.rollback();
                }
            }
            else {
            	Number         vid      = (Number)state.get("versionId");
                Number         lm       = (Number)state.get("created");
                Stylesheet     version  = StylesheetFactory.getInstance().getStylesheetByVersionId(vid.longValue());

                if( version == null && lm.longValue() > style.getCreated() ) {
                    String by = (String)state.get("createdBy");
                    Principal auth;
                    
                    if( by != null ) {
                    	auth = SecurityFactory.getInstance().getPrincipalBySystemId(by);
                    }
                    else {
                    	auth = null;
                    }
                    
                    if( logger.isInfoEnabled() ) { logger.info("Modifying stylesheet: " + id); }
                    state.put("timestamp", style.getLastModified());
                    Transaction xaction = Transaction.getInstance();
                    
                    try {
                        style.save(xaction, auth, new Memento<Stylesheet>(style), state);
                        xaction.commit();
                    }
                    finally {
                        xaction.rollback();
                    }
                }
                else if( version == null ) {
                    logger.warn("Conflict detected while importing stylesheet: " + style.getContentId() + " (" + style.getDisplayName() + ")");
                }
            }
            savePermissions(style);
        }
        catch( PersistenceException e ) {
        	e.printStackTrace();
        }
    }

    /**
     * Creates or updates a theme; language defaults to en and no permissions are applied.
     */
    private void saveTheme() {
        Number aid = (Number)state.get("application");
        Number id  = (Number)state.get("themeId");
        
        if( aid.longValue() != application ) {
        	return;
        }
        Transaction xaction = Transaction.getInstance();
        
        try {
            Theme theme = ThemeFactory.getInstance().getTheme(id.longValue());
            Principal auth  = null;
            
            if( state.get("language") == null ) {
            	state.put("language", new Locale("en"));
            }
            String uid = (String)state.get("lastModifiedBy");
            if( uid != null ) {
            	auth = SecurityFactory.getInstance().getPrincipalBySystemId(uid);
            }
            if( theme == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating theme: " + id); }
                theme = ThemeFactory.getInstance().create(xaction, auth, state);
            }
            else {
                Number lm = (Number)state.get("lastModified");
                
                if( lm.longValue() == theme.getLastModified() ) {
                	return;
                }
                if( logger.isInfoEnabled() ) { logger.info("Modifying theme: " + id); }
                state.put("timestamp", theme.getLastModified());
                theme.update(xaction, auth, state);
            }
            xaction.commit();
        }
        catch( PersistenceException e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Same versioning rules as saveScript for templates, in one transaction committed in both
     * branches; every exception, runtime errors included, is printed and swallowed.
     */
    private void saveTemplate() {
        Number aid = (Number)state.get("application");
        Number id = (Number)state.get("contentId");
        
        if( aid.longValue() != application ) {
        	return;
        }
        Transaction xaction = Transaction.getInstance();
        
        try {
            Template tpl = TemplateFactory.getInstance().getTemplate(id.longValue());
            
            if( tpl == null ) {
                if( logger.isInfoEnabled() ) { logger.info("Creating template: " + id); }
                tpl = TemplateFactory.getInstance().create(xaction, null, state);
            }
            else {
                Number   vid      = (Number)state.get("versionId");
                Number   lm       = (Number)state.get("created");
                Template version  = TemplateFactory.getInstance().getTemplateByVersionId(vid.longValue());
                
                if( version == null && lm.longValue() > tpl.getCreated() ) {
                    if( logger.isInfoEnabled() ) { logger.info("Modifying template: " + id); }
                    state.put("timestamp", tpl.getLastModified());
                    String uid = (String)state.get("lastModifiedBy");
                    Principal   agent = null;

                    if( uid != null ) {
                    	agent = SecurityFactory.getInstance().getPrincipalBySystemId(uid);
                    }
                    tpl.save(xaction, agent, new Memento<Template>(tpl), state);
                }
                else if( version == null ) {
                    logger.warn("Conflict discovered in importing template " + tpl.getContentId() + " (" + tpl.getDisplayName() + ")");
                }
            }
            xaction.commit();
            savePermissions(tpl);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            xaction.rollback();
        }       
    }
    
    /**
     * Each XML entry is a separate document, so an ACL never carries over from one entry to the
     * next.
     */
    public void startDocument() {
        currentPermissions.acl.clear();
       
    }
    
    /**
     * An action tag without lastModified is only a reference and yields its id as lastObject; with
     * it, the tag starts a new action record in state.
     */
    private void startAction(Map<String,String> a) {
        String str = a.get("lastModified");
        
        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "number";
            lastObject.value = Long.valueOf(a.get("actionId"));
        }
        else {
        	ArrayList<ActionController.Method> methods = new ArrayList<ActionController.Method>();
            
            state.clear();
            state.put("lastModified", Long.parseLong(str));
            state.put("actionId", Long.parseLong(a.get("actionId")));
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
            state.put("redirectUrl", a.get("redirectUrl"));
            str = a.get("redirectPage");
            if( str == null ) {
            	state.put("redirectPage", null);
            }
            else {
                state.put("redirectPage", new Long(str));
            }
            str = a.get("active");
            // Boolean attributes are true only for the text true in any letter case; missing or
            // other text means false.
            state.put("active", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("post");
            // The allowed methods are built from the post and get flags, so both set gives [POST,
            // GET] and neither gives an empty list.
            if( str != null && str.equalsIgnoreCase("true") ) {
            	methods.add(ActionController.Method.POST);
            }
            str = a.get("get");
            if( str != null && str.equalsIgnoreCase("true") ) {
            	methods.add(ActionController.Method.GET);
            }
            state.put("methods", methods);
            str = a.get("encrypted");
            state.put("encrypted", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            // ssl always mirrors encrypted.
            state.put("ssl", state.get("encrypted"));
            str = a.get("actionClass");
            // If the class cannot be loaded, actionClass stays absent and saveAction skips the
            // record.
            try {
                state.put("actionClass", Class.forName(str));
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
            str = a.get("errorRedirect");
            if( str == null ) {
            	state.put("errorRedirect", null);
            }
            else {
                state.put("errorRedirect", new Long(str));
            }
        }
    }

    /**
     * Adds one group-to-role pair to the current ACL; an acl without groupId maps the null group,
     * and an unknown group or role is logged and skipped.
     */
    private void startAcl(Map<String,String> a) throws SAXException {
    	try {
	    	String gid = a.get("groupId");
	    	
	    	Group g;
	    	if( gid != null ) {
	    		g = SecurityFactory.getInstance().getGroupBySystemId(gid);	    		
		    	if( g == null ) {
		    		logger.warn("Unknown group in import: " + a.get("groupId"));
		    	}
	    	}
	    	else {
	    		g = null;
	    	}
	    	Role role = Simplicis.getInstance().getApplication().getAccessControl().getRole(a.get("roleId"));
	    	if( role == null ) {
	            logger.warn("Unknown role in import: " + a.get("roleId"));    		
	    	}
	    	// The pair is added when the role exists and the group either was found or was never
	    	// named.
	    	if( (g != null || gid == null) && role != null ) {
	    		currentPermissions.acl.put(g, role);
	    	}
    	}
    	catch( PersistenceException e ) {
    		e.printStackTrace();
    		// A persistence failure while looking up the group or role aborts the parse.
    		throw new SAXException("A persistence exception occurred importing an ACL line.");
    	}
    }

    /**
     * An ad tag without lastModified is a reference giving its id; otherwise a full ad record
     * starts, with defaults for each optional field.
     */
    private void startAd(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "number";
            lastObject.value = Long.valueOf(a.get("adId"));
        }
        else {
            state.clear();
            state.put("lastModified", Long.parseLong(str));
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            state.put("created", Long.valueOf(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
            state.put("adId", Long.parseLong(a.get("adId")));
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
            str = a.get("active");
            state.put("active", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            state.put("adGroup", Long.parseLong(a.get("adGroup")));
            str = a.get("mediaAsset");
            if( str != null ) {
                state.put("mediaAsset", Long.parseLong(str));
            }
            str = a.get("startDate");
            if( str == null ) {
            	state.put("startDate", null);
            }
            else {
            	state.put("startDate", Long.parseLong(str));
            }
            str = a.get("endDate");
            if( str == null ) {
            	state.put("endDate", null);
            }
            else {
            	state.put("endDate", Long.parseLong(str));
            }
            // Defaults: cost 0, cost model CPC, style BANNER, type AD, format IMAGE and weight 5;
            // a given value must parse or name an enum constant exactly, or an exception aborts
            // the parse.
            str = a.get("cost");
            if( str == null ) {
                state.put("cost", 0);
            }
            else {
                state.put("cost", Double.parseDouble(str));
            }
            str = a.get("costModel");
            if( str == null ) {
                state.put("costModel", Ad.CostModel.CPC);
            }
            else {
                state.put("costModel", Ad.CostModel.valueOf(str));
            }
            str = a.get("style");
            if( str == null ) {
                state.put("style", Ad.Style.BANNER);
            }
            else {
                state.put("style", Ad.Style.valueOf(str));
            }
            str = a.get("type");
            if( str == null ) {
                state.put("type", Ad.Type.AD);
            }
            else {
                state.put("type", Ad.Type.valueOf(str));
            }
            str = a.get("shared");
            state.put("shared", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("currency");
            state.put("currency", str);
            str = a.get("format");
            if( str == null ) {
                state.put("format", Ad.Format.IMAGE);
            }
            else {
                state.put("format", Ad.Format.valueOf(str));
            }
            str = a.get("keyName");
            state.put("keyName", str);
            str = a.get("tags");
            state.put("tags", str);
            str = a.get("weight");
            if( str == null ) {
            	state.put("weight", 5);
            }
            else {
            	state.put("weight", Integer.parseInt(str));
            }
            str = a.get("trackingWebTrends");
            state.put("trackingWebTrends", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("targetPage");
            if( str != null ) {
            	state.put("targetPage", new Long(str));
            }
        }
    }

    /**
     * Ad group reference or full record; storage stays null when absent.
     */
    private void startAdGroup(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");

        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "ad group";
            lastObject.value = Long.valueOf(a.get("adGroupId"));
        }
        else {
            state.clear();
            state.put("lastModified", Long.parseLong(str));
            state.put("adGroupId", Long.parseLong(a.get("adGroupId")));
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            state.put("created", Long.valueOf(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
            str = a.get("storage");
            if( str == null ) {
                state.put("storage", null);
            }
            else {
                state.put("storage", Long.parseLong(str));
            }
        }
    }
    
    /**
     * The archive must belong to the target application; a different applicationId aborts the
     * parse, which pull reports as a PersistenceException.
     */
    private void startApplication(Map<String,String> a) throws SAXException {
        long aid = Long.parseLong(a.get("applicationId"));

        if( aid != application ) {
        	throw new SAXException("Invalid application ID: " + aid);
        }
        applicationState = new HashMap<String,Object>();
        
        applicationState.put("majorVersion", a.get("majorVersion"));
        applicationState.put("minorVersion", a.get("minorVersion"));
        applicationState.put("subminorVersion", a.get("subminorVersion"));
        applicationState.put("buildVersion", a.get("buildVersion"));
        // console must be present and numeric, or Long.parseLong throws.
        applicationState.put("console", Long.parseLong(a.get("console")));
    }

    /**
     * A campaign tag without lastModified sets nothing, neither state nor lastObject.
     */
    private void startCampaign(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str != null ) {
            state.clear();
            state.put("campaignId", Long.valueOf(a.get("campaignId")));
            state.put("lastModified", Long.valueOf(str));
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            state.put("created", Long.valueOf(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
            state.put("application", Long.valueOf(a.get("application")));
            state.put("name", a.get("name"));
            str = a.get("active");
            state.put("active", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            state.put("campaignCode", a.get("code"));
            state.put("campaignGroup", Long.valueOf(a.get("group")));
            // medium must name a Campaign.Medium constant exactly.
            state.put("medium", Campaign.Medium.valueOf(a.get("medium")));
            str = a.get("landingPage");
            if( str == null )
            	state.put("landingPage", null);
            else
            	state.put("landingPage", Long.valueOf(str));
            str = a.get("targetUrl");
            if( str == null )
            	state.put("targetUrl", null);
            else
            	state.put("targetUrl", str);
            str = a.get("conversionPage");
            if( str == null )
            	state.put("conversionPage", null);
            else
            	state.put("conversionPage", Long.valueOf(str));
            str = a.get("shared");
            state.put("shared", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("optimizeOriginal");
            state.put("optimizeOriginal", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
        }
    }
    
    /**
     * Starts a campaign group record; without lastModified the tag is ignored.
     */
    private void startCampaignGroup(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str != null ) {
            state.clear();
            state.put("campaignGroupId", Long.valueOf(a.get("campaignGroupId")));
            state.put("lastModified", Long.valueOf(str));
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            str = a.get("active");
            state.put("active", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            state.put("application", Long.valueOf(a.get("application")));
            state.put("created", Long.valueOf(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
            state.put("name", a.get("name"));
            state.put("baseUrl", a.get("baseUrl"));
            state.put("sessionAttributes", a.get("sessionAttributes"));
            state.put("urlAttributes", a.get("urlAttributes"));
        }
    }
    
    /**
     * Category reference yielding its id, or a full category record.
     */
    private void startCategory(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "number";
            lastObject.value = Long.valueOf(a.get("categoryId"));
        }
        else {
            state.clear();
            state.put("lastModified", Long.parseLong(str));
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            state.put("created", Long.parseLong(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
            state.put("categoryId", Long.parseLong(a.get("categoryId")));
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
            str = a.get("dynamic");
            state.put("dynamic", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("active");
            state.put("active", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("shared");
            state.put("shared", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
        }
    }
    
    /**
     * The content's lastModified and lastModifiedBy attributes become its created and createdBy
     * values; approvedBy is read only when approved is present.
     */
    private void startContent(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str != null ) {
            state.clear();
            state.put("created", Long.valueOf(str));
            state.put("createdBy", a.get("lastModifiedBy"));
            state.put("contentId", Long.valueOf(a.get("contentId")));
            state.put("versionId", Long.valueOf(a.get("versionId")));
            state.put("category", Long.valueOf(a.get("category")));
            state.put("application", Long.valueOf(a.get("application")));
            state.put("name", a.get("name"));
            state.put("script", a.get("script"));
            state.put("state", ManagedContent.ContentState.valueOf(a.get("state")));
            str = a.get("approved");
            if( str != null ) {
                state.put("approved", Long.parseLong(str));
                state.put("approvedBy", a.get("approvedBy"));
            }
            str = a.get("shared");
            state.put("shared", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("encrypted");
            state.put("encrypted", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            str = a.get("mimeType");
            if( str != null ) {
                state.put("mimeType", MimeType.valueOf(str));
            }
            str = a.get("activation");
            if( str != null ) {
                state.put("activation", Long.parseLong(str));
            }
            str = a.get("expiration");
            if( str != null ) {
                state.put("expiration", Long.parseLong(str));
            }
        }
    }
    
    /**
     * Appends the version id of one content element of the page being parsed; the list is created
     * on first use.
     */
    private void startContentElement(Map<String,String> a) throws SAXException {
        String str = a.get("versionId");
        
        if( contentElements == null ) {
            contentElements = new ArrayList<Long>();
        }
        contentElements.add(Long.parseLong(str));
    }
    
    /**
     * Pushes the element name, resets cdata and dispatches on the name; record elements rebuild
     * state, value elements set lastObject, and context elements set fields read by the matching
     * end handler.
     */
    public void startElement(String uri, String nom, String qname, Attributes attrs) throws SAXException {
    	try {
	        Map<String,String> a = getAttributes(attrs);
	        
	        currentElement = getName(nom, qname);
	        if( logger.isDebugEnabled() ) { logger.debug("Start element: " + currentElement); }	
	        stack.push(currentElement);
	        cdata = null;
	        if( currentElement.equals("action") ) {
	            startAction(a);
	        }
	        else if( currentElement.equals("acl") ) {
	        	startAcl(a);
	        }
	        else if( currentElement.equals("ad") ) {
	        	startAd(a);
	        }
	        else if( currentElement.equals("adGroup") ) {
	        	startAdGroup(a);
	        }
	        else if( currentElement.equals("application") ) {
	            startApplication(a);
	        }
	        else if( currentElement.equals("campaign") ) {
	        	startCampaign(a);
	        }
	        else if( currentElement.equals("campaignGroup") ) {
	        	startCampaignGroup(a);
	        }
	        else if( currentElement.equals("category") ) {
	            startCategory(a);
	        }
	        else if( currentElement.equals("content") ) {
	            startContent(a);
	        }
	        else if( currentElement.equals("element") ) {
	            startContentElement(a);
	        }
	        else if( currentElement.equals("error") ) {
	        	startError(a);
	        }
	        else if( currentElement.equals("field") ) {
	        	startField(a);
	        }
	        else if( currentElement.equals("layout") ) {
	            startLayout(a);
	        }
	        else if( currentElement.equals("link") ) {
	            startLink(a);
	        }
	        else if( currentElement.equals("permissions") ) {
	        	// A permissions element replaces the current ACL; the following acl children fill
	        	// it again.
	        	currentPermissions.acl.clear();
	        	currentPermissions.resourceId = a.get("resourceId");
	        	currentPermissions.resourceClass = a.get("resourceClass");
	        	currentPermissions.resourceParent = a.get("resourceParent");
	        	currentPermissions.resourceApplication = a.get("resourceApplication");
	        }
	        else if( currentElement.equals("label") ) {
	            // currentLabel is cleared so fields of the previous label do not leak into this
	            // one; form and labelId must be numeric.
	            currentLabel.clear();
	            currentLabel.put("form", Long.valueOf(a.get("form")));
	            currentLabel.put("labelId", Long.valueOf(a.get("labelId")));
	            currentLabel.put("field", a.get("field"));
	        }
	        else if( currentElement.equals("date") ) {
	            // A date value is kept as its numeric timestamp, not as a Date.
	            String str = a.get("timestamp");
	            
	            lastObject = new EmbeddedValue();
	            lastObject.type = "date";
	            lastObject.value = Long.valueOf(str);
	        }
	        else if( currentElement.equals("media") ) {
	            startMedia(a);
	        }
	        else if( currentElement.equals("mediaGroup") ) {
	        	startMediaGroup(a);
	        }
	        else if( currentElement.equals("menu") ) {
	            // The menu id is stored directly in the current record's state for savePage.
	            state.put("menu", Long.valueOf(a.get("menuId")));
	        }
	        else if( currentElement.equals("page") ) {
	            startPage(a);
	        }
	        else if( currentElement.equals("pageContent") ) {
	            startPageContent(a);
	        }
	        else if( currentElement.equals("parameter") ) {
	        	// Name-value pairs are collected into one parameters map per record; a repeated
	        	// name keeps the last value.
	        	HashMap<String, String> params = (HashMap<String, String>)state.get("parameters");
	        	
	        	if( params == null ) {
	        		params = new HashMap<String, String>();
	        		state.put("parameters", params);
	        	}
	        	params.put(a.get("name"), a.get("value"));
	        }
	        else if( currentElement.equals("redirectField") ) {
	            // Redirect field names are appended in document order.
	            ArrayList<String> fields = (ArrayList<String>)state.get("redirectFields");
	            
	            if( fields == null ) {
	            	fields = new ArrayList<String>();
	            	state.put("redirectFields", fields);
	            }
	            fields.add(a.get("name"));
	        }
	        else if( currentElement.equals("source") ) {
	            // A source without language has a null locale; with language but no country the
	            // locale has only a language.
	            String ctry = a.get("country");
	            String lang = a.get("language");
	        
	            if( lang == null ) {
	                currentLocale = null;
	            }
	            else if( ctry == null ) {
	                currentLocale = new Locale(lang);
	            }
	            else {
	                currentLocale = new Locale(lang, ctry);
	            }
	        }
	        else if( currentElement.equals("stylesheet") ) {
	            startStylesheet(a);
	        }
	        else if( currentElement.equals("script") ) {
	            startScript(a);
	        }
	        else if( currentElement.equals("template") ) {
	            startTemplate(a);
	        }
	        else if( currentElement.equals("theme") ) {
	            // A theme tag without lastModified is a reference; a full record is always marked
	            // active, and shared is true only for the exact lower-case text true.
	            String str = a.get("lastModified");
	            
	            if( str == null ) {
	                lastObject = new EmbeddedValue();
	                lastObject.type = "number";
	                lastObject.value = Long.valueOf(a.get("themeId"));
	            }
	            else {
	            	state.clear();
	                state.put("lastModified", Long.parseLong(str));
	                state.put("themeId", Long.parseLong(a.get("themeId")));
	                state.put("application", Long.parseLong(a.get("application")));
	                state.put("name", a.get("name"));
	                String tmp = a.get("shared");
	                state.put("shared", tmp != null && tmp.equals("true"));
	                state.put("lastModifiedBy", a.get("lastModifiedBy"));
	                state.put("active", true);
	            }
	        }
	        else if( currentElement.equals("number") ) {
	            String str = a.get("value");
	        
	            lastObject = new EmbeddedValue();
	            lastObject.type = "number";
	            // A missing or blank value attribute yields a null number rather than an
	            // exception.
	            if( str == null || str.trim().equals("") ) {
	                lastObject.value = null;
	            }
	            else {
	                lastObject.value = Long.valueOf(str);
	            }
	        }
	        else if( currentElement.equals("boolean") ) {
	            String str = a.get("value");
	        
	            lastObject = new EmbeddedValue();
	            lastObject.type = "boolean";
	            lastObject.value = Boolean.valueOf((str != null && str.equalsIgnoreCase("true")));
	        }
	        else if( currentElement.equals("version") ) {
	            // author, created, number and versionId are all read; created, number and
	            // versionId must be numeric.
	            Version v = new Version();
	            
	            lastObject = new EmbeddedValue();
	            lastObject.type = "version";
	            v.author = a.get("author");
	            v.created = Long.parseLong(a.get("created"));
	            v.versionNumber = Integer.parseInt(a.get("number"));
	            v.versionId = Long.parseLong(a.get("versionId"));
	            lastObject.value = v;
	        }
	        else if( currentElement.equals("attribute") ) {
	        	currentAttribute = a.get("name");
	        }
	        else if( currentElement.equals("attributeType") ) {
	        	// Flags are true only for the text true in any letter case; parameters stays null
	        	// when absent, which getMetaData passes on as null.
	        	currentType = new Type();
	        	currentType.name = a.get("name");
	        	currentType.type = a.get("type");
	        	currentType.parameters = a.get("parameters");
	        	String str = a.get("multiValued");
	        	currentType.multiValued = (str != null && str.equalsIgnoreCase("true"));
	            str = a.get("multiLingual");
	            currentType.multiLingual = (str != null && str.equalsIgnoreCase("true"));
	            str = a.get("required");
	            currentType.required = (str != null && str.equalsIgnoreCase("true"));
	        }
	
	        else if( currentElement.equals("translator") ) {
	            currentTranslator = new HashMap<Locale,Object>();
	        }
	        else if( currentElement.equals("translation") ) {
	            // A translation must carry a language; lastObject is cleared so the value parsed
	            // inside is the one stored at the end tag.
	            String ctry = a.get("country");
	            String lang = a.get("language");
	            
	            if( ctry == null ) {
	                currentLocale = new Locale(lang);
	            }
	            else {
	                currentLocale = new Locale(lang, ctry);
	            }
	            lastObject = null;
	        }
    	} catch( RuntimeException e ) {
    		e.printStackTrace();
    		throw e;
    	}
    }

	/**
	 * Maps an error name to the id of the page shown for it, in one errors map per record.
	 */
	private void startError(Map<String, String> a) throws SAXException {
    	HashMap<String,Long> errs = (HashMap<String,Long>)state.get("errors");

    	if( errs == null ) {
    		errs = new HashMap<String,Long>();
    		state.put("errors", errs);
    	}
    	errs.put(a.get("name"), Long.parseLong(a.get("pageId")));
	}

	/**
	 * Adds a field description keyed by name to the current action's fields; required, list and
	 * multiValued must be present, as their text is compared directly.
	 */
	private void startField(Map<String, String> a) throws SAXException {
        Map<String, Map<String,Object>> fields = (Map<String, Map<String,Object>>)state.get("fields");
        HashMap<String,Object> field = new HashMap<String,Object>();
        String str = a.get("name");

        if( fields == null ) {
        	fields = new HashMap<String,Map<String,Object>>();
            state.put("fields", fields);
        }
        fields.put(str, field);
        field.put("name", str);
        field.put("type", ActionField.FieldType.valueOf(a.get("type")));
        // nullable is the inverse of required: required true gives nullable false.
        field.put("nullable", !(a.get("required").equalsIgnoreCase("true")));
        field.put("list", a.get("list").equalsIgnoreCase("true"));
        field.put("multiValued", a.get("multiValued").equalsIgnoreCase("true"));
        str = a.get("minimum");
        // A missing or empty minimum or maximum is stored as 0.
        if( str == null || str.equals("") ) {
            field.put("minimum", 0L);
        }
        else {
            field.put("minimum", new Long(str));                
        }
        str = a.get("maximum");
        if( str == null || str.equals("") ) {
            field.put("maximum", 0L);
        }
        else {
            field.put("maximum", new Long(str));                
        }
        field.put("nullValue", a.get("nullValue"));
        // Each field records the id of the action being parsed, so field elements must follow the
        // action's start tag.
        field.put("actionId", state.get("actionId"));
	}

	/**
	 * Layout reference or full record; the theme attribute name depends on the export format
	 * version sxv.
	 */
	private void startLayout(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        // sxv is parsed before the branch, so even a reference tag must carry it.
        int sxv = Integer.valueOf(a.get("sxv")).intValue();
        
        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "number";
            lastObject.value = Long.valueOf(a.get("layoutId"));
        }
        else {
        	state.clear();
            state.put("lastModified", Long.valueOf(str));
            state.put("layoutId", Long.valueOf(a.get("layoutId")));
            state.put("application", Long.valueOf(a.get("application")));
            // Format versions above 1 name the theme attribute theme; version 1 uses defaultTheme.
            // A missing attribute stores a null theme.
            if( sxv > 1 ) {
                str = a.get("theme");
            } else {
                str = a.get("defaultTheme");
            }
            if( str != null ) {
                state.put("theme", Long.valueOf(str));
            } else {
            	state.put("theme", null);
            }
            str = a.get("mimeType");
            if( str != null ) {
                state.put("mimeType", new MimeType(str));
            } else {
                // A missing mimeType defaults to text/html; a full layout is always stored as
                // active.
                state.put("mimeType", new MimeType("text/html"));
            }
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            state.put("created", Long.valueOf(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
            state.put("active", true);
            state.put("shared", a.get("shared").equalsIgnoreCase("true"));
            state.put("cacheable", a.get("cacheable").equalsIgnoreCase("true"));
            state.put("template", Long.valueOf(a.get("template")));
            state.put("contentCount", Integer.valueOf(a.get("contentCount")));
            state.put("name", a.get("name"));
        }
	}
    
    /**
     * Starts a menu link of the current page; links are collected in state under links for
     * savePage.
     */
    private void startLink(Map<String,String> a) throws SAXException {
        Collection<Map<String,Object>> links = (Collection<Map<String,Object>>)state.get("links");
        
        if( links == null ) {
            links = new ArrayList<Map<String,Object>>();
            state.put("links", links);
        }
        currentLink = new HashMap<String,Object>();
        // A link inside an attribute element is still built as currentLink but not added to the
        // page's link list.
        if( currentAttribute == null ) {
        	links.add(currentLink);
        }
        if( a.containsKey("linkId") ) {
            currentLink.put("linkId", Long.valueOf(a.get("linkId")));
        }
        String str = a.get("navigable");
        currentLink.put("navigable", (str != null && str.equalsIgnoreCase("true")));
        // A link with pageId points to a page; without one, a folder type keeps its name and any
        // other type keeps its href as the URL.
        str = a.get("pageId");
        if( str != null ) {
            currentLink.put("pageId", Long.valueOf(str));
        }
        else {
            str = a.get("type");
            if( str != null && str.equals("folder") ) {
                currentLink.put("name", a.get("name"));
            }
            else {
                currentLink.put("url", a.get("href"));
            }
        }        
    }
    
    /**
     * Media reference yielding its id, or a full media record; versionId decides which, not
     * lastModified.
     */
    private void startMedia(Map<String,String> a) throws SAXException {
        String str = a.get("versionId");
        
        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "number";
            lastObject.value = Long.valueOf(a.get("mediaId"));
        }
        else {
            String ctry = a.get("country");
            
            state.clear();
            state.put("application", Long.parseLong(a.get("application")));
            if( str != null ) {
            	state.put("country", ctry);
            }
            state.put("language", a.get("language"));
            state.put("contentId", Long.parseLong(a.get("mediaId")));
            state.put("versionId", Long.parseLong(a.get("versionId")));
            state.put("name", a.get("name"));
            // The key name is derived from the name by the media factory.
            state.put("keyName", MediaFactory.getInstance().getKeyName(a.get("name")));
            // The media's lastModified and lastModifiedBy become created and createdBy, as for
            // content.
            state.put("created", Long.parseLong(a.get("lastModified")));
            state.put("createdBy", a.get("lastModifiedBy"));
            str = a.get("encrypted");
            if( str != null ) {
                state.put("encrypted", str.equalsIgnoreCase("true"));
            }
            else {
                state.put("encrypted", false);
            }
            str = a.get("cacheable");
            if( str != null ) {
            	state.put("cacheable", str.equalsIgnoreCase("true"));
            }
            else {
            	state.put("cacheable", false);
            }
            str = a.get("shared");
            state.put("shared", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            state.put("size", Long.parseLong(a.get("size")));
            state.put("extension", a.get("extension"));
            state.put("height", Integer.parseInt(a.get("height")));
            state.put("width", Long.parseLong(a.get("width")));
            state.put("mediaGroup", Long.parseLong(a.get("group")));
            state.put("mediaType", MediaType.valueOf(a.get("type")));
            str = a.get("activation");
            if( str != null ) {
            	state.put("activation", Long.parseLong(str));
            }
            else {
            	state.put("activation", null);
            }
            str = a.get("expiration");
            if( str != null ) {
            	state.put("expiration", Long.parseLong(str));
            }
            else {
            	state.put("expiration", null);
            }
            // A missing mimeType defaults to application/octet-stream; activation and expiration
            // are stored as null when absent.
            str = a.get("mimeType");
            if( str == null ) {
            	state.put("mimeType", new MimeType("application/octet-stream"));
            }
            else {
            	state.put("mimeType", new MimeType(str));
            }
            state.put("state", ManagedContent.ContentState.valueOf(a.get("state")));
        }
    }    

    /**
     * Media group reference or full record; type must name a MediaType constant.
     */
    private void startMediaGroup(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str == null ) {
            lastObject = new EmbeddedValue();
            lastObject.type = "media group";
            lastObject.value = Long.valueOf(a.get("mediaGroupId"));
        }
        else {
        	long mgid = Long.parseLong(a.get("mediaGroupId"));
        	
        	state.clear();
            state.put("mediaGroupId", mgid);
            state.put("lastModified", Long.parseLong(str));
            state.put("lastModifiedBy", a.get("lastModifiedBy"));
            state.put("application", Long.parseLong(a.get("application")));
            str = a.get("shared");
            state.put("shared", Boolean.valueOf((str != null && str.equalsIgnoreCase("true"))));
            state.put("name", a.get("name"));
            state.put("mediaType", MediaType.valueOf(a.get("type")));
            state.put("created", Long.valueOf(a.get("created")));
            state.put("createdBy", a.get("createdBy"));
        }
    }

    /**
     * Page reference yielding its id, or a full page record; lastModified and lastModifiedBy
     * become created and createdBy.
     */
    private void startPage(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str == null ) {
            long pid = Long.parseLong(a.get("pageId"));
        
            lastObject = new EmbeddedValue();
            lastObject.type = "page";
            lastObject.value = Long.valueOf(pid);
        }
        else {
            long pid = Long.parseLong(a.get("pageId"));
        
            state.clear();
            state.put("created", Long.valueOf(str));
            state.put("createdBy", a.get("lastModifiedBy"));
            state.put("contentId", Long.valueOf(pid));
            state.put("versionId", Long.parseLong(a.get("versionId")));
            // A missing parent is stored as null; activation, expiration and mimeType are left out
            // of state when absent.
            str = a.get("parent");
            if( str != null ) {
            	state.put("parent", Long.valueOf(str));
            }
            else {
            	state.put("parent", null);
            }
            state.put("state", ManagedContent.ContentState.valueOf(a.get("state")));
            str = a.get("approved");
            if( str != null ) {
                state.put("approved", Long.parseLong(str));
                state.put("approvedBy", a.get("approvedBy"));
            }
            state.put("layout", Long.valueOf(a.get("layout")));
            state.put("name", a.get("name"));
            state.put("application", Long.valueOf(a.get("application")));
            str = a.get("encrypted");
            state.put("encrypted", str != null && str.equalsIgnoreCase("true"));
            str = a.get("syndicated");
            state.put("syndicated", str != null && str.equalsIgnoreCase("true"));
            str = a.get("forCampaigns");
            state.put("forCampaigns", str != null && str.equalsIgnoreCase("true"));
            str = a.get("shared");
            state.put("shared", str != null && str.equalsIgnoreCase("true"));
            str = a.get("tracking");
            state.put("tracking", str != null && str.equalsIgnoreCase("true"));
            str = a.get("activation");
            if( str != null ) {
                state.put("activation", Long.parseLong(str));
            } 
            str = a.get("expiration");
            if( str != null ) {
                state.put("expiration", Long.parseLong(str));
            }
            str = a.get("mimeType");
            if( str != null ) {
                state.put("mimeType", new MimeType(str));
            }
        }
    }

    /**
     * Each pageContent is a self-contained record: state is cleared and all four attributes must
     * be numeric.
     */
    private void startPageContent(Map<String,String> a) throws SAXException {
        long pcid = Long.parseLong(a.get("pageContentId"));

        state.clear();
        state.put("pageContentId", pcid);
        long cid = Long.parseLong(a.get("contentId"));
        state.put("contentId", cid);
        long vid = Long.parseLong(a.get("versionId"));
        state.put("versionId", vid);
        long p = Long.parseLong(a.get("position"));
        // The position is stored as a Long; savePageContent reads it through intValue.
        state.put("position", p);
    }

    /**
     * Script reference or full script record; format version 1 records carry only created,
     * application and name.
     */
    private void startScript(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        int sxv = Integer.parseInt(a.get("sxv"));
        
        // sxv stays in state only for references, since a full record clears state right after.
        state.put("sxv", sxv);
        if( str == null ) {
            Collection<Number> scripts = (Collection<Number>)state.get("scripts");

            if( scripts == null ) {
                scripts = new ArrayList<Number>();
                state.put("scripts", scripts);
            }
            // References of format version 1 carry no usable id and are not added to the scripts
            // list.
            if( sxv > 1 ) {
                scripts.add(new Long(a.get("contentId")));
            }
        }
        else {
        	state.clear();
            state.put("created", Long.parseLong(str));
            if( sxv > 1 ) {
                String tmp = a.get("shared");
                
                state.put("contentId", Long.parseLong(a.get("contentId")));
                state.put("versionId", Long.parseLong(a.get("versionId")));
                state.put("createdBy", a.get("lastModifiedBy"));
                state.put("shared", (tmp != null && tmp.equals("true")));
                tmp = a.get("encrypted");
                state.put("encrypted", (tmp != null && tmp.equals("true")));
                tmp = a.get("state");
                state.put("state", ManagedContent.ContentState.valueOf(tmp));
                tmp = a.get("mimeType");
                state.put("mimeType", new MimeType(tmp));
            }
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
        }
    }

    /**
     * Stylesheet reference, for a missing or empty lastModified, or full record.
     */
    private void startStylesheet(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
        
        if( str == null || str.equals("") ) {
            Collection<Number> styles = (Collection<Number>)state.get("stylesheets");
        
            if( styles == null ) {
                styles = new ArrayList<Number>();
                state.put("stylesheets", styles);
            }
            styles.add(new Long(a.get("contentId")));
        }
        else {
            int sxv = Integer.parseInt(a.get("sxv"));
            
            state.clear();
            state.put("sxv", sxv);
            state.put("created", Long.parseLong(str));
            if( sxv > 1 ) {
                String tmp = a.get("shared");
                
                state.put("contentId", Long.parseLong(a.get("contentId")));
                state.put("versionId", Long.parseLong(a.get("versionId")));
                state.put("createdBy", a.get("lastModifiedBy"));
                state.put("shared", (tmp != null && tmp.equals("true")));
                tmp = a.get("encrypted");
                state.put("encrypted", (tmp != null && tmp.equals("true")));
                tmp = a.get("state");
                state.put("state", ManagedContent.ContentState.valueOf(tmp));
                tmp = a.get("mimeType");
                state.put("mimeType", new MimeType(tmp));
            }
            else {
            	// Format version 1 has no separate version id, so the stylesheet id serves as both
            	// content and version id, with active state, shared, not encrypted and text/css.
            	state.put("contentId", Long.parseLong(a.get("stylesheetId")));
            	state.put("versionId", state.get("contentId"));
            	state.put("state", ManagedContent.ContentState.ACTIVE);
            	state.put("shared", true);
            	state.put("encrypted", false);
            	state.put("mimeType", new MimeType("text/css"));
            }
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
            // theme must be present and numeric for every full stylesheet record.
            state.put("theme", Long.parseLong(a.get("theme")));
        }
    }

    /**
     * Template reference added to the components list, or full template record.
     */
    private void startTemplate(Map<String,String> a) throws SAXException {
        String str = a.get("lastModified");
    
        if( str == null ) {
            Collection<Number> templates = (Collection<Number>)state.get("components");
            
            if( templates == null ) {
                templates = new ArrayList<Number>();
                state.put("components", templates);
            }
            str = a.get("contentId");
            // References use contentId and fall back to templateId; with neither, Long.parseLong
            // throws.
            if( str == null ) {
            	str = a.get("templateId");
            }
            templates.add(Long.parseLong(str));
        }
        else {
            int sxv = Integer.parseInt(a.get("sxv"));
            
            state.clear();
            state.put("created", Long.parseLong(str));
            if( sxv > 1  ) {
                String tmp = a.get("shared");
            
                state.put("contentId", Long.parseLong(a.get("contentId")));
                state.put("versionId", Long.parseLong(a.get("versionId")));
                state.put("createdBy", a.get("lastModifiedBy"));
                state.put("shared", (tmp != null && tmp.equals("true")));
                tmp = a.get("encrypted");
                state.put("encrypted", (tmp != null && tmp.equals("true")));
                tmp = a.get("state");
                state.put("state", ManagedContent.ContentState.valueOf(tmp));
                tmp = a.get("mimeType");
                state.put("mimeType", new MimeType(tmp));
            }
            else {
                // Format version 1 templates reuse their template id as content and version id,
                // with active state, shared, not encrypted and text/html.
                state.put("contentId", Long.parseLong(a.get("templateId")));
                state.put("versionId", state.get("contentId"));
                state.put("state", ManagedContent.ContentState.ACTIVE);
                state.put("shared", true);
                state.put("encrypted", false);
                state.put("mimeType", new MimeType("text/html"));
            }
            state.put("application", Long.parseLong(a.get("application")));
            state.put("name", a.get("name"));
            str = a.get("type");
            // The type attribute is upper-cased before the enum lookup, so it matches a constant
            // in any letter case; it must be present.
            state.put("type", Template.TemplateType.valueOf(str.toUpperCase()));
        }        
    }    
}
