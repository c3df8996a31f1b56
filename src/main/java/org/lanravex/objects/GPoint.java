package org.lanravex.objects;

/**
 * A geographic point: longitude (x, east) and latitude (y, north) in degrees, and its elevation in
 * metres. Float.NEGATIVE_INFINITY marks an elevation that is not known yet. Two points are equal
 * when their longitude and latitude are, whatever their elevations.
 */
public class GPoint {

	private float longitude;
	private float latitude;
	private float elevation;

	public GPoint(float longitude, float latitude, float elevation) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.elevation = elevation;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getElevation() {
		return elevation;
	}

	public void setElevation(float elevation) {
		this.elevation = elevation;
	}

	public float getxCoord() {
		return longitude;
	}

	public float getyCoord() {
		return latitude;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(longitude) + Float.floatToIntBits(latitude);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof GPoint))
			return false;
		GPoint other = (GPoint) obj;
		return Float.floatToIntBits(longitude) == Float.floatToIntBits(other.longitude)
				&& Float.floatToIntBits(latitude) == Float.floatToIntBits(other.latitude);
	}
}
