/*
 * A timed event that imports XML through a SAX handler, transforms XML with an XSLT stylesheet, or
 * does both. init parses key=value arguments: the handler key names a DefaultHandler class to
 * instantiate, and every other key goes into parameters (action, source, style, target). doEvent
 * dispatches on action. For both, transformXML writes the result to a file and returns a stream
 * over that file, which importXML then parses with the handler. Checked failures are recorded with
 * setException rather than thrown.
 */
package com.velsanor.cms.events;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dasein.persist.PersistenceException;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConvertXML extends TimedEvent {
    private static Logger logger = Logger.getLogger(ConvertXML.class);
    private DefaultHandler handler = null;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    
    /**
     * A new factory and transformer are built on each call. A TransformerException is rethrown
     * wrapped in a new one, and a configuration error is rethrown with only its message.
     */
    private void applyStyle(StreamSource style, StreamSource ss, StreamResult sr) throws TransformerException {
        logger.debug("enter - applyStyle(StreamSource,StreamSource,StreamResult)");
        
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
        	 Transformer transformer = tf.newTransformer(style);
        	 
        	transformer.transform(ss, sr);
        }
        catch (TransformerFactoryConfigurationError error) {
            throw new TransformerFactoryConfigurationError(error.getMessage());
        }
        catch (TransformerException e) {
            throw new TransformerException(e);
        }
        finally {
            logger.debug("exit - applyStyle(StreamSource,StreamSource,StreamResult)");
        }
    }

    @Override public void doEvent() {
        logger.debug("enter - doEvent()");
        
        try {
            // action must be present: a missing action throws a NullPointerException that none of
            // these catches handle. An unrecognized action does nothing.
            String action = parameters.get("action");
            String source = parameters.get("source");

            try {
                if( action.equals("import") ) {
                    importXML(new URL(source).openStream());
                }
                else if( action.equals("both")) {
                    String style = parameters.get("style");
                    
                    importXML(transformXML(source, style));
                }
                else if( action.equals("transform") ) {
                    String style = parameters.get("style");
                    
                    transformXML(source, style);
                }
            }
            catch (PersistenceException e) {
                setException(e);
            }
            catch (ParserConfigurationException e) {
                setException(e);
            }
            catch (IOException e) {
                setException(e);
            }
            catch (SAXException e) {
                setException(e);
            }
            catch (TransformerException e) {
                setException(e);
            }
        }
        finally {
            logger.debug("exit - doEvent()");
        }
    }

    private void importXML (InputStream input) throws PersistenceException, ParserConfigurationException, SAXException, IOException {
        logger.debug("enter - importXML(InputStream)");

        try {
            SAXParserFactory sax = SAXParserFactory.newInstance();
            
            // do not resolve external entities
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The features are set on the factory before newSAXParser, since only parsers created
            // afterwards carry them.
            SAXParser parser = sax.newSAXParser();
            
            parser.parse(input, handler);
        }
        finally {
            logger.debug("exit - importXML(InputStream)");
        }
    }

    @SuppressWarnings({ "rawtypes" })
    @Override public void init(Collection args) {
        logger.debug("enter - init(Collection)");
        
        try {
            for(Object arg : args) {
    		    String text = (String)arg;
    		    // Each argument is split on every '=' and only the first two pieces are used. A
    		    // value therefore must not contain '=', and an argument with no '=' throws
    		    // ArrayIndexOutOfBoundsException. A repeated key replaces the earlier value.
    		    String[] parts = text.split("=");
    		    
    		    if( parts[0].equals("handler") ) {
    		        try {
    		            // The named class needs a public no-argument constructor. Any failure
    		            // stops init with a RuntimeException that carries only the message.
    		            handler = (DefaultHandler)Class.forName(parts[1]).newInstance();
    		        }
    		        catch (Exception e) {
    		            throw new RuntimeException(e.getMessage());
					}
    		    }
    		    else {
    		        parameters.put(parts[0], parts[1]);
    		    }
    		}
        }
        finally {
            logger.debug("exit - init(Collection)");
        }
    }
    
    private InputStream transformXML(String source, String stylesheet) throws ParserConfigurationException, IOException, SAXException, TransformerException {
        logger.debug("enter - transformXML(String,String)");
        
        try {
            // Both strings are used as system IDs, so source and style must be URI strings the
            // transformer can resolve.
            StreamSource style = new StreamSource(stylesheet);
            StreamSource in = new StreamSource(source);
            StreamResult out = new StreamResult();
            OutputStream stream;
            String url;
        
            // With a target, that file is created if it is absent and then truncated by the
            // FileOutputStream. Without one, a temporary file that is removed at JVM exit holds
            // the output. In both cases a file: URL is kept so the result can be reopened.
            if( parameters.get("target") != null ) {
                url = parameters.get("target");
                
                File file = new File(url);
                
                file.createNewFile();
                stream = new FileOutputStream(file);
                url = "file:" + url;
            }
            else {
                File file = File.createTempFile("parts", "xml");

                file.deleteOnExit();
                url = "file:" + file.getAbsolutePath();
            
                stream = new FileOutputStream(file);
            }
            out.setOutputStream(stream);
            
            try {
                applyStyle(style, in, out);
            }
            finally {
                // The output stream is closed before the file is reopened, so the returned stream
                // sees everything that was written.
                stream.close();
            }
        
            return new URL(url).openStream();
        }
        finally {
            logger.debug("exit - transformXML(String,String)");
        }
    }
}
