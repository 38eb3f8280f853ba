// Stand-in for libmastering's audio methods of MasteringAudioOutputManager; see Engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these in place of MasteringAudioOutputManager's methods, and each one only logs
 * its name and argument in Engine.calls.
 */
@Implements(className = "com.ralsatia.mastering.MasteringAudioOutputManager")
public class ShadowMasteringAudioOutput
{
	@Implementation protected static void wantResample(boolean bResample) { Engine.record("wantResample", bResample); }
	@Implementation protected static void setPlayStateSL(boolean bPlay) { Engine.record("setPlayStateSL", bPlay); }
	@Implementation protected static void startSL() { Engine.record("startSL"); }
	@Implementation protected static void shutdownSL() { Engine.record("shutdownSL"); }
	@Implementation protected static void setNumBuffersSL(int nNumBuffers) { Engine.record("setNumBuffersSL", nNumBuffers); }

	@Implementation protected static void nativeSetProcessBufferSize(int nProcessBufferSize)
	{
		Engine.record("nativeSetProcessBufferSize", nProcessBufferSize);
	}

	@Implementation protected static void nativeSetLatency(int nSamples) { Engine.record("nativeSetLatency", nSamples); }
}
