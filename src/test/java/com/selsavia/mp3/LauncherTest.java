/*
 * Opens the launcher through Host and checks each row's title against the string array of shipped
 * titles. It prints the action-bar title, one numbered line per row with its description, and the
 * now-playing line. Then it draws the decor view into a bitmap and writes it as PNG; the native
 * graphics mode is what lets that drawing produce real pixels.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: opens the app as Android would, prints what the screen shows and writes a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest
{
	@Test
	public void opensTheShippedPlaylist() throws Exception
	{
		Host host = Host.start();
		Audio446191 activity = host.activity;

		// The printed screen starts with the action bar title in brackets.
		StringBuilder screen = new StringBuilder("[" + activity.getSupportActionBar().getTitle() + "]\n");
		String[] titles = activity.getResources().getStringArray(R.array.Audio446191_track_titles);
		for (int i = 0; i < titles.length; i++) {
			// row lays out the recycler at 480 by 800 before finding the view at position i.
			View row = host.row(i);
			String title = ((TextView) row.findViewById(R.id.track_item_title)).getText().toString();
			assertEquals(titles[i], title);
			screen.append(i + 1).append(". ").append(title).append(" - ")
					.append(((TextView) row.findViewById(R.id.track_item_description)).getText()).append('\n');
		}
		screen.append(text(activity, R.id.track_title)).append("  ").append(text(activity, R.id.time_current))
				.append(" / ").append(text(activity, R.id.time_total));
		System.out.println(screen);
		// With nothing played yet the title line reads No track.
		assertEquals("No track", text(activity, R.id.track_title));

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out width and height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A non-empty file is enough to show the PNG was written.
		assertTrue(file.length() > 0);
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static String text(Audio446191 activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
