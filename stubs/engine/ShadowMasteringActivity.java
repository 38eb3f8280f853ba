// Stand-in for libmastering's native methods of MasteringActivity; see Engine.
package engine;

import com.ralsatia.mastering.MasteringActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric runs these bodies in place of MasteringActivity's methods. Most of them only log the
 * call and its arguments in Engine.calls, and the getters copy Engine's test-set strings.
 * nativeConsumeReturnCode takes the next queued code, or 0, and nativeOnSystemKey always returns
 * false.
 */
@Implements(MasteringActivity.class)
public class ShadowMasteringActivity extends ShadowActivity
{
	@Implementation protected static boolean nativeBGAudio() { return Engine.backgroundAudio; }
	@Implementation protected static void nativeOnQuickSave() { Engine.record("nativeOnQuickSave"); }
	@Implementation protected static void nativeOnQuickLoad() { Engine.record("nativeOnQuickLoad"); }

	@Implementation protected static int nativeGetExportedTrackName(byte[] lpFilename)
	{
		return Engine.write(Engine.exportedTrack, lpFilename);
	}

	@Implementation protected static void nativeGetSongURL(byte[] lpURL) { Engine.write(Engine.songURL, lpURL); }
	@Implementation protected static void nativeLoadWAV(String sFile) { Engine.record("nativeLoadWAV", sFile); }
	@Implementation protected static void nativeOnFocusGained() { Engine.record("nativeOnFocusGained"); }
	@Implementation protected static void nativeOnFocusLost() { Engine.record("nativeOnFocusLost"); }
	@Implementation protected static void nativeSetOSVersion(int nVersion) { Engine.record("nativeSetOSVersion", nVersion); }
	@Implementation protected static void nativeSetScreenSize(int nSize) { Engine.record("nativeSetScreenSize", nSize); }
	@Implementation protected static void nativeSetAPKPath(String sAPKPath) { Engine.record("nativeSetAPKPath", sAPKPath); }
	@Implementation protected static void nativeSetRootPath(String sRootPath) { Engine.record("nativeSetRootPath", sRootPath); }
	@Implementation protected static void nativeCreateMachines() { Engine.record("nativeCreateMachines"); }
	@Implementation protected static int nativeConsumeReturnCode() { return Engine.nextReturnCode(); }

	@Implementation protected static void nativeHasStoragePermission(boolean bGranted)
	{
		Engine.record("nativeHasStoragePermission", bGranted);
	}

	@Implementation protected static void nativeSetLaunchFile(String sLaunchFile) { Engine.record("nativeSetLaunchFile", sLaunchFile); }

	@Implementation protected static boolean nativeOnSystemKey(int nKeyID)
	{
		Engine.record("nativeOnSystemKey", nKeyID);
		return false;
	}
}
