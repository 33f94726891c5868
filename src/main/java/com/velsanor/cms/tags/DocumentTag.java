/*
 * Turns a doc or edoc markup tag into an HTML link to a document. start parses comma-separated
 * parameters into a path or media reference plus key:value options, resolves the asset's URL
 * through the application, and writes the opening anchor. end writes the closing anchor.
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

public class DocumentTag implements VelsanorTag {

    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        compiled.append("</a>");
    }
    
    private static final String[] tags = { 
        "doc", "edoc"
    };

    public String[] getSupportedTags() {
        return tags;
    }

    public boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        return false;
    }

    public void rebuild() {

    }
    
    public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        HashMap<String,String> attrs = new HashMap<String,String>();
        Media asset = null;
        String url = null;
        
        if( tag.parameters == null ) {
            return;
        }
        String[] params = tag.parameters.split(",");
        
        for( String param : params ) {
            String[] vals = param.split(":");
            
            // A bare value starting with a slash is used as the href as given, digits are a media
            // id, and other text is looked up by name as a document of the current application;
            // the last bare value wins.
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
                            asset = MediaFactory.getInstance().getMedia(state.application, MediaType.DOCUMENT, param, true, true);
                        }
                    }
                    catch( PersistenceException e ) {
                        // A failed lookup means the opening anchor is never written.
                        e.printStackTrace();
                        return;
                    }
                }
            }
            else {
                attrs.put(vals[0], vals[1]);
            }
        }
        if( asset == null && url == null ) {
            return;
        }
        if( url == null ) {
            // The request context, when set, builds the URL; otherwise the main address is used,
            // with encryption taken from the current page.
            if( state.context != null ) {
                url = state.application.getUrl(state.context, asset);
            }
            else {
                boolean encrypted = (state.page != null && state.page.isEncrypted());
                
                url = state.application.getUrl(encrypted, state.application.getMainAddress(), asset);
            }
        }  
        compiled.append("<a href=\"");
        compiled.append(url);
        compiled.append("\"");
        // edoc differs from doc only by sending the link to a window or frame named doc.
        if( tag.tag.equals("edoc") ) {
            compiled.append(" target=\"doc\"");
        }
        for( Map.Entry<String,String> entry : attrs.entrySet() ) {
            compiled.append(" ");
            compiled.append(entry.getKey());
            compiled.append("=\"");
            compiled.append(entry.getValue());
            compiled.append("\"");
        }
        compiled.append(">");
        if( asset != null ) {
          if( state.content != null ) {
              
          }
        }        
    }
}
