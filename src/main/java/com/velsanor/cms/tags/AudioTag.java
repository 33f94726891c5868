/*
 * Turns an audio markup tag into an HTML embed element. start splits the tag's comma-separated
 * parameters into a media reference or path plus key:value options. It resolves the media through
 * MediaFactory and the application's URL builder. It then writes the embed with autostart, height
 * and width ahead of any other options, and end writes the matching closing tag.
 */
package com.velsanor.cms.tags;

import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.markup.std.VelsanorTag;
import com.velsanor.markup.std.VelsanorToXhtml;

import java.util.HashMap;
import java.util.Map;

import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;

public class AudioTag implements VelsanorTag {

    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        compiled.append("</embed>");
    }
    
    private static final String[] tags = {
        "audio"
    };    

    public String[] getSupportedTags() {
        return tags;
    }

    public boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        return true;
    }

    public void rebuild() {

    }
    
    public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        HashMap<String,String> attrs = new HashMap<String,String>();
        Media asset = null;
        String url = null;
        
        // A tag with no parameters names nothing to play, so it produces no output.
        if( tag.parameters == null ) {
            return;
        }
        String[] params = tag.parameters.split(",");
        
        for( String param : params ) {
            // Each parameter is either a bare value or a key:value pair; with split(":") only the
            // first two pieces count, so "a:b:c" stores b under a.
            String[] vals = param.split(":");
            
            if( vals.length < 2 ) {
                // Bare values are read in order, and a later one replaces an earlier one. A
                // leading slash means a literal path, digits mean a media id, and any other text
                // is looked up by name as an audio asset of the current application.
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
                            asset = MediaFactory.getInstance().getMedia(state.application, MediaType.AUDIO, param, true, true);
                        }
                    }
                    catch( PersistenceException e ) {
                        // A lookup failure abandons the whole tag and leaves compiled untouched.
                        e.printStackTrace();
                        return;
                    }
                }
            }
            else {
                attrs.put(vals[0], vals[1]);
            }
        }
        // Without an asset or a path there is no src to write, so nothing is emitted.
        if( asset == null && url == null ) {
            return;
        }
        // A literal path wins over a resolved asset. The asset URL comes from the request context
        // when there is one; otherwise it uses the main address, with encryption taken from the
        // current page.
        if( url == null ) {
            if( state.context != null ) {
                url = state.application.getUrl(state.context, asset);
            }
            else {
                boolean encrypted = (state.page != null && state.page.isEncrypted());
                
                url = state.application.getUrl(encrypted, state.application.getMainAddress(), asset);
            }
        }  
        
        compiled.append("<embed src=\"");
        compiled.append(url);
        compiled.append("\" autostart=\"");
        if( attrs.containsKey("autoplay") ) {
            compiled.append(attrs.get("autoplay"));
            attrs.remove("autoplay");
        }
        else {
            compiled.append("false");
        }
        compiled.append("\" height=\"");
        // Height comes from an explicit option, else from the asset's positive height, else 25;
        // for example, with no option and an asset of height 40 it writes height="40". Width
        // follows the same order with 200 as the default.
        if( attrs.containsKey("height") ) {
            compiled.append(attrs.get("height"));
            attrs.remove("height");
        }
        else if( asset != null && asset.getHeight() > 0 ) {
            compiled.append(String.valueOf(asset.getHeight()));
        }
        else {
            compiled.append("25");
        }
        compiled.append("\" width=\"");
        if( attrs.containsKey("width") ) {
            compiled.append(attrs.get("width"));
            attrs.remove("width");
        }
        else if( asset != null && asset.getWidth() > 0 ) {
            compiled.append(String.valueOf(asset.getWidth()));
        }
        else {
            compiled.append("200");
        }
        compiled.append("\"");
        // Options already written were removed above, so only the rest are appended here, in
        // HashMap order.
        for( Map.Entry<String,String> entry : attrs.entrySet() ) {
            compiled.append(" ");
            compiled.append(entry.getKey());
            compiled.append("=\"");
            compiled.append(entry.getValue());
            compiled.append("\"");
        }
        compiled.append("/>");
        if( asset != null ) {
          if( state.content != null ) {
              
          }
        }
    }
}
