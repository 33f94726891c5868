/*
 * Compiles markup content into output of a target MIME type, using a compiler chosen by source and
 * target type, and stores the result string in the page attribute named by var. setContent
 * evaluates an expression and extracts the source text for the CMS locale from a String,
 * Translator, Page or Content. For a Page it also takes the MIME type from the page's layout.
 * Because setContent overwrites mimeType on every call, a setMimeType that runs before it has no
 * effect. doEndTag resets every attribute to its default in its finally block.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.Content;
import com.velsanor.cms.Page;
import com.velsanor.cms.client.CMS;
import com.velsanor.markup.MarkupCompiler;
import com.velsanor.markup.MarkupFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.media.MimeType;
import org.dasein.net.jsp.ELParser;
import org.dasein.persist.PersistenceException;
import org.dasein.util.Translator;

public class CompileTag extends TagSupport {
	static private final long serialVersionUID = 7924287614608256172L;
	
	private String content   = null;
	private boolean embedded = false;
	private boolean linksNew = true;
	private boolean linksTagged = true;
	/**
	 * Defaults are text/html output from text/simplicis source; doEndTag restores them after each
	 * use.
	 */
	private MimeType mimeType = new MimeType("text/html");
	private MimeType sourceType = new MimeType("text/simplicis");
	private String var       = null;
	
	public CompileTag() {
	}
	public int doEndTag() throws JspException {
		try {
			// The compiler is picked by the string forms of the source and target types.
			MarkupCompiler compiler = MarkupFactory.getCompiler(sourceType.toString(), mimeType.toString());
			CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
			StringBuffer output = new StringBuffer();
			
			// Compiled output is appended to the buffer; embedded and the two link flags are
			// passed straight to the compiler.
			compiler.compile(cms, content, output, null, embedded, linksNew, linksTagged);
			pageContext.setAttribute(var, output.toString());
			return EVAL_PAGE;
		}
		catch( IOException e ) {
			e.printStackTrace();
			throw new JspException(e.getMessage());
		}
		finally {
			var = null;
			content = null;
			linksNew = true;
			linksTagged = true;
			embedded = false;
			mimeType = new MimeType("text/html");
			sourceType = new MimeType("text/simplicis");
		}
	}
	public void setContent(String cnt) throws JspException, PersistenceException {
		Object ob = (new ELParser(cnt)).getValue(pageContext);
		CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
		
		if( ob instanceof Page ) {
			mimeType = ((Page)ob).getLayout().getMimeType();
		}
		else {
			mimeType = new MimeType("text/html");
		}
		if( ob instanceof String ) {
			content = (String)ob;
		}
		else {
			if( ob instanceof Translator ) {
				// A Translator gives the string of its translation for the CMS locale.
				content = ((Translator)ob).getTranslation(cms.getLocale()).getString();	
			}
			else {
				if( ob instanceof Page ) {
					StringBuffer buffer = new StringBuffer();
					Page p = (Page)ob;
					
					// Each content element adds its translated source string followed by a
					// blank-line separator of four characters.
					for( Content c : p.getContentElements() ) {
						Translator<?> trans = c.getSource();
						
						buffer.append(trans.getTranslation(cms.getLocale()).getString());
						buffer.append("\r\n\r\n");
					}
					content = buffer.toString();
					// drop the trailing separator
					if( content.length() > 4 ) {
						// Example: elements "A" and "B" build "A\r\n\r\nB\r\n\r\n", and cutting
						// four characters leaves "A\r\n\r\nB".
						content = content.substring(0, content.length()-4);
					}
				}
				else {
					if( ob instanceof Content ) {
						Translator<?> trans = ((Content)ob).getSource();
						
						content = trans.getTranslation(cms.getLocale()).getString();
					}
					else {
						// Any other value leaves content unchanged, although mimeType has already
						// been reset to text/html above.
						return;
					}
				}
			}
		}
	}
	public void setEmbedded(String b) throws JspException {
		embedded = (new ELParser(b)).getBooleanValue(pageContext);
	}
	public void setLinksNew(String b) throws JspException {
		linksNew = (new ELParser(b)).getBooleanValue(pageContext);
	}
	public void setLinksTagged(String b) throws JspException {
		linksTagged = (new ELParser(b)).getBooleanValue(pageContext);
	}
	public void setMimeType(String mt) throws JspException {
		Object ob = (new ELParser(mt)).getValue(pageContext);
		
		// Accepts a MIME type string or a MimeType; any other non-null value fails the cast with
		// ClassCastException.
		if( (ob instanceof String) ) {
			mimeType = new MimeType((String)ob);
		}
		else {
			mimeType = (MimeType)ob;
		}
	}
	public void setSourceType(String mt) throws JspException {
		Object ob = (new ELParser(mt)).getValue(pageContext);
		
		// Same rule as setMimeType: a string is parsed, anything else is cast to MimeType.
		if( (ob instanceof String) ) {
			sourceType = new MimeType((String)ob);
		}
		else {
			sourceType = (MimeType)ob;
		}
	}
	public void setVar(String name) {
		var = name;
	}
}
