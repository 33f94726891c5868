/*
 * Builds a content report as an RTF document in memory, using iText's RTF writer. generateReport
 * selects the pages (from one application or from all applications) and the media groups of six
 * media types. It then writes, in a fixed order, a title page, a table-of-contents field, one
 * section per page and one table per media group. Each section and table starts on a new page and
 * adds an RtfTOCEntry, which the table-of-contents field lists once the reader updates it. The
 * writer must be attached before the document is opened, and the document must be closed before
 * the stream holds the whole RTF.
 */
package com.velsanor.cms.report.content;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.field.RtfTOCEntry;
import com.lowagie.text.rtf.field.RtfTableOfContents;
import com.lowagie.text.rtf.table.RtfBorder;
import com.lowagie.text.rtf.table.RtfBorderGroup;
import com.lowagie.text.rtf.table.RtfCell;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Page;
import com.velsanor.cms.PageFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.cms.media.MediaGroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.dasein.media.MediaType;
import org.dasein.util.Translator;

public class RTFContentReport {
	
	/**
	 * Returns the stream with the finished RTF. An applicationId above zero limits the pages to
	 * that application, while zero or a negative id reports every page; media groups are never
	 * filtered by application.
	 */
	public static ByteArrayOutputStream generateReport(long applicationId) throws Exception {
		
		//Create the output stream.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		
		//Create document and setup writer
		Document document = new Document(PageSize.LETTER,50,50,50,50);
		// The writer is bound before open so that it receives every element added later; all
		// output goes into byteArrayOutputStream.
		RtfWriter2.getInstance(document, byteArrayOutputStream);
		
		// iText rejects content added to a document that has not been opened, so this must come
		// before any of the section builders run.
		document.open();
		
		Collection pages = null;
		
		//If an application was selected, get the pages for the application.
		//Otherwise get all pages.
		if(applicationId > 0){
			Application application = ApplicationFactory.getInstance().getApplication(applicationId);
			
			pages = new ArrayList();
			pages.addAll(PageFactory.getInstance().getPages(application));
		}
		else{
			pages = PageFactory.getInstance().getPages();
		}

	
		//Get the list of media groups by type
		Collection mediaGroupsImg = MediaFactory.getInstance().getMediaGroups(MediaType.IMAGE);
		Collection mediaGroupsAud = MediaFactory.getInstance().getMediaGroups(MediaType.AUDIO);
		Collection mediaGroupsFl = MediaFactory.getInstance().getMediaGroups(MediaType.FLASH);
		Collection mediaGroupsVid = MediaFactory.getInstance().getMediaGroups(MediaType.VIDEO);
		Collection mediaGroupsDoc = MediaFactory.getInstance().getMediaGroups(MediaType.DOCUMENT);
		Collection mediaGroupsApp = MediaFactory.getInstance().getMediaGroups(MediaType.APPLET);
		
		// One fixed locale drives every translation lookup and the date on the title page.
		Locale locale = Locale.US;

		// The call order is the document order. The table-of-contents field sits after the title
		// page, and the entries it gathers come from the page sections and media tables that
		// follow.
		titlePage(document, locale);
		tableOfContents(document);
		createPages(document, pages, locale);
		createMediaTypes(document, mediaGroupsImg, locale);
		createMediaTypes(document, mediaGroupsAud, locale);
		createMediaTypes(document, mediaGroupsFl, locale);
		createMediaTypes(document, mediaGroupsVid, locale);
		createMediaTypes(document, mediaGroupsDoc, locale);
		createMediaTypes(document, mediaGroupsApp, locale);
		
		// Closing the document makes the writer finish the RTF; until then the returned stream
		// would be incomplete.
		document.close();

		return byteArrayOutputStream;
	}

	/**
	 * Writes three centred paragraphs on the first page. The spacing values 90, 20 and 450 place
	 * the title near the top and push the generation date far down the page. The title is always
	 * that of the default application, even when one applicationId was chosen.
	 */
	private static void titlePage(Document document, Locale locale) throws Exception {
	    
	    Paragraph p;
	  
	    p = new Paragraph();
	    p.setAlignment(Paragraph.ALIGN_CENTER);
	    p.setSpacingBefore(90);
	    // Concatenating with an empty string converts the translation with toString, so a null
	    // translation prints as the word null.
	    p.add(new Chunk(""+Simplicis.getInstance().getDefaultApplication().getTitle().getTranslation(locale), new Font(Font.TIMES_ROMAN, 12, Font.BOLD)));
	    p.add(new Chunk("", new Font(Font.TIMES_ROMAN, 12, Font.BOLD)));
	    document.add(p);
	    
	    p = new Paragraph();
	    p.setAlignment(Paragraph.ALIGN_CENTER);
	    p.setSpacingBefore(20);
	    p.add( new Chunk( "Content Report", new Font(Font.TIMES_ROMAN, 12, Font.BOLD)));
	    document.add(p);
	    
	    p = new Paragraph();
	    p.setAlignment(Paragraph.ALIGN_CENTER);
	    p.setSpacingBefore(450);
	    p.add( new Chunk( "Date Generated: " +DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.SHORT,locale).format(new Date()), new Font(Font.TIMES_ROMAN, 12)));
	    document.add(p);
	}
	
	/**
	 * Puts the table-of-contents field on its own page. RtfTableOfContents writes a field whose
	 * placeholder text shows until the word processor updates the field from the RtfTOCEntry
	 * elements added later.
	 */
	private static void tableOfContents(Document document)throws Exception{
		
		document.newPage();
	    Paragraph p = new Paragraph();
	    p.add(new RtfTableOfContents("RIGHT CLICK HERE AND SELECT \"UPDATE FIELD\" TO BUILD TABLE OF CONTENTS."));
	    document.add(p);
	}
	
	/**
	 * Writes one section per Page. Each section is a single paragraph of bold labels followed by
	 * plain values, and each value ends with a newline chunk so that every field gets its own
	 * line.
	 */
	private static void createPages(Document document, Collection pages, Locale locale)throws Exception{
		Font l12 = new Font(Font.TIMES_ROMAN, 12);
        Font l12bold = new Font(Font.TIMES_ROMAN, 12, Font.BOLD);
		Iterator i = pages.iterator();
		
		while(i.hasNext()){
			Page page = (Page)i.next();

			document.newPage();
	    
		    // The entry text is the page name, and this entry is what the updated table of
		    // contents shows for the section.
		    RtfTOCEntry tocEntry = new RtfTOCEntry(""+page.getName());
			document.add(tocEntry);
			
			
			Paragraph p = new Paragraph();
			p.add(new Chunk("Page ID: ", l12bold));
			p.add(new Chunk(page.getPageId()+"\n", l12));
			
			p.add(new Chunk("Name: ", l12bold));
			p.add(new Chunk(page.getName()+"\n", l12));
			
			p.add(new Chunk("Encrypted: ", l12bold));
			// The booleans print as true or false.
			p.add(new Chunk(page.isEncrypted()+"\n", l12));
			
			p.add(new Chunk("Syndicated: ", l12bold));
			p.add(new Chunk(page.isSyndicated()+"\n", l12));
			
			//Get the parent of this page if available
			Page parentPage = page.getParent();
			// A page without a parent is reported as None rather than left blank.
			if(parentPage != null){
				p.add(new Chunk("Parent: ", l12bold));
				p.add(new Chunk(parentPage.getName()+"\n", l12));
			}
			else{
				p.add(new Chunk("Parent: ", l12bold));
				p.add(new Chunk("None \n", l12));
			}
	
			
			p.add(new Chunk("Layout: ", l12bold));
			p.add(new Chunk(page.getPageType().getName()+"\n", l12));
			
			p.add(new Chunk("Category: ", l12bold));
			// A page with no content shows an empty Category instead of failing on the content
			// type lookup.
			p.add(new Chunk((page.getContent() == null ? "" : page.getContent().getContentType().getName())+"\n", l12));
	
			p.add(new Chunk("Short Title: ", l12bold));
			p.add(new Chunk((page.getShortTitle() == null ? "" : page.getShortTitle().getTranslation(locale))+"\n", l12));
			
			p.add(new Chunk("Long Title: ", l12bold));
			p.add(new Chunk((page.getLongTitle() == null ? "" : page.getLongTitle().getTranslation(locale))+"\n", l12));
			
			p.add(new Chunk("Keywords: ", l12bold));
			p.add(new Chunk((page.getKeywords() == null ? "" : page.getKeywords().getTranslation(locale))+"\n", l12));
			
			p.add(new Chunk("Description: ", l12bold));
			p.add(new Chunk((page.getDescription() == null ? "" : page.getDescription().getTranslation(locale))+"\n", l12));
			
			p.add(new Chunk("Synopsis: ", l12bold));
			p.add(new Chunk((page.getSynopsis() == null ? "" : page.getSynopsis().getTranslation(locale))+"\n", l12));
			
			//Get the attributes for page type and page content
			p.add(new Chunk("\nAttributes: \n", l12bold));
			
			
			//Get Page attributes and values
			Map attributes = page.getPageType().getAttributes();
			// Attribute names come from the page type's map and each value is looked up in the
			// page's own map under the same key. A defined attribute with no value prints the
			// placeholder text, and keys present only on the page are not listed.
			Map values = page.getAttributes();
		
			if(attributes != null){
				Iterator noms = attributes.keySet().iterator();

				while(noms.hasNext()){
					String key = (String)noms.next();
					Object val = values.get(key);
					// Translated values are reduced to the data of their translation for the
					// locale before being printed.
					if(val instanceof Translator){
						val = ((Translator)val).getTranslation(locale).getData();
					}
					
					String str;
					
					if(val == null)
						str = "---No Value Set---";
					else
						str = val.toString();
					
					p.add(new Chunk(key+": ", l12bold));
					p.add(new Chunk(str+"\n", l12));
				}
			}
			
			//Get Content Attributes and Values
			attributes = (page.getContent() == null ? null : page.getContent().getContentType().getAttributes());
			// Content attributes follow the same scheme, using the content type's definitions and
			// the content's metadata. Both are null for a page with no content, so that block is
			// skipped.
			values = (page.getContent() == null ? null : page.getContent().getMetaData());
		
			if(attributes != null){
				Iterator noms = attributes.keySet().iterator();

				while(noms.hasNext()){
					String key = (String)noms.next();
					Object val = values.get(key);
					if(val instanceof Translator){
						val = ((Translator)val).getTranslation(locale).getData();
					}
					
					String str;
					
					if(val == null)
						str = "---No Value Set---";
					else
						str = val.toString();
					
					p.add(new Chunk(key+": ", l12bold));
					p.add(new Chunk(str+"\n", l12));
				}
			}
			
			p.add(new Chunk("\nContent: \n", l12bold));
			// The content source is printed as the data of its translation, or left empty when
			// there is no content or no source.
			p.add(new Chunk(""+(page.getContent() == null || page.getContent().getSource() == null ? "" : page.getContent().getSource().getTranslation(locale))+"\n", l12));
			
			document.add(p);
		}	
	}
	
	/**
	 * Writes one page per media group, each holding a five-column table with the group's assets.
	 * An empty collection adds nothing.
	 */
	private static void createMediaTypes(Document document, Collection mediaGroups, Locale locale)throws Exception{
		
		// One border group is shared by every cell so that all cells get the same single black box
		// border.
		RtfBorderGroup boxSingleBorder = new RtfBorderGroup(Rectangle.BOX, RtfBorder.BORDER_SINGLE, 1.0f, new Color(0, 0, 0));
		Iterator i = mediaGroups.iterator();
		
		
		while(i.hasNext())
		{
			MediaGroup mediaGroup = (MediaGroup)i.next();
			
			document.newPage();		    
		    RtfTOCEntry tocEntry = new RtfTOCEntry(""+mediaGroup.getName());
		    document.add(tocEntry);
			
			// A five-column Table fills rows left to right, so each row needs exactly five cells.
			// The group name cell spans all five columns and forms a row of its own, and the five
			// labels make the second row.
			Table table = new Table(5);
			RtfCell cell;
			cell = new RtfCell("Group Name: " +mediaGroup.getName()); 
			cell.setBorders(boxSingleBorder);
			cell.setHeader(true);
			cell.setColspan(5);
			cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
			cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
			table.addCell(cell);
			
			cell = new RtfCell("ID"); 
			cell.setBorders(boxSingleBorder);
			cell.setHeader(true);
			cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
			cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
			table.addCell(cell);
	
			cell = new RtfCell("Name"); 
			cell.setBorders(boxSingleBorder);
			cell.setHeader(true);
			cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
			cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
			table.addCell(cell);
			 
			cell = new RtfCell("HxW"); 
			cell.setBorders(boxSingleBorder);
			cell.setHeader(true);
			cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
			cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
			table.addCell(cell);
			
			cell = new RtfCell("Size"); 
			cell.setBorders(boxSingleBorder);
			cell.setHeader(true);
			cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
			cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
			table.addCell(cell);
			
			cell = new RtfCell("Description"); 
			cell.setBorders(boxSingleBorder);
			cell.setHeader(true);
			cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
			cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
			table.addCell(cell);
			
			// Marks the rows added so far as the table's header rows; the asset rows follow.
			table.endHeaders();
		
			
			// Assets are fetched separately for each group, and a group with no assets yields a
			// table with only its header rows.
			Collection medias = MediaFactory.getInstance().getMediaAssets(mediaGroup);
			Iterator k = medias.iterator();
			
			while(k.hasNext()){
				Media media = (Media)k.next();
						
				cell = new RtfCell(media.getResourceId()+"\n"); 
				cell.setBorders(boxSingleBorder);
				cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
				cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
				table.addCell(cell);
				
				cell = new RtfCell(media.getName()+"\n"); 
				cell.setBorders(boxSingleBorder);
				cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
				cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
				table.addCell(cell);
				
				// Height is written before width, matching the HxW label, for example 120x300.
				cell = new RtfCell(media.getHeight()+"x"+media.getWidth()); 
				cell.setBorders(boxSingleBorder);
				cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
				cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
				table.addCell(cell);
				
				// The size value is printed unchanged with KB appended.
				cell = new RtfCell(media.getSize()+"KB\n"); 
				cell.setBorders(boxSingleBorder);
				cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
				cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
				table.addCell(cell);
				
				cell = new RtfCell(media.getDescription()+"\n"); 
				cell.setBorders(boxSingleBorder);
				cell.setHorizontalAlignment(RtfCell.ALIGN_LEFT);
				cell.setVerticalAlignment(RtfCell.ALIGN_TOP);
				table.addCell(cell);
			}
	
			document.add(table);
		}
	}
}
