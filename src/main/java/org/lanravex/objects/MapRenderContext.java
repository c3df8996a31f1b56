package org.lanravex.objects;

import android.content.Context;
import android.graphics.Point;

import javax.microedition.khronos.opengles.GL10;

import org.lanravex.views.Map3dView;

/**
 * What the drawn objects share: the context, the GL of the surface, the view whose GL thread makes
 * the textures, and the zoom level and upper-left tile of the displayed map.
 */
public class MapRenderContext {

	private Context context;
	private GL10 gl;
	private Map3dView mapView;
	private int zoomLevel;
	private Point upperLeft = new Point();

	public MapRenderContext(Context context, GL10 gl, Map3dView mapView) {
		this.context = context;
		this.gl = gl;
		this.mapView = mapView;
	}

	public Context getContext() {
		return context;
	}

	public GL10 getGl() {
		return gl;
	}

	public Map3dView getMapView() {
		return mapView;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public Point getUpperLeft() {
		return upperLeft;
	}

	public void setUpperLeft(Point upperLeft) {
		this.upperLeft = upperLeft;
	}
}
