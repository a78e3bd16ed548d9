package io.dcloud.application;

import android.app.Application;

/** The app's application: sets up the application-wide state when the app starts. */
public class DCloudApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		DCLoudApplicationImpl.self().onCreate(this);
	}
}
