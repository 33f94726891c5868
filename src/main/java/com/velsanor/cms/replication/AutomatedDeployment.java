/*
 * Command-line tool that copies one application between two servers: export POSTs credentials and
 * an application id to the source's export address and saves the response body to a local file,
 * then import uploads that same file as a multipart POST to the destination's import address. Both
 * steps read settings that init parses from the arguments. Export must run before import, because
 * the file path from -fileOutput is the only thing linking the two. Each step runs only when its
 * -export or -import flag is true, and progress goes to the shared writer.
 */
package com.velsanor.cms.replication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Command-line tool that exports an application from a source server and imports it into a destination server.
 */
public class AutomatedDeployment {
    /**
     * Each of these fields is null until init finds the matching option. Missing options are not
     * defaulted.
     */
    private String  sourceUser;
    private String  destinationUser;
    private String  sourcePassword;
    private String  destinationPassword;
    private String  applicationId;
    private String  sourceUrl;
    private String  destinationUrl;
    private String  permissions;
    private String  fileOutput;
    private String  xmlImportClass;
    private String  importing;
    private String  exporting;
    private String  logging;

    private static final String exportUrl = "/export/xml";
    private static final String importUrl = "/import/xml";

    /**
     * All progress and diagnostic output goes through this writer.
     */
    PrintWriter out;

    /**
     * An exception thrown by export skips the import, so a failed download is never uploaded.
     */
    public static void main(String[] args) {
        try {
            AutomatedDeployment ad = new AutomatedDeployment(System.out, args);
            ad.exportApplication();
            ad.importApplication();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The PrintStream is wrapped with autoflush on. init runs before the printing and the logging
     * check, because both read the fields it sets. Passwords are never printed.
     */
    public AutomatedDeployment(PrintStream out, String[] args) {
        this.out = new PrintWriter(out, true);
        init(args);
        out.println("applicationId = " + applicationId);
        out.println("sourceUrl = " + sourceUrl);
        out.println("destinationUrl = " + destinationUrl);
        out.println("permissions = " + permissions);
        out.println("fileOutput = " + fileOutput);
        out.println("xmlImportClass = " + xmlImportClass);
        // This needs exactly "true" and is case-sensitive, unlike the -import and -export checks,
        // which use parseBoolean.
        if(logging != null && logging.equals("true")){
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
        }
    }

    /**
     * Same as the other constructor, except that the caller's writer is used as it is, with no
     * autoflush added.
     */
    public AutomatedDeployment(PrintWriter out, String[] args) {
        this.out = out;
        init(args);
        out.println("applicationId = " + applicationId);
        out.println("sourceUrl = " + sourceUrl);
        out.println("destinationUrl = " + destinationUrl);
        out.println("permissions = " + permissions);
        out.println("fileOutput = " + fileOutput);
        out.println("xmlImportClass = " + xmlImportClass);
        if(logging != null && logging.equals("true")){
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
        }
    }

    public void importApplication() throws Exception {
        // parseBoolean returns false for null and for anything other than "true" in any letter
        // case. So the import runs only for values such as -import=true or -import=TRUE.
        if(!Boolean.parseBoolean(importing)){
            return;
        }
        out.println("Importing Application from " + fileOutput);
        // fileOutput must be set, because File rejects a null path.
        File file = new File(fileOutput);
        out.println("file.size = " + file.length());

        HttpClient client = new HttpClient();
        // Adding the File as a parameter makes it a file part of the multipart body, next to the
        // plain string parameters.
        MultipartPostMethod post = new MultipartPostMethod(destinationUrl + importUrl);
        post.addParameter("nickname", destinationUser);
        post.addParameter("password", destinationPassword);
        post.addParameter("permissions", permissions);
        post.addParameter("xmlImportClass", xmlImportClass);
        post.addParameter("application", applicationId);
        post.addParameter("filePart", file);

        // Each part's size and name are printed, so a failed upload can be compared with what was
        // sent.
        Part[] parts = post.getParts();
        for (Part part : parts) {
            out.println("part.length = " + part.length() + "; part.toString = " + part.toString() + "; part.name = " + part.getName());
        }

        out.println("Posting request: " + destinationUrl + importUrl);

        try {
        // None of the failure branches throws. A failed import is only reported, and "Done
        // Importing Application" still prints afterwards.
        int responseCode = client.executeMethod(post);

        if(responseCode == HttpStatus.SC_OK) {
            out.println("Import Successful");
        }else if (responseCode == HttpStatus.SC_NOT_FOUND){
            out.println("REPLICATION FAILED! Requested page " + destinationUrl + importUrl + " not found, 404 returned.");
        }else if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){
            out.println("REPLICATION FAILED! The request returned an error of type 500. The page returned reads: ");
            out.println(post.getResponseBodyAsString());
        }else {
            out.println("REPLICATION FAILED! Http Code " + responseCode + " returned.");
            out.println(post.getResponseBodyAsString());
        }
        } finally {
            // The connection is released in finally, so it is returned even when executeMethod
            // throws.
            post.releaseConnection();
        }
        out.println("Done Importing Application");
    }

    public void exportApplication() throws Exception {
        // This prints before the -export check, so it appears even when the export is skipped.
        out.println("Exporting Application to " + fileOutput);

        FileOutputStream ot = null;
        PostMethod post = null;
        BufferedInputStream is = null;

        if(!Boolean.parseBoolean(exporting)){
            return;
        }
        try{
            out.println("Creating Request");
            StringBuffer sb = new StringBuffer(sourceUrl);
            sb.append(exportUrl);
            // The values go URL encoded in the body of a POST, so the password stays out of the
            // address and of the printed request.
            out.println("Sending request: " + sb.toString());

            HttpClient client = new HttpClient();
            post = new PostMethod(sb.toString());
            post.addParameter("nickname", sourceUser);
            post.addParameter("password", sourcePassword);
            post.addParameter("type", "application");
            post.addParameter("objectId", applicationId);
            post.addParameter("permissions", permissions);
            // Only status 200 is written to the output file. Any other status throws, leaving
            // the existing file untouched.
            int status = client.executeMethod(post);
            if( status != HttpStatus.SC_OK ) {
                throw new Exception("Export failed: Http Code " + status + " returned.");
            }

            // The file is only touched after status 200, so a failed request leaves an earlier
            // export in place.
            File file = new File(fileOutput);

            if( file.exists() ) {
                file.delete();
            }

            ot = new FileOutputStream(file);
            is = new BufferedInputStream(post.getResponseBodyAsStream());
            out.println();
            out.print("Downloading");
            int character;

            // The body is copied one byte at a time. The BufferedInputStream keeps these
            // single-byte reads from going to the socket each time.
            while( (character = is.read()) != -1 ) {
                ot.write(character);
            }
            out.print("Downloaded");
        }finally{
            // The nested finally blocks make every close run even if an earlier one throws, and
            // the connection is released last.
            try {
                if( ot != null ) {
                    ot.close();
                }
            } finally {
                try {
                    if( is != null ) {
                        is.close();
                    }
                } finally {
                    if( post != null ) {
                        post.releaseConnection();
                    }
                }
            }
            // This runs inside finally, so it also prints after a failure.
            out.println("\n\rDone Exporting Application");
        }
    }

    // each argument is the option name followed by one separator character and the value
    private void init(String[] args){
        out.println("Initializing variables");
        // Options that are not recognized are ignored. An option given twice keeps its last value.
        // Each substring offset is the option's length plus one, which skips the separator:
        // "-sourceUser=admin" gives substring(12) = "admin".
        for(String arg: args){
            if(arg.startsWith("-sourceUser")){
                sourceUser = arg.substring(12);
            }else if(arg.startsWith("-sourcePassword")){
                sourcePassword = arg.substring(16);
            }else if(arg.startsWith("-applicationId")){
                applicationId = arg.substring(15);
            }else if(arg.startsWith("-sourceUrl")){
                sourceUrl = arg.substring(11);
            }else if(arg.startsWith("-destinationUrl")){
                destinationUrl = arg.substring(16);
            }else if(arg.startsWith("-permissions")){
                permissions = arg.substring(13);
            }else if(arg.startsWith("-fileOutput")){
                fileOutput = arg.substring(12);
            }else if(arg.startsWith("-xmlImportClass")){
                xmlImportClass = arg.substring(16);
            }else if(arg.startsWith("-destinationUser")){
                destinationUser = arg.substring(17);
            }else if(arg.startsWith("-destinationPassword")){
                destinationPassword = arg.substring(21);
            }else if(arg.startsWith("-import")){
                // "-import" alone is 7 characters, so substring(8) throws. The same holds for any
                // option given without a separator.
                importing = arg.substring(8);
            }else if(arg.startsWith("-export")){
                exporting = arg.substring(8);
            }else if(arg.startsWith("-logging")){
                // "-logging" is 8 characters. "-logging=true" gives "true", but a bare "-logging"
                // gives "", which does not turn on logging.
                logging = arg.length() > 9 ? arg.substring(9) : arg.substring(8);
            }
        }
        out.println("Variables initialized");
    }
}
