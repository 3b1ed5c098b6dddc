/*
 * Wraps a task so that each run reschedules itself on the handler after delayMillis, which is 500
 * ms by default. Posting runnable once starts the repeating cycle.
 */
package com.dalmerix.songs;

import android.os.Handler;

/**
 * A runnable to post on the main thread after delayMillis, repeatedly when it posts itself again.
 */
final class DelayedRunnable {
	boolean started;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object.
	 */
	final Handler handler = new Handler();
	final Runnable runnable;
	long delayMillis = 500L;

	DelayedRunnable(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, delayMillis);
			}
		};
	}
}
