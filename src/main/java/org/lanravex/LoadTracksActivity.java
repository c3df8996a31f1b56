/*
 * Hosts the tracks screen and hands the load button to a TracksView. The activity finishes itself
 * as soon as it is paused, so it does not stay behind in the back stack.
 */
package org.lanravex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.lanravex.views.TracksView;

public class LoadTracksActivity extends Activity {
	public static final String LOAD_TR_RESULT = null;
	
	private TracksView tracksView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tracks);
		
		tracksView = new TracksView(this);
		tracksView.initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
    
	public void loadTracks(View v) {		
		tracksView.loadTracks();
	}
}
