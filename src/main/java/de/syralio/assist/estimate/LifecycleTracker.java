/*
 * Ties a SensorHub's lifetime to the application's activity events: the constructor builds the
 * hub, installs the sample callback and registers lifecycle callbacks, after which the destruction
 * of any activity stops the hub. Callers switch sampling on and off through setTracking.
 */
package de.syralio.assist.estimate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import de.syralio.assist.sensor.SensorHub;

/**
 * Allows application wide tracking of sensor data, driven by
 * {@linkplain Application.ActivityLifecycleCallbacks#onActivityResumed(Activity) lifecycle}
 * changes.
 */
public class LifecycleTracker {

	private Context context;
	private SensorHub sensorHub;

	
	public LifecycleTracker(Application application, SensorHub.SampleListener callback) {
		this.context = application.getApplicationContext();
		this.sensorHub = new SensorHub(context); 
		
		// Assigns a static field, so constructing a second tracker replaces the callback set by
		// the first.
		SensorHub.listener = callback;
		
		if(application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			registerLifecycle(application);
		}
	}
	
	
	/**
	 * Register and handle activity (life)cycle events on platform versions
	 * Ice Cream Sandwich (SDK 14) and newer.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void registerLifecycle(Application application) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// These callbacks fire for every activity of the application, not just one screen;
			// resume and pause reach handlers that do nothing.
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityStopped(Activity activity) {
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
					LifecycleTracker.this.onAppResumed();
				}

				@Override
				public void onActivityPaused(Activity activity) {
					LifecycleTracker.this.onAppPaused();
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					// A single activity being destroyed stops the hub, even while other activities
					// are still alive.
					LifecycleTracker.this.onAppDestroyed();	
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});
		}
	}
	
	private void onAppResumed() {
	}

	private void onAppPaused() {
	}
	
	private void onAppDestroyed() {
		sensorHub.stop();
	}


	/**
	 * Turning tracking off calls unregister, not the stop used on activity destruction.
	 */
	public void setTracking(boolean track) {
		if(track) {
			sensorHub.start();
		} else {
			sensorHub.unregister();
		}
	}




}
