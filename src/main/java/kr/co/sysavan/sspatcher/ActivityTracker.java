/*
 * Reports whether the app has any activity between its start and stop callbacks. register installs
 * one lifecycle callback object on the Application and stores the Application in AppContext;
 * hasAliveActivities then asks that object's weak set. Before register runs, or below API 14,
 * hasAliveActivities returns false.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

import kr.co.sysavan.util.AppContext;

public class ActivityTracker {
	
	private static LifecycleTracker tracker;
	
	public static void register(Application application) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && application != null) {
			// Registration happens once; later calls, even with another Application, change
			// nothing.
			if (tracker == null) {
				AppContext.setApplication(application);
				
				tracker = new LifecycleTracker();
				application.registerActivityLifecycleCallbacks(tracker);
			}
		}
	}
	
	public static boolean hasAliveActivities() {
		if (tracker != null) {
			return !tracker.aliveActivities.isEmpty();
		}
		return false;
	}
	
	// SDK >= 14
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

		/**
		 * Used as a weak set: the map holds no strong reference to an activity, so its entry drops
		 * out once it is garbage-collected.
		 */
		WeakHashMap<Activity, Void> aliveActivities = new WeakHashMap<>();
		
		Class <? extends Activity> lastResumedClass = null;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			
		}

		@Override
		public void onActivityPaused(Activity activity) {
			
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
			
		}

		@Override
		public void onActivityStarted(Activity activity) {
			aliveActivities.put(activity, null);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Putting an activity that is already present keeps one entry, so adding again on
			// resume leaves the count unchanged.
			aliveActivities.put(activity, null);

			lastResumedClass = activity.getClass();

		}

		@Override
		public void onActivityStopped(Activity activity) {
			aliveActivities.remove(activity);
		}
		
	}
	
}
