/*
 * Takes a point-of-interest name from a text field and returns it to the caller as the POI_NAME
 * extra with RESULT_OK. Cancelling, or leaving the screen, finishes without a result.
 */
package org.lanravex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class AddPOIActivity extends Activity {
	/**
	 * Extra key that Map3dActivity reads back in onActivityResult.
	 */
	public static final String POI_NAME = "poiName";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_poi);
	}
	
	protected void onPause() {
		super.onPause();
		finish();
	}
	
	public void addPoi(View v) {
		EditText poiName = (EditText) findViewById(R.id.poiName);	
		Intent intent = new Intent();
		intent.putExtra(POI_NAME, poiName.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void cancel(View v) {
		finish();
	}
}
