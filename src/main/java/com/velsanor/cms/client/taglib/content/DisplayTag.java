/*
 * Prints one property of an item as text into the page output. doEndTag reads the property named
 * by fieldName from the item and replaces a Translator by its data for the CMS locale. It then
 * formats the value by type: locale number formats, relative labels for recent dates, display
 * names for locales, names for media and principals, toString otherwise. The text is HTML-escaped,
 * except when nullValue is printed, which goes out as given. The setters evaluate their attributes
 * as expressions, and the finally block resets them.
 */
package com.velsanor.cms.client.taglib.content;

import com.velsanor.cms.client.CMS;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.security.auth.Principal;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.dasein.identity.Identity;
import org.dasein.net.jsp.ELParser;
import org.dasein.util.Translator;

public class DisplayTag extends TagSupport {
	static private final long serialVersionUID = 3258129167701718576L;
	private String fieldName = null;
	private Object item       = null;
	private String nullValue = "";

	public DisplayTag() {
	}
	public int doEndTag() throws JspException {
		CMS cms = (CMS)pageContext.findAttribute("com.velsanor.cms.cms");
		
		try {
			ELParser parser = new ELParser();
			String text;
			// literal is true when no item was given; nullValue is then printed unescaped, as it
			// also is when the property turns out null.
			boolean literal = (item == null);
			
			if( item != null ) {
				// The item is replaced by the value of its property fieldName.
				item = parser.getValue(item, fieldName);
			}
			else {
				item = nullValue;
			}
			if( item != null && item instanceof Translator ) {
				Translator trans = (Translator)item;
				item = trans.getTranslation(cms.getLocale()).getData();
			}
			if( item == null ) {
				text = nullValue;
				literal = true;
			}
			else if( item instanceof String ) {
				text = (String)item;
			}
			else if( item instanceof Locale ) {
				text = ((Locale)item).getDisplayName(cms.getLocale());
			}
			else if( item instanceof Double ) {
				// Doubles are checked before other numbers so they get the locale's decimal
				// format.
				NumberFormat fmt = NumberFormat.getNumberInstance(cms.getLocale());

				text = fmt.format(((Double)item).doubleValue());
			}			
			else if( item instanceof Number ) {
				// Properties whose names end in "Id" print without grouping: 12345 shows as
				// "12345" rather than "12,345" in an English locale.
				if( fieldName != null && fieldName.endsWith("Id") ) {
					text = ((Number)item).toString();					
				}
				else {
					NumberFormat fmt = NumberFormat.getNumberInstance(cms.getLocale());

					text = fmt.format(item);
				}
			}
			else if( item instanceof Date ) {
				// recent dates are shown relative to today
				Calendar curr = Calendar.getInstance();
				Calendar then = Calendar.getInstance();
				Date d = (Date)item;
				DateFormat fmt;

				then.setTime(d);
				// Same day gives "Today" plus the time in English, else the weekday. One day
				// earlier gives "Yesterday" or the weekday, and two to six days earlier in the
				// same month gives the weekday. Otherwise the day and month are shown, with the
				// year added only for other years.
				if( then.get(Calendar.YEAR) == curr.get(Calendar.YEAR) ) {
					if( then.get(Calendar.MONTH) == curr.get(Calendar.MONTH) ) {
						if( curr.get(Calendar.DATE) == then.get(Calendar.DATE) ) {
							if( cms.getLocale().getLanguage().equals("en") ) {
								fmt = new SimpleDateFormat("'Today' HH:mm:ss");
							}
							else {
								fmt = new SimpleDateFormat("EEEE HH:mm:ss");
							}
						}
						else {
							int diff = curr.get(Calendar.DATE) - then.get(Calendar.DATE);
							
							if( diff == 1 ) {
								if( cms.getLocale().getLanguage().equals("en") ) {
									fmt = new SimpleDateFormat("'Yesterday' HH:mm:ss");
								}
								else {
									fmt = new SimpleDateFormat("EEEE HH:mm:ss");
								}
							}
							else {
								if( diff < 7 ) {
									fmt = new SimpleDateFormat("EEEE HH:mm:ss");
								}
								else {
									fmt = new SimpleDateFormat("dd MMM, HH:mm:ss");
								}
							}
						}
					}
					else {
						// On the first of a month, dates from the previous month are measured
						// against yesterday: if that month had 30 days, day 30 gives diff 0
						// ("Yesterday"), day 27 gives diff 3 (the weekday), and day 20 gives diff
						// 10 (day and month).
						if( curr.get(Calendar.DATE) == 1 && then.get(Calendar.MONTH) == curr.get(Calendar.MONTH) - 1 ) {
							Calendar tmp = Calendar.getInstance();
							
							tmp.setTime(curr.getTime());
							tmp.add(Calendar.DATE, -1);
							int diff = tmp.get(Calendar.DATE) - then.get(Calendar.DATE);
							
							if( diff == 0 ) {
								if( cms.getLocale().getLanguage().equals("en") ) {
									fmt = new SimpleDateFormat("'Yesterday' HH:mm:ss");
								}
								else {
									fmt = new SimpleDateFormat("EEEE HH:mm:ss");
								}
							}
							else  if( diff < 6 ) {
								fmt = new SimpleDateFormat("EEEE HH:mm:ss");
							}
							else {
								fmt = new SimpleDateFormat("dd MMM, HH:mm:ss");
							}
						}
						else {
							fmt = new SimpleDateFormat("dd MMM, HH:mm:ss");
						}
					}
				}
				else {
					fmt = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
				}
				// Only the chosen pattern is kept and rebuilt with the CMS locale, so weekday and
				// month names come out in that locale.
				text = new SimpleDateFormat(((SimpleDateFormat)fmt).toPattern(), cms.getLocale()).format(d);
			}
			else if( item instanceof Media ) {
				text = ((Media)item).getName();
			}
			else if( item instanceof Principal ) {
				Identity ident = ((Principal)item).getIdentity();
				
				// Uses whichever of first and last name is set, joins both with a space, and falls
				// back to the user id when neither is set.
				if( ident.getFirstName() == null && ident.getLastName() == null ) {
					text = ((Principal)item).getUserId();
				}
				else if( ident.getFirstName() == null ) {
					text = ident.getLastName();
				}
				else if( ident.getLastName() == null ) {
					text = ident.getFirstName();
				}
				else {
					text = ident.getFirstName() + " " + ident.getLastName();
				}
			}
			else {
				text = item.toString();
			}
			pageContext.getOut().print(literal ? text : escapeHtml(text));
		}
		catch( IOException e ) {
			throw new JspException(e.getMessage());
		}
		finally {
			fieldName = null;
			item = null;
			// nullValue returns to an empty string, so an unset item prints nothing on the next
			// use.
			nullValue = "";
		}
		return EVAL_PAGE;
	}
	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;; null comes back as null.
	 */
	private String escapeHtml(String s) {
		if( s == null ) {
			return s;
		}
		StringBuilder buf = new StringBuilder(s.length());
		
		for( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			
			switch( c ) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
	public void setFieldName(String fname) throws JspException {
		fieldName = (new ELParser(fname)).getStringValue(pageContext);
	}
	public void setItem(String itm) throws JspException {
		item = (new ELParser(itm)).getValue(pageContext);
	}
	public void setNullValue(String nv) throws JspException {
		nullValue = (new ELParser(nv)).getStringValue(pageContext);
	}
}
