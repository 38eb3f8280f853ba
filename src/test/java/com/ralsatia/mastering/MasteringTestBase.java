package com.ralsatia.mastering;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import engine.Engine;
import engine.ShadowOutputRateAudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Launches MasteringActivity as the launcher does, on mounted external storage. */
@RunWith(RobolectricTestRunner.class)
public abstract class MasteringTestBase
{
	ActivityController<MasteringActivity> controller;
	MasteringActivity activity;
	/** The size of every block written to an AudioTrack, in bytes, with its sample rate. */
	final List<String> written = new ArrayList<>();

	@Before public void mountStorage()
	{
		Engine.reset();
		ShadowOutputRateAudioManager.outputSampleRate = "44100";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// FileProvider keeps the roots it read in a static cache, which would hold an earlier test's storage.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (written) { written.add(data.length + " " + track.getSampleRate()); }
		});
	}

	/** Ends what a test left started: the audio loop thread runs until onStop. */
	@After public void endActivity()
	{
		if (activity != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	MasteringActivity launch(Intent intent)
	{
		controller = Robolectric.buildActivity(MasteringActivity.class, intent).setup();
		return activity = controller.get();
	}

	MasteringActivity launch()
	{
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	MasteringGLSurfaceView view()
	{
		return (MasteringGLSurfaceView)shadowOf(activity).getContentView();
	}

	/** Sends a return code as the engine does: queued, then answered by the next rendered frame. */
	void render(int code)
	{
		Engine.returnCodes.add(code);
		view().m_Renderer.onDrawFrame(null);
	}

	/** Waits for the audio loop to write the given block, as "bytes rate". */
	boolean awaitWrite(String block) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			synchronized (written) { if (written.contains(block)) return true; }
			Thread.sleep(10);
		}
		return false;
	}
}
