package com.selsavia.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (fileName == null || dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
			broadcast("com.selsavia.mp3.SetRingtoneService.ERROR");
			return;
		}
		File file = new File(dir, fileName);

		try {
			if (item.isAsset()) {
				// A non-empty folder is prefixed, as when the activity opens an asset.
				String assetPath = item.uri;
				if (folder != null && !"".equals(folder))
					assetPath = folder + "/" + assetPath;
				copy(getAssets().open(assetPath), file);
			} else {
				download(item.uri, file);
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			broadcast("com.selsavia.mp3.SetRingtoneService.ERROR");
			return;
		}

		Uri soundUri = addToMediaStore(file, item, type);
		if (soundUri == null) {
			broadcast("com.selsavia.mp3.SetRingtoneService.ERROR");
			return;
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

	private void download(String uri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
			copy(connection.getInputStream(), file);
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * A row left for the same file by an earlier run is replaced. Returns the new row's uri, or
	 * null when the insert failed.
	 */
	private Uri addToMediaStore(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		if (mimeType == null)
			mimeType = "audio/mpeg";

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return getContentResolver().insert(contentUri, values);
	}

	private void broadcast(String action) {
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(i);
	}
}
