package org.lanravex.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Observable;

import javax.microedition.khronos.opengles.GL10;

import org.lanravex.R;
import org.lanravex.tracking.POIPoint;
import org.lanravex.util.Helper;
import org.lanravex.util.LPoint;

/**
 * Textured marker standing on a point of the map: R.drawable.poi for a POI, R.drawable.pinmap
 * otherwise. The point is read at each draw, so a pin on a moving point follows it. Like POILabel,
 * it hands its texture creation to the map view as a Runnable.
 */
public class MapPin extends Observable {
	private static final float PIN_SIZE = 16f;

	private MapRenderContext renderCtx;
	private GL10 gl;
	private LPoint point;
	private String type;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private int[] textures;
	private volatile boolean texLoaded;

	public MapPin(MapRenderContext renderCtx, LPoint point, String type) {
		addObserver(renderCtx.getMapView());
		this.renderCtx = renderCtx;
		this.gl = renderCtx.getGl();
		this.point = point;
		this.type = type;

		// a square with its lower edge centred on the point, slightly above the ground
		float h = PIN_SIZE / 2;
		float[] vertices = { -h, 0, 1, -h, PIN_SIZE, 1, h, 0, 1, h, PIN_SIZE, 1 };
		float[] texCoords = { 0, 1, 0, 0, 1, 1, 1, 0 };
		vertexBuffer = floatBuffer(vertices);
		texBuffer = floatBuffer(texCoords);

		triggerBindTexture();
	}

	private static FloatBuffer floatBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Draws nothing until the texture exists.
	 */
	public void draw() {
		if (texLoaded) {
			gl.glPushMatrix();
			gl.glTranslatef(point.x, point.y, point.z);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glPopMatrix();
		}
	}

	private void triggerBindTexture() {
		Runnable btThread = new Runnable() {
			public void run() {
				assignTexture();
			}
		};
		notifyObservers(btThread);
	}

	private void assignTexture() {
		int resId = POIPoint.POI_TYPE.equals(type) ? R.drawable.poi : R.drawable.pinmap;
		InputStream is = renderCtx.getContext().getResources().openRawResource(resId);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		ShortBuffer textureBuffer = Helper.getTextureBuffer(bitmap);
		if (textureBuffer != null) {
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bitmap.getWidth(), bitmap.getHeight(), 0,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, textureBuffer);
			bitmap.recycle();
			texLoaded = true;
		}
	}

	@Override
	public boolean hasChanged() {
		return true;
	}
}
