/*
 * Handles one request per intent on IntentService's worker thread. onHandleIntent reads the item,
 * folder and sound type from the extras. setSound copies the audio into the public folder for that
 * type, registers it in MediaStore with the matching flag and makes it the system default. A
 * missing item, an IOException, a SecurityException or a refused insert all end as the ERROR
 * broadcast.
 */
package com.dalmerix.songs;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore as that kind of sound and makes it the default of that type. Reports RINGTONE_SET
 * or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.dalmerix.songs.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.dalmerix.songs.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.dalmerix.songs.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.dalmerix.songs.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.dalmerix.songs.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing type extra means ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			set = item != null && setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}

		// Exactly one broadcast goes out per intent, and receivers tell success from failure by
		// its action.
		Intent broadcast = new Intent(set ? RINGTONE_SET : ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type value other than alarm or notification is saved in the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
			: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: Environment.DIRECTORY_RINGTONES;
		// The file takes the last segment of the item's URI as its name, so a URI ending in x.mp3
		// is saved as x.mp3 and overwrites an earlier file of that name.
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		file.getParentFile().mkdirs();

		// A bundled asset first, then the cached copy, then the remote file.
		AudioCacheMap cache = AudioCacheService.findCachedMap("audio_cache.dat");
		InputStream in;
		// An asset item is opened at folder + "/" + uri in the app's assets.
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.uri);
		} else if (cache != null && cache.isCached(item.uri)) {
			in = new FileInputStream(cache.getPath(item.uri));
		} else {
			in = new URL(item.uri).openStream();
		}
		// Both streams close here even when the copy fails, and a failed copy throws before
		// anything is added to MediaStore.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// The MIME type comes from the name's extension and is null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// A null URI means no row was added, so the default is left unchanged and ERROR is
		// broadcast.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			return false;
		}
		// A SecurityException from this call or from the insert reaches onHandleIntent and becomes
		// ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
