/*
 * Runs a site search from a JSP tag and stores the matching pages or media in page scope under the
 * name given by var. The attribute setters evaluate their EL expressions against the page context.
 * doEndTag then reads the CMS client from a scoped attribute and builds a list of search terms
 * from the scope and from which of keywords and title were set. It passes the list to a page or
 * media search service and turns each result id into an object through the matching factory. Every
 * field is reset in the finally block, so a reused tag handler starts from its defaults.
 */
package com.velsanor.cms.search.taglib;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.search.MediaSearchService;
import com.velsanor.cms.search.PageSearchService;
import com.velsanor.search.SearchResult;
import com.velsanor.search.SearchTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;

/**
 * Tag that runs a search of the content on the site using the supplied keywords
 * and/or title. The search results are stored as pages or media.
 */
public class SearchTag extends TagSupport {
	static private final long serialVersionUID = 3257563997149608243L;

	private Application application = null;
	private boolean includeShared = true;
	private String keywords = null;
	private String scope = "content";
	private String title = null;
	private String var = null;

	public SearchTag() { }

	public int doEndTag() throws JspException {
		try {
			// findAttribute searches the page, request, session and application scopes in that
			// order, so the CMS may be stored in any of them.
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");

			// An application given through setApplication takes precedence; only when none was set
			// is the CMS client's application used.
			if( application == null ) {
				application = cms.getApplication();
			}
			// Only three cases store a result: content with keywords, content with a title alone,
			// and media with keywords. For example, scope "media" with only a title matches no
			// branch, so nothing is stored under var.
			if( scope.equals("content") && keywords != null ) {
				List<SearchTerm> terms = new ArrayList<SearchTerm>();

				// With keywords present, the title is also matched against both title fields.
				if( title != null ) {
					terms.add(new SearchTerm(title, "longTitle", SearchTerm.Join.OR));
					terms.add(new SearchTerm(title, "shortTitle", SearchTerm.Join.OR));
				}
				terms.add(new SearchTerm(keywords, "content", SearchTerm.Join.OR));
				terms.add(new SearchTerm(keywords, "description", SearchTerm.Join.OR));
				terms.add(new SearchTerm(keywords, "metaData", SearchTerm.Join.OR));
				terms.add(new SearchTerm(keywords, "name", SearchTerm.Join.OR));
				// Including shared items adds an OR term on "true", while excluding them adds an
				// AND term on "false".
				if( includeShared ) {
					terms.add(new SearchTerm("true", "shared", SearchTerm.Join.OR));
				}
				else {
					terms.add(new SearchTerm("false", "shared", SearchTerm.Join.AND));
				}
				terms.add(new SearchTerm(keywords, "synopsis", SearchTerm.Join.OR));

				Collection<Page> pages = new ArrayList<Page>();
				PageSearchService pss = new PageSearchService();
				Collection<SearchResult> results = pss.search(cms, terms);

				// A null result collection still stores an empty page list.
				if( results != null ) {
					for( SearchResult result : results ) {
						pages.add(PageFactory.getInstance().getPage(result.getResultId()));
					}
				}
				// The two-argument setAttribute places the collection in page scope.
				pageContext.setAttribute(var, pages);
			}
			else if( scope.equals("content") && title != null ) {
				List<SearchTerm> terms = new ArrayList<SearchTerm>();

				terms.add(new SearchTerm(title, "longTitle", SearchTerm.Join.OR));
				terms.add(new SearchTerm(title, "shortTitle", SearchTerm.Join.OR));
				if( includeShared ) {
					terms.add(new SearchTerm("true", "shared", SearchTerm.Join.OR));
				}
				else {
					terms.add(new SearchTerm("false", "shared", SearchTerm.Join.AND));
				}
				Collection<Page> pages = new ArrayList<Page>();
				PageSearchService pss = new PageSearchService();
				Collection<SearchResult> results = pss.search(cms, terms);

				for( SearchResult result : results ) {
					pages.add(PageFactory.getInstance().getPage(result.getResultId()));
				}
				pageContext.setAttribute(var, pages);
			}

			else if( scope.equals("media") && keywords != null ) {
				List<SearchTerm> terms = new ArrayList<SearchTerm>();

				terms.add(new SearchTerm(keywords, "content", SearchTerm.Join.OR));
				terms.add(new SearchTerm(keywords, "description", SearchTerm.Join.OR));
				terms.add(new SearchTerm(keywords, "name", SearchTerm.Join.OR));
				if( includeShared ) {
					terms.add(new SearchTerm("true", "shared", SearchTerm.Join.OR));
				}
				else {
					terms.add(new SearchTerm("false", "shared", SearchTerm.Join.AND));
				}

				Collection<Media> ms = new ArrayList<Media>();
				MediaSearchService mss = new MediaSearchService();
				Collection<SearchResult> results = mss.search(cms, terms);

				for( SearchResult result : results ) {
					ms.add(MediaFactory.getInstance().getMedia(result.getResultId()));
				}
				pageContext.setAttribute(var, ms);
			}
			return EVAL_PAGE;
		}
		catch( PersistenceException e ) {
			// Only the message of the persistence failure is carried over into the JspException.
			throw new JspException(e.getMessage());
		}
		finally {
			// These values match the field initializers and are restored whether the search
			// succeeded or threw.
			application = null;
			includeShared = true;
			keywords = null;
			scope = "content";
			title = null;
			var = null;
		}
	}

	public void setApplication(String app) throws JspException {
		application = (Application)new ELParser(app).getValue(pageContext);
	}

	public void setIncludeShared(String shared) throws JspException {
		includeShared = new ELParser(shared).getBooleanValue(pageContext);
	}

	public void setKeywords(String key) throws JspException {
		keywords = new ELParser(key).getStringValue(pageContext);
	}

	public void setScope(String sc) throws JspException {
		scope = new ELParser(sc).getStringValue(pageContext);
		// Falling back to "content" keeps the scope.equals checks in doEndTag working when the
		// expression evaluates to null.
		if( scope == null ) {
			scope = "content";
		}
	}

	public void setTitle(String ttl) throws JspException {
		title = new ELParser(ttl).getStringValue(pageContext);
	}

	public void setVar(String str) {
		// Unlike the other attributes, var is taken literally rather than evaluated as EL.
		var = str;
	}
}
