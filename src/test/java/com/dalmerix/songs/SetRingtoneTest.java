/*
 * Covers setting a track as ringtone, notification sound or alarm from its long-press menu,
 * including the write-settings and storage permission steps. setUp mounts external storage and
 * grants both write settings and storage, so tests that need a refusal take one away before
 * selecting. assertSet checks the three effects of a successful set. The file is copied into the
 * public folder with the sample asset's bytes. The last MediaStore insert carries its path and
 * type flag. The default sound's URI points under the inserted URI. Menu groups and rows follow
 * the constants below, and ScreenTest.pick performs the long-press and the choice.
 */
package com.dalmerix.songs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import com.dalmerix.songs.stubs.SampleServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a track as ringtone, notification sound or alarm from its long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	// Context-menu groups of Audio294168; positions 0 = asset track, 2 = live stream.
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, DOWNLOAD_FILE = 12;
	/**
	 * Asset folder of the sample playlist; sample.ogg inside it supplies the expected bytes for
	 * every copy check.
	 */
	private static final String FOLDER = "Audio294168/playlist_776024_591227_294168/";
	private final Application app = getApplication();
	private Audio294168 activity;

	@Before
	public void setUp() {
		// The app targets SDK 28: the device's MediaStore takes a file path (DATA), which
		// Robolectric's scoped-storage FakeMediaProvider refuses, so inserts are only recorded.
		ShadowContentResolver.registerProviderInternal("media", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		setCanWrite(true);
		activity = Host.launch();
		Host.settle();
	}

	private void setCanWrite(boolean allowed) {
		// Sets this app's WRITE_SETTINGS app-op to allowed or errored. When it is errored,
		// selecting a sound first brings up the dialog that leads to the system settings screen.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void select(int group, int position) {
		ScreenTest.pick(activity, group, position);
		Host.settle();
	}

	private void confirm() {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private void assertSet(int type, String directory, String flag) throws Exception {
		assertSet(type, directory, flag, "sample.ogg");
	}

	private void assertSet(int type, String directory, String flag, String name) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// Every copied track must match the sample asset byte for byte. The remote track does too,
		// because the server serves that same file.
		byte[] asset = app.getAssets().open(FOLDER + "sample.ogg").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		// Only the last insert is checked, so each assertSet must follow the select it verifies.
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		ContentValues values = insert.getContentValues();
		assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(flag));
		String uri = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
		// The default's URI must lie under the inserted URI, that is, begin with it followed by a
		// slash.
		assertTrue(uri, uri.startsWith(insert.getUri() + "/"));
	}

	private void assertNothingSet(int type) {
		// Null means no default of that type was set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	@Test
	public void eachEntrySetsTheDefaultSoundOfItsType() throws Exception {
		// Row 0 is an asset track, so each set copies sample.ogg into the public folder that
		// matches its type.
		select(RINGTONE, 0);
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
		select(NOTIFICATION, 0);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
			MediaStore.Audio.Media.IS_NOTIFICATION);
		select(ALARM, 0);
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
	}

	@Test
	public void remoteTrackIsCopiedFromTheServerElseFromTheCache() throws Exception {
		String uri = "http://localhost:8765/remote.ogg";
		// A local server on port 8765 serves the sample asset, so the remote track's download gets
		// real bytes.
		SampleServer server = new SampleServer(8765, new File("src/main/assets/" + FOLDER + "sample.ogg"));
		server.start();
		try {
			select(ALARM, 1);
			assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "remote.ogg");
			// Group 12 downloads the file into the cache. The wait confirms the cache map lists
			// the source before the server stops.
			select(DOWNLOAD_FILE, 1);
			assertTrue(Host.waitFor(() -> AudioCacheService.findCachedMap("audio_cache.dat").isCached(uri)));
		} finally {
			server.stop();
		}
		// With the server stopped, this set can get the bytes only from the cache.
		select(NOTIFICATION, 1);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
			MediaStore.Audio.Media.IS_NOTIFICATION, "remote.ogg");
		// The static cache map is cleared so that later tests start with no cached entries.
		AudioCacheService.registerMap("audio_cache.dat", null); // static: no leftovers for later tests
	}

	@Test
	public void writeSettingsGrantedOnTheSystemScreenGoesOnToStorageAndSets() throws Exception {
		setCanWrite(false);
		// Both write settings and storage are refused, so the set goes through the dialog, the
		// settings screen and then the permission request, in that order.
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		select(ALARM, 0);
		confirm();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());

		setCanWrite(true);
		// Returning from the settings screen with access now granted moves on to asking for
		// storage.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, storage.requestedPermissions);
		// Granting storage completes the pending set, and the alarm is set from the asset.
		activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
			new int[] { PackageManager.PERMISSION_GRANTED });
		Host.settle();
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
	}

	@Test
	public void stillRefusedOnReturnSetsNothingAndClearsTheRequest() {
		setCanWrite(false);
		select(NOTIFICATION, 0);
		confirm();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelled while access is still refused, so nothing is set.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		Host.settle();
		assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);

		// Nothing is pending any more: a later return with access granted sets nothing either.
		setCanWrite(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		Host.settle();
		assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void refusedStoragePermissionSetsNothing() {
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		// Write settings stays granted here, so the only request is for storage, and denying it
		// sets nothing.
		select(NOTIFICATION, 0);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
			new int[] { PackageManager.PERMISSION_DENIED });
		Host.settle();
		assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void refusalsAreToasted() {
		// Row 2 is a live stream, which cannot be copied. The set is refused with a toast that
		// names the sound type.
		select(NOTIFICATION, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
			ShadowToast.getTextOfLatestToast());
		assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);

		// With storage removed, the set is refused with its own toast, and no default is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(ALARM, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
		assertNothingSet(RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void ringtoneIsNotOfferedWithoutAPhoneRadio() {
		assertTrue(ScreenTest.entry(ScreenTest.longPress(activity, 0), RINGTONE) != null);
		// Without a phone radio, the ringtone entry is left out of the menu while the notification
		// entry stays.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Menu menu = ScreenTest.longPress(activity, 0);
		assertNull(ScreenTest.entry(menu, RINGTONE));
		assertTrue(ScreenTest.entry(menu, NOTIFICATION) != null);
	}
}
