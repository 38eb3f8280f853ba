/*
 * Connects a GLSurfaceView's rendering callbacks to native code. On creation the native graphics
 * are initialised, each size change is passed on as width and height, and each frame is drawn
 * natively; a nonzero frame result is handed back to the activity. Touch events arrive through
 * onTouch from the view's dispatchTouchEvent and are split into per-pointer begin, move and end
 * calls, with a cancel clearing all touches.
 */
package com.ralsatia.mastering;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MasteringRenderer implements GLSurfaceView.Renderer
{
	public MasteringRenderer( MasteringActivity context)
	{
		m_Context = context;
	}
	
	public void onSurfaceCreated( GL10 gl, EGLConfig config)
	{			
		m_GL = gl;
				
		nativeInitGraphics();
	}
		
	public void onSurfaceChanged( GL10 gl, int width, int height)
	{				
		nativeResize( width, height);
	}
	
    private static native void nativeInitGraphics(); 
   	
    private static native void nativeResize( int width, int height);
	    
	public void onTouch( MotionEvent event)
	{
		try
		{						
			int eventaction = event.getAction();
			
			// The action is masked because multi-touch events also carry a pointer index in their
			// upper bits.
			switch ( eventaction & MotionEvent.ACTION_MASK)
			{									
				case MotionEvent.ACTION_DOWN:
					
					nativeTouchBegin( event.getPointerId( 0), (int)event.getX( 0), (int)event.getY( 0));
					break;
				
				case MotionEvent.ACTION_UP:
					
					nativeTouchEnd( event.getPointerId( 0), (int)event.getX( 0), (int)event.getY( 0));
					break;
				
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					// The upper bits hold the pointer index; for example, an action of 0x0105
					// masks to 5 (pointer down) and shifts by 8 to index 1.
					int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					
					nativeTouchBegin( event.getPointerId( index), (int)event.getX( index), (int)event.getY( index));
					
					break;
				}
				
				case MotionEvent.ACTION_POINTER_UP:
				{
					int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					
					nativeTouchEnd( event.getPointerId( index), (int)event.getX( index), (int)event.getY( index));
					
					break;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					int count = event.getPointerCount();
											
					// One move event carries the current position of every active pointer, so each
					// one is reported.
					for ( int i = 0; i < count; i++)
					{
						nativeTouchWhile( event.getPointerId( i), (int)event.getX( i), (int)event.getY( i));									
					}
					
					break;
				}
				
				case MotionEvent.ACTION_CANCEL:
					
					nativeResetTouches();
					
					break;
				
				case MotionEvent.ACTION_OUTSIDE:					
				default:
			}
						
		}
		catch ( Exception e)
		{}
	}
	
	private static native void nativeTouchBegin(  int pointerid, int x, int y);
	private static native void nativeTouchEnd(    int pointerid, int x, int y);
	private static native void nativeTouchWhile(  int pointerid, int x, int y);
	private static native void nativeResetTouches();
    
    public void onDrawFrame( GL10 gl)
	{	
    	int	returnCode = nativeRender();
    		
    	// Zero means keep rendering; any other value is left to the activity to act on.
    	if ( returnCode != 0)
    	{
    		m_Context.HandleReturnCode( returnCode);
    	}
	}
	
	private static native int nativeRender();    
	
	private static native void nativeDone();

	private GL10 m_GL;	

	public MasteringActivity m_Context;
}
