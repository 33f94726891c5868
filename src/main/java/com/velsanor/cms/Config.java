/*
 * Loads /custom/cms.cfg from the classpath once, when the class loads. A missing file or a read
 * error leaves the properties empty.
 */
package com.velsanor.cms;

import java.io.InputStream;
import java.util.Properties;

public abstract class Config {
    public static final String PROPERTIES = "/custom/cms.cfg";

    public static boolean isPrimaryNode(){
        String value = properties.getProperty("primaryNode");

        // Accepts "true" or "y" in any case; a missing key or any other value means false.
        return ( value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("y")));
    }

    private static final Properties properties;
    static {
        Properties props = new Properties();

        try( InputStream is = Config.class.getResourceAsStream(PROPERTIES) ) {
            if( is != null ) {
                props.load(is);
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        properties = props;
    }
}
