/*
 * Compiles an empty `video` tag into an <object> element with <param> children and an <embed>
 * fallback, all written by start, while end writes nothing. start splits the parameters on commas.
 * A bare token starting with "/" is the literal URL, any other bare token is a media id or a video
 * name looked up through MediaFactory, and "key:value" tokens set autoplay, controls, class, id or
 * extra attributes. A media item without a literal URL gets its URL from state.application, and
 * the URL suffix then picks one of three player markups.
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

public class VideoTag implements VelsanorTag {

    @Override
    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
    }

    private static final String[] tags = { "video" };
    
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
    }

    /**
     * Same entity escaping as in LinkTag: it turns &, <, >, " and ' into entities and passes null
     * through.
     */
    private static String escape(String value) {
        if( value == null ) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());

        for( char c : value.toCharArray() ) {
            switch( c ) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        HashMap<String,String> attrs = new HashMap<String,String>();
        String height = null, width = null, url = null, tagId = null, tagClass = null;
        // Both flags default to true, and once given they stay true only for the value "true" in
        // any case, e.g. "autoplay:yes" turns autoplay off.
        boolean autoplay = true, controls = true;
        Media asset = null;

        if( tag.parameters == null ) {
            return;
        }
        String[] params = tag.parameters.split(",");
        
        for( String param : params ) {
           String[] vals = param.split(":");
            
            if( vals.length < 2 ) {
                // A "/" token is used as the URL as it stands. Any other bare token is a numeric
                // media id or a VIDEO-type media name in state.application, and later bare tokens
                // replace earlier ones.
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
                            asset = MediaFactory.getInstance().getMedia(state.application, MediaType.VIDEO, param, true, true);
                        }
                    }
                    catch( PersistenceException e ) {
                        e.printStackTrace();
                        // A persistence failure abandons the tag with nothing written.
                        return;
                    }
                }
            }
            else if( vals[0].equalsIgnoreCase("autoplay") ) {
                autoplay = vals[1].equalsIgnoreCase("true");
            }
            else if( vals[0].equalsIgnoreCase("controls") ) {
                controls = vals[1].equalsIgnoreCase("true");
            }
            else if( vals[0].equalsIgnoreCase("class") ) {
                tagClass = vals[1];
            }
            else if( vals[0].equalsIgnoreCase("id") ) {
                tagId = vals[1];
            }
            else {
                attrs.put(vals[0], vals[1]);
            }
        }
        // Without a literal URL or a found media item there is nothing to play, so no markup is
        // written.
        if( asset == null && url == null ) {
            return;
        }
        if( url == null ) {
            // A literal URL is never rewritten. For a media item, state.context is preferred;
            // without it, the URL is built on the main address and is encrypted only when the
            // current page is.
            if( state.context != null ) {
                url = state.application.getUrl(state.context, asset);
            }
            else {
                boolean encrypted = (state.page != null && state.page.isEncrypted());
                
                //noinspection ConstantConditions
                url = state.application.getUrl(encrypted, state.application.getMainAddress(), asset);
            }
        }
        // The suffix is tested on the raw URL: only lowercase ".mov" counts, ".rm"/".ram" count in
        // all-lower or all-upper case, and anything else falls to the default player markup.
        boolean quicktime = url.endsWith(".mov");
        boolean ram = (!quicktime && (url.endsWith(".rm") || url.endsWith(".ram") || url.endsWith(".RM") || url.endsWith(".RAM")));

        // Escaped once and reused for both the <param> value and the embed src.
        url = escape(url);

        compiled.append("<object ");
        // Height and width are taken out of attrs so they become attributes on the <object> and
        // <embed> rather than extra <param> entries.
        if( attrs.containsKey("height") ) {
            height = attrs.get("height");
            attrs.remove("height");
        }
        if( attrs.containsKey("width") ) {
            width = attrs.get("width");
            attrs.remove("width");
        }
        if( asset != null ) {
            // Explicit tokens win, and media dimensions fill in only when positive, e.g. an asset
            // height of 240 with no height token gives "240", while 0 leaves height unset.
            if( height == null && asset.getHeight() > 0 ) {
                height = String.valueOf(asset.getHeight());
            }
            if( width == null && asset.getWidth() > 0 ) {
                width = String.valueOf(asset.getWidth());
            }
        }
        height = escape(height);
        width = escape(width);
        tagId = escape(tagId);
        tagClass = escape(tagClass);
        if( height != null ) {
            compiled.append(" height=\"");
            compiled.append(height);
            compiled.append("\"");
        }
        if( width != null ) {
            compiled.append(" width=\"");
            compiled.append(width);
            compiled.append("\"");
        }
        if( tagId != null ) {
            compiled.append(" id=\"");
            compiled.append(tagId);
            compiled.append("\"");
        }
        if( tagClass != null ) {
            compiled.append(" class=\"");
            compiled.append(tagClass);
            compiled.append("\"");
        }
        // Each branch finishes the opening <object> tag itself, since "<object " above was left
        // open for the optional attributes.
        if( quicktime ) {
            compiled.append(" classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\"");
            compiled.append(" codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\">");
            compiled.append(" <param name=\"src\" value=\"");
            compiled.append(url);
            compiled.append("\"/>\r\n");
            compiled.append(" <param name=\"autoplay\" value=\"");
            compiled.append(String.valueOf(autoplay));
            compiled.append("\"/>\r\n");
            compiled.append(" <param name=\"controller\" value=\"");
            compiled.append(String.valueOf(controls));
            compiled.append("\"/>\r\n");
        }
        else if( ram ) {
            // This branch fixes controls to ImageWindow and writes autostart as true/false,
            // ignoring the controls flag.
            compiled.append(" classid=\"clsid:CFCDAA03-8BE4-11cf-B84B-0020AFBBCCFA\">");
            compiled.append(" <param name=\"controls\" value=\"ImageWindow\"/>\r\n");
            compiled.append(" <param name=\"autostart\" value=\"");
            compiled.append(String.valueOf(autoplay));
            compiled.append("\"/>\r\n");
            compiled.append(" <param name=\"src\" value=\"");
            compiled.append(url);
            compiled.append("\"/>\r\n");
        }
        else {
            compiled.append(" classid=\"CLSID:22d6f312-b0f6-11d0-94ab-0080c74c7e95\" ");
            compiled.append("codebase=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsmp2inf.cab#Version=5,1,52,701\" ");
            compiled.append("standby=\"Loading Microsoft Windows Media Player...\" type=\"application/x-oleobject\">");
            compiled.append(" <param name=\"fileName\" value=\"");
            compiled.append(url);
            compiled.append("\" />\r\n");
            compiled.append(" <param name=\"autoStart\" value=\"");
            // The default branch writes the flags as 1/0, where the ".mov" branch writes
            // true/false.
            compiled.append(autoplay ? "1" : "0");
            compiled.append("\"/>\r\n");
            compiled.append(" <param name=\"transparentAtStart\" value=\"1\" />\r\n");
            compiled.append(" <param name=\"showControls\" value=\"");
            compiled.append(controls ? "1" : "0");
            compiled.append("\"/>\r\n");
        }
        // Leftover attributes are written twice, as <param> children here and as attributes on the
        // <embed> below.
        for( Map.Entry<String,String> entry : attrs.entrySet() ) {
            compiled.append(" <param name=\"");
            compiled.append(escape(entry.getKey()));
            compiled.append("\" value=\"");
            compiled.append(escape(entry.getValue()));
            compiled.append("\" />\r\n");
        }
        compiled.append("<embed src=\"");
        compiled.append(url);
        compiled.append("\"");
        if( height != null ) {
            compiled.append(" height=\"");
            compiled.append(height);
            compiled.append("\"");
        }
        if( width != null ) {
            compiled.append(" width=\"");
            compiled.append(width);
            compiled.append("\"");
        }
        // Every branch writes both spellings of each flag on the embed, true/false and 1/0.
        compiled.append(" autoplay=\"");
        compiled.append(String.valueOf(autoplay));
        compiled.append("\" autostart=\"");
        compiled.append(autoplay ? "1" : "0");
        compiled.append("\" showcontrols=\"");
        compiled.append(controls ? "1" : "0");
        compiled.append("\" controller=\"");
        compiled.append(String.valueOf(controls));
        compiled.append("\" ");
        // Only the ".mov" and default branches add a pluginspage, and ".rm"/".ram" embeds get
        // none.
        if( quicktime ) {
            compiled.append("pluginspage=\"http://www.apple.com/quicktime/download/\"");
        }
        else if( !ram ) {
            compiled.append("pluginspage=\"http://microsoft.com/windows/mediaplayer/en/download/\"");
        }
        for( Map.Entry<String,String> entry : attrs.entrySet() ) {
            compiled.append(" ");
            compiled.append(escape(entry.getKey()));
            compiled.append("=\"");
            compiled.append(escape(entry.getValue()));
            compiled.append("\"");
        }
        compiled.append("></embed>\r\n");
        compiled.append("</object>\r\n");
        if( asset != null && state.content != null ) {
        }
    }
}
