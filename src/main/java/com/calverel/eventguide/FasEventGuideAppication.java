/*
 * Application subclass whose onCreate only calls the superclass, adding no setup.
 */
package com.calverel.eventguide;

import android.app.Application;

public class FasEventGuideAppication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
