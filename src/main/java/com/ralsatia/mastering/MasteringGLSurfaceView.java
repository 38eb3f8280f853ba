package com.ralsatia.mastering;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

class MasteringGLSurfaceView extends GLSurfaceView
{
	MasteringActivity m_Activity;		
	
	MasteringRenderer m_Renderer;
	
	public MasteringGLSurfaceView(MasteringActivity activity) 
	{
		super(activity);
		
		// Must come before setRenderer, which starts the GL thread; GLSurfaceView rejects a
		// version change after that.
		setEGLContextClientVersion( 2);		
			
		m_Activity = activity;
				
		m_Renderer = new MasteringRenderer(activity);
		
		setRenderer( m_Renderer);		

		requestFocus(); 
		setFocusableInTouchMode(true);	
	}
	
	/**
	 * Every touch is consumed and handed to the renderer on the UI thread.
	 */
	public boolean dispatchTouchEvent( MotionEvent event)
	{
		m_Renderer.onTouch(event);
		
		return true;
	}
	
	/**
	 * Runs before any input method sees the key. Back, menu and search are reported to the native
	 * side but return false so the system still acts on them; volume keys pass straight through.
	 * Their key ups are returned the same way.
	 */
	public boolean dispatchKeyEventPreIme ( KeyEvent event)
	{
		int keyCode = event.getKeyCode();
				
		if ( event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if ( keyCode == KeyEvent.KEYCODE_BACK)
			{
				MasteringActivity.nativeOnSystemKey( 0);
				
				return false;
			}
			
			if ( keyCode == KeyEvent.KEYCODE_MENU)
			{
				MasteringActivity.nativeOnSystemKey( 1);
				
		    	return false;
			}
		
			if ( keyCode == KeyEvent.KEYCODE_SEARCH)
			{
				MasteringActivity.nativeOnSystemKey( 3);
				
		    	return false;
			}
			
			if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || 
				 keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				 keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
			{
				return false;
			}
			
			// Auto-repeat downs are not forwarded and fall through to false.
			if ( event.getRepeatCount() == 0)
			{
				nativeOnKeyDown( ConvertKey( keyCode));
				
				return true;
			}					
		}
				
		else
		if ( event.getAction() == KeyEvent.ACTION_UP)
		{		
			// Every key up is forwarded, and consumed unless it is a system or volume key.
			nativeOnKeyUp( ConvertKey( keyCode));		   		
			
			return !( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH ||
					  keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE);
		}
		
		return false;
	}	
	
	// Maps Android key codes to the virtual key codes the native side expects
	static int ConvertKey( int keyCode)
	{		
		if ( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
		{
			// Letters become uppercase ASCII, e.g. KEYCODE_C gives 'C' (67).
			return keyCode + 'A' - KeyEvent.KEYCODE_A;
		}
		
		if ( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
		{
			return keyCode + '0' - KeyEvent.KEYCODE_0;
		}
		
		if ( keyCode == KeyEvent.KEYCODE_BACK) return 27;
		
		switch ( keyCode)
		{						
			case KeyEvent.KEYCODE_ENTER: return 13;
			case KeyEvent.KEYCODE_DEL: return 8;		
			case KeyEvent.KEYCODE_SPACE: return 32;
			case KeyEvent.KEYCODE_GRAVE: return 192;		
			case KeyEvent.KEYCODE_MINUS: return 189;		
			case KeyEvent.KEYCODE_EQUALS: return 187;		

			case KeyEvent.KEYCODE_ESCAPE: return 27;		

			case KeyEvent.KEYCODE_LEFT_BRACKET: return 219;		
			case KeyEvent.KEYCODE_RIGHT_BRACKET: return 221;		
			case KeyEvent.KEYCODE_SEMICOLON: return 186;		
			case KeyEvent.KEYCODE_COMMA: return 188;		
			case KeyEvent.KEYCODE_PERIOD: return 190;		
			case KeyEvent.KEYCODE_SLASH: return 191;		
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return 191;		
			case KeyEvent.KEYCODE_PAGE_UP: return 33;		
			case KeyEvent.KEYCODE_PAGE_DOWN: return 34;		

			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT: return 16;

			case KeyEvent.KEYCODE_DPAD_UP: return 38;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 40;
		}
		
		// Unmapped keys yield 0, which callers still send to the native side.
		return 0;
	} 

	public static native void nativeOnKeyDown( int ascii);
	public static native void nativeOnKeyUp( int ascii);
}
