/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its drawable's 2:1 ratio and
 * from a referenced ancestor. Each test builds the view through measure, which sets a 200x100
 * bitmap and measures the view with 300 AT_MOST in both directions.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * A view over a 200x100 drawable, measured in 300x300.
	 */
	private AspectRatioImageView measure(String fit, ViewGroup parent)
	{
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (parent != null)
			attrs.addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.heightRatio, "0.5");
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		if (parent != null)
			parent.addView(view);
		int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		return view;
	}

	@Test
	public void measuresByItsDrawablesRatio()
	{
		AspectRatioImageView width = measure("width", null);
		// With fit width, the width stays 300 and the height is derived as 300 / 2 = 150.
		assertEquals(150, width.getMeasuredHeight());
		AspectRatioImageView height = measure("height", null);
		// With fit height, the height stays 300 and the width is derived as 300 × 2 = 600, beyond
		// the 300 limit.
		assertEquals(600, height.getMeasuredWidth());
		AspectRatioImageView both = measure("width|height", null);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void capsAtItsReferenceAncestor()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 160));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		AspectRatioImageView view = measure("width|height", parent);
		// The height is capped at 0.5 of the ancestor's 160, giving 80, and the width follows the
		// 2:1 ratio, 80 × 2 = 160.
		assertEquals(160, view.getMeasuredWidth());
		assertEquals(80, view.getMeasuredHeight());
	}
}
