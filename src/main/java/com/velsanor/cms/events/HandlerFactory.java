package com.velsanor.cms.events;

import com.velsanor.cms.Simplicis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * <p>
 * Manages handlers for various events in the Simplicis/CMS system. Handler classes
 * are read from the <code>handlers.cfg</code> resource of each component and from
 * <code>/custom/handlers.cfg</code>, one class name per line.
 * </p>
 */
public class HandlerFactory {
    /**
     * Holds the single instance for this class.
     */
    static private final HandlerFactory factory = new HandlerFactory();

    /**
     * Returns the single static instance for the handler factory.
     *
     * @return the single static instance for the handler factory
     */
    static public HandlerFactory getInstance() {
        return factory;
    }

    /**
     * A quick-access list of all handler types in use by this factory.
     */
    private HashMap<String, Collection<Handler>> handlers = new HashMap<String, Collection<Handler>>();

    /**
     * Prevents anything other than this instance from being instantiated.
     */
    private HandlerFactory() {
        // The single instance loads handlers once, when the class is first used. rebuild is
        // private, so the constructor is its only caller.
        rebuild();
    }


    /**
     * Regenerates the list of custom handlers present in the system.
     */
    private void rebuild() {
        // Handlers are collected into a fresh map so the live map is replaced in one assignment
        // and is never seen half-filled.
        HashMap<String, Collection<Handler>> tmp = new HashMap<String, Collection<Handler>>();
        boolean error = false;

        // Component files are read in enum order and the custom file last, so within one type,
        // custom handlers follow component ones.
        for( Simplicis.Component component : Simplicis.Component.values() ) {
            String resource = component.getResourceName("handlers", "cfg");
            InputStream in = HandlerFactory.class.getResourceAsStream(resource);

            if( in != null ) {
                try {
                    load(in, tmp);
                    in.close();
                }
                catch( IOException e ) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        InputStream in = HandlerFactory.class.getResourceAsStream("/custom/handlers.cfg");

        if( in != null ) {
            try {
                load(in, tmp);
                in.close();
            }
            catch( IOException e ) {
                e.printStackTrace();
                error = true;
            }
        }
        // After any read error the new map is dropped and the previous one kept. From the
        // constructor that is the empty map from the field initializer, because handlers is never
        // null there.
        if( ! error || handlers == null ) {
            handlers = tmp;
        }
    }

    /**
     * Generates the list of custom handlers in a specified source bean file
     * described by the specified input stream.
     *
     * @param is  the input stream with custom handler data
     * @param map the map to be loaded with custom handlers
     * @throws IOException an I/O error occurred while trying to read handler data
     */
    private static void load( InputStream is, HashMap<String, Collection<Handler>> map ) throws IOException {
        // Reads with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;

        while(( line = reader.readLine() ) != null ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped. Every other line must name a
            // class with a public no-argument constructor.
            if( line.length() < 1 || line.startsWith("#") ) {
                continue;
            }
            try {
                Handler h = (Handler)Class.forName(line.trim()).newInstance();
                // Handlers are keyed by getType(). exec and getHandlers(Class) look up by fully
                // qualified class name, so only types returning that name are found. A class
                // listed twice gets two instances.
                Collection<Handler> current = map.get(h.getType());

                if( current == null ) {
                    current = new ArrayList<Handler>();
                }
                current.add(h);
                map.put(h.getType(), current);
            }
            catch( Exception e ) {
                // A bad line is reported and skipped; the rest of the file still loads.
                System.err.println("Invalid custom handler: " + line);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports an event for all handlers of specified class <code>handlerClass</code>
     * using the named <code>method</code> using the specified arguments. The key is
     * that the code calling this method must know what types of classes to use.
     *
     * @param handlerClass the name of the type of handler to run.
     * @param method       the method to fire on the specified handler
     * @param args         the arguments to pass into that method.
     */
    public void exec( Class<? extends Handler> handlerClass, String method, Object... args ) {
        try {
            // A null varargs array is treated as no arguments.
            if( args == null ) {
                args = new Object[0];
            }
            for( Handler handler : getHandlers(handlerClass) ) {
                try {
                    // getMethods covers public methods only, inherited ones included.
                    Method[] methods = handler.getClass().getMethods();

                    for( Method m : methods ) {
                        if( m.getName().equals(method) ) {
                            Class<?> types[] = m.getParameterTypes();

                            // A method matches on name, argument count, and each non-null argument
                            // being an instance of its parameter type. A primitive parameter such
                            // as int never matches a boxed Integer. Only the first match found is
                            // invoked for each handler.
                            if( types.length == args.length ) {
                                boolean match = true;

                                for( int i = 0; i < types.length; i++ ) {
                                    if( args[i] == null ) {
                                        // a null argument matches any parameter type
                                    } else if( !types[i].isAssignableFrom(args[i].getClass()) ) {
                                        match = false;
                                    }
                                }
                                if( match ) {
                                    m.invoke(handler, args);
                                    break;
                                }
                            }
                        }
                    }
                }
                catch( InvocationTargetException e ) {
                    // A failure in one handler is printed and the remaining handlers still run.
                    Throwable t = e.getCause();

                    if( t == null ) {
                        t = e;
                    }
                    t.printStackTrace();
                }
                catch( Throwable t ) {
                    t.printStackTrace();
                }
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }

    /**
     * @return a list of handlers for the specified type
     */
    public Collection<? extends Handler> getHandlers( Class<? extends Handler> handlerClass ) {
        return getHandlers(handlerClass.getName());
    }

    /**
     * @param type the type of handlers to be returned
     * @return a list of handlers for the specified type
     */
    public Collection<Handler> getHandlers( String type ) {
        // Returns the stored list itself for a known type, and a new empty list for an unknown
        // one.
        Collection<Handler> matches = handlers.get(type);

        if( matches == null ) {
            matches = new ArrayList<Handler>();
        }
        return matches;
    }
}
