package org.lanravex.objects;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import microsoft.mappoint.TileSystem;

import org.lanravex.executors.ILoadData;
import org.lanravex.providers.ElevProvider;
import org.lanravex.providers.ElevSrvException;
import org.lanravex.providers.MapTileProvider;
import org.lanravex.util.Helper;
import org.lanravex.util.Maps3dConstants;
import org.osmdroid.tileprovider.MapTile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One map tile laid on its relief: a grid of NR_DV x NR_DV cells whose corners are raised to their
 * elevations, textured with the tile image. Vertices are placed as TrackObj places track points,
 * relative to the upper-left tile of the displayed block. The texture is made on the GL thread,
 * handed to the surface's observers as a Runnable; without a surface (download, import) only the
 * tile image and the elevations are loaded, which stores them.
 */
public class MapTileSrf implements ILoadData {
	private static final Logger log = LoggerFactory.getLogger(MapTileSrf.class);

	private static final int NR_DV = Maps3dConstants.NR_DV;
	private static final int NR_PTS = NR_DV + 1;

	private GL10 gl;
	private MapSurface mapSurface;
	private int xTile;
	private int yTile;
	private Point upperLeft;
	private int tileSizeB;
	private int zoomLevel;
	private int nrTilesX;
	private MapTileProvider tileProvider;
	private ElevProvider elevProvider;

	private float[] elevations;
	private float dRef;
	private FloatBuffer vertexBuffer;
	private FloatBuffer texBuffer;
	private ShortBuffer indexBuffer;
	private int[] textures;
	private volatile boolean modelLoaded;
	private volatile boolean texLoaded;
	private volatile boolean mapTileLoaded;

	public MapTileSrf(GL10 gl, MapSurface mapSurface, int xTile, int yTile, Point upperLeft, int tileSizeB, int zoomLevel,
			int nrTilesX, MapTileProvider tileProvider, ElevProvider elevProvider) {
		this.gl = gl;
		this.mapSurface = mapSurface;
		this.xTile = xTile;
		this.yTile = yTile;
		this.upperLeft = new Point(upperLeft);
		this.tileSizeB = tileSizeB;
		this.zoomLevel = zoomLevel;
		this.nrTilesX = nrTilesX;
		this.tileProvider = tileProvider;
		this.elevProvider = elevProvider;
	}

	/**
	 * Loads the elevation model, then the tile image (from disk, else downloaded and cached).
	 */
	@Override
	public void loadData() {
		loadModel();
		if (tileProvider != null) {
			Drawable drawable = tileProvider.loadTile(new MapTile(zoomLevel, xTile, yTile));
			if (drawable instanceof BitmapDrawable && mapSurface != null) {
				triggerBindTexture(((BitmapDrawable) drawable).getBitmap());
			}
		}
		mapTileLoaded = true;
	}

	/**
	 * Loads the elevations of the grid points, ordered from south-west to north-east with the
	 * longitude changing fastest, and builds the vertex, texture and index buffers.
	 */
	public void loadModel() {
		List<GPoint> points = new ArrayList<GPoint>();
		for (int j = 0; j < NR_PTS; j++) {
			for (int i = 0; i < NR_PTS; i++) {
				GPoint point = Helper.getGPoint(TileSystem.PixelXYToLatLong(pixelX(i), pixelY(j), zoomLevel, null));
				point.setElevation(Float.NEGATIVE_INFINITY);
				points.add(point);
			}
		}
		try {
			elevProvider.loadElevations(points);
		} catch (ElevSrvException e) {
			log.debug("Got an exception: ", e);
		}

		float[] elevs = new float[points.size()];
		dRef = Helper.getDRef(zoomLevel, upperLeft);
		FloatBuffer vertices = floatBuffer(points.size() * 3);
		FloatBuffer texCoords = floatBuffer(points.size() * 2);
		for (int j = 0; j < NR_PTS; j++) {
			for (int i = 0; i < NR_PTS; i++) {
				float elev = points.get(j * NR_PTS + i).getElevation();
				elevs[j * NR_PTS + i] = elev;
				vertices.put(pixelX(i) - upperLeft.x * tileSizeB - tileSizeB * nrTilesX / 2);
				vertices.put(-(pixelY(j) - upperLeft.y * tileSizeB) + tileSizeB * nrTilesX / 2);
				// an unknown elevation lies at 0
				vertices.put(elev == Float.NEGATIVE_INFINITY ? 0f : pjElevation(elev));
				texCoords.put((float) i / NR_DV);
				texCoords.put((float) (NR_DV - j) / NR_DV);
			}
		}
		vertices.position(0);
		texCoords.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(NR_DV * NR_DV * 6 * 2);
		ibb.order(ByteOrder.nativeOrder());
		ShortBuffer indices = ibb.asShortBuffer();
		for (int j = 0; j < NR_DV; j++) {
			for (int i = 0; i < NR_DV; i++) {
				short sw = (short) (j * NR_PTS + i);
				short nw = (short) (sw + NR_PTS);
				indices.put(sw).put(nw).put((short) (sw + 1));
				indices.put((short) (sw + 1)).put(nw).put((short) (nw + 1));
			}
		}
		indices.position(0);

		elevations = elevs;
		vertexBuffer = vertices;
		texBuffer = texCoords;
		indexBuffer = indices;
		modelLoaded = true;
	}

	private int pixelX(int i) {
		return xTile * tileSizeB + i * tileSizeB / NR_DV;
	}

	private int pixelY(int j) {
		return (yTile + 1) * tileSizeB - j * tileSizeB / NR_DV;
	}

	private float pjElevation(float elevation) {
		return Helper.getPjElevation(elevation, tileSizeB / 8, dRef);
	}

	private static FloatBuffer floatBuffer(int size) {
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		bb.order(ByteOrder.nativeOrder());
		return bb.asFloatBuffer();
	}

	private void triggerBindTexture(final Bitmap bitmap) {
		mapSurface.notifyObservers(new Runnable() {
			public void run() {
				assignTexture(bitmap);
			}
		});
	}

	private void assignTexture(Bitmap bitmap) {
		textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		ShortBuffer textureBuffer = Helper.getTextureBuffer(bitmap);
		if (textureBuffer != null) {
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bitmap.getWidth(), bitmap.getHeight(), 0,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, textureBuffer);
			texLoaded = true;
		}
	}

	/**
	 * Draws nothing until both the model and the texture exist.
	 */
	public void draw() {
		if (modelLoaded && texLoaded) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glDrawElements(GL10.GL_TRIANGLES, NR_DV * NR_DV * 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
	}

	/**
	 * Frees the texture; the tile is loaded again when it is shown again.
	 */
	public void clear() {
		texLoaded = false;
		modelLoaded = false;
		mapTileLoaded = false;
		if (textures != null) {
			gl.glDeleteTextures(1, textures, 0);
			textures = null;
		}
	}

	public boolean isMapTileLoaded() {
		return mapTileLoaded;
	}

	/**
	 * @param pt absolute pixel coordinates at the tile's zoom level
	 * @return true when the point lies on this tile and its elevations are loaded
	 */
	public boolean isPointInternal(Point pt) {
		return modelLoaded && pt.x >= xTile * tileSizeB && pt.x < (xTile + 1) * tileSizeB && pt.y >= yTile * tileSizeB
				&& pt.y < (yTile + 1) * tileSizeB;
	}

	/**
	 * Interpolates the elevation at a point of the tile between the four grid points around it.
	 * 
	 * @param pt absolute pixel coordinates at the tile's zoom level
	 */
	public Elevation getElevationForPt(Point pt) {
		float step = (float) tileSizeB / NR_DV;
		float fi = (pt.x - xTile * tileSizeB) / step;
		float fj = ((yTile + 1) * tileSizeB - pt.y) / step;
		int i = Math.min((int) fi, NR_DV - 1);
		int j = Math.min((int) fj, NR_DV - 1);
		float di = fi - i;
		float dj = fj - j;
		float[] elevs = elevations;
		float sw = elevs[j * NR_PTS + i];
		float se = elevs[j * NR_PTS + i + 1];
		float nw = elevs[(j + 1) * NR_PTS + i];
		float ne = elevs[(j + 1) * NR_PTS + i + 1];
		if (Math.min(Math.min(sw, se), Math.min(nw, ne)) == Float.NEGATIVE_INFINITY) {
			return new Elevation(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		}
		float elev = (sw * (1 - di) + se * di) * (1 - dj) + (nw * (1 - di) + ne * di) * dj;
		return new Elevation(elev, pjElevation(elev));
	}
}
