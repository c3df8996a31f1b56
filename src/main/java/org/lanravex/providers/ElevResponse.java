/*
 * Holds one parsed service reply, and elevations starts empty so the parser can append to it.
 */
package org.lanravex.providers;

import java.util.ArrayList;
import java.util.List;

class ElevResponse {
	public int status;
	public String message;
	public List<Float> elevations;
	
	public ElevResponse() {
		elevations = new ArrayList<Float>();
	}
}
