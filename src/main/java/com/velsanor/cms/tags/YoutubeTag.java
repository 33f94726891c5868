/*
 * Compiles an empty `youtube` tag into an <object>/<embed> pair that loads the YouTube player for
 * one video code. start splits the parameters on commas: a token without a colon is the code, with
 * the last one winning, and class, id, height and width come from "key:value" tokens. end writes
 * nothing, so all the markup comes from start.
 */
package com.velsanor.cms.tags;

import com.velsanor.markup.std.VelsanorTag;
import com.velsanor.markup.std.VelsanorToXhtml;

import java.util.HashMap;

public class YoutubeTag implements VelsanorTag {

    @Override
    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        // nothing
    }

    private static final String[] tags = { "youtube" };
    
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
        String height = null, width = null, code = null, tagId = null, tagClass = null;

        if( tag.parameters == null ) {
            return;
        }
        String[] params = tag.parameters.split(",");
        
        for( String param : params ) {
           String[] vals = param.split(":");
           
           if( vals.length < 2 ) {
               code = param;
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
        // The class always has a value and is always written, while id appears only when given.
        if( tagClass == null ) {
            tagClass = "velsanorEmbedded";
        }
        // Without a video code no markup is written.
        if( code == null ) {
            return;
        }
        compiled.append("<object ");
        // A height or width token overrides the 355 by 425 defaults, e.g. "width:640" gives 640
        // wide and 355 high.
        if( attrs.containsKey("height") ) {
            height = attrs.get("height");
            attrs.remove("height");
        }
        else {
            height = "355";
        }
        if( attrs.containsKey("width") ) {
            width = attrs.get("width");
            attrs.remove("width");
        }
        else {
            width = "425";
        }
        // Every value is escaped before output, e.g. a code "ab&1" is written as "ab&amp;1".
        height = escape(height);
        width = escape(width);
        tagId = escape(tagId);
        tagClass = escape(tagClass);
        code = escape(code);
        compiled.append(" height=\"");
        compiled.append(height);
        compiled.append("\"");
        compiled.append(" width=\"");
        compiled.append(width);
        compiled.append("\"");
        if( tagId != null ) {
            compiled.append(" id=\"");
            compiled.append(tagId);
            compiled.append("\"");
        }
        compiled.append(" class=\"");
        compiled.append(tagClass);
        compiled.append("\">");
        // The same escaped code goes into both the movie <param> and the embed src, and the embed
        // repeats the object's width and height.
        compiled.append("<param name=\"movie\" value=\"http://www.youtube.com/v/");
        compiled.append(code);
        compiled.append("\"></param>");
        compiled.append("<param name=\"wmode\" value=\"transparent\"></param>");
        compiled.append("<embed src=\"http://www.youtube.com/v/");
        compiled.append(code);
        compiled.append("\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" width=\"");
        compiled.append(width);
        compiled.append("\" height=\"");
        compiled.append(height);
        compiled.append("\"></embed></object>");
    }
}
