/*
 * Parses the service's XML reply from a stream with SAX. The parse events go to ResponseHandler,
 * and the method returns the ElevResponse it collected. A configuration, parse or read error is
 * logged and gives null, which ElevProvider treats like a count mismatch.
 */
package org.lanravex.providers;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class ElevSrvRespParser {
    private InputStream input;
    private static final Logger logger = LoggerFactory.getLogger(ElevSrvRespParser.class);
    
    ElevSrvRespParser(InputStream input) {
        this.input = input;
    }
    
    /**
     * Reads the stream to its end but does not close it, so the caller closes it.
     */
    public ElevResponse parseXml(){
        ElevResponse data = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handlers match on localName, which only a namespace-aware parser fills in
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // the response comes from the network, so external entities are not resolved
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ResponseHandler responseHandler = new ResponseHandler();
            xr.setContentHandler(responseHandler);
            xr.parse(new InputSource(input));
            // Read only after parse has returned, so the response is complete.
            data = responseHandler.getElevResponse();
        } catch (ParserConfigurationException pce) {
            logger.debug("SAX XML", "sax parse error", pce);
        } catch (SAXException se) {
            logger.debug("SAX XML", "sax error", se);
        } catch (IOException ioe) {
            logger.debug("SAX XML", "sax parse io error", ioe);
        }
        return data;
    }
}
