package org.lanravex;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lanravex.objects.MapModel;
import org.lanravex.objects.MapSurface;
import org.lanravex.views.Map3dView;

/**
 * The model is built only in onSurfaceCreated, so getMapModel returns null and getMapSurface
 * returns null before then.
 */
public class MapSurfaceRenderer implements GLSurfaceView.Renderer {

	private MapModel mapModel;
	private SharedPreferences mPrefs;
	private Map3dView mapView;
	private Context context;
	
	public MapSurfaceRenderer(Context context, SharedPreferences mPrefs) {
		this.mPrefs = mPrefs;
		this.context = context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glFrontFace(GL10.GL_CW); // set clockwise winding as front facing	

		gl.glEnable(GL10.GL_TEXTURE_2D);

		
		// A new model is made on every surface creation and bound to this gl; setMapView must be
		// called before this point, because mapView is passed in here.
		mapModel = new MapModel(context, gl, mapView, mPrefs);
		mapModel.initialize();
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		/* Here we do our drawing */
		gl.glDisable(GL10.GL_DITHER);
		// MODULATE multiplies texels by the current colour, so the colour set while drawing tints
		// the textures.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		// Clears the screen and depth buffer.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		/* Reset the current matrix to the "identity" */
		gl.glLoadIdentity();
		
		/* Enable the vertex and texture coordinate state */
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// REPEAT wraps coordinates outside 0..1: 1.25 samples at 0.25.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
						
		mapModel.draw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		/* Set the viewport (display area) to cover the entire window */
		if (height == 0) { //Prevent A Divide By Zero By
			height = 1; //Making Height Equal One
		}

		// For example, 800x480 gives a ratio of about 1.67.
		final float ratio = (float) width / height;
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		/* Reset the projection matrix */
		gl.glLoadIdentity();
		/* Set up the perspective using the aspect ratio of the window */
		GLU.gluPerspective(gl, 45.0f, ratio, 0.01f, 10000.0f); 
		/* Select the modelview matrix */
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		/* Reset the modelview matrix */
		gl.glLoadIdentity();	
	}

	public MapSurface getMapSurface() {
		return mapModel == null ? null : mapModel.getMapSurface();
	}

	public void setMapView(Map3dView mapView) {
		this.mapView = mapView;
	}

	public MapModel getMapModel() {
		return mapModel;
	}
}
