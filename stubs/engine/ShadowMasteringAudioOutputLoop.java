// Stand-in for libmastering's renderer of MasteringAudioOutputLoop: a 440 Hz tone; see Engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ralsatia.mastering.MasteringAudioOutputLoop")
public class ShadowMasteringAudioOutputLoop
{
	private static long frame;

	/** Fills the buffer with 16-bit little-endian stereo frames. */
	@Implementation protected static void nativeProcess(byte[] buffer)
	{
		for (int i = 0; i + 3 < buffer.length; i += 4, frame++)
		{
			short sample = (short)(Math.sin(2 * Math.PI * 440 * frame / 44100.0) * 8000);
			buffer[i] = buffer[i + 2] = (byte)sample;
			buffer[i + 1] = buffer[i + 3] = (byte)(sample >> 8);
		}
	}
}
