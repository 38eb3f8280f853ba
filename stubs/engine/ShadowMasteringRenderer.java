// Stand-in for libmastering's graphics and touch methods of MasteringRenderer; see Engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method only logs its call and arguments in Engine.calls, and nativeRender also returns the
 * next code queued in Engine.returnCodes, or 0.
 */
@Implements(className = "com.ralsatia.mastering.MasteringRenderer")
public class ShadowMasteringRenderer
{
	@Implementation protected static void nativeInitGraphics() { Engine.record("nativeInitGraphics"); }
	@Implementation protected static void nativeResize(int width, int height) { Engine.record("nativeResize", width, height); }
	@Implementation protected static void nativeTouchBegin(int id, int x, int y) { Engine.record("nativeTouchBegin", id, x, y); }
	@Implementation protected static void nativeTouchEnd(int id, int x, int y) { Engine.record("nativeTouchEnd", id, x, y); }
	@Implementation protected static void nativeTouchWhile(int id, int x, int y) { Engine.record("nativeTouchWhile", id, x, y); }
	@Implementation protected static void nativeResetTouches() { Engine.record("nativeResetTouches"); }

	@Implementation protected static int nativeRender()
	{
		Engine.record("nativeRender");
		return Engine.nextReturnCode();
	}
}
