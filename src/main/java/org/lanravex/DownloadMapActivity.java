/*
 * Hosts the map-download screen and forwards its start and stop button clicks to a DownloadMapView
 * built over this activity.
 */
package org.lanravex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.lanravex.views.DownloadMapView;

public class DownloadMapActivity extends Activity {

	private DownloadMapView dwlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.map_dwl);
		
		dwlView = new DownloadMapView(this);
		dwlView.initView();
	}
    
	public void startDownloadMap(View v) {
		dwlView.startDownloadMap();		
	}
	
	public void stopDownloadMap(View v) {
		dwlView.stopDownloadMap();		
	}
}
