package com.selsavia.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. The outcome goes out as a local broadcast:
 * RINGTONE_SET, or ERROR when the track could not be set.
 */
public class SetRingtoneService extends IntentService {
	private LocalBroadcastManager broadcaster;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		AudioItem item = intent.getParcelableExtra("com.selsavia.mp3.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.selsavia.mp3.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.selsavia.mp3.SetRingtoneService.RINGTONE_TYPE", -1);

		String directory = getDirectoryForType(type);
		if (item == null || item.type.isLiveStream() || directory == null
				|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcast("com.selsavia.mp3.SetRingtoneService.ERROR");
			return;
		}

		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null) {
			broadcast("com.selsavia.mp3.SetRingtoneService.ERROR");
			return;
		}

		Uri soundUri;
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			if (item.isAsset()) {
				// A non-empty folder is prefixed, as when the activity opens an asset.
				String assetPath = item.uri;
				if (folder != null && !"".equals(folder))
					assetPath = folder + "/" + assetPath;
				in = getAssets().open(assetPath);
			} else {
				connection = (HttpURLConnection)new URL(item.uri).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
				in = connection.getInputStream();
			}
			soundUri = save(in, fileName, directory, item, type);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.selsavia.mp3.SetRingtoneService.ERROR");
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (connection != null)
				connection.disconnect();
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

		broadcast("com.selsavia.mp3.SetRingtoneService.RINGTONE_SET");
	}

	/**
	 * Returns the public directory for a RingtoneManager type, or null for any other type.
	 */
	private static String getDirectoryForType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Writes the track into the public directory and adds its MediaStore row, flagged for the
	 * type. From Android Q, MediaStore names the file and takes no DATA, so the row is added first
	 * and the track is written through it. Returns the row's uri.
	 */
	private Uri save(InputStream in, String fileName, String directory, AudioItem item, int type) throws IOException {
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("MediaStore refused " + fileName);
			try {
				OutputStream out = resolver.openOutputStream(uri);
				if (out == null)
					throw new IOException("Cannot write " + uri);
				copy(in, out);
			} catch (IOException e) {
				resolver.delete(uri, null, null);
				throw e;
			}
			return uri;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		File file = new File(dir, fileName);
		try {
			copy(in, new FileOutputStream(file));
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		if (uri == null)
			throw new IOException("MediaStore refused " + file);
		return uri;
	}

	private static String getMimeType(String fileName) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(fileName));
		return mimeType != null ? mimeType : "audio/mpeg";
	}

	/**
	 * Copies until the end of the input and closes the output.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}

	private void broadcast(String action) {
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(i);
	}
}
