/*
 * Imports an uploaded replication file into one application, driven by a multipart POST. The whole
 * body is parsed first, because the credentials arrive as form fields alongside the file. The file
 * part is copied to a temporary file. After authorize confirms an admin, the target application is
 * loaded, an importer is instantiated from the class name sent in the form, and the temporary file
 * is passed to its pull method. The finally block closes both streams and deletes the temporary
 * file. This authorize stores nothing in the session.
 */
package com.velsanor.cms.replication.servlet;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;
import com.velsanor.cms.Application;
import com.velsanor.cms.ApplicationFactory;
import com.velsanor.cms.Simplicis;
import com.velsanor.cms.client.CMS;
import com.velsanor.cms.client.CMSSession;
import com.velsanor.cms.replication.Importer;
import com.velsanor.cms.security.auth.AuthenticationMethodException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;

// Imports an uploaded replication file into a single application

public class ImportServlet extends HttpServlet {
    static private final Logger logger = Logger.getLogger(ImportServlet.class);


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        logger.debug("Entering Post");

        MultipartParser parser;
        Part part;
        FileOutputStream fos = null;
        FileInputStream in = null;
        String fileName = null;
        String nickname = null;
        String password = null;
        String applicationId = null;
        String xmlImportClass = null;
        String permissions = null;

        try{
            // Caps the request at 1024*1024*1024 = 1,073,741,824 bytes.
            parser = new MultipartParser(request, 1024 * 1024 * 1024);
            FilePart fp = null;
            part = parser.readNextPart();

            while(part != null) {
                // Each file part overwrites fileName, so if several files are sent, the last one
                // is the one imported.
                if( part.isFile() ) {
                    fp = (FilePart)part;
                    File importFile = File.createTempFile("stemp", "zip");
                    fileName = importFile.getAbsolutePath();
                    fos = new FileOutputStream(fileName);

                    BufferedInputStream input = new BufferedInputStream(fp.getInputStream() );
                    long numChars = 0;

                    // Bytes are copied one at a time through the buffer. A dot is printed when
                    // numChars is 0, 100000, 200000 and so on, so a 250,000-byte upload prints
                    // three dots.
                    for (int character; (character = input.read()) != -1; numChars++) {
                        if (numChars % 100000 == 0){
                            System.out.print(".");
                        }
                        fos.write(character);
                    }
                    fos.close();
                }else{
                    // Field names are matched exactly, and unrecognised non-file fields are
                    // ignored.
                    if( part.getName().equals("nickname") ) {
                        nickname = ((ParamPart)part).getStringValue();
                    }
                    else if( part.getName().equals("password") ) {
                        password = ((ParamPart)part).getStringValue();
                    }
                    else if( part.getName().equals("application") ) {
                        applicationId = ((ParamPart)part).getStringValue();
                    }
                    else if( part.getName().equals("xmlImportClass") ) {
                        xmlImportClass = ((ParamPart)part).getStringValue();
                    }
                    else if( part.getName().equals("permissions") ) {
                        permissions = ((ParamPart)part).getStringValue();
                    }
                }
                part = parser.readNextPart();
            }


            // This check can only happen after the loop, because nickname and password come from
            // the parsed body.
            if( !authorize(request, response, nickname, password) ) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // A missing application field gives Long.parseLong(null), which throws
            // NumberFormatException; the catch below wraps it.
            Application app = ApplicationFactory.getInstance().getApplication(Long.parseLong(applicationId));
            // The class is loaded without being initialized. asSubclass throws ClassCastException
            // unless it implements Importer, and newInstance needs an accessible no-argument
            // constructor.
            Class< ? > importClass = Class.forName(xmlImportClass, false, ImportServlet.class.getClassLoader());
            Class< ? extends Importer> importerClass = importClass.asSubclass(Importer.class);
            Importer imp = importerClass.newInstance();

            in = new FileInputStream(fileName);
            // Permissions are off unless the field is "true" in any case, so a missing field means
            // false, whereas ExportServlet defaults to true.
            imp.pull(in, app, "true".equalsIgnoreCase(permissions));
        }
        catch( Exception e ) {
            e.printStackTrace();
            throw new ServletException(e);
        }
        finally {
            try{
                if( in != null ) {
                    in.close();
                }
            }
            catch( IOException e ) {
                //Ignore
            }
            try{
                if( fos != null ) {
                    fos.close();
                }
            }
            catch( IOException e ) {
                //Ignore
            }
            // When no file part arrived, fileName is null and new File(null) throws
            // NullPointerException, which is caught and ignored here.
            try {
                File file = new File(fileName);
                file.delete();
            }
            catch( Exception e ) {
                //ignore
            }
            nickname = null;
            password = null;
            applicationId = null;
            xmlImportClass = null;
            permissions = null;
        }
    }

    /**
     * Returns false for a null password or a failed login, and otherwise whether the visitor is an
     * admin of the current application.
     */
    public boolean authorize(HttpServletRequest request, HttpServletResponse response, String nickname, String password) throws ServletException {
        CMS cms = CMSSession.getInstance(request, response);

        try {
            if( password == null ) {
                return false;
            }
            boolean v = cms.getVisitor().authenticate(request, response, nickname, password.toCharArray());

            if( !v ) {
                return v;
            }
            return cms.getVisitor().isAdmin(Simplicis.getInstance().getApplication());
        }
        catch( PersistenceException e ) {
            throw new ServletException(e);
        }
        catch (AuthenticationMethodException e) {
            throw new ServletException(e);
        }
    }

}
