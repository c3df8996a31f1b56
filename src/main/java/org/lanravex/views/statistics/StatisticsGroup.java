package org.lanravex.views.statistics;

import android.graphics.Color;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lanravex.Map3dActivity;
import org.lanravex.R;

public class StatisticsGroup {

	/**
	 * Bound to the constructing thread's looper; construct on the UI thread so posted updates run
	 * there.
	 */
	private Handler mHandler = new Handler();
	private Map3dActivity activity;

	private TextView lbAltitude;

	public StatisticsGroup(Map3dActivity activity) {
		this.activity = activity;
		init();
	}

	private void init() {
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.statistics);

		lbAltitude = new TextView(activity);
		lbAltitude.setBackgroundColor(Color.GRAY);

		// Index 0 places it before existing children.
		layout.addView(lbAltitude, 0);
	}

	/**
	 * Shows the altitude; the text is set through the handler so this can be called from any thread.
	 */
	public void updateAlt(final Integer alt) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A null alt shows as "null".
				lbAltitude.setText(" alt: " + String.valueOf(alt) + " m");
			}
		});
	}
}
