/*
 * Runs a fixed start-up sequence for the app's screens. onCreate lets the subclass set its layout,
 * then configures the support action bar from the subclass's toolbar and navigation answers.
 * onPostCreate then reports the theme's primary colour to onToolbarSwatchReady, with an item
 * colour of -1. Subclasses supply their analytics strings, parent names and behaviour flags
 * through the abstract methods, which the base class reads during creation.
 */
package com.dalmerix.songs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content, shows or hides the action bar and its up
 * button, and hands the toolbar's colours to the screen once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	/**
	 * primaryColor is -1 while no toolbar colour is known, and so is itemColor.
	 */
	protected abstract void onToolbarSwatchReady(int primaryColor, int itemColor);

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass sets its content before the action bar is queried below, so the bar lookup
		// sees the finished layout.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The up arrow shows for detail screens and for screens whose parent is reachable.
				// When the toolbar is disabled, the bar is hidden instead and the up setting is
				// never touched.
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the subclass's views already exist when it receives the colours.
		// The item colour passed here is always -1.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The menu is inflated by the caller. withSearch is kept for screens that add a search item;
	 * no screen here has one.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A parent is reachable when the manifest names one for the activity.
	 */
	static class ParentChecker {
		boolean isReachable(Activity activity, String theme) {
			// Only the manifest's parent declaration decides the answer; the theme argument is not
			// read.
			return NavUtils.getParentActivityName(activity) != null;
		}
	}
}
