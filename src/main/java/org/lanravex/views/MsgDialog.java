/*
 * Shows a simple message dialog with an OK button, plus a Cancel button when cancelable. Display
 * is posted through a Handler so it runs on the constructing thread's looper. The static helpers
 * use a shared instance that initInstance must create first.
 */
package org.lanravex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class MsgDialog {
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs this
	 * object.
	 */
	private Handler mHandler = new Handler();
	private boolean cancelable;
	private static MsgDialog instance;

	public MsgDialog(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public static void initInstance() {
		instance = new MsgDialog(false);
	}

	public static MsgDialog getInstance() {
		return instance;
	}

	/**
	 * Throws NullPointerException if initInstance has not been called, since instance is still
	 * null.
	 */
	public static void showDialog(Context context, String message) {
		instance.showCfDialog(context, message);
	}

	public void showCfDialog(final Context context, final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setCancelable(cancelable).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						doOnClickOK();
					}
				});
				if (cancelable) {
					builder.setNegativeButton("Cancel", null);
				}
				builder.show();
			}
		});
	}

	/**
	 * Called when OK is pressed; it does nothing here, so a subclass overriding it supplies the
	 * action.
	 */
	public void doOnClickOK() {
	}
}
