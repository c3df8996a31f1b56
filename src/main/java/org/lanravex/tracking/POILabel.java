/*
 * Draws a text label next to a map pin as a textured rectangle in OpenGL ES 1.x. The constructor
 * builds the vertex and texture-coordinate buffers from the pin position and the text length. It
 * then hands the map view, registered as an Observer, a Runnable that creates the texture. draw
 * renders nothing until that texture is loaded. The text wraps into rows of NR_CHAR_ROW
 * characters, and both the rectangle and the bitmap grow by ROW_HEIGHT per row at the fixed width
 * LB_WIDTH. hasChanged always returns true, so notifyObservers delivers without a setChanged call.
 */
package org.lanravex.tracking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.microedition.khronos.opengles.GL10;

import org.lanravex.objects.MapRenderContext;
import org.lanravex.util.Helper;
import org.lanravex.util.LPoint;

public class POILabel extends Observable {
	/**
	 * LB_WIDTH is used both as the bitmap width in pixels and as the rectangle width in vertex
	 * units.
	 */
	private static final int LB_WIDTH = 64;
	private static final int ROW_HEIGHT = 16;
	/**
	 * For example, a 25-character text wraps into 3 rows.
	 */
	private static final int NR_CHAR_ROW = 11;

	private GL10 gl;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private LPoint pinPoint;
	private String text;
	private int[] textures;
	/** true once the label texture has been loaded */
	private volatile boolean texLoaded;
	/**
	 * prepareLabel builds six vertices, which form two triangles.
	 */
	private int nrVertices;
	private int nrFaces;

	public POILabel(MapRenderContext renderCtx, LPoint lPoint, String text) {
		// The map view is registered before triggerBindTexture runs, otherwise notifyObservers
		// would have no one to receive the texture Runnable.
		addObserver(renderCtx.getMapView());
		this.gl = renderCtx.getGl();
		this.pinPoint = lPoint;
		this.text = text;
		
		this.prepareLabel();
		triggerBindTexture();
	}

	private void prepareLabel() {
		// This is a ceiling division. For example, 23 characters give 23 / 11 = 2, and since 22 <
		// 23 the count rises to 3 rows, so lbHeight = 48.
		int nrRows = text.length() / NR_CHAR_ROW;
		if (nrRows * NR_CHAR_ROW < text.length()) {
			nrRows = nrRows + 1;
		}

		int lbHeight = nrRows * ROW_HEIGHT;

		List<LPoint> lPtList = new ArrayList<LPoint>();
		LPoint refPoint = new LPoint();
		// The label's top-left corner is offset by 3 units from the pin in x, y and z. Heights are
		// subtracted from y, so the label extends downward from this corner.
		refPoint.x = this.pinPoint.x + 3f;
		refPoint.y = this.pinPoint.y - 3f;
		refPoint.z = this.pinPoint.z + 3f;
		// The six points form two triangles: top-left, bottom-left, bottom-right; then top-left,
		// top-right, bottom-right.
		lPtList.add(refPoint);

		LPoint nPoint = new LPoint();
		nPoint.x = refPoint.x;
		nPoint.y = refPoint.y - lbHeight;
		nPoint.z = refPoint.z;
		lPtList.add(nPoint);
		
		LPoint nPoint1 = new LPoint();
		nPoint1.x = refPoint.x + LB_WIDTH;
		nPoint1.y = refPoint.y - lbHeight;
		nPoint1.z = refPoint.z;
		lPtList.add(nPoint1);
		
		lPtList.add(refPoint);
		
		LPoint nPoint2 = new LPoint();
		nPoint2.x = refPoint.x + LB_WIDTH;
		nPoint2.y = refPoint.y;
		nPoint2.z = refPoint.z;
		lPtList.add(nPoint2);

		LPoint nPoint3 = new LPoint();
		nPoint3.x = refPoint.x + LB_WIDTH;
		nPoint3.y = refPoint.y - lbHeight;
		nPoint3.z = refPoint.z;
		lPtList.add(nPoint3);

		this.nrVertices = lPtList.size();
		this.nrFaces = nrVertices / 3;

		// Each vertex takes 3 floats of 4 bytes. The buffer is direct and in native byte order so
		// that glVertexPointer can read it.
		ByteBuffer vbb = ByteBuffer.allocateDirect(this.nrVertices * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		this.vertexBuffer = vbb.asFloatBuffer();
		
		for (LPoint lPoint: lPtList) {
			this.vertexBuffer.put(lPoint.x);
			this.vertexBuffer.put(lPoint.y);
			this.vertexBuffer.put(lPoint.z);
		}
		this.vertexBuffer.position(0);
		
		ByteBuffer tbb = ByteBuffer.allocateDirect(this.nrVertices * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		this.texBuffer = tbb.asFloatBuffer();
		
		// The texture coordinates pair with the six vertices in order: (0,0), (0,1), (1,1), then
		// (0,0), (1,0), (1,1). This puts (0,0) at the top-left vertex and (1,1) at the
		// bottom-right.
		this.texBuffer.put(0.0f);
		this.texBuffer.put(0.0f);
		this.texBuffer.put(0.0f);
		this.texBuffer.put(1.0f);
		this.texBuffer.put(1.0f);
		this.texBuffer.put(1.0f);
		
		this.texBuffer.put(0.0f);
		this.texBuffer.put(0.0f);
		this.texBuffer.put(1.0f);
		this.texBuffer.put(0.0f);
		this.texBuffer.put(1.0f);
		this.texBuffer.put(1.0f);
		// Resetting the position to 0 lets glTexCoordPointer start reading at the first
		// coordinate; the vertex buffer is reset the same way.
		this.texBuffer.position(0);
	}

	/**
	 * Until texLoaded is set by assignTexture, this method draws nothing.
	 */
	public void draw() {
		if (texLoaded) {
			this.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
			this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texBuffer);
			
			this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);
			
			// Each face is drawn as its own three-vertex strip starting at vertex i * 3, that is,
			// one separate triangle.
			for (int i=0;i<this.nrFaces;i++) {
				this.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 3, 3);
			}
		}
	}
	
	/**
	 * assignTexture is not called here. It is wrapped in a Runnable and passed to the observers,
	 * which decide when it runs.
	 */
	private void triggerBindTexture() {
		Runnable btThread = new Runnable() {
			public void run() {
				assignTexture();
			}
		};
		this.notifyObservers(btThread);
	}
	
	/**
	 * Generates one texture name, sets linear filtering and edge clamping, and uploads the bitmap
	 * as 5-6-5 RGB. If Helper returns no buffer, texLoaded stays false and draw keeps skipping the
	 * label.
	 */
	private void assignTexture() {
		this.textures = new int[1];
		Bitmap bitmap = createBitmap();

		this.gl.glGenTextures(1, this.textures, 0);
		this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);

		this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		ShortBuffer textureBuffer = Helper.getTextureBuffer(bitmap);
		if (textureBuffer != null) { 
			this.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bitmap.getWidth(), bitmap.getHeight(), 0,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, textureBuffer);
			// Once glTexImage2D has been given the pixel data, the bitmap is no longer needed here
			// and is recycled.
			bitmap.recycle();
			
			this.texLoaded = true;
		}
	}
	
	/**
	 * Uses the same row count as prepareLabel, so the bitmap and the rectangle have the same
	 * shape. For example, 23 characters give a 64×48 bitmap with rows holding characters 0–10,
	 * 11–21 and 22.
	 */
	private Bitmap createBitmap() {
		int nrRows = text.length() / NR_CHAR_ROW;
		if (nrRows * NR_CHAR_ROW < text.length()) {
			nrRows = nrRows + 1;
		}

		// The bitmap is LB_WIDTH pixels wide and ROW_HEIGHT pixels per row, matching the quad's size in
		// vertex units one to one. Each row's text baseline is 12 pixels below the row top.
		Bitmap bitmap = Bitmap.createBitmap(LB_WIDTH, nrRows * ROW_HEIGHT, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(0xFFCCCCCC);
		Paint textPaint = new Paint();
		
		textPaint.setTextSize(10f);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(0xff, 0xff, 0x00, 0x00);
		for (int k=0;k<nrRows;k++) {
			// Math.min stops the last row at the end of the text, and each row starts 2 pixels
			// from the left edge.
			canvas.drawText(text.substring(k * NR_CHAR_ROW, Math.min((k + 1)* NR_CHAR_ROW, text.length())), 2.0f, (k * ROW_HEIGHT) + 12, textPaint);
		}
		return bitmap;
	}

	@Override
	public boolean hasChanged() {
		return true;
	}
}
