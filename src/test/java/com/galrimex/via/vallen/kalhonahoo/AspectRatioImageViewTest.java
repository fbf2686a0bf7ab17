/*
 * Checks AspectRatioImageView's measuring under Robolectric, with attributes built as an
 * AttributeSet. Each case shows a 100x50 image (2:1) and measures with one exact spec and one
 * unspecified spec. The fit attribute picks the side that is given: fit width derives the height,
 * fit height derives the width. The last case hangs the view in a FrameLayout whose id matches
 * ratioViewId and checks that widthRatio shrinks the space the image gets. It also checks a window
 * where no view carries the id.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A view showing a 100x50 image, measured with the given specs; returns "width x height". */
	private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(100);
		image.setIntrinsicHeight(50);
		view.setImageDrawable(image);
		view.measure(widthSpec, heightSpec);
		// Returning "WxH" makes a failed assert show both sizes at once.
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private AspectRatioImageView build(AttributeSetBuilder attrs) {
		return new AspectRatioImageView(app, attrs.build());
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	/**
	 * An unspecified spec puts no limit on the derived side, so it shows the pure aspect-ratio
	 * result.
	 */
	private static final int ANY = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

	@Test
	public void fitWidthSetsTheHeightFromTheWidth() {
		AspectRatioImageView view = build(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width"));
		// 300 wide at 2:1 gives 300 / 2 = 150 high.
		assertEquals("300x150", measure(view, exactly(300), ANY));
	}

	@Test
	public void fitHeightSetsTheWidthFromTheHeight() {
		AspectRatioImageView view = build(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height"));
		// 200 high at 2:1 gives 200 * 2 = 400 wide.
		assertEquals("400x200", measure(view, ANY, exactly(200)));
	}

	@Test
	public void ratioViewLimitsTheSpaceToItsShare() {
		AspectRatioImageView view = build(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width")
				.addAttribute(R.attr.ratioViewId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5"));
		FrameLayout ratioView = new FrameLayout(app);
		ratioView.setId(android.R.id.content);
		// The ratio view is 400 wide, the figure the comment below halves.
		ratioView.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ratioView.addView(view);

		// Half of the 400 wide ratio view leaves 200 for the image, so its height is 100.
		assertEquals("300x100", measure(view, exactly(300), ANY));

		// In a window whose views don't carry the id, the walk ends at the window's root.
		AspectRatioImageView unmatched = build(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fit, "width")
				.addAttribute(R.attr.ratioViewId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5"));
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
		// Same as the plain fit-width case: 300 wide gives 150 high.
		assertEquals("300x150", measure(unmatched, exactly(300), ANY));
	}
}
