/*
 * Provides a live wallpaper whose engine hands all drawing to a GLViewport thread. Each engine
 * creates and starts its own thread in onCreate and passes surface and visibility changes to it.
 * Touch events go through a GestureDetector, and flings are forwarded to the thread.
 */
package com.ea.wallpaper.scrabble;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class Scrabble extends WallpaperService 
{
	@Override
	public Engine onCreateEngine() {
		return new ScrabbleLWEngine();
	}

	class ScrabbleLWEngine extends Engine implements GestureDetector.OnGestureListener
	{
		private GestureDetector gestureScanner = null;
		private GLViewport viewPort = null;

		@Override
		public void onCreate( SurfaceHolder surfaceHolder ) 
		{
			super.onCreate( surfaceHolder );

			// The engine is its own gesture listener. Only onFling does any work; the other
			// callbacks report the event as not consumed.
			gestureScanner = new GestureDetector( this );
			setTouchEventsEnabled( true );

			viewPort = new GLViewport( getPackageName(), getResources() );
			viewPort.start();
		}

		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			Log.d("scrabble-lw", "onDestroy "+this );
		}
		
		@Override
		public void onVisibilityChanged( boolean visible ) 
		{
			viewPort.onVisibilityChanged( visible );
			super.onVisibilityChanged( visible );
		}	

		@Override
		public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height ) 
		{
			System.gc();
			// Forwarded before the framework's own handling, so the render thread rebuilds its
			// surface at the new width and height.
			viewPort.onSurfaceChanged( holder, width, height );
			super.onSurfaceChanged( holder, format, width, height );
		}

		@Override
		public void onSurfaceCreated( SurfaceHolder holder ) 
		{
			System.gc();
			viewPort.onSurfaceCreated( holder );
			super.onSurfaceCreated( holder );
		}

		@Override
		public void onSurfaceDestroyed( SurfaceHolder holder ) 
		{
			// Returns only after the render thread has released EGL and exited, so its window
			// surface is gone before the framework's own handling runs.
			viewPort.onSurfaceDestroyed( holder );
			System.gc();
			super.onSurfaceDestroyed( holder );
		}

		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) 
		{
			// GestureDetector gives the velocities in pixels per second; they are passed on
			// unchanged.
			viewPort.fling( velocityX, velocityY );
			return false;
		}

		public void onLongPress( MotionEvent e ) {
		}

		public boolean onDown( MotionEvent e ) {
			return false;
		}

		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			return false;
		}

		public void onShowPress( MotionEvent e ) {
		}

		public boolean onSingleTapUp( MotionEvent e ) {
			return false;
		}

		@Override
		public void onTouchEvent( MotionEvent event )
		{
			// Every touch event goes to the detector, which calls onFling when it sees a fling.
			gestureScanner.onTouchEvent( event );
			super.onTouchEvent( event );
		}
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		Log.d("scrabble-lw", "onCreateAPP v1.0.27 "+this);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d("scrabble-lw", "onDestroyAPP "+this);
	}
}
