/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmap decoding for all loads and
 * registers no extra components.
 */
package com.galrimex.via.vallen.kalhonahoo;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions( android.content.Context context, GlideBuilder builder ) {
		builder.setDecodeFormat( com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888 );
	}
	@Override
	public void registerComponents( android.content.Context context, com.bumptech.glide.Glide glide ) {
	}
}
