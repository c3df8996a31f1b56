/*
 * Wires the map screen's buttons to actions on the activity's Map3dView. Three buttons choose how
 * drags move the map (pan, tilt or spin), and the others step the level in or out, record, load or
 * clear tracks, and add or remove points of interest. The constructor does all the wiring at once,
 * so the activity's layout and map view must already exist when it is built. Loading tracks and
 * adding a point start other activities for a result, which comes back to the activity's result
 * handler under the request codes used here.
 */
package org.lanravex.views;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import org.lanravex.AddPOIActivity;
import org.lanravex.LoadTracksActivity;
import org.lanravex.Map3dActivity;
import org.lanravex.R;

public class ButtonManager {

	/**
	 * Request code sent with the track loading activity, so its result can be told apart from the
	 * add-point request.
	 */
	private static final int REQUEST_LOAD_TRACKS = 10;
	private Map3dActivity activity;
	private Map3dView mapView;
	private ScrollView tracksBtns;
	/**
	 * Holds whether the next showTracksBtns call shows the track button panel; it flips on every
	 * call.
	 */
	private boolean visible = true;
	
	public ButtonManager(Map3dActivity activity) {
		this.activity = activity;
		this.mapView = activity.getMapView();
		initialize();
	}
	
	private void initialize() {
		Button translateB = (Button) activity.findViewById(R.id.translate);
		translateB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mode 0 makes drags in Map3dView.onTouchEvent pan the map; mode 1 tilts it and
				// mode 2 spins it.
				mapView.setRotate(0);					
			}
		});
		
		Button rotateOxB = (Button) activity.findViewById(R.id.rotateox);
		rotateOxB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.setRotate(1);
			}
		});
		
		Button rotateOzB = (Button) activity.findViewById(R.id.rotateoz);
		rotateOzB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.setRotate(2);				
			}
		});
		
		Button levelInB = (Button) activity.findViewById(R.id.level_in);
		levelInB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.getController().levelIn();
			}
		});
		
		Button levelOutB = (Button) activity.findViewById(R.id.level_out);
		levelOutB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.getController().levelOut();
			}
		});
		
		Button loadTrackB = (Button) activity.findViewById(R.id.load_tr);
		loadTrackB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, LoadTracksActivity.class);
				activity.startActivityForResult(intent, REQUEST_LOAD_TRACKS);
			}
		});
		
		Button cleanTracksB = (Button) activity.findViewById(R.id.clean_tr);
		cleanTracksB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.cleanTracks();
			}
		});
		
		Button startTrackB = (Button) activity.findViewById(R.id.start_tr);
		startTrackB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Recording needs the menu manager's location listener; with no menu manager yet,
				// only a message is shown.
				if (activity.getMenuManager() == null) {
					MsgDialog.showDialog(activity, "Location service not started.");
				} else {
					mapView.startTrackRec(activity.getMenuManager().getLocationListener());
				}
			}
		});
		
		Button stopTrackRecB = (Button) activity.findViewById(R.id.close_tr);
		stopTrackRecB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.stopTrackRec();
			}
		});
		
		Button addPoiB = (Button) activity.findViewById(R.id.add_poi);
		addPoiB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AddPOIActivity.class);
				activity.startActivityForResult(intent, Map3dActivity.REQUEST_ADD_POI);
			}
		});
		
		Button delLastPoiB = (Button) activity.findViewById(R.id.del_poi);
		delLastPoiB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mapView.deleteLastPoi();
			}
		});
		tracksBtns = (ScrollView) activity.findViewById(R.id.tracks_btn);
	}
	
	
	public void showTracksBtns() {
		// The panel is hidden first on every call, so the second branch just leaves it hidden, and
		// calls alternate show, hide, show.
		clearOthers();
		if (visible) {
			tracksBtns.setVisibility(View.VISIBLE);
			visible = false;
		} else {
			visible = true;
		}
	}
	
	private void clearOthers() {
		tracksBtns.setVisibility(View.INVISIBLE);
	}
}
