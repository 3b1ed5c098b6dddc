/*
 * Robolectric checks of two view-side parts of the app. The first reads Glide's private
 * decodeFormat field by reflection, after Glide has been built for the application. The second
 * sizes AspectRatioImageView around a 200x100 bitmap, with AT_MOST limits on width and height, and
 * reads back its measured size.
 */
package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** GlideConfiguration as Glide finds it, and AspectRatioImageView's measuring. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		// Reflection ties the test to Glide's private field name; if that name changes,
		// getDeclaredField throws.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}

	private static int[] measure(String mode, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mode, mode).build();
		return measure(new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs), width, height);
	}

	private static int[] measure(AspectRatioImageView view, int width, int height) {
		Context context = view.getContext();
		// A 2:1 bitmap, so one side can be worked out from the other.
		BitmapDrawable image = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		// Matching the target density to the bitmap's density keeps the intrinsic size at 200x100
		// instead of scaling it to the display density.
		image.setTargetDensity(image.getBitmap().getDensity());
		view.setImageDrawable(image);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		// "width" mode: width 300 gives height 300 * 100 / 200 = 150.
		assertEquals(150, measure("width", 300, 1000)[1]);
		// "height" mode: height 150 gives width 150 * 200 / 100 = 300.
		assertEquals(300, measure("height", 1000, 150)[0]);
		// Both modes in a 300x100 box: the height limits, so the result is 100 * 2 = 200 by 100.
		int[] fitted = measure("width|height", 300, 100);
		assertEquals(200, fitted[0]);
		assertEquals(100, fitted[1]);
	}

	@Test
	public void anAncestorThatIsNotOnScreenCapsNothing() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// No view with the recycler id is on screen, so the 0.5 ratio caps nothing: width stays
		// 300 and height is 150.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mode, "width")
				.addAttribute(R.attr.ancestor, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		activity.setContentView(view);

		assertEquals(150, measure(view, 300, 1000)[1]);
	}
}
