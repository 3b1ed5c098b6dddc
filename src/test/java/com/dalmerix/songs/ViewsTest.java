package com.dalmerix.songs;

import static org.junit.Assert.assertEquals;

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
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}

	private static int[] measure(String mode, int width, int height) {
		Context context = RuntimeEnvironment.getApplication();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mode, mode).build();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		BitmapDrawable image = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		image.setTargetDensity(image.getBitmap().getDensity());
		view.setImageDrawable(image);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		assertEquals(150, measure("width", 300, 1000)[1]);
		assertEquals(300, measure("height", 1000, 150)[0]);
		int[] fitted = measure("width|height", 300, 100);
		assertEquals(200, fitted[0]);
		assertEquals(100, fitted[1]);
	}
}
