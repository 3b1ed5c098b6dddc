/*
 * A JUnit test that doubles as a program. main runs it through JUnitCore, prints each failure's
 * trace and exits with 1 on failure. The test launches through Host, waits for playlist rows, then
 * lays out, prints and draws the window.
 */
package com.dalmerix.songs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host, as a user would: launches the playlist screen,
 * lets it settle, prints what the screen shows and saves a picture of its window to
 * target/screen.png. Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		Audio294168 activity = Host.launch();
		// Requires both a set adapter and at least one row; settle then waits out any further
		// work.
		Host.waitFor(() -> activity.playlistView.getAdapter() != null && activity.playlistView.getAdapter().getItemCount() > 0);
		Host.settle();

		View window = activity.getWindow().getDecorView();
		// Measured and laid out at exactly 480 by 800 so every view has a size before texts are
		// printed and pixels drawn. The bitmap uses the same size.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
		print(window);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the window: target/screen.png");
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with all its children, matching what the
		// screen shows.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
