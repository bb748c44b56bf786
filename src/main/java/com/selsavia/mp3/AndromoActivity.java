package com.selsavia.mp3;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content up, the title and the theme's colours, and declares
 * what each screen tells about itself.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract boolean shouldShowInterstitial();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract void setupContentView();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupContentView();
	}

	/**
	 * The content is complete once the subclass's onCreate has run, so the theme's colours are
	 * handed on here: the primary colour for the controls' background and -1 for the toolbar
	 * theme's foreground.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onThemeColorsChanged(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	protected void applyTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
		else
			setTitle(titleResId);
	}

	protected void onThemeColorsChanged(int color, int themeColor)
	{
	}

	public void refreshAds()
	{
		AdManager.refresh();
	}

	public boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	public static class AdHelper
	{
		/**
		 * An interstitial of kind "none" never shows.
		 */
		public boolean shouldShow(Activity activity, String kind)
		{
			return kind != null && !"none".equals(kind);
		}
	}
}
