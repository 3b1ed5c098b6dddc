package com.dalmerix.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * A RecyclerView that drops its adapter when it is detached from the window,
 * so the adapter and the views it created are not kept by this view.
 */

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {
	/**
	 * Drops the adapter on detach, so code that reattaches this view must set an adapter again.
	 */
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views, so none of them stay held
		// here.
		swapAdapter(null, true);
	}
}
