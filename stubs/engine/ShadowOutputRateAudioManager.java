// Stand-in for the device's audio output: answers the output sample rate that a test sets, which
// Robolectric's AudioManager leaves null.
package engine;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowOutputRateAudioManager extends ShadowAudioManager
{
	public static volatile String outputSampleRate = "44100";

	@Implementation protected String getProperty(String key)
	{
		return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? outputSampleRate : null;
	}
}
