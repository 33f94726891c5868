/*
 * Splits a command line into positional arguments and named options. A valued option is kept as a
 * string until it repeats, and then as a list. Subclasses can override validateOption to reject an
 * option before it is stored. The getters return empty collections until parse has run.
 */
package com.velsanor.cms.cmd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Command wraps the processing of command line calls. Each value starting
 * with a dash is parsed as an option, every other value as an argument.
 * Repeated options with values are collected into a list.
 */
public class Command {
    private ArrayList arguments = new ArrayList();
    /**
     * Maps each option name to a String, or to an ArrayList of Strings once a valued option
     * repeats; a bare flag maps to "true".
     */
    private HashMap   options   = new HashMap();
    
    public Collection getArguments() { return arguments; }
    public Map getOptions() { return options; }
    /**
     * The cast only holds for options stored once, so a repeated valued option, which holds a
     * list, must be read through getOptions.
     */
    public String getOption(String opt) { return (String)options.get(opt); }
    
    public boolean hasArguments() { return !arguments.isEmpty(); }
    
    void parse(String[] args) throws IllegalArgumentException {
        for( int i=0; i<args.length; i++ ) {
            if( args[i].startsWith("-") ) {
                parseOption(args[i]);
            }
            else parseArgument(args[i]);
        }
    }
    
    private void parseArgument(String arg) throws IllegalArgumentException {
        arguments.add(arg);
    }
    
    private void parseOption(String arg) throws IllegalArgumentException {
        String orig = arg;
        
        // Every leading dash is stripped, so "--name" equals "-name"; input made only of dashes,
        // such as "-" or "--", throws once a single dash remains.
        while( arg.startsWith("-") ) {
            if( arg.length() < 2 ) {
                throw new IllegalArgumentException("Invalid option format: " + orig);                
            }
            arg = arg.substring(1);
        }
        
        // The split is at the first "=", so "-a=b=c" gives key "a" and value "b=c".
        int idx = arg.indexOf("=");
        
        if( idx == -1 ) {
            validateOption(arg, "true");
            options.put(arg, "true");
        }
        else {
            if( idx == arg.length()-1 ) {
                throw new IllegalArgumentException("You must specify a value.");
            }
            String key = arg.substring(0,idx);
            String value = arg.substring(idx+1);
            ArrayList list;
            Object ob;
            
            validateOption(key, value);
            // A second value turns the entry into a list: "-t=x -t=y" leaves ["x","y"], and a key
            // first given as a bare flag starts its list with "true".
            if( options.containsKey(key) ) {
                ob = options.get(key);
                if( ob instanceof ArrayList ) {
                    list = (ArrayList)ob;
                }
                else {
                    list = new ArrayList();
                    list.add(ob);
                    options.put(key, list);
                }
                list.add(value);
            }
            else {
                options.put(key, value);
            }
        }
    }
    
    // Override to validate options
    public void validateOption(String opt, String val) throws IllegalArgumentException {        
    }
}
