/*
 * Writes KML documents into temporary files and checks what KMLTrackParser makes of them: which
 * placemark names count as tracks, how a track's coordinate text becomes GPoints, and which Point
 * placemarks become the track's POIs. parser wraps a body in the kml and Document elements. track
 * then parses one named track, takes its TrackObj and calls fillTrackData before any points or
 * POIs are read.
 */
package org.lanravex.tracking;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lanravex.objects.GPoint;
import org.robolectric.RobolectricTestRunner;

/** The KML rules that loading tracks rests on. */
@RunWith(RobolectricTestRunner.class)
public class KmlTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * TemporaryFolder gives a new file on each call and removes it after the test, so no two tests
	 * share a file.
	 */
	private KMLTrackParser parser(String body) throws Exception {
		File file = folder.newFile();
		FileWriter out = new FileWriter(file);
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + body
				+ "</Document></kml>\n");
		out.close();
		return new KMLTrackParser(file);
	}

	private static String placemark(String name, String geometry, String coordinates) {
		return "<Placemark><name>" + name + "</name><" + geometry + "><coordinates>" + coordinates + "</coordinates></"
				+ geometry + "></Placemark>\n";
	}

	private TrackObj track(KMLTrackParser parser, String name) {
		parser.parseKMLTrack(name);
		TrackObj track = parser.getTrackObj();
		track.fillTrackData();
		return track;
	}

	@Test
	public void trackNamesAreTheLineStringPlacemarksOfTheFile() throws Exception {
		KMLTrackParser parser = parser("<name>Doc</name><Folder><name>Hikes</name>"
				+ placemark("Ridge", "LineString", "24.51,45.64,0 24.52,45.65,0")
				+ placemark("Hut", "Point", "24.52,45.65,0")
				+ placemark("Valley", "LineString", "24.53,45.63,0 24.54,45.64,0") + "</Folder>");
		parser.parseTrackNames();
		// Point placemarks such as Hut are left out, and comparing sets ignores the order of the
		// names.
		assertEquals(new HashSet<String>(Arrays.asList("Ridge", "Valley")), parser.getTrackNames());
	}

	@Test
	public void everyPointIsKeptWhenTheParserDeliversTheTextInPieces() throws Exception {
		StringBuilder coordinates = new StringBuilder("\n");
		// Each point's elevation equals its index, for example point 2999 is 24.2999,45.2999,2999.
		// A lost point then fails the count, and a number cut where the text was split fails the
		// index check below.
		for (int i = 0; i < 3000; i++) {
			coordinates.append(24 + i / 10000f).append(',').append(45 + i / 10000f).append(',').append(i).append(' ');
		}
		KMLTrackParser parser = parser("<Folder><name>Long</name>" + placemark("Long", "LineString", coordinates + "\n")
				+ "</Folder>");
		List<GPoint> points = track(parser, "Long").getTrackPoints();
		assertEquals(3000, points.size());
		for (int i = 0; i < 3000; i++) {
			assertEquals(i, points.get(i).getElevation(), 0);
		}
	}

	@Test
	public void pointsOnLinesOfTheirOwnAreEachAPoint() throws Exception {
		KMLTrackParser parser = parser("<Folder><name>Lines</name>"
				+ placemark("Lines", "LineString", "\n\t\t24.51,45.64,0\n\t\t24.52,45.65,0\n\t\t24.53,45.66,0\n\t") + "</Folder>");
		assertEquals(3, track(parser, "Lines").getTrackPoints().size());
	}

	@Test
	public void poisComeFromTheFolderOfTheTrackAfterIt() throws Exception {
		KMLTrackParser parser = parser("<Folder><name>A</name>" + placemark("Early", "Point", "24.5,45.5,0")
				+ placemark("TrackA", "LineString", "24.51,45.64,0 24.52,45.65,0") + placemark("HutA", "Point", "24.52,45.65,0")
				+ "</Folder><Folder><name>B</name>" + placemark("TrackB", "LineString", "24.53,45.63,0 24.54,45.64,0")
				+ placemark("HutB", "Point", "24.54,45.64,0") + "</Folder>");
		// Early stands before TrackA in its folder and HutB sits in the next folder, so neither
		// belongs to TrackA.
		assertEquals("[POIPoint [poiName=HutA]]", track(parser, "TrackA").getPois().toString());
		assertEquals("[POIPoint [poiName=HutB]]", track(parser, "TrackB").getPois().toString());
	}

	@Test
	public void aNamelessTrackAndPointsOutsideTheFoldersArePassedOver() throws Exception {
		KMLTrackParser parser = parser(placemark("Start", "Point", "24.5,45.5,0") + "<Folder><name>A</name>"
				+ "<Placemark><LineString><coordinates>24.5,45.6,0 24.6,45.6,0</coordinates></LineString></Placemark>"
				+ placemark("TrackA", "LineString", "24.51,45.64,0 24.52,45.65,0") + placemark("HutA", "Point", "24.52,45.65,0")
				+ "</Folder>" + placemark("End", "Point", "24.6,45.7,0"));
		TrackObj track = track(parser, "TrackA");
		assertEquals(2, track.getTrackPoints().size());
		assertEquals("[POIPoint [poiName=HutA]]", track.getPois().toString());
	}
}
