/*
 * Runs Robolectric tests that launch the activity through the shared base and then check what
 * reaches the engine. Engine.calls records each engine call as a string of its name and arguments,
 * so most assertions look for exact strings or an exact order. Engine.returnCodes and
 * Engine.backgroundAudio are preset to steer a launch, and HandleReturnCode is called directly to
 * feed codes back. The written list records audio output as block length and sample rate, and
 * awaitWrite waits for a given entry. Static fields such as m_bCouldntLoadLib outlive a single
 * test, so the @After method resets that flag.
 */
package com.ralsatia.mastering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that reach the engine: quickload, open a file, render, touch, keys, audio, lifecycle, library fallback. */
public class EngineJobsTest extends MasteringTestBase
{
	@Test public void stopQuicksavesAndTheNextLaunchQuickloadsSkippingFocusGainedOnce()
	{
		// The first launch has no quicksave, so no quickload is expected until a full pause, stop
		// and destroy has saved one.
		launch();
		assertFalse(Engine.calls.contains("nativeOnQuickLoad"));
		controller.pause().stop().destroy();
		assertTrue(Engine.calls.contains("nativeOnQuickSave"));

		// Clearing the log means the next checks see only calls made by the second launch.
		Engine.calls.clear();
		launch();
		assertTrue(Engine.calls.contains("nativeOnQuickLoad"));
		// The resume that follows a quickload skips its focus-gained call once, and the
		// quicksave_loaded preference records that the load happened.
		assertFalse(Engine.calls.contains("nativeOnFocusGained"));
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("quicksave_loaded", false));

		// A later pause and resume sends focus-gained again, which shows the skip happens only
		// once.
		controller.pause().resume();
		assertTrue(Engine.calls.contains("nativeOnFocusGained"));
	}

	@Test public void aLaunchWithAFileOpensItAndSkipsTheQuickload()
	{
		// Activity.getPreferences reads the file named after the activity class, so this presets
		// the same quicksave_loaded flag as the launch test above; a launch with a file must skip
		// the quickload even so.
		RuntimeEnvironment.getApplication().getSharedPreferences("MasteringActivity", Context.MODE_PRIVATE)
			.edit().putBoolean("quicksave_loaded", true).commit();
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/take.wav"))));
		assertTrue(Engine.calls.contains("nativeSetLaunchFile /sdcard/take.wav"));
		assertFalse(Engine.calls.contains("nativeOnQuickLoad"));

		// A new intent to a running activity also hands its path on.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/next.ogg"))));
		assertTrue(Engine.calls.contains("nativeSetLaunchFile /sdcard/next.ogg"));
	}

	@Test public void theRendererDrivesTheEngineAndHandsOnItsCodes()
	{
		launch();
		MasteringRenderer renderer = view().m_Renderer;
		// The GL arguments are null here, so the renderer is checked only on the sizes and calls
		// it forwards.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);
		renderer.onDrawFrame(null);
		assertTrue(Engine.calls.containsAll(Arrays.asList("nativeInitGraphics", "nativeResize 640 480", "nativeRender")));
		// An ordinary frame starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A frame that returns the code 1 << 12 makes the activity open the vendor web address.
		render(1 << 12);
		assertEquals("http://www.audio-vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * Builds a multi-pointer event from (id, x, y) triples; with 5, 10, 20 there is one pointer
	 * with id 5 at (10, 20). Values beyond the last full triple are ignored.
	 */
	static MotionEvent touch(int action, int... idXY)
	{
		int count = idXY.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = idXY[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXY[3 * i + 1];
			coords[i].y = idXY[3 * i + 2];
		}
		// Times, meta state, button state, device, edge flags, source and flags are all zero, with
		// a precision of 1 on both axes.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test public void touchesReachTheEngineWithPointerIdsAndPositions()
	{
		launch();
		MasteringGLSurfaceView view = view();
		assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 10, 20)));
		// 1 << 8 sets the pointer index to 1, so only the second pointer (id 7) begins, while id 5
		// is already down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 5, 10, 20, 7, 30, 40));
		// A move reports every pointer that is down.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 11, 21, 7, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 5, 11, 21, 7, 32, 42));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 12, 22));
		// A cancel clears all touches and sends no coordinates.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 12, 22));

		// The sublist starts at the first touch so that calls made during launch are skipped.
		assertEquals(Arrays.asList("nativeTouchBegin 5 10 20", "nativeTouchBegin 7 30 40", "nativeTouchWhile 5 11 21",
			"nativeTouchWhile 7 31 41", "nativeTouchEnd 7 32 42", "nativeTouchEnd 5 12 22", "nativeResetTouches"),
			Engine.calls.subList(Engine.calls.indexOf("nativeTouchBegin 5 10 20"), Engine.calls.size()));
	}

	static KeyEvent key(int action, int keyCode)
	{
		return new KeyEvent(action, keyCode);
	}

	@Test public void keysReachTheEngineConverted()
	{
		launch();
		MasteringGLSurfaceView view = view();
		Engine.calls.clear();
		assertTrue(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)));
		assertTrue(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
		assertTrue(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LEFT_BRACKET)));
		assertTrue(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		assertTrue(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
		// C becomes 67, 5 becomes 53 and Enter becomes 13, their ASCII codes; F1 has no mapping
		// and goes through as 0 but is still consumed.
		assertEquals(Arrays.asList("nativeOnKeyDown 67", "nativeOnKeyDown 53", "nativeOnKeyDown 219",
			"nativeOnKeyUp 13", "nativeOnKeyDown 0"), Engine.calls);
	}

	@Test public void systemAndVolumeKeysAreLeftToTheSystemRepeatsAreDroppedAndEveryUpIsSent()
	{
		launch();
		MasteringGLSurfaceView view = view();
		Engine.calls.clear();
		// Back, Menu and Search are reported as system keys 0, 1 and 3 and are not consumed, so
		// the system still handles them.
		assertFalse(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		// Volume keys are neither consumed nor sent on key down.
		assertFalse(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The last argument is a repeat count of 1, so this auto-repeat is dropped.
		assertFalse(view.dispatchKeyEventPreIme(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)));
		// Key-ups are always sent, even for keys the view leaves to the system: Back comes up as
		// 27 and the volume key as 0.
		assertFalse(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(view.dispatchKeyEventPreIme(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(Arrays.asList("nativeOnSystemKey 0", "nativeOnSystemKey 1", "nativeOnSystemKey 3",
			"nativeOnKeyUp 27", "nativeOnKeyUp 0"), Engine.calls);
	}

	@Test public void backPassedOnByTheViewFinishes()
	{
		launch();
		// This mirrors the framework path: a key that the view does not consume goes on to the
		// activity.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			if (!view().dispatchKeyEventPreIme(key(action, KeyEvent.KEYCODE_BACK)))
				activity.dispatchKeyEvent(key(action, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test public void audioTrackBlocksFollowTheLatencyAndTheSoundEngineCodeSwitchesPaths() throws Exception
	{
		launch();
		// The default path writes blocks of 1024 at 44100.
		assertTrue(awaitWrite("1024 44100"));
		// Latency index 0 shrinks the output block to 256 and the engine's process buffer to 64.
		activity.HandleReturnCode(1 << 8 | 0);
		assertTrue(awaitWrite("256 44100"));
		assertTrue(Engine.calls.contains("nativeSetProcessBufferSize 64"));

		// 1 << 18 with 1 switches to OpenSL, which starts playing with a process buffer of 256;
		// after that, latency index 2 sets 16 OpenSL buffers.
		activity.HandleReturnCode(1 << 18 | 1);
		assertTrue(Engine.calls.containsAll(Arrays.asList("nativeSetProcessBufferSize 256", "startSL", "setPlayStateSL true")));
		activity.HandleReturnCode(1 << 8 | 2);
		assertTrue(Engine.calls.contains("setNumBuffersSL 16"));

		// Clearing the list first ensures the 1024 write seen next comes after the switch back,
		// not from before it.
		synchronized (written) { written.clear(); }
		// Switching back to the default path shuts OpenSL down and restores the 1024 block.
		activity.HandleReturnCode(1 << 18 | 0);
		assertTrue(Engine.calls.contains("shutdownSL"));
		assertTrue(awaitWrite("1024 44100"));
	}

	@Test public void latencyIndexesOutsideTheRangeKeepTheBlockAndUseSixOpenSLBuffers() throws Exception
	{
		launch();
		activity.HandleReturnCode(1 << 8 | 0);
		// Index 7 is out of range, so the 256 block set by index 0 stays, as the fresh write after
		// clearing shows.
		activity.HandleReturnCode(1 << 8 | 7);
		synchronized (written) { written.clear(); }
		assertTrue(awaitWrite("256 44100"));

		activity.HandleReturnCode(1 << 18 | 1);
		// On the OpenSL path the same out-of-range index falls back to 6 buffers.
		activity.HandleReturnCode(1 << 8 | 7);
		assertTrue(Engine.calls.contains("setNumBuffersSL 6"));
	}

	@Test public void aLatencyCodeWhilePausedKeepsOutputPaused() throws Exception
	{
		launch();
		assertTrue(awaitWrite("1024 44100"));
		controller.pause();
		activity.HandleReturnCode(1 << 8 | 0);
		// The pause gives output a short window to write; no 256 block may appear until resume.
		Thread.sleep(100);
		synchronized (written) { assertFalse(written.contains("256 44100")); }
		controller.resume();
		assertTrue(awaitWrite("256 44100"));
	}

	@Test public void stopRightAfterBeginEndsTheLoopAndReleasesItsTrack() throws Exception
	{
		MasteringAudioOutputManager output = new MasteringAudioOutputManager();
		output.BeginPlayback();
		output.StopPlayback();
		// The loop thread is private, so it is read by reflection; the join is bounded so that a
		// loop that never ends fails the test instead of hanging it.
		Thread loop = ReflectionHelpers.getField(output, "m_AudioOutputLoop");
		loop.join(5000);
		assertFalse(loop.isAlive());
		// An uninitialized track shows that the loop released it on the way out.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ReflectionHelpers.<AudioTrack>getField(loop, "m_AudioTrack").getState());
	}

	@Test public void aContentUriIsCopiedForTheEngineUnderItsName() throws Exception
	{
		File track = new File(Environment.getExternalStorageDirectory(), "Music/take.wav");
		track.getParentFile().mkdirs();
		Files.write(track.toPath(), new byte[] {1, 2, 3});
		// A FileProvider content URI has no file path, so the activity must copy the data into its
		// cache directory, named after the file, before handing it to the engine.
		Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.ralsatia.mastering.fileprovider", track);
		launch(new Intent(Intent.ACTION_VIEW, uri));
		File copy = new File(activity.getCacheDir(), "take.wav");
		assertTrue(Engine.calls.contains("nativeSetLaunchFile " + copy.getPath()));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
	}

	@Test public void backgroundAudioKeepsOutputThroughPauseAndStop()
	{
		// This code is consumed during launch and puts output on the OpenSL path.
		Engine.returnCodes.add(1 << 18 | 1);
		launch();
		// With background audio on, pause and stop must neither stop nor shut down OpenSL.
		Engine.backgroundAudio = true;
		controller.pause().stop();
		assertFalse(Engine.calls.contains("setPlayStateSL false"));
		assertFalse(Engine.calls.contains("shutdownSL"));
	}

	@Test public void pauseStopAndDestroyEndTheSession() throws Exception
	{
		launch();
		assertTrue(awaitWrite("1024 44100"));
		controller.pause();
		assertTrue(Engine.calls.contains("nativeOnFocusLost"));
		controller.stop();
		assertTrue(Engine.calls.contains("nativeOnQuickSave"));
		// The first sleep lets writes already in progress finish, and after the list is cleared a
		// second window must stay empty.
		Thread.sleep(50);
		synchronized (written) { written.clear(); }
		Thread.sleep(50);
		assertTrue(written.isEmpty());

		// The static activity reference is set while the activity lives and cleared on destroy.
		assertSame(activity, MasteringActivity.m_MasteringActivity);
		controller.destroy();
		assertNull(MasteringActivity.m_MasteringActivity);
	}

	/** Points the package's sourceDir at an APK holding the given libmastering.so. */
	static void apkWithLibrary(byte[] library) throws Exception
	{
		// The APK is a plain zip in the cache directory.
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			// The entry for the device's first supported ABI comes first and holds the bytes under
			// test.
			zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libmastering.so"));
			zip.write(library);
			// An entry for an ABI that this device does not run, after the right one.
			zip.putNextEntry(new ZipEntry("lib/mips/libmastering.so"));
			zip.write(new byte[] {4, 5, 6});
		}
		// The shadow package info is changed in place so the activity finds this file as its APK.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.getInternalMutablePackageInfo("com.ralsatia.mastering").applicationInfo.sourceDir = apk.getPath();
	}

	/**
	 * A real shared library from the running JDK, read once and shared by the fallback tests.
	 */
	static final byte[] SHARED_LIBRARY = readShared();

	static byte[] readShared()
	{
		// A failed read becomes an AssertionError, so the class fails to set up instead of testing
		// with no bytes.
		try { return Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libjimage.so")); }
		catch (Exception e) { throw new AssertionError(e); }
	}

	@After public void libraryLoaded()
	{
		// The flag is static, so a forced load failure would otherwise carry over into later
		// tests.
		MasteringActivity.m_bCouldntLoadLib = false;
	}

	@Test public void aFailedLoadExtractsTheLibraryFromTheApk() throws Exception
	{
		// Forcing the failed-load state makes launch pull libmastering.so out of the APK.
		MasteringActivity.m_bCouldntLoadLib = true;
		apkWithLibrary(SHARED_LIBRARY);
		launch();
		File copy = new File(activity.getFilesDir(), "libmastering_alt.so");
		// The copy must match the current-ABI entry, not the different bytes stored under mips.
		assertArrayEquals(SHARED_LIBRARY, Files.readAllBytes(copy.toPath()));
	}

	@Test public void aCopyFromAnEarlierLaunchIsLoadedAsItIs() throws Exception
	{
		MasteringActivity.m_bCouldntLoadLib = true;
		File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libmastering_alt.so");
		Files.write(copy.toPath(), SHARED_LIBRARY);
		// The APK holds other bytes, so an unchanged copy shows that an existing file is loaded
		// without being extracted again.
		apkWithLibrary(new byte[] {1, 2, 3});
		launch();
		assertArrayEquals(SHARED_LIBRARY, Files.readAllBytes(copy.toPath()));
	}
}
