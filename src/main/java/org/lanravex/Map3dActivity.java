/*
 * Main screen: hosts the OpenGL Map3dView, wires in a MapSurfaceRenderer built from the shared
 * preferences, and routes menu, touch and sub-activity results to the map. onCreate builds the
 * renderer, button manager, title progress bar and statistics group. onPause writes the map
 * centre, tile source, map name and zoom level back to the same preferences. Results from the
 * track-loading and POI screens reload tracks and request a redraw.
 */
package org.lanravex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.lanravex.util.Maps3dConstants;
import org.lanravex.views.ButtonManager;
import org.lanravex.views.Map3dView;
import org.lanravex.views.MenuManager;
import org.lanravex.views.MsgDialog;
import org.lanravex.views.statistics.StatisticsGroup;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;

public class Map3dActivity extends Activity {	
	/**
	 * Request code matched in onActivityResult; a RESULT_OK for it carries the POI name under
	 * AddPOIActivity.POI_NAME.
	 */
	public static final int REQUEST_ADD_POI = 11;
	private static final int REQUEST_LOAD_TRACKS = 10;
	
	public static final String PREFS_NAME = "org.andnav.osm.prefs";
	private static final int DIALOG_ABOUT_ID = 1;
	
	// map view
	private Map3dView mapView;
    private ResourceProxy mResourceProxy;
	private SharedPreferences mPrefs;
	private MenuManager menuManager;
	private ButtonManager buttonManager;
	private MapSurfaceRenderer renderer;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = getSharedPreferences(PREFS_NAME, 0);

        this.mResourceProxy = new DefaultResourceProxyImpl(this.getApplicationContext());

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.main);

		mapView = (Map3dView) this.findViewById(R.id.mapview);
		
		renderer = new MapSurfaceRenderer(this, mPrefs);
		mapView.setRenderer(renderer);
		
		// The title shows the last saved map name, or LIVE_MAP when onPause has never stored one.
		String mapName = mPrefs.getString(Maps3dConstants.PREFS_MAP_NAME, Maps3dConstants.LIVE_MAP);
		this.setTitle(Maps3dConstants.APPL_NAME + " - " + mapName);
		
		buttonManager = new ButtonManager(this);
		
		TitleProgressBar progressBar = new TitleProgressBar(this); 
        mapView.setProgressBar(progressBar);
        
        StatisticsGroup stats = new StatisticsGroup(this);
        mapView.setStats(stats);
        
        MsgDialog.initInstance();
	}

	@Override
	protected void onPause() {
		final SharedPreferences.Editor edit = mPrefs.edit();
		
		// The renderer creates its MapModel only in onSurfaceCreated, so before the GL surface
		// exists getMapSurface returns null and nothing is saved.
		if (renderer != null && renderer.getMapSurface() != null) {
			final GeoPoint currentPos = renderer.getMapSurface().getCurrentPos();
			edit.putInt(Maps3dConstants.LATITUDE_CENTER, currentPos.getLatitudeE6());
			edit.putInt(Maps3dConstants.LONGITUDE_CENTER, currentPos.getLongitudeE6());
			edit.putString(Maps3dConstants.PREFS_TILE_SOURCE, mapView.getModel().getTileProvider().getTileSource().name());
			edit.putString(Maps3dConstants.PREFS_MAP_NAME, mapView.getModel().getMapDir().getName());
			edit.putInt(Maps3dConstants.ZOOM_LEVEL, mapView.getModel().getZoomLevel());
			
			// commit writes synchronously, so the values are stored before the paused activity can
			// be killed.
			edit.commit();
		}		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menuManager = new MenuManager(menu, this, mapView, mResourceProxy);
		menuManager.createOptionsMenu();
		return true;
	}
		
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// menuManager is created in onCreateOptionsMenu, which Android runs before the first
		// prepare call.
		this.menuManager.prepareMapOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return this.menuManager.menuItemSelected(featureId, item);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tracks reload only when the tracks screen returned RESULT_OK; cancelled results are
        // ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOAD_TRACKS) {
			mapView.loadTracks();
			mapView.requestRender();
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_ADD_POI) {
        	// data is the intent built in AddPOIActivity.addPoi; the POI is added before the
        	// tracks are reloaded and the view redrawn.
        	String poiName = (String)data.getExtras().get(AddPOIActivity.POI_NAME);
        	mapView.addPoi(poiName);
			mapView.loadTracks();
			mapView.requestRender();
        }        
    }
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// Only DIALOG_ABOUT_ID yields a dialog; any other id returns null.
		switch (id) {
			case DIALOG_ABOUT_ID:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setTitle(R.string.app_name).setMessage(R.string.about_message)
						    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(final DialogInterface dialog, final int whichButton){}
						    }).create();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		// Returning false leaves trackball events unconsumed.
		return false;
	}

	@Override 
	public boolean onTouchEvent(final MotionEvent e) {
		// Touches on the activity go to the map view, and its return value tells Android whether
		// they were consumed.
		return mapView.onTouchEvent(e);
	}	

	public Map3dView getMapView() {
		return mapView;
	}

	public MenuManager getMenuManager() {
		return menuManager;
	}

	public MapSurfaceRenderer getRenderer() {
		return renderer;
	}

	public void showTracksBtns(View v) {
		buttonManager.showTracksBtns();
	}
}
