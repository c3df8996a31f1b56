/*
 * Shows or hides the title-bar spinner whenever a MapSurface notifies with a Boolean. The change
 * is posted through a Handler, so it runs on the thread that created this object.
 */
package org.lanravex;

import android.app.Activity;
import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

import org.lanravex.objects.MapSurface;

public class TitleProgressBar implements Observer {
	
	private Activity activity;
	private Handler mHandler = new Handler();

	public TitleProgressBar(Activity activity) {
		this.activity = activity;
	}
	
	public void setVisible(final boolean visible) {

		mHandler.post(new Runnable() {
			public void run() {
			   activity.setProgressBarIndeterminateVisibility(visible);
			}
		});	   
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		if (arg0 instanceof MapSurface) {
			setVisible((Boolean)arg1);
		}
		
	}
}
