/*
 * Looks up the app's title text: from the given string resource when its id is positive, otherwise
 * from the application's installed label.
 */
package com.selsavia.mp3;

import android.content.Context;

final class AppUtils
{
	/**
	 * The string resource of the app's title.
	 */
	static int getSourceId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getAppTitle(Context context, int sourceId)
	{
		if (sourceId > 0)
			return context.getString(sourceId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
