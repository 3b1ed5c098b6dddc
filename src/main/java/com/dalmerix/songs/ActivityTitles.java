/*
 * Looks up the display label of an activity named at a given position in the activity_000_classes
 * string array. If the index is out of range, or the package manager does not know that activity,
 * it falls back to the application's label.
 */
package com.dalmerix.songs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ComponentName;

/**
 * Titles of the activities listed in activity_000_classes, by their index there.
 */
final class ActivityTitles {
	static String getTitle(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < names.length) {
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(
						new ComponentName(context, context.getPackageName() + "." + names[index]), 0);
				return info.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Both failure cases end here, so callers always get a label string and never an
		// exception.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
