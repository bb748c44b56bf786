/*
 * Drives a row's context menu entries that set a track as ringtone, notification or alarm sound.
 * It checks the outcome through RingtoneManager's default URI for each type and the MediaStore row
 * behind that URI. setUp grants storage write, so each test starts allowed to write storage. Tests
 * then refuse write-settings or storage permission, unmount storage, pick the live stream or
 * remove the phone, to cover each refusal path and the dialogs that resume the work. The
 * missing-file test starts SetRingtoneService directly and listens for its local broadcasts.
 */
package com.selsavia.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A row's context entries set the track as ringtone (group 1), notification (2) or
 * alarm sound (3). Tracks of the shipped playlist: 0 and 1 assets, 2 a remote file, 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * Storage write permission, granted in setUp and denied again by the permission test.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Host host;
	private Audio446191 activity;

	@Before
	public void setUp()
	{
		host = Host.start();
		activity = host.activity;
		// Granting it here lets most tests reach the copy without a permission request.
		host.app.grantPermissions(STORAGE);
	}

	@Test
	public void ringtoneFromAnAsset() throws Exception
	{
		// Group 1 on row 0 sets the ringtone from the morning.mp3 asset; assertSound compares the
		// stored copy with that asset byte for byte.
		host.contextItem(1, 0);
		assertSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				Environment.DIRECTORY_RINGTONES, "Morning Tone", activity.getAssets().open("morning.mp3"));
	}

	@Test
	public void notificationFromARemoteFile() throws Exception
	{
		// Group 2 on row 2 is the remote file; its stored copy must equal stubs/radio/remote.mp3
		// on disk.
		host.contextItem(2, 2);
		assertSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				Environment.DIRECTORY_NOTIFICATIONS, "Remote Tone", new FileInputStream("stubs/radio/remote.mp3"));
	}

	@Test
	public void alarmFromAnAsset() throws Exception
	{
		host.contextItem(3, 1);
		assertSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
				Environment.DIRECTORY_ALARMS, "Evening Tone", activity.getAssets().open("evening.mp3"));
	}

	@Test
	public void writeSettingsScreenThenCarriesOn()
	{
		// With WRITE_SETTINGS in MODE_ERRORED, the alarm entry shows a dialog whose positive
		// button opens the system settings screen for this package under request code 50. No alarm
		// is set until that screen returns.
		canWriteSettings(false);
		host.contextItem(3, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(50, screen.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals("package:com.selsavia.mp3", screen.intent.getDataString());
		assertNull(sound(RingtoneManager.TYPE_ALARM));

		// The mode is allowed before the result is delivered; settle then runs the resumed work,
		// after which the alarm default exists.
		canWriteSettings(true);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		host.settle();
		assertNotNull(sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void storagePermissionAskedThenCarriesOn()
	{
		host.app.denyPermissions(STORAGE);
		host.contextItem(2, 0);
		// A denied answer to the first request leaves no notification default.
		answerStorage(PackageManager.PERMISSION_DENIED);
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

		// Once refused, the system wants the rationale shown before asking again
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		// With the rationale flag on, the entry first shows an explaining dialog; its positive
		// button leads to a second request, which answerStorage grants.
		host.contextItem(2, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		host.app.grantPermissions(STORAGE);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void liveStreamRefused()
	{
		host.contextItem(1, 3);
		// Row 3 is the live stream; the toast fills the sound kind, here the ringtone string, into
		// the refusal text.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(sound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void ringtoneRefusedWithoutPhone()
	{
		// The entry is taken while the device still reports a phone; after the phone type is set
		// to none, the rebuilt menu lacks group 1 on row 0.
		MenuItem entry = host.contextEntry(1, 0);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(host.contextEntry(1, 0));
		// An entry chosen from a menu opened before still gets refused
		activity.onContextItemSelected(entry);
		host.settle();
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(sound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void noStorageMounted()
	{
		// With external storage removed, the alarm entry stops at a toast naming the alarm sound,
		// and no alarm default is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.contextItem(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingRemoteFileGivesError()
	{
		// Collects the action of each local broadcast that matches either SetRingtoneService
		// action.
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.selsavia.mp3.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.selsavia.mp3.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				actions.add(intent.getAction());
			}
		}, filter);
		AudioItem.Builder builder = new AudioItem.Builder();
		// The service is expected to fail fetching missing.mp3: one ERROR broadcast, no MediaStore
		// audio rows at all and no notification default.
		builder.uri = "http://localhost:8765/missing.mp3";
		builder.type = AudioItem.TrackType.REMOTE_FILE;
		activity.startService(new Intent(activity, SetRingtoneService.class)
				.putExtra("com.selsavia.mp3.SetRingtoneService.AUDIO_ITEM", builder.build())
				.putExtra("com.selsavia.mp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		host.settle();
		// The list prints as one bracketed entry, so exactly one broadcast, ERROR, arrived.
		assertEquals("[com.selsavia.mp3.SetRingtoneService.ERROR]", actions.toString());
		try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
	}

	private Uri sound(int type)
	{
		// Gives null while no default of that type has been set, which the refusal tests rely on.
		return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
	}

	/**
	 * The type's default is a MediaStore row, flagged for the type, of a copy of the track in that folder.
	 */
	private void assertSound(int type, String flag, String folder, String title, InputStream track) throws Exception
	{
		Uri sound = sound(type);
		assertNotNull(sound);
		// The projection order fixes the column indices read below: 0 the file path, 1 the title,
		// 2 the MIME type, 3 the type's flag, which must be 1.
		try (Cursor row = activity.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, flag}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(1));
			assertEquals("audio/mpeg", row.getString(2));
			assertEquals(1, row.getInt(3));
			File file = new File(row.getString(0));
			// Only the parent folder's name is compared, for example the Ringtones folder for
			// DIRECTORY_RINGTONES, not the full path.
			assertEquals(folder, file.getParentFile().getName());
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads the expected track fully in 8 KB chunks, since the stream gives no size up
			// front.
			for (int count; (count = track.read(buffer)) != -1; )
				expected.write(buffer, 0, count);
			assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
		}
	}

	private void canWriteSettings(boolean allowed)
	{
		// Sets the app op for this uid and package; MODE_ERRORED is the refused state the
		// write-settings test starts from.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * The system's answer to the pending storage request, which must carry the menu group id.
	 */
	private void answerStorage(int grant)
	{
		// The request appears as an activity started for result; request code 2 is the
		// notification menu group, and it must name storage alone.
		ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, ask.requestCode);
		assertArrayEquals(new String[]{STORAGE}, ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		// Delivers the answer the way the permission screen would, with names and results as
		// parallel arrays.
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
		host.settle();
	}

	private void click(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle();
	}
}
