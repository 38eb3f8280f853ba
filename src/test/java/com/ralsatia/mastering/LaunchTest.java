/*
 * Launch tests: what the engine is told during creation, and how a queued return code and the
 * device's output rate choose the audio path and resampling.
 */
package com.ralsatia.mastering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Environment;

import engine.Engine;
import engine.ShadowOutputRateAudioManager;

import org.junit.Test;

public class LaunchTest extends MasteringTestBase
{
	@Test public void launchTellsTheEngineAndStartsAudioTrackOutput() throws Exception
	{
		// A 48000 Hz device rate is expected to turn resampling on while the AudioTrack path still
		// writes 1024-byte blocks at 44100 Hz.
		ShadowOutputRateAudioManager.outputSampleRate = "48000";
		launch();

		String apk = activity.getPackageManager().getApplicationInfo("com.ralsatia.mastering", 0).sourceDir;
		assertTrue(Engine.calls.contains("nativeSetOSVersion " + Build.VERSION.SDK_INT));
		assertTrue(Engine.calls.contains("nativeSetAPKPath " + apk));
		assertTrue(Engine.calls.contains("nativeSetRootPath " + Environment.getExternalStorageDirectory().getPath() + "/"));
		assertTrue(Engine.calls.stream().anyMatch(c -> c.matches("nativeSetScreenSize [1-9][0-9]*")));
		assertTrue(Engine.calls.contains("nativeCreateMachines"));
		assertTrue(Engine.calls.contains("wantResample true"));
		assertTrue(Engine.calls.contains("nativeOnFocusGained"));
		assertTrue(shadowOf(activity).getContentView() instanceof MasteringGLSurfaceView);
		assertTrue(awaitWrite("1024 44100"));
	}

	@Test public void codesQueuedAtCreationAreHandledAndA44100RateIsNotResampled()
	{
		// Consumed during creation; the OpenSL start shows it was handled, and the queue is empty
		// afterwards.
		Engine.returnCodes.add(1 << 18 | 1);
		launch();

		assertTrue(Engine.calls.contains("startSL"));
		assertTrue(Engine.calls.contains("setPlayStateSL true"));
		// With the 44100 Hz rate set in the base setup, resampling is not requested.
		assertFalse(Engine.calls.contains("wantResample true"));
		assertTrue(Engine.returnCodes.isEmpty());
	}
}
