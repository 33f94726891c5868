/*
 * Turns an image or img markup tag into image markup. start parses comma-separated parameters into
 * a path or media reference, a scale percentage and key:value options, and numbers each image in
 * the compile state to give it a default id. It then writes a plain img for a path, asks the
 * request context for the tag when there is one, or otherwise emits a cms:image tag to be rendered
 * later; end adds nothing.
 */
package com.velsanor.cms.tags;

import com.velsanor.cms.media.Media;
import com.velsanor.cms.media.MediaFactory;
import com.velsanor.markup.std.VelsanorTag;
import com.velsanor.markup.std.VelsanorToXhtml;

import java.util.HashMap;

import org.dasein.media.MediaType;
import org.dasein.persist.PersistenceException;

public class ImageTag implements VelsanorTag {

    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {

    }
    
    private static final String[] tags = {
        "image", "img"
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
        HashMap<String,String> attrs = new HashMap<String, String>();
        String url = null;
        Media asset = null;
        int scale = 100;

        if( tag.parameters == null ) {
            return;
        }
        String[] params = tag.parameters.split(",");
        
        for( String param : params ) {
            String[] vals = param.split(":");
            
            // Bare values follow the same rules as the other media tags: a leading slash is a
            // path, digits are a media id, and other text is an image name in the current
            // application.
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
                            asset = MediaFactory.getInstance().getMedia(state.application, MediaType.IMAGE, param, true, true);
                        }
                    }
                    catch( PersistenceException e ) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            else if( vals[0].equals("scale") ) {
                try {
                    scale = Integer.parseInt(vals[1]);
                }
                catch( NumberFormatException e ) {
                    // ignore an unreadable scale option
                }
            }
            else {
                attrs.put(vals[0], vals[1]);
            }
        }
        if( asset == null && url == null ) {
          return;  
        }
        // The count lives in state.properties, so it rises across all images compiled with the
        // same state: the first image gets img_1 and the second img_2, unless an id option is
        // given.
        int count = 1;
        if( state.properties.containsKey("imageCount") ) {
          count = ((Integer)state.properties.get("imageCount")) + 1;
        }
        state.properties.put("imageCount", count);
        // Of the key:value options, only id, class and name are read below; the rest do not reach
        // the output.
        String idAttr = attrs.get("id");
        if( idAttr == null ) {
            idAttr = "img_" + count;
        }
        String cname = attrs.get("class");
        if( cname == null ) {
          cname = "embedded";  
        }
        // A literal path wins even when an asset was also named, and its values are escaped
        // through LinkTag.escape.
        if( url != null ) {
            compiled.append("<img src=\"");
            compiled.append(LinkTag.escape(url));
            compiled.append("\" class=\"");
            compiled.append(LinkTag.escape(cname));
            compiled.append("\" id=\"");
            compiled.append(LinkTag.escape(idAttr));
            compiled.append("\"/>");
        }
        else {
            // Here url is null, so the check above guarantees that asset is set.
            if( state.context != null ) {
                compiled.append(state.context.getImageTag(asset, asset.getDescription(), idAttr, cname, attrs.get("name"), scale));
            }
            else {
                String tname = attrs.get("name");
                
                compiled.append("<cms:image imageId=\"");
                compiled.append(String.valueOf(asset.getContentId()));
                compiled.append("\" imgClass=\"");
                compiled.append(cname);
                compiled.append("\" imgId=\"");
                compiled.append(idAttr);
                if( tname != null ) {
                    compiled.append("\" tname=\"");
                    compiled.append(tname);
                }
                // Only the height is scaled, using integer division: scale 50 on a 300-pixel image
                // gives 150, and scale 33 on 100 gives 33.
                if( scale != 100 ) {
                    int h = (scale*asset.getHeight())/100;
                    compiled.append("\" height=\"" + h);
                }
                compiled.append("\"/>");
            }
        }
        if( asset != null ) {
          if( state.content != null ) {
              
          }
        }
    }
}
