/*
 * Reads a KML file from disk with a namespace-aware SAX parser, in one of two modes.
 * parseTrackNames collects track names through TrackNamesHandler, and parseKMLTrack builds the
 * TrackObj for one named track through KMLTrackHandler. Each mode opens a fresh stream on the
 * file, runs its handler to the end, and then copies the handler's result into a field that the
 * matching getter returns. Until its parse method has run, a getter returns null. Open and parse
 * errors are only logged, and the field is still set from whatever the handler had gathered by
 * then.
 */
package org.lanravex.tracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class KMLTrackParser {
	private static final Logger log = LoggerFactory
			.getLogger(KMLTrackParser.class);

	private Set<String> trackNames;
	private TrackObj trackObj;
	private File kmlTrackFile;
	private List<POIPoint> poiPoints;
	
	public KMLTrackParser(File kmlTrackFile) {
		this.kmlTrackFile = kmlTrackFile;
	}

	/**
	 * Each call replaces trackNames with the set gathered by a fresh handler.
	 */
	public void parseTrackNames() {
		log.debug("Begin parsing track names from kml file: "
				+ this.kmlTrackFile.getName());
		TrackNamesHandler trackNamesHandler = new TrackNamesHandler();
		parseXml(trackNamesHandler);
		
		this.trackNames = trackNamesHandler.getTrackNames();
	}

	/**
	 * Each call replaces trackObj, so only the most recently parsed track is kept.
	 */
	public void parseKMLTrack(String trackName) {
		log.debug("Begin parsing track with name " + trackName + " from kml file: "
				+ this.kmlTrackFile.getName());
		KMLTrackHandler kmlTrackHandler = new KMLTrackHandler(trackName);
		parseXml(kmlTrackHandler);
		
		this.trackObj = kmlTrackHandler.getKMLTrackObj();
	}

	public Set<String> getTrackNames() {
		return trackNames;
	}

	public TrackObj getTrackObj() {
		return trackObj;
	}

	public List<POIPoint> getPoiPoints() {
		return poiPoints;
	}
	
	/**
	 * The nested try lets the finally close the stream after a successful parse and after a failed
	 * one. When the file cannot be opened, input stays null and nothing is closed.
	 */
	private void parseXml(DefaultHandler defHandler) {
		InputStream input = null;
		try {
			try {
				input = new FileInputStream(kmlTrackFile);
				parseXml(defHandler, input);
			} catch (FileNotFoundException e) {
				log.debug("got error: ", e);
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					log.debug("got error: ", e);
				}
			}
		}
	}

	/**
	 * A new factory and parser are created on every call, so the two parse modes share no parser
	 * state.
	 */
	private void parseXml(DefaultHandler defHandler, InputStream input) {
		try {
			/* Get a SAXParser from the SAXParserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the handlers match on localName, which only a namespace-aware parser fills in
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities; ignored where the reader lacks the features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException fe) {
				log.debug("SAX XML: entity features not supported", fe);
			}
			// The handler is attached before parse starts, because all of its callbacks fire
			// inside the parse call on this thread.
			xr.setContentHandler(defHandler);
			xr.parse(new InputSource(input));
		} catch (ParserConfigurationException pce) {
			log.debug("SAX XML: sax parse error", pce);
		} catch (SAXException se) {
			log.debug("SAX XML: sax error", se);
		} catch (IOException ioe) {
			log.debug("SAX XML: sax parse io error", ioe);
		}
	}
}
