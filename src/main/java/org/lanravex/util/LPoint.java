package org.lanravex.util;

/**
 * defines a local point 
 *
 */
public class LPoint {

	/**
	 * Helper.rotateOz and rotateOx change these fields in place.
	 */
	public float x, y, z;
}
