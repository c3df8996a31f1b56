package org.lanravex.objects;

/**
 * The elevation of a point of the map: in metres, and as a height on the OpenGL z axis. A GL
 * height below -1000 means the elevation is not known.
 */
public class Elevation {

	private float elevation;
	private float pjElevation;

	public Elevation(float elevation, float pjElevation) {
		this.elevation = elevation;
		this.pjElevation = pjElevation;
	}

	public float getElevation() {
		return elevation;
	}

	public float getPjElevation() {
		return pjElevation;
	}
}
