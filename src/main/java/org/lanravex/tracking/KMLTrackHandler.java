/*
 * Rebuilds one named track and its POIs from a KML document as a SAX content handler. startElement
 * and endElement switch one boolean per element of interest. characters then uses the combination
 * of these flags to tell whether the text is a folder name, a placemark name, track coordinates or
 * point coordinates. Results accumulate in the TrackObj created by the constructor, which the
 * caller reads through getKMLTrackObj once parsing ends.
 */
package org.lanravex.tracking;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class KMLTrackHandler extends DefaultHandler {
	private TrackObj trackObj;
	private String trackName;
	/**
	 * Holds the text of the most recent name element seen inside a folder but outside any
	 * placemark.
	 */
	private String folderName;
	/**
	 * Holds the folder where the requested track's line was found; POIs are matched against it.
	 */
	private String folderTrack;
	/**
	 * Holds the most recent placemark name; the coordinate branches in characters read it later.
	 */
	private String name;
	private boolean inFolder;
	private boolean inName;
	private boolean inPlaceMark;
	private boolean inLineString;
	private boolean inCoordinates;
	private boolean inPoint;
	
	public KMLTrackHandler(String trackName) {
		this.trackName = trackName;
		this.trackObj = new TrackObj(trackName, POIPoint.POI_TYPE);
		// initPois runs here, before any addPOI call that characters may make during parsing.
		this.trackObj.initPois();
	}

	public TrackObj getKMLTrackObj() {
		return trackObj;
	}

	/**
	 * Matching is done on localName, which is filled in only because KMLTrackParser makes its
	 * parser namespace-aware.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("Placemark")) {
			inPlaceMark = true;
		}
		if (localName.equals("name")) {
			inName = true;
		}
		if (localName.equals("LineString")) {
			inLineString = true;
		}
		if (localName.equals("coordinates")) {
			inCoordinates = true;
		}
		if (localName.equals("Point")) {
			inPoint = true;
		}
		if (localName.equals("Folder")) {
			inFolder = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("Placemark")) {
			inPlaceMark = false;
		}
		if (localName.equals("name")) {
			inName = false;
		}
		if (localName.equals("LineString")) {
			inLineString = false;
		}
		if (localName.equals("coordinates")) {
			inCoordinates = false;
		}
		if (localName.equals("Point")) {
			inPoint = false;
		}
		if (localName.equals("Folder")) {
			inFolder = false;
		}
	}

	/**
	 * Each call handles one chunk of text. A SAX parser may split one text node across several
	 * calls, and every chunk is treated on its own here.
	 */
	public void characters(char ch[], int start, int length) {
		if (inFolder && inName && !inPlaceMark) {
			this.folderName = new String(ch, start, length);
		}
		if (inFolder && inPlaceMark && inName) {
			this.name = new String(ch, start, length);
		}
		// Finding the track records its folder. POIs are taken only from that folder and only
		// after the track, since folderTrack stays null until then; a placemark may lack a name,
		// and a point may lie outside any folder.
		if (inFolder && inPlaceMark && inLineString && inCoordinates && this.trackName.equals(this.name)) {
			this.folderTrack = this.folderName;
			String trackStr = new String(ch, start, length);
			this.trackObj.addStrTrackPoints(trackStr);
		}
		// The POI's name is the last placemark name seen. Coordinate strings that do not split
		// into three comma-separated values make isValid false, and those POIs are dropped.
		if (inFolder && inPlaceMark && inPoint && inCoordinates && this.folderTrack != null
				&& this.folderTrack.equals(this.folderName)) {
			String strGeoPoint = new String(ch, start, length);
			POIPoint poiPt = new POIPoint(this.name, strGeoPoint, POIPoint.POI_TYPE);
			if (poiPt.isValid()) {
				this.trackObj.addPOI(poiPt);
			}
		}
	}
}
