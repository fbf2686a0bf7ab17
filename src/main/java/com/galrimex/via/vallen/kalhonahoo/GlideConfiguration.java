package com.galrimex.via.vallen.kalhonahoo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
	@Override
	public final void a( GlideBuilder builder ) {
		// Decoding prefers full 32-bit ARGB, trading memory for colour quality and alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
