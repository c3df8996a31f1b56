package org.lanravex.objects;

/**
 * How the map is seen: the tilt mA about the x axis (radians, 0 looks straight down, -PI/2 at the
 * horizon), the turn mB about the vertical axis (radians) and the camera's distance from the pin.
 */
public class MapPerspective {

	private static final float ZOOM_FACTOR = 1.25f;

	private float mA = (float) -Math.PI / 4;
	private float mB;
	private float distance = 600f;

	public void zoomIn() {
		distance /= ZOOM_FACTOR;
	}

	public void zoomOut() {
		distance *= ZOOM_FACTOR;
	}

	public float getmA() {
		return mA;
	}

	public void setmA(float mA) {
		this.mA = mA;
	}

	public float getmB() {
		return mB;
	}

	public void setmB(float mB) {
		this.mB = mB;
	}

	public float getDistance() {
		return distance;
	}
}
