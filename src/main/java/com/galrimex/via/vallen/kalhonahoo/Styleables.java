package com.galrimex.via.vallen.kalhonahoo;

/**
 * The attribute arrays that views read by index. The index order is that of the declare-styleable
 * in res/values/attrs.xml.
 */
final class Styleables {
	static final class Attrs {
		// fit (0), heightRatio (1), ratioViewId (2), widthRatio (3).
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
