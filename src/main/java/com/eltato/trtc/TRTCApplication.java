/*
 * Application.onCreate runs once per process before any activity, so Parse is initialized exactly
 * once with the app context.
 */
package com.eltato.trtc;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse before any activity, so that MainActivity can save its installation.
 */
public class TRTCApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(this, "YOUR_APPLICATION_ID", "YOUR_CLIENT_KEY");
	}
}
