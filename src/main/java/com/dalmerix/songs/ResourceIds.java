package com.dalmerix.songs;

final class ResourceIds {
	static final class StyleableIds {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
