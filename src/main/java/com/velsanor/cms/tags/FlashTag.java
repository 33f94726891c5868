package com.velsanor.cms.tags;

import com.velsanor.cms.Application;
import com.velsanor.cms.Page;
import com.velsanor.cms.WebAddress;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.markup.std.VelsanorTag;
import com.velsanor.markup.std.VelsanorToXhtml;

import java.util.HashMap;
import java.util.Map;

import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;

/**
 * Renders SWFs in the page.
 */
public class FlashTag implements VelsanorTag {

    /**
     * Generates a flash tag.
     * @param dynamic <code>true</code> if the tag must be generated with dynamic loading.
     * @param asset   the asset representing the flash file.
     * @param context CMS context of the current HTTP request.
     * @param buffer  the buffer to append the generated markup.
     * @param tagId         generated tag's id.
     * @param tagClass      generated tag's class.
     * @param height        tag's height.
     * @param width         tag's width.
     * @param version       flash's version.
     * @param quality       flash's quality.
     * @param bgcolor       flash's bgcolor.
     * @param customAttrs   other tag attributes.
     */
    public static void generateTag(boolean dynamic, Media asset, CMS context, StringBuffer buffer, String tagId,
    		                       String tagClass, String height, String width, String version, String quality,
    		                       String bgcolor, Map<String,String> customAttrs) {
    	if( asset != null && context != null ) {
            generateTag(dynamic, asset, context.getApplication(), context.getPage(), buffer, tagId, tagClass, height, width,
        			    bgcolor, version, quality, customAttrs);
    	}
    }
    
    /**
     * Generates a flash tag.
     * @param dynamic <code>true</code> if the tag must be generated with dynamic loading.
     * @param asset   the asset representing the flash file.
     * @param application application we are making the embed tag for
     * @param current     page that is currently being rendered
     * @param buffer  the buffer to append the generated markup.
     * @param tagId         generated tag's id.
     * @param tagClass      generated tag's class.
     * @param height        tag's height.
     * @param width         tag's width.
     * @param bgcolor       flash's bgcolor.
     * @param version       flash's version.
     * @param quality       flash's quality.
     * @param customAttrs   other tag attributes.
     */
    public static void generateTag(boolean dynamic, Media asset, Application application, Page current, StringBuffer buffer, String tagId,
                                   String tagClass, String height, String width, String bgcolor, String version, String quality,
                                   Map<String,String> customAttrs) {
       if( asset != null && application != null ) {
    	    boolean ssl = (current != null ? current.isEncrypted() : false);
            WebAddress addr = application.getMainAddress();
           
            // an encrypted page needs an address that supports SSL
            if( ssl && !addr.isUsingSsl() ) {
                for( WebAddress waddr : application.getVirtualAddresses() ) {
                   
                    if( waddr.isUsingSsl() ) {
                        addr = waddr;
                        break;
                    }
                }
            }
            String url = (ssl ? "https://" : "http://") + addr.getAddress() + asset.getLocalUrl();
    	    if( ssl ) {
    		    url += "?ssl=true";
    	    }
            if( dynamic ) {
                generateDynamicTag(url, buffer, tagId, tagClass, height, width, version, quality, bgcolor, customAttrs);
            }
            else {
                generateStaticTag(url, buffer, tagId, tagClass, height, width, version, quality, bgcolor, customAttrs);
            }
        }   	
    }
    
    /**
     * Generates a dynamic flash tag.
     * @param url           url to download the flash file.
     * @param buffer        the buffer to append the generated markup.
     * @param tagId         generated tag's id.
     * @param tagClass      generated tag's class.
     * @param height        tag's height.
     * @param width         tag's width.
     * @param version       flash's version.
     * @param quality       flash's quality.
     * @param bgcolor       flash's bgcolor.
     * @param attrs         other tag attributes.
     */
    private static void generateDynamicTag(String url, StringBuffer buffer, String tagId,
            							   String tagClass, String height, String width, String version, String quality,
            							   String bgcolor, Map<String,String> attrs) {
        if( height == null ) {
            height = "null";
        }
        if( width == null ) {
            width = "null";
        }
        buffer.append("<div id=\"");
        buffer.append(tagId);
        buffer.append("_div\" ");
        if( tagClass != null ) {
            buffer.append("class=\"");
            buffer.append(tagClass);
            buffer.append("\"");
        }
        buffer.append("></div>\r\n");            
        buffer.append("<script type=\"text/javascript\">\r\n");
        buffer.append("var so = new SWFObject(");
        buffer.append("'");
        buffer.append(url);
        buffer.append("', '");
        buffer.append(tagId);
        buffer.append("', '");
        buffer.append(width);
        buffer.append("', '");
        buffer.append(height);
        buffer.append("', '");
        buffer.append(version);
        buffer.append("', '");
        buffer.append(bgcolor);
        buffer.append("');\r\n");
        buffer.append("so.addParam('quality', '");
        buffer.append(quality);
        buffer.append("');\r\n");
        for( Map.Entry<String, String> entry : attrs.entrySet() ) {
            buffer.append(" so.addParam('");
            buffer.append(entry.getKey());
            buffer.append("', '");
            buffer.append(entry.getValue());
            buffer.append("');\r\n");
        }
        buffer.append("so.write('");
        buffer.append(tagId);
        buffer.append("_div');\r\n");
        buffer.append("</script>");
    }
    
    /**
     * Generates a static flash tag.
     * @param url           url to download the flash file.
     * @param buffer        the buffer to append the generated markup.
     * @param tagId         generated tag's id.
     * @param tagClass      generated tag's class.
     * @param height        tag's height.
     * @param width         tag's width.
     * @param version       flash's version.
     * @param quality       flash's quality.
     * @param bgcolor       flash's bgcolor.
     * @param attrs         other tag attributes.
     */
    private static void generateStaticTag(String url, StringBuffer buffer, String tagId,
    									  String tagClass, String height, String width, String version, String quality,
                                          String bgcolor, Map<String, String> attrs) {
        buffer.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\"\n");
        buffer.append("codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\"\n");
        buffer.append("width=\"");
        buffer.append(width);
        buffer.append("\" height=\"");
        buffer.append(height);
        buffer.append("\"\n");
        buffer.append("id=\"");
        buffer.append(tagId);
        buffer.append("\" align=\"\"");
        if( tagClass != null ) {
            buffer.append(" class=\"");
            buffer.append(tagClass);
            buffer.append("\"");
        }
        buffer.append(">\n");
        buffer.append("<param name=\"movie\" value=\"");
        buffer.append(url);
        buffer.append("\"/>\n");
        buffer.append("<param name=\"quality\" value=\"");
        buffer.append(quality);
        buffer.append("\"/>\n");
        if( bgcolor != null && bgcolor.length() > 0 ) {
            buffer.append("<param name=\"bgcolor\" value=\"");
            buffer.append(bgcolor);
            buffer.append("\"/>\n");
        }
        for( Map.Entry<String, String> entry : attrs.entrySet() ) {
            buffer.append("<param name=\"");
            buffer.append(entry.getKey());
            buffer.append("\" value=\"");
            buffer.append(entry.getValue());
            buffer.append("\"/>\n");
        }
        buffer.append("<embed src=\"");
        buffer.append(url);
        buffer.append("\" quality=\"");
        buffer.append(quality);
        if( bgcolor != null && bgcolor.length() > 0 ) {
            buffer.append("\" bgcolor=\"");
            buffer.append(bgcolor);
        }
        for( Map.Entry<String, String> entry : attrs.entrySet() ) {
            buffer.append("\" ");
            buffer.append(entry.getKey());
            buffer.append("=\"");
            buffer.append(entry.getValue());
        }
        buffer.append("\" width=\"");
        buffer.append(width);
        buffer.append("\" height=\"");
        buffer.append(height);
        buffer.append("\" name=\"");
        buffer.append(tagId);
        buffer.append("\" align=\"\" type=\"");
        buffer.append("application/x-shockwave-flash\" ");
        buffer.append("pluginspage=\"http://www.macromedia.com/go/getflashplayer\"/>\n");
        buffer.append("</object>\n");
    }

	@Override
	public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
	    // NO-OP
	}
	
    private static final String[] tags = { 
        "flash"
    };

	@Override
	public String[] getSupportedTags() {
		return tags;
	}

	@Override
	public boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
		return true;
	}

	@Override
	public void rebuild() {
		// NO-OP
	}

	@Override
	public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
	    String height = null;
		String width  = null;
		String url = null;
        String tagId = null;
        String tagClass = null;
        String quality = "high";
        String version = "8";
        HashMap<String,String> attrs = new HashMap<String,String>();
        Media asset = null;
          
        if( tag.parameters == null ) {
            return;
        }
        String[] params = tag.parameters.split(",");

        for( String param : params ) {
            if( param.startsWith("http:") || param.startsWith("https:") ) {
                url = param;
            }
            else {
                String[] vals = param.split(":");

                if( vals.length < 2 ) {
                    if( param.startsWith("/") ) {
                        url = param;
                    }
                    else {
                        try {
                            try {
                                long id = Long.parseLong(param);

                                asset = MediaFactory.getInstance().getMedia(id);
                            }
                            catch( NumberFormatException e ) {
                                asset = MediaFactory.getInstance().getMedia(state.application, MediaType.FLASH , param, true, true);
                            }
                        }
                        catch( PersistenceException e ) {
                            e.printStackTrace();
                            return;
                        }
                        if( asset == null ) {
                            System.err.println("Invalid reference to a FLASH asset: " + param + " from " + tag.parameters);
                        }
                    }
                }
                else {
                    if( vals[0].equalsIgnoreCase("class") ) {
                        tagClass = vals[1];
                    }
                    else if( vals[0].equalsIgnoreCase("id") ) {
                        tagId = vals[1];
                    }
                    else if( vals[0].equalsIgnoreCase("quality") ) {
                        quality = vals[1];
                    }
                    else if( vals[0].equalsIgnoreCase("version") ) {
                        version = vals[1];
                    }
                    else {
                        attrs.put(vals[0], vals[1]);
                    }
                }
            }

        }            
        if( asset == null && url == null ) {
            return;
        } 
        if( attrs.containsKey("height") ) {
            height = attrs.get("height");
            attrs.remove("height");
        }
        if( attrs.containsKey("width") ) {
            width = attrs.get("width");
            attrs.remove("width");
        }
        if( asset != null ) {
            if( height == null ) {
                if( asset.getHeight() > 0 ) {
                    height = String.valueOf(asset.getHeight());
                }
            }
            if( width == null ) {
                if( asset.getWidth() > 0 ) {
                    width = String.valueOf(asset.getWidth());
                }            
            }
            if( tagId == null ) {
                tagId = "vlt" + String.valueOf(asset.getContentId());
            }
            if( state.context != null ) {
                generateTag(true, asset, state.context, compiled, tagId, tagClass, height, width, version, quality, "", attrs);
            }
            else {
                generateTag(true, asset, state.application ,state.page, compiled, tagId, tagClass, height, width, "", version, quality, attrs);
            }
        }
        else {
            generateDynamicTag(url, compiled, tagId, tagClass, height, width, version, quality, "", attrs);
        }  
          
        if( asset != null ) {
            if( state.content != null ) {
                
            }
        }		
	}

}
