package com.velsanor.cms.reference;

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
import java.util.HashSet;
import java.util.Map;

import org.dasein.persist.PersistenceException;

/**
 * Factory that keeps track of the reference counters registered with the system.
 *
 */
public class ReferenceFactory {
    /**
     * Created eagerly, so every configuration file is read once, when this class is initialized.
     */
    static private final ReferenceFactory factory = new ReferenceFactory();

    /**
     * Acquires an instance of the reference factory for reference counting use.
     * @return a reference counting factory
     */
    static public ReferenceFactory getInstance() {
        return factory;
    }

    private Map<Class<?>,Collection<ReferenceCounter<?>>> counters = new HashMap<Class<?>,Collection<ReferenceCounter<?>>>();

    private ReferenceFactory() {
        build();
    }

    private void build() {
        Map<Class<?>,Collection<ReferenceCounter<?>>> tmp = new HashMap<Class<?>,Collection<ReferenceCounter<?>>>();
        boolean error = false;

        // Component files load first and /custom/references.cfg loads last. Counters accumulate
        // per class, so a custom file adds counters and never replaces them.
        for( Simplicis.Component c : Simplicis.Component.values() ) {
            String resource = c.getResourceName("references", "cfg");
            InputStream in = ReferenceFactory.class.getResourceAsStream(resource);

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
        InputStream in = ReferenceFactory.class.getResourceAsStream("/custom/references.cfg");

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
        // The field was initialized at declaration and starts empty, so an IOException from a file
        // still keeps every counter that was loaded from the other files.
        if( !error || counters.isEmpty() ) {
            counters = tmp;
        }
    }

    /**
     * Counts the references to the specified object based on the counters registered with this factory.
     * @param to the object whose reference count is of interest
     * @param activeOnly whether only currently active references should be counted
     * @return a count of all references managed by the system that point to the object in question
     * @throws PersistenceException persistence layers issue occurs
     */
    @SuppressWarnings({"unchecked"})
    public int getReferenceCount(Object to, boolean activeOnly) throws PersistenceException {
        Class[] params = new Class[2];
        Object[] args = new Object[2];
        // Counters are looked up by the exact runtime class. A counter registered for a superclass
        // or an interface is not consulted, and a null argument throws NullPointerException.
        Class c = to.getClass();
        int count = 0;

        params[0] = c;
        params[1] = Boolean.TYPE;
        args[0] = to;
        args[1] = Boolean.valueOf(activeOnly);

        Collection<ReferenceCounter<?>> matches = counters.get(c);

        if( matches == null ) {
            return count;
        }
        for( ReferenceCounter<?> counter : matches ) {
            try {
                // The lookup needs a public method whose parameters are exactly the runtime class
                // and primitive boolean.
                Method method = counter.getClass().getMethod("getReferenceCount", params);

                // A counter that fails reflectively is printed and skipped, so it adds nothing to
                // the total; a PersistenceException from a counter reaches the caller.
                count += ((Number)method.invoke(counter, args)).intValue();
            }
            catch( SecurityException e ) {
                e.printStackTrace();
            }
            catch( NoSuchMethodException e ) {
                e.printStackTrace();
            }
            catch( IllegalArgumentException e ) {
                e.printStackTrace();
            }
            catch( IllegalAccessException e ) {
                e.printStackTrace();
            }
            catch( InvocationTargetException e ) {
                if( e.getCause() instanceof PersistenceException ) {
                    throw (PersistenceException)e.getCause();
                }
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Retrieves all the references to the specified object. You should not make any claim about the relative
     * position of any object in the collection returned.
     * @param to the object whose references must be identified
     * @param activeOnly whether only currently active references should be counted
     * @return a collection of references to the object of interest
     * @throws PersistenceException a factory error occurred that identifies a database or environment problem
     */
    @SuppressWarnings({"unchecked"})
    public Collection<Object> getReferences(Object to, boolean activeOnly) throws PersistenceException {
        HashSet<Object> references = new HashSet<Object>();
        Class[] params = new Class[2];
        Object[] args = new Object[2];
        Class c = to.getClass();

        params[0] = c;
        params[1] = Boolean.TYPE;
        args[0] = to;
        args[1] = Boolean.valueOf(activeOnly);
        
        Collection<ReferenceCounter<?>> matches = counters.get(c);

        if( matches == null ) {
            return references;
        }
        for( ReferenceCounter<?> counter : matches ) {
            try {
                Method method = counter.getClass().getMethod("getReferencesTo", params);

                // Each counter's result collection is flattened into the set of referencing objects.
                references.addAll((Collection<?>)method.invoke(counter, args));
            }
            catch( SecurityException e ) {
                e.printStackTrace();
            }
            catch( NoSuchMethodException e ) {
                e.printStackTrace();
            }
            catch( IllegalArgumentException e ) {
                e.printStackTrace();
            }
            catch( IllegalAccessException e ) {
                e.printStackTrace();
            }
            catch( InvocationTargetException e ) {
                if( e.getCause() instanceof PersistenceException ) {
                    throw (PersistenceException)e.getCause();
                }
                e.printStackTrace();
            }
        }
        return references;
    }

    private void load(InputStream in, Map<Class<?>,Collection<ReferenceCounter<?>>> map) throws IOException {
        // The file is read in the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;

        while( (line = reader.readLine()) != null ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped. Every other line must name a
            // ReferenceCounter class that has a public no-argument constructor.
            if( line.length() < 1 ) {
                continue;
            }
            if( !line.startsWith("#") ) {
                try {
                    ReferenceCounter<?> counter = (ReferenceCounter<?>)Class.forName(line).newInstance();
                    Collection<ReferenceCounter<?>> list;
                    Class<?> tmp = counter.getReferenceClass();

                    if( map.containsKey(tmp) ) {
                        list = map.get(tmp);
                    }
                    else {
                        list = new ArrayList<ReferenceCounter<?>>();
                        map.put(tmp, list);
                    }
                    list.add(counter);
                }
                catch( Exception e ) {
                    // A bad line is reported and skipped, and the rest of the file still loads.
                    System.err.println("Invalid custom reference counter implementation: " + line);
                    e.printStackTrace();
                }
            }
        }
    }
}
