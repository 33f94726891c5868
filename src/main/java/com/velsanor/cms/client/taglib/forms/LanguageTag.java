/*
 * Chooses the language code for the page and stores it as a string under var, and optionally as a
 * parsed Locale under varLocale. A language request parameter is used as given. Otherwise the CMS
 * locale is matched against the supported languages, falling back to the default locale, and
 * rendered as language or language_COUNTRY.
 */
package com.velsanor.cms.client.taglib.forms;

import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;

import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

/**
 * <p>Determines the proper supported language based on the user's selected
 * locale. Optionally, you can specify an attribute name in which to put a java.util.Locale
 * instance for further processing.</p>
 */
public class LanguageTag extends TagSupport {
	static private final long serialVersionUID = 3256437023534692145L;

	private String varLocale = null;
	private String var = null;
	
	public int doEndTag() throws JspException {
		try {
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			ServletRequest req = pageContext.getRequest();
			String lang = req.getParameter("language");
						
			if( lang == null ) {
				Collection langs = Simplicis.getInstance().getSupportedLanguages();
				Locale loc = cms.getLocale();
				String ctry = loc.getCountry();
				
				if( !langs.contains(loc) ) {
					Locale dl = Simplicis.getInstance().getDefaultLocale();
					
					// Same language as the default locale: use the default, country included.
					if( loc.getLanguage().equals(dl.getLanguage()) ) {
						loc = dl;
						ctry = loc.getCountry();
					}
					else {				
						Locale best = null, tmp = null;
						
						// Without a two-letter country, take the first supported locale of the
						// same language.
						if( ctry == null || ctry.length() != 2 ) {
							for( Object ob : langs ) {
								Locale l = (Locale)ob;
								
								if( l.getLanguage().equals(loc.getLanguage()) ) {
									tmp = l;
									break;
								}
							}
						}
						else {
							for( Object ob : langs ) {
								Locale l = (Locale)ob;
								
								// A same-language locale without a country becomes best and wins
								// over one with a country; with no break, the last match of each
								// kind is kept. Example: user fr_CA, supported en_US and fr_FR,
								// default en_US; fr_FR sets tmp, best stays null, so the result is
								// fr_FR.
								if( l.getLanguage().equals(loc.getLanguage()) ) {
									ctry = l.getCountry();
									if( ctry != null && ctry.length() == 2 ) {
										tmp = l;
									}
									else {
										best = l;
									}
								}
							}
						}
						if( best != null ) {
							loc = best;
						}
						else if( tmp != null ) {
							loc = tmp;
						}
						else {
							loc = Simplicis.getInstance().getDefaultLocale();
						}
						ctry = loc.getCountry();
					}
				}
												
				// An empty country gives just the language, e.g. fr.
				if( ctry != null && ctry.length() == 2 ) {
					lang = loc.getLanguage() + "_" + ctry;
				}
				else {
					lang = loc.getLanguage();
				}
			}
			
			if( varLocale != null ) {
				pageContext.setAttribute(varLocale, Translator.parseLocale(lang));
			}
			pageContext.setAttribute(var, lang);
			return EVAL_PAGE;
		}
	    
		catch( PersistenceException e ) {
			throw new JspException(e.getMessage());
        }

		finally {
			var    = null;
		}
	}
	
	public void setVarLocale(String lv) {
		varLocale = lv;
	}
	
	public void setVar(String v) throws JspException {
		var = v;
	}
}
