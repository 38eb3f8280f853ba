// Stand-in for libmastering's key input methods of MasteringGLSurfaceView; see Engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Both key methods only log their key code in Engine.calls.
 */
@Implements(className = "com.ralsatia.mastering.MasteringGLSurfaceView")
public class ShadowMasteringGLSurfaceView extends ShadowGLSurfaceView
{
	@Implementation protected static void nativeOnKeyDown(int ascii) { Engine.record("nativeOnKeyDown", ascii); }
	@Implementation protected static void nativeOnKeyUp(int ascii) { Engine.record("nativeOnKeyUp", ascii); }
}
