// Stand-in for the ad network's loader: no ad network is rebuilt here. It only records where the
// screen asked for an ad and how often it asked for a refresh; no ad is fetched or shown.
package com.dalmerix.songs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
	static LinearLayout lastAdLayout;
	static int refreshCount;

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		lastAdLayout = adLayout;
	}

	public static void refresh() {
		refreshCount++;
	}
}
