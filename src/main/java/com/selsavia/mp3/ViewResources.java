package com.selsavia.mp3;

/**
 * Hands the views the attribute arrays that aapt puts in R.
 */
final class ViewResources
{
	static final class styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
