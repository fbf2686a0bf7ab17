/*
 * Checks that Glide, on first use, finds the app's configuration module declared in the manifest
 * and applies its preferred decode format.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFindsTheConfigurationInTheManifestAndAppliesIt() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());

		// Glide 3.7.0 keeps the builder's decode format in a private field; its default is RGB_565.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		// A value other than the default shows that the app's configuration was applied.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
