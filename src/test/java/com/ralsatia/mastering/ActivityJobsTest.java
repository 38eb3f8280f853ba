/*
 * Robolectric tests of what MasteringActivity does on its own rather than in the engine: storage
 * permission requests, the missing-storage alert, opening pages, screen modes, sharing and
 * scanning the exported track, taking back an edited file, and exiting. Each test launches through
 * MasteringTestBase, then sends a return code with render, which queues it and draws one frame so
 * the activity handles it. Results are read from Robolectric's records of started activities,
 * dialogs, window flags and media scans, and from the calls the stubs log in Engine.calls. Stub
 * state such as the exported track or song address must be set before the code that reads it is
 * rendered.
 */
package com.ralsatia.mastering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import engine.Engine;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Jobs of the activity itself: permissions, SD card, pages, screen modes, sharing, results, scan, exit. */
public class ActivityJobsTest extends MasteringTestBase
{
	/**
	 * The whole visibility value is compared with assertEquals, so an extra or missing flag fails
	 * the check.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	@Test public void missingStoragePermissionsAreRequested()
	{
		// Both storage checks are made to fail before launch, because the request is expected to
		// have happened by the time launch returns: all-files access is refused through the app-op
		// and the runtime permission granted in setup is withdrawn.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
			AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "com.ralsatia.mastering", AppOpsManager.MODE_ERRORED);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();

		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// getNextStartedActivityForResult removes what it returns, so the check further down looks
		// only at what was started after this settings intent.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals("package:com.ralsatia.mastering", settings.intent.getDataString());
		// The request code is asserted as a plain number, 101, so changing it in the activity
		// breaks this test.
		assertEquals(101, settings.requestCode);
		assertTrue(Engine.calls.contains("nativeHasStoragePermission false"));

		// Declined in the settings screen: coming back does not open it again.
		controller.pause().resume();
		assertNotEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
			shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	/**
	 * Relies on the runtime permission granted in the base class setup; no permission request and
	 * no activity started for a result are expected.
	 */
	@Test public void grantedStoragePermissionsAreNotAskedFor()
	{
		launch();

		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(Engine.calls.contains("nativeHasStoragePermission true"));
	}

	@Test public void withoutAnSDCardTheAlertsExitButtonFinishes()
	{
		// Overrides the mounted state set in setup; it must come before launch, where the alert is
		// expected to be shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		launch();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.nosdcard), shadowOf(alert).getTitle().toString());
		assertEquals("Exit", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The alert delivers button clicks as a message on the main looper, so the looper has to
		// be idled before the finish shows in isFinishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Each call consumes the intent it checks; if the code starts nothing, getNextStartedActivity
	 * gives null and the call throws instead of failing an assertion.
	 */
	String openedPage(int code)
	{
		render(code);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		return page.getDataString();
	}

	@Test public void pageCodesOpenTheirAddresses()
	{
		launch();
		// Set before rendering 1 << 20, because the stub copies this value into the buffer passed
		// to nativeGetSongURL when that code is handled.
		Engine.songURL = "https://songs.example/track/42";
		assertEquals("http://www.audio-vendor.example/download/Mastering_1.0.0.pdf", openedPage(128));
		assertEquals("http://www.audio-vendor.example", openedPage(1 << 12));
		assertEquals("https://songs.example/track/42", openedPage(1 << 20));
		assertEquals("market://details?id=com.ralsatia.mastering", openedPage(1 << 27));
	}

	@Test public void screenModeCodesSetTheViewAndWindowFlags()
	{
		launch();
		View view = view();
		// 1 << 24 | 1 is 16777217; a low bit of 1 is expected to give the full immersive flags and
		// 0, on the next render, fullscreen alone.
		render(1 << 24 | 1);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());
		render(1 << 24 | 0);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, view.getSystemUiVisibility());

		// Codes 2 and 3 carry no 1 << 24 bit and act on the window instead: 2 is expected to clear
		// keep-screen-on and 3 to set it.
		render(2);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		render(3);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test public void anImmersiveOffCodeFromCreationIsKept()
	{
		// Queued before launch so it is consumed during creation; the later focus change must then
		// not bring immersive mode back.
		Engine.returnCodes.add(1 << 24 | 0);
		launch();
		activity.onWindowFocusChanged(true);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, view().getSystemUiVisibility());
	}

	@Test public void focusRegainedAndSystemBarsShownPutTheFlagsBack()
	{
		launch();
		View view = view();
		// Clearing the flags by hand stands for the system having dropped them; regaining focus is
		// expected to restore IMMERSIVE.
		view.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());

		render(1 << 24 | 0);
		view.setSystemUiVisibility(0);
		// A visibility change of 0 is what the decor view reports when the system bars come back;
		// with immersive off only fullscreen is restored.
		activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, view.getSystemUiVisibility());
	}

	/** Writes an exported track under external storage and makes it the engine's. */
	File exportedTrack(String name) throws Exception
	{
		// Under the external storage directory that setup registers, which the FileProvider paths
		// cover after setup clears its cache.
		File track = new File(Environment.getExternalStorageDirectory(), "Mastering/export/" + name);
		track.getParentFile().mkdirs();
		Files.write(track.toPath(), "mastered take".getBytes(StandardCharsets.UTF_8));
		// nativeGetExportedTrackName hands this path to the activity, so it decides what is shared
		// or scanned.
		Engine.exportedTrack = track.getPath();
		return track;
	}

	static void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Only the package name is set; that is enough for the activity's package lookup to find
		// it installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test public void sharingToSoundCloudServesTheTrackThroughTheFileProvider() throws Exception
	{
		launch();
		exportedTrack("take.wav");
		// With the sharing app's package installed, code 1 << 26 is expected to send that app's
		// SHARE action for a result with request code 0 instead of opening a store page.
		install("com.soundcloud.android");
		render(1 << 26);

		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.soundcloud.android.SHARE", share.intent.getAction());
		assertEquals(0, share.requestCode);
		Uri uri = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.ralsatia.mastering.fileprovider", uri.getAuthority());
		// Reading through the content resolver proves the provider URI resolves back to the
		// written file.
		try (InputStream in = activity.getContentResolver().openInputStream(uri))
		{
			assertEquals("mastered take", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test public void withoutSoundCloudItsStorePageOpens() throws Exception
	{
		launch();
		exportedTrack("take.wav");
		// Before the store app is installed the web address opens; after it, the store's own
		// scheme is expected for the same code.
		assertEquals("https://play.google.com/store/apps/details?id=com.soundcloud.android", openedPage(1 << 26));
		install("com.android.vending");
		assertEquals("market://details?id=com.soundcloud.android", openedPage(1 << 26));
	}

	@Test public void sharingElsewhereOffersAChooserTypedByExtension() throws Exception
	{
		launch();
		exportedTrack("take.mp3");
		ResolveInfo receiver = new ResolveInfo();
		receiver.activityInfo = new ActivityInfo();
		receiver.activityInfo.packageName = "com.example.player";
		receiver.activityInfo.name = "Player";
		// Registers a receiver for audio/mpeg sends, the type expected for the .mp3 extension; 1
		// << 26 | 1 takes the generic share path instead of the sharing app.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"), receiver);
		render(1 << 26 | 1);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/mpeg", send.getType());
		// Without the read grant the receiver could not open the content URI it is sent.
		assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		assertEquals("com.ralsatia.mastering.fileprovider", ((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
	}

	@Test public void tracksOfOtherKindsAreNotShared() throws Exception
	{
		launch();
		exportedTrack("take.txt");
		// Both a .txt name and a name with no extension are rendered; neither may start any
		// activity.
		render(1 << 26 | 1);
		exportedTrack("take");
		render(1 << 26 | 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test public void anEditedFileComesBackIntoTheEngine()
	{
		launch();
		// Request code 0 with RESULT_OK and an output_file name is the only case expected to load;
		// the name is resolved under Mastering/samples/editor/ in the storage root.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("output_file", "take.wav"));
		String root = Environment.getExternalStorageDirectory().getPath() + "/";
		assertTrue(Engine.calls.contains("nativeLoadWAV " + root + "Mastering/samples/editor/take.wav"));
	}

	@Test public void editedFilesOutsideTheFolderOrOtherResultsAreIgnored()
	{
		launch();
		// Three results that must all be ignored: a name that climbs out of the folder with "..",
		// request code 5, and a cancelled result.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("output_file", "../x.wav"));
		activity.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("output_file", "take.wav"));
		activity.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("output_file", "take.wav"));
		assertFalse(Engine.calls.stream().anyMatch(c -> c.startsWith("nativeLoadWAV")));
	}

	@Test public void anExportedTrackIsScanned() throws Exception
	{
		launch();
		File track = exportedTrack("take.ogg");
		// Code 1 << 13 is expected to pass the exported track's path to the media scanner.
		render(1 << 13);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(track.getPath()));
	}

	@Test public void theExitCodeFinishes()
	{
		launch();
		// Code 1 << 25 is expected to finish the activity directly, with no dialog first.
		render(1 << 25);
		assertTrue(activity.isFinishing());
	}
}
