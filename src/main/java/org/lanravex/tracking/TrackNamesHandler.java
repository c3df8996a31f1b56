/*
 * Collects, during SAX parsing of KML, the names of Placemark elements that contain LineString
 * coordinates. Start and end tags set and clear one flag per element. characters reads these
 * flags: text inside a Placemark's name becomes the current name, and text inside LineString
 * coordinates adds that name to the set.
 */
package org.lanravex.tracking;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that returns all found track names in kml-file.
 * 
 * 
 */
class TrackNamesHandler extends DefaultHandler {

  private Set<String> trackNames;
  private String name;
  private boolean inPlaceMark;
  private boolean inName;
  private boolean inLineString;
  private boolean inCoordinates;

  @Override
  public void startDocument() throws SAXException {
    // Made fresh for each document, so getTrackNames is null before parsing starts; a name added
    // for several coordinate chunks is kept once.
    trackNames = new HashSet<String>();
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    if (inPlaceMark && inName) {
      // name keeps only the text of the latest characters call inside a name element.
      String chars = new String(ch, start, length);
      name = chars;
    }
    if(inPlaceMark && inLineString && inCoordinates) {
      trackNames.add(name);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    // Matching uses localName, which KMLTrackParser's namespace-aware parser fills in.
    if (localName.equals("Placemark"))
      inPlaceMark = true;
    if (localName.equals("name"))
      inName = true;
    if (localName.equals("LineString"))
      inLineString = true;
    if (localName.equals("coordinates"))
      inCoordinates = true;
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    if (localName.equals("Placemark"))
      inPlaceMark = false;
    if (localName.equals("name"))
      inName = false;
    if (localName.equals("LineString"))
      inLineString = false;
    if (localName.equals("coordinates"))
      inCoordinates = false;
  }

  public Set<String> getTrackNames() {
    return trackNames;
  }

}
