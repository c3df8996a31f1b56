/*
 * Loads one map tile's image as a Drawable, from a tile source that can be replaced.
 */
package org.lanravex.providers;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public interface IMapTileLoader {
	public Drawable loadTile(MapTile mapTile);
	
    public void setTileSource(ITileSource tileSource);
}
