// Stand-in for the native engine libmastering, which is not rebuilt here. The shadows beside this
// file take the place of the native methods: each records what it was told, with its values, and
// answers from the state below, which a test sets.
package engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Engine
{
	/** Each call as its name followed by its values, separated by spaces. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** Codes answered by nativeConsumeReturnCode and nativeRender, in order; 0 when empty. */
	public static final ConcurrentLinkedQueue<Integer> returnCodes = new ConcurrentLinkedQueue<>();
	public static volatile String exportedTrack = "";
	public static volatile String songURL = "";
	public static volatile boolean backgroundAudio;

	private Engine() {}

	public static void reset()
	{
		calls.clear();
		returnCodes.clear();
		exportedTrack = "";
		songURL = "";
		backgroundAudio = false;
	}

	static void record(String name, Object... values)
	{
		StringBuilder call = new StringBuilder(name);
		for (Object value : values)
			call.append(' ').append(value);
		calls.add(call.toString());
	}

	static int nextReturnCode()
	{
		Integer code = returnCodes.poll();
		return code == null ? 0 : code;
	}

	/** Copies the bytes into the buffer as a C string would be written, and returns their length. */
	static int write(String text, byte[] buffer)
	{
		byte[] bytes = text.getBytes();
		int length = Math.min(bytes.length, buffer.length - 1);
		System.arraycopy(bytes, 0, buffer, 0, length);
		buffer[length] = 0;
		return length;
	}
}
