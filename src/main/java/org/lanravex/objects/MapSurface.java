package org.lanravex.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.microedition.khronos.opengles.GL10;

import microsoft.mappoint.TileSystem;

import org.lanravex.MLocationListener;
import org.lanravex.executors.DataLoaderTask;
import org.lanravex.executors.PosPinMapTask;
import org.lanravex.executors.ProgressEndTask;
import org.lanravex.executors.TaskExecutors;
import org.lanravex.executors.TaskService;
import org.lanravex.providers.ElevProvider;
import org.lanravex.providers.MapTileProvider;
import org.lanravex.providers.TileSourceFactory;
import org.lanravex.util.Helper;
import org.lanravex.util.LPoint;
import org.lanravex.util.Maps3dConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapSurface extends Observable implements Observer, Parcelable{
	
	private final static Logger log = LoggerFactory.getLogger(MapSurface.class);

	private int zoomLevel;
	
	private String tileSourceName;
	
	private GL10 gl;
	
	private List<MapTileSrf> mapTiles = new ArrayList<MapTileSrf>();
	
	private Map<String, MapTileSrf> cachedMapTiles = new CacheMap<String, MapTileSrf>();

	/**
	 * this instance holds the upper left tile number for the displayed surface
	 */
	private Point upperLeft = new Point();
	
	/**
	 * this instance holds the information needed to paint the MapPin locator 
	 */
	private int xCenter;
	private int yCenter;
	
	/**
	 * is the current position of the pin on OpenGL axis
	 */
	private LPoint dPoint = new LPoint();
	
	private int tileSizeB;
	
	private MapTileProvider tileProvider;
	private ElevProvider elevProvider;
	
	private boolean triggCheckPos;
	private boolean trigLoadSurface;
	
	byte ticket = 1;
	private TaskService pool;
	
	private MapPerspective mapPersp = new MapPerspective();
	
	private File mapDir;
	
	private String mapName;
	
	private MapRenderContext renderContext;
	
	private Context context;

	private GeoPoint startGPoint;

	private boolean triggUpdateDPointZ;
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MapSurface createFromParcel(Parcel in) {
            return new MapSurface(in);
        }

        public MapSurface[] newArray(int size) {
            return new MapSurface[size];
        }
    };
    
	public MapSurface (MapRenderContext renderContext, SharedPreferences mPrefs){
		this.addObserver(renderContext.getMapView());
		this.gl = renderContext.getGl();
		this.tileSizeB = TileSystem.getTileSize();
		this.context = renderContext.getContext();
		this.renderContext =renderContext;
		tileSourceName = mPrefs.getString(Maps3dConstants.PREFS_TILE_SOURCE, TileSourceFactory.DEFAULT_TILE_SOURCE
				.name());
		ITileSource tileSource = TileSourceFactory.getTileSource(tileSourceName);
		mapName = mPrefs.getString(Maps3dConstants.PREFS_MAP_NAME, Maps3dConstants.LIVE_MAP); 
		mapDir = new File(Maps3dConstants.MAPS_DIR, mapName);
		File tilesDir = new File(mapDir, Maps3dConstants.TILES_DIR);
		boolean isOnline = isOnlineMode();
		tileProvider = new MapTileProvider(context, tileSource, tilesDir, isOnline);
		elevProvider = new ElevProvider(context, mapDir, isOnline);
		// Defaults apply when no zoom level or centre was stored. Coordinates are in microdegrees.
		zoomLevel = mPrefs.getInt(Maps3dConstants.ZOOM_LEVEL, Maps3dConstants.DEFAULT_ZOOM_LEVEL);
		this.renderContext.setZoomLevel(this.zoomLevel);
		int latC = mPrefs.getInt(Maps3dConstants.LATITUDE_CENTER, Maps3dConstants.DEFAULT_LATITUDE);
		int longC = mPrefs.getInt(Maps3dConstants.LONGITUDE_CENTER, Maps3dConstants.DEFAULT_LONGITUDE);
		this.startGPoint = new GeoPoint(latC, longC);
		this.triggerLoadMapSurface(startGPoint );
		this.triggCheckPos = true;
		this.pool = TaskExecutors.newTasksExecutor();
	}
	
	/**
	 * dPoint.z is refreshed first, then the tile block is reloaded if the pin left the centre
	 * tile, and only then are the tiles drawn.
	 */
	public void draw(){
		
		if(triggUpdateDPointZ ){
			updateDPointZ();
		}
		if(triggCheckPos){
			checkPosition();
		}
		for(MapTileSrf mapTileSrf : this.mapTiles){
			if(mapTileSrf != null){
				mapTileSrf.draw();
			}
		}
	}
	
	private int nrTilesX = Maps3dConstants.NR_TILES_X;
	
	private void loadMapSurface(){
		this.trigLoadSurface = false;
		int xTile;
		int yTile;
		/**
		 * the tiles are loaded row by row, from left-up to right-down:
		 * +---+---+---+---+
		 * | A   B | C   D |   
		 * +---+---+---+---+
		 * | E	 F | G   H |
		 * +---+---+---+---+
		 */
		for (int y = 0; y < this.nrTilesX; y++) {
			for (int x = 0; x < this.nrTilesX; x++) {
				// xCenter is added but yCenter is subtracted, because dPoint.y (and so yCenter)
				// grows upwards while tile numbers grow downwards.
				xTile = this.upperLeft.x + x + this.xCenter;
				yTile = this.upperLeft.y + y - this.yCenter;
				String key = getKey(xTile, yTile);
				if(!this.cachedMapTiles.containsKey(key)){
					MapTileSrf mapTileSrf = new MapTileSrf(this.gl, this, xTile, yTile, this.upperLeft, this.tileSizeB, this.zoomLevel, this.nrTilesX, this.tileProvider, this.elevProvider);
					this.cachedMapTiles.put(key, mapTileSrf);
				}
			}
		}
		// mapTiles is cleared only after the cache is filled, so reduceCache, which only touches
		// tiles not in mapTiles, still sees the tiles shown so far.
		this.mapTiles.clear();
		for (int y = 0; y < this.nrTilesX; y++) {
			for (int x = 0; x < this.nrTilesX; x++) {
				xTile = this.upperLeft.x + x + this.xCenter;
				yTile = this.upperLeft.y + y - this.yCenter;
				String key = getKey(xTile, yTile);
				// The y-outer loop keeps mapTiles in row order, so index = y * nrTilesX + x. get()
				// can return null, which is why draw() and updateDPointZ() skip null entries.
				this.mapTiles.add(this.cachedMapTiles.get(key));				
			}
		}
		refreshLoadingPoolThreads();
	}

	
	private void refreshLoadingPoolThreads() {
		// Observers are notified before the running tasks are stopped. Loaders are queued only for
		// tiles that are not loaded yet, and the pin and progress-end tasks are queued after them.
		this.notifyObservers("PBA");
		pool.stopCurrentTasks();
		for(MapTileSrf mapTileSrf : mapTiles){
			if(mapTileSrf != null && !mapTileSrf.isMapTileLoaded()){
				DataLoaderTask dataLoader = new DataLoaderTask(mapTileSrf);
				pool.submitTask(dataLoader);
			}
		}
        PosPinMapTask posPinMapTask = new PosPinMapTask(this);
        pool.submitTask(posPinMapTask);
        
        ProgressEndTask progressEnd = new ProgressEndTask(this);
        pool.submitTask(progressEnd);
	}
	
	/**
	 * The zoom level is part of the key, so tiles from different zoom levels never share an entry,
	 * e.g. "z=14;x=8;y=5".
	 */
	private String getKey(int xTile, int yTile){
		StringBuffer key = new StringBuffer();
		key.append("z=");
		key.append(this.zoomLevel);
		key.append(";");
		key.append("x=");
		key.append(xTile);
		key.append(";");
		key.append("y=");
		key.append(yTile);
		return key.toString();
	}
	
	
	/**
	 * this method is used to load/display a map centered at the startGPoint position
	 * @param newStartGPoint - position arround which the map should be load and centered
	 */
	public void triggerLoadMapSurface(GeoPoint newStartGPoint) {
		if(newStartGPoint != null){	
			this.startGPoint = newStartGPoint;
		}
		//compute current upper left tile according to the selected LatLong
		Point startPoint = TileSystem.LatLongToPixelXY(startGPoint.getLatitudeE6() / 1E6, startGPoint.getLongitudeE6() / 1E6, this.zoomLevel, null);
		this.upperLeft.x = startPoint.x / this.tileSizeB;
		this.upperLeft.y = startPoint.y / this.tileSizeB;
		
		//compute again the upper left coordinates for the start position since we want the current map to be in the center 
		//of the presented tiles -> we have to decrement the x and y for half number of tiles
		int offsetX = this.nrTilesX / 2;
		int offsetY = this.nrTilesX / 2;
		this.upperLeft.offset(-offsetX, -offsetY);
		this.renderContext.setUpperLeft(this.upperLeft);
		// dPoint is the pin's offset in pixels from the centre of the nrTilesX x nrTilesX block,
		// with Y flipped to grow upwards. With 256 px tiles, startPoint.x 2660 gives tile 10,
		// upperLeft.x 8, cPointX 2048 + 512 = 2560 and dPoint.x 100.
		int cPointX = this.upperLeft.x * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		int cPointY = this.upperLeft.y * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		this.dPoint.x = startPoint.x - cPointX;
		this.dPoint.y = -startPoint.y + cPointY;
		
		// Every tile is recreated on the next load around the new upperLeft.
		this.cachedMapTiles.clear();//ensure that noly the needed number of maps are loaded and not to have more that the needed stuff loaded
		this.trigLoadSurface = true;
		this.triggCheckPos = true;
	}
	
	
	/**
	 * checks if the pin is on the map to be displayed
	 */
	private void checkPinPos() {
		// The integer cast truncates toward zero, so xCenter stays 0 while dPoint.x is inside
		// (-256, 256) for 256 px tiles. At 300 it becomes 1 and the block is reloaded one tile to
		// the right.
		if((Math.abs((int)(this.dPoint.x / this.tileSizeB) - this.xCenter) > 0) || (Math.abs((int)(this.dPoint.y / this.tileSizeB) - this.yCenter) > 0)){
			this.xCenter = (int) this.dPoint.x / this.tileSizeB;
			this.yCenter = (int) this.dPoint.y / this.tileSizeB;
			this.trigLoadSurface = true;
		}
	}
	

	public GeoPoint getCurrentPos(){
		//decrease the Y since the OpenGL Y axe is growing upwards and the Android is growing downwards 
		int cPointX = this.upperLeft.x * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		int cPointY = this.upperLeft.y * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		int crtX = (int) (cPointX + this.dPoint.x);
		int crtY = (int) (cPointY - this.dPoint.y);
		GeoPoint latLong = TileSystem.PixelXYToLatLong(crtX, crtY, this.zoomLevel, null);
		log.debug("current pos is: " + latLong);
		return latLong;
	}
	
	public GeoPoint getLeftUpPos(){
		int crtX = (this.upperLeft.x + this.xCenter ) * this.tileSizeB;
		int crtY = (this.upperLeft.y - this.yCenter) * this.tileSizeB;
		GeoPoint latLong = TileSystem.PixelXYToLatLong(crtX, crtY, this.zoomLevel, null);
		log.debug("left up pos is: " + latLong);
		return latLong;
	}
	
	public GeoPoint getRightDwPos(){
		// This is the corner just past the last tile, nrTilesX tiles from getLeftUpPos().
		int crtX = (this.upperLeft.x + this.xCenter + this.nrTilesX ) * this.tileSizeB;
		int crtY = (this.upperLeft.y - this.yCenter + this.nrTilesX) * this.tileSizeB;
		GeoPoint latLong = TileSystem.PixelXYToLatLong(crtX, crtY, this.zoomLevel, null);
		log.debug("right down pos is: " + latLong);
		return latLong;
	}
	
	public int getZoomLevel(){
		return this.zoomLevel;
	}
	
	public void zoomIn(){
		this.mapPersp.zoomIn();
	}
	
	public void zoomOut(){
		this.mapPersp.zoomOut();
	}
	
	public void levelIn(){
		// The position is read before the zoom level changes, because getCurrentPos() converts
		// pixels using the current zoom.
		GeoPoint currentPos = getCurrentPos();
		this.zoomLevel++;
		this.renderContext.setZoomLevel(this.zoomLevel);
		// The centre offsets are reset because the new upperLeft is computed around the current
		// position.
		xCenter = 0;
		yCenter = 0;
		triggerLoadMapSurface(currentPos);
		this.triggCheckPos = true;
	}
	
	public void levelOut(){
		GeoPoint currentPos = getCurrentPos();
		this.zoomLevel--;
		this.renderContext.setZoomLevel(this.zoomLevel);
		xCenter = 0;
		yCenter = 0;
		triggerLoadMapSurface(currentPos);
		this.triggCheckPos = true;
	}
	
	public void triggRedraw(){
		GeoPoint currentPos = getCurrentPos();
		triggerLoadMapSurface(currentPos);
	}
	
	public LPoint getdPoint(){
		return this.dPoint;
	}
	
	public void updateCurrentPoint(float px, float py){
		this.dPoint.x += px;
		this.dPoint.y += py;
		this.triggUpdateDPointZ = true;
	}
	
	public void triggCheckPosition(){
		this.triggCheckPos = true;
	}
	
	/**
	 * checks the position using the pin location (dPoint) to check if the loaded map surface should(or should not) pe reloaded 
	 */
	private void checkPosition(){
		checkPinPos();
		if(this.trigLoadSurface){
			loadMapSurface();
		}
		this.triggCheckPos = false;
	}
	
	public void updateDPointZ(){
		//decrease the Y since the OpenGL Y axe is growing upwards and the Android is growing downwards 
		int cPointX = this.upperLeft.x * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		int cPointY = this.upperLeft.y * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		int crtX = (int) (cPointX + this.dPoint.x);
		int crtY = (int) (cPointY - this.dPoint.y);
		for(MapTileSrf mapTileSrf : this.mapTiles){
			if(mapTileSrf == null)
				continue;
			Point crtPt = new Point(crtX, crtY);
			if(mapTileSrf.isPointInternal(crtPt)){
				Elevation elev = mapTileSrf.getElevationForPt(crtPt);
				float pjElev = elev.getPjElevation();
				// An elevation below -1000 keeps the previous z. Only the first tile containing
				// the point is used.
				this.dPoint.z = pjElev < -1000 ? this.dPoint.z : pjElev;
				notifyObservers(elev);
				break;
			}
		}
		this.triggUpdateDPointZ = false;
	}
	
	public MapPerspective getMapPersp(){
		return this.mapPersp;
	}
	
	/**
	 * moves the current position to the <code>point</code> both on lat/long and OpenGL axe
	 * @param targetGPoint the location where the current position be moved
	 */
	private void moveToPoint(GeoPoint targetGPoint){
		Point targetPoint =  TileSystem.LatLongToPixelXY(targetGPoint.getLatitudeE6() / 1E6, targetGPoint.getLongitudeE6() / 1E6, this.zoomLevel, null);
		int cPointX = this.upperLeft.x * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		int cPointY = this.upperLeft.y * this.tileSizeB + this.nrTilesX * this.tileSizeB / 2;
		this.dPoint.x = targetPoint.x - cPointX;
		this.dPoint.y = -targetPoint.y + cPointY;
		this.triggUpdateDPointZ = true;
		this.triggCheckPos = true;
	}

	public void update(Observable observable, Object data) {
		if(observable instanceof MLocationListener){
			// extract the location from the return object
			Location location = (Location)data;
			moveToPoint(new GeoPoint(location));
			this.notifyObservers("DOR");
		}
	}
	
	/**
	 * java.util.Observable only notifies observers while hasChanged() is true, so returning true
	 * here lets every notifyObservers call reach the observers without a setChanged() first.
	 */
	@Override
	public boolean hasChanged() {
		return true;
	}
	
	public MapTileProvider getTileProvider(){
		return this.tileProvider;
	}
	public ElevProvider getElevProvider(){
		return this.elevProvider;
	}

	public File getMapDir() {
		return mapDir;
	}

	public void setMapDir(File mapDir) {
		this.mapDir = mapDir;
		this.mapName = mapDir.getName();
		File tilesDir = new File(mapDir, Maps3dConstants.TILES_DIR);
		// Only the directory named "Live Map" puts the tile and elevation providers online.
		boolean isOnline = mapDir.getName().equals(Maps3dConstants.LIVE_MAP);
		setOnlineMode(isOnline);
		this.tileProvider.setTileDir(tilesDir);
		ITileSource tileSource = Helper.getTileSource(mapDir); 
		// Falls back to the default tile source when Helper finds none for this directory.
		if(tileSource == null){
			tileSource = TileSourceFactory.getTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE.name());
		}
		this.tileProvider.setTileSource(tileSource);
		this.elevProvider.setDbDir(mapDir);
	}

	public Context getContext() {
		return context;
	}

	public void setOnlineMode(boolean onlineMode) {
		this.tileProvider.setOnlineMode(onlineMode);
		this.elevProvider.setOnlineMode(onlineMode);
	}
	
	public boolean isOnlineMode() {
		return this.mapName.equals(Maps3dConstants.LIVE_MAP);
	}
	
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		this.renderContext.setZoomLevel(this.zoomLevel);
	}
	
	class CacheMap<K,V> extends HashMap<K,V> {

		private static final long serialVersionUID = 1L;
		/**
		 * 16 matches the 4 x 4 tiles shown at once. The size is checked before inserting, so
		 * reduction runs when the 17th key arrives.
		 */
		private static final int MAX_ENTRIES = 16;

	    @Override
		public V put(K key, V value) {
			if(size() >= MAX_ENTRIES)
				reduceCache();
			return super.put(key, value);
		}

		private void reduceCache() {
			Collection<MapTileSrf> values = cachedMapTiles.values();
			Iterator<MapTileSrf> iterator = values.iterator();
			while (iterator.hasNext()) {
				MapTileSrf tile = iterator.next();
				// The tiles that the load under way adds are not shown yet either: they are
				// kept, as they are not loaded yet.
				if(!mapTiles.contains(tile) && tile.isMapTileLoaded()){
					iterator.remove();
					tile.clear();
				}
			}
		}
	 
	}

	
	public String getTileSourceName() {
		return tileSourceName;
	}
	
	/**
	 * The fields must be read in the same order writeToParcel writes them. Only these fields are
	 * restored.
	 */
	public MapSurface(Parcel in) {
        this.zoomLevel = in.readInt();
        tileSourceName = in.readString();
        this.upperLeft.x = in.readInt();
        this.upperLeft.y = in.readInt();
        this.xCenter = in.readInt();
        this.yCenter = in.readInt();
        this.tileSizeB = in.readInt();

	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.zoomLevel);
		// The name comes from the provider's current tile source; a surface restored from a parcel
		// has no provider and writes the name it was restored with.
		dest.writeString(tileProvider != null ? tileProvider.getTileSource().name() : tileSourceName);
		dest.writeInt(this.upperLeft.x);
		dest.writeInt(this.upperLeft.y);
		dest.writeInt(this.xCenter);
		dest.writeInt(this.yCenter);
		dest.writeInt(this.tileSizeB);
		
	}

	public MapRenderContext getRenderContext() {
		return renderContext;
	}
	
}
