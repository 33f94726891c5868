package com.velsanor.cms.replication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dasein.util.CSVParser;

/**
 * Reads a delimited file row by row. The delimiter defaults to a comma and the encloser to a
 * double quote.
 */
public class ImportFile {
    public enum Type { DELIMITED };

    private String delimiter = ",";
    private String encloser = "\"";
    private File file = null;
    private Type type = null;

    /**
     * Constructs an import file based on the specified file reference, type, delimiter, and encloser.
     * @param f the file to be imported
     * @param t the type of file being imported
     * @param del the delimiter for the file, if a special delimiter was used; otherwise, <code>null</code>
     * @param enc the encloser for the file, if any was used; otherwise, <code>null</code>
     */
    public ImportFile(File f, Type t, String del, String enc) {
        file = f;
        type = t;        
        // A null argument keeps the default.
        if(del!= null){
            delimiter = del;
        }
        if(enc != null){
            encloser = enc;
        }
    }

    /**
     * getHeaders and next share one lazily created parser. The "headers" are simply the next
     * unread record, so call getHeaders before the first next. On an empty file, getHeaders
     * returns an empty list and next returns null.
     */
    private CSVParser parser = null;

    private List<String> getDelimitedHeaders() throws IOException {
        if( parser == null ) {
            parser = new CSVParser(file, delimiter, encloser);
        }

        CSVParser.Record r = parser.next();

        if( r == null ) {
            return new ArrayList<String>();
        }
        return r.getColumns();
    }

    /**
     * Headers are the first row in the import file.
     * @return a case-sensitive list of the values in the import file header
     * @throws IOException an error occurred trying to read the header record
     */
    public List<String> getHeaders() throws IOException {
        // A null type throws NullPointerException here. DELIMITED is the only type handled.
        switch( type ) {
            case DELIMITED: return getDelimitedHeaders();
        }
        return null;
    }

    /**
     * Returns the next record in the import file, if there is one.
     * @return the next record in the import file or <code>null</code> if no more records exist
     * @throws IOException an error occurs while trying to read the next record
     */
    public List<String> next() throws IOException {
        switch( type ) {
            case DELIMITED: return nextDelimited();
        }
        return null;
    }

    private List<String> nextDelimited() throws IOException {
        if( parser == null ) {
            parser = new CSVParser(file, delimiter, encloser);
        }

        CSVParser.Record r = parser.next();

        if( r == null ) {
            return null;
        }
        return r.getColumns();
    }
}
