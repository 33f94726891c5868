/*
 * Maps a tag named after a theme color to a span colored with that palette entry. rebuild gathers
 * every color name from the palettes of active themes across all applications, and
 * getSupportedTags hands that list to the compiler. start writes the color directly when a theme
 * is known at compile time, or else emits JSTL that looks it up at render time. It records which
 * case applied under colorCheck in state.properties, and end reads that flag to close the span the
 * same way.
 */
package com.velsanor.cms.tags;

import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.style.Color;
import com.velsanor.cms.style.Theme;
import com.velsanor.cms.style.ThemeFactory;
import com.velsanor.markup.std.DefaultTag;
import com.velsanor.markup.std.VelsanorTag;
import com.velsanor.markup.std.VelsanorToXhtml;

import java.util.ArrayList;

import org.dasein.persist.PersistenceException;

public class ColorTag implements VelsanorTag {

    public void end(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        // A missing flag is treated like false.
        Boolean b = (Boolean)state.properties.get("colorCheck");
        
        if( b != null && b ) {
            // The JSTL form opens the span only when velsanorColor is not empty, so the closing
            // tag must sit behind the same test.
            compiled.append("<c:if test=\"${not empty velsanorColor}\">");
        }
        compiled.append("</span>");
        if( b != null && b ) {
            compiled.append("</c:if>");
        }
    }
    
    /**
     * Stays null until rebuild first runs.
     */
    private static String[] colors = null;

    public String[] getSupportedTags() {
        return colors;
    }

    public boolean isEmpty(VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        return false;
    }

    public void rebuild() {
        ArrayList<String> list = new ArrayList<String>();
        boolean error = false;
        
        for( Application app : ApplicationFactory.getInstance().getApplications() ) {
            try {
                for( Theme theme : ThemeFactory.getInstance().getThemes(app) ) {
                    if( theme.isActive() ) {
                        for( String color : theme.getColorPalette().keySet() ) {

                            // Names shared by several themes or applications are kept once, in
                            // first-seen order.
                            if( !list.contains(color) ) {
                                list.add(color);
                            }
                        }
                    }
                }
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
                // One application's failure does not stop the loop; the other applications are
                // still scanned, and the flag decides below whether the result replaces colors.
                error = true;
            }
        }
        String[] tmp = new String[list.size()];
        
        for( int i=0; i<tmp.length; i++ ) {
            tmp[i] = list.get(i);
        }
        // keep the previous list if loading failed and one already exists
        if( !error || colors == null ) {
            colors = tmp;
        }
    }

    public void start(StringBuffer compiled, VelsanorToXhtml.Tag tag, VelsanorToXhtml.State state) {
        boolean classed = false;
        Color color = null;
        
        // Reset for every color tag so that end never reuses a value left by an earlier one.
        state.properties.put("colorCheck", false);
        if( state.theme != null ) {
            try {
                color = state.theme.getColorPalette().get(tag.tag);
            }
            catch( PersistenceException e ) {
                e.printStackTrace();
            }
            // If the current theme lacks this color, the first active theme of the application
            // that defines it supplies it.
            if( color == null ) {
                try {
                    for( Theme theme : ThemeFactory.getInstance().getThemes(state.application) ) {
                        if( theme.isActive() ) {
                            color = theme.getColorPalette().get(tag.tag);                
                            if( color != null ) {
                                break;
                            }                           
                        }
                    }
                }
                catch( PersistenceException e ) {
                    e.printStackTrace();
                }
            }
            compiled.append("<span");
            if( color == null ) {
                compiled.append(">");
            }
            else {

                compiled.append(" style=\"color: rgb(");
                compiled.append(color.toString());
                compiled.append(")\" ");
                if( tag.parameters != null ) {
                    String[] params = tag.parameters.split(",");

                    // split drops trailing empty strings, so a length of zero happens only when
                    // parameters holds nothing but commas, e.g. ",,"; the whole string is then
                    // passed on as one parameter.
                    if( params.length < 1 ) {
                        int idx = tag.parameters.indexOf(":");

                        if( idx == -1 || tag.parameters.startsWith("class:") ) {
                            classed = true;
                        }
                        DefaultTag.parameter(compiled, tag.parameters);
                    }
                    else {
                        for( String param : params ) {
                            int idx = param.indexOf(":");

                            // A parameter with no colon, or one starting with class:, is taken as
                            // setting the class, so the default velsanorColor class is not added.
                            if( idx == -1 || param.startsWith("class:") ) {
                                classed = true;
                            }
                            DefaultTag.parameter(compiled, param);                
                        }
                    }
                }
                if( !classed ) {
                    compiled.append(" class=\"velsanorColor\"");
                }
                compiled.append(">");
            }
        }
        else {
            // Without a compile-time theme, the color is resolved per request from
            // cms.theme.colorPalette, and an empty result leaves the text unwrapped.
            compiled.append("<c:set var=\"velsanorColor\" value=\"${cms.theme.colorPalette['");
            compiled.append(tag.tag);
            compiled.append("']}\"/><c:if test=\"${not empty velsanorColor}\">");
            compiled.append("<span style=\"color: rgb(<c:out value=\"${velsanorColor}\"/>)\"></c:if>");
            state.properties.put("colorCheck", true);        
        }

    }
    
}
