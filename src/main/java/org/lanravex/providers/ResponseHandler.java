package org.lanravex.providers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the height values, the status code and the message of an elevation
 * response into an ElevResponse.
 */
class ResponseHandler extends DefaultHandler
{
	private static final Logger logger= LoggerFactory.getLogger(ResponseHandler.class);

	private ElevResponse _elevResponse;

	private boolean _inElev;
	private boolean _inStatus;
	private boolean _inMessage;

	/**
	 * The text of the element being read, which the parser may hand over in several pieces.
	 */
	private StringBuilder _text = new StringBuilder();

	public ElevResponse getElevResponse()
	{
		return _elevResponse;
	}

	@Override
	public void startDocument() throws SAXException
	{
		// Each parse starts with a new ElevResponse, so results of an earlier parse are not mixed
		// in.
		_elevResponse = new ElevResponse();
	}

	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {

		_text.setLength(0);
		if (localName.equals("height")) {
			_inElev = true;
		} else if (localName.equals("statusCode")) {
			_inStatus = true;
		} else if (localName.equals("message")) {
			_inMessage = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// The whole text is trimmed, then parsed: each height text adds one float to elevations.
		String chars = _text.toString().trim();
		if (chars.length() > 0) {
			if (_inElev) {
				_elevResponse.elevations.add(Float.parseFloat(chars));
			} else if (_inStatus){
				_elevResponse.status = Integer.parseInt(chars);
			} else if (_inMessage) {
				_elevResponse.message = chars;
			}
		}
		if (localName.equals("height")) {
			_inElev = false;
		} else if (localName.equals("statusCode")) {
			_inStatus = false;
		} else if (localName.equals("message")) {
			_inMessage = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Pieces are gathered, and endElement reads the text whole.
		if (_inElev || _inStatus || _inMessage) {
			_text.append(ch, start, length);
		}
	}
}
