package com.selsavia.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout
 * empty.
 */
final class AdManager
{
	static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.removeAllViews();
	}

	static void refresh()
	{
	}
}
