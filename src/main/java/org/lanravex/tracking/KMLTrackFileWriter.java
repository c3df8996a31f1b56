/*
 * Writes one TrackObj out as a KML document in the tracks directory. writeKMLFile opens the file
 * and a stream on it, then drives an XmlSerializer through a kml root element and a single Folder
 * named after the track. Inside that folder it writes one Placemark for the track line through
 * writeTrackSection, then one Placemark per POI through writePOISection. Both helpers only append
 * elements to the serializer they receive, so they must be called between the Folder's start and
 * end tags. Failures are logged at debug level, and the method returns without telling the caller.
 */
package org.lanravex.tracking;

import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.lanravex.objects.GPoint;
import org.lanravex.util.Maps3dConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

public class KMLTrackFileWriter {
	private static final Logger log = LoggerFactory
			.getLogger(KMLTrackFileWriter.class);

	public void writeKMLFile(TrackObj trackObj) {

		// The file name is the track name plus ".kml", so two tracks with the same name map to the
		// same file.
		File track = new File(Maps3dConstants.TRACKS_DIR, trackObj
				.getTrackName()
				+ ".kml");
		try {
			// createNewFile leaves an existing file alone and returns false, but the
			// FileOutputStream opened below truncates it, so an earlier export with the same name
			// is overwritten.
			track.createNewFile();
		} catch (IOException e) {
			log.debug("Got IOException: ", e);
			return;
		}

		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(track);
		} catch (FileNotFoundException e1) {
			log.debug("Got FileNotFoundException: ", e1);
			return;
		}
		XmlSerializer serializer = Xml.newSerializer();
		try {

			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(false));
			// Indentation is turned on before the first tag is written, so every element lands on
			// its own line.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns","http://earth.google.com/kml/2.2");
			serializer.startTag(null, "Folder");
			
			serializer.startTag(null, "name");
			serializer.text(trackObj.getTrackName());
			serializer.endTag(null, "name");

			serializer.startTag(null, "description");
			serializer.text(trackObj.getTrackName());
			serializer.endTag(null, "description");

			writeTrackSection(serializer, trackObj);

			// POI placemarks go into the same folder as the track, and KMLTrackHandler accepts
			// points only from the folder that holds the track, so a written file can be read back
			// together with its POIs.
			List<POIPoint> pois = trackObj.getPois();
			for (POIPoint poi : pois) {
				writePOISection(serializer, poi);
			}

			serializer.endTag(null, "Folder");
			serializer.endTag(null, "kml");
			serializer.endDocument();
			serializer.flush();
			fileos.close();
		} catch (Exception e) {
			// An exception partway through leaves a partial document on disk; it is only logged.
			log.debug("Got Exception: ", e);
		} finally {
			// This finally block closes the stream on every path once the stream has been opened,
			// including after the serializer fails.
			try {
				fileos.close();
			} catch (IOException e) {
				log.debug("Got FileNotFoundException: ", e);
			}
		}
	}

	/**
	 * Emits the track as a Placemark whose name and description both hold the track name, followed
	 * by a fixed line style and a LineString whose coordinates come from createCoordsLine.
	 */
	private void writeTrackSection(XmlSerializer serializer, TrackObj trackObj)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Placemark");
		
		serializer.startTag(null, "name");
		serializer.text(trackObj.getTrackName());
		serializer.endTag(null, "name");

		serializer.startTag(null, "description");
		serializer.text(trackObj.getTrackName());
		serializer.endTag(null, "description");
			
		serializer.startTag(null, "Style");
		serializer.startTag(null, "LineStyle");
		serializer.startTag(null, "Color");
		serializer.text("ffcc0000");
		serializer.endTag(null, "Color");
		serializer.startTag(null, "width");
		serializer.text("3");
		serializer.endTag(null, "width");
		serializer.endTag(null, "LineStyle");
		serializer.endTag(null, "Style");
			
		serializer.startTag(null, "LineString");
		serializer.startTag(null, "coordinates");
		serializer.text(createCoordsLine(trackObj));
		serializer.endTag(null, "coordinates");
		serializer.endTag(null, "LineString");
		serializer.endTag(null, "Placemark");
	}

	/**
	 * Builds KML coordinate tuples "longitude,latitude,elevation" separated by spaces, in the
	 * order getTrackPoints returns them. For example, points (10.5, 45.2, 300) and (10.6, 45.3,
	 * 310) give "10.5,45.2,300.0 10.6,45.3,310.0 " with a trailing space. An empty list gives an
	 * empty string.
	 */
	private String createCoordsLine(TrackObj trackObj) {
		StringBuffer line = new StringBuffer();
		List<GPoint> trackPoints = trackObj.getTrackPoints();
		for (GPoint point : trackPoints) {
			line.append(point.getLongitude());
			line.append(",");
			line.append(point.getLatitude());
			line.append(",");
			line.append(point.getElevation());
			line.append(" ");
		}
		return line.toString();
	}

	/**
	 * Writes one POI as a Placemark whose name and description both hold the POI name, with a
	 * LookAt view and a Point that share the same coordinates.
	 */
	private void writePOISection(XmlSerializer serializer, POIPoint poi)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Placemark");

		serializer.startTag(null, "name");
		serializer.text(poi.getPoiName());
		serializer.endTag(null, "name");

		serializer.startTag(null, "description");
		serializer.text(poi.getPoiName());
		serializer.endTag(null, "description");
		
		GPoint gPoint = poi.getgPoint();
		
		serializer.startTag(null, "LookAt");
		serializer.startTag(null, "longitude");
		serializer.text(Float.toString(gPoint.getLongitude()));
		serializer.endTag(null, "longitude");
		serializer.startTag(null, "latitude");
		serializer.text(Float.toString(gPoint.getLatitude()));
		serializer.endTag(null, "latitude");
		serializer.startTag(null, "altitude");
		serializer.text(Float.toString(gPoint.getElevation()));
		serializer.endTag(null, "altitude");
		serializer.endTag(null, "LookAt");
		
		serializer.startTag(null, "Point");
		serializer.startTag(null, "coordinates");
		// This is the same tuple format as createCoordsLine but without a trailing space, giving
		// exactly the three comma-separated values that POIPoint's string constructor needs when
		// the file is read back.
		StringBuffer coords = new StringBuffer();
		coords.append(gPoint.getLongitude());
		coords.append(",");
		coords.append(gPoint.getLatitude());
		coords.append(",");
		coords.append(gPoint.getElevation());
		serializer.text(coords.toString());
		serializer.endTag(null, "coordinates");
		serializer.endTag(null, "Point");
		serializer.endTag(null, "Placemark");
	}
}
