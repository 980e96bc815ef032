/*
 * Runs a live wallpaper's OpenGL ES drawing on its own thread, driven by a small state machine.
 * The wallpaper engine's surface and visibility callbacks set mState and notify under
 * threadSyncObject. The run loop reads mState on each pass, does all EGL and GL work itself, and
 * sleeps 1 to 25 ms between passes. A surface change drops the old window surface, then waits for
 * a holder and a positive size, creates the EGL surface, clears it, builds a fresh
 * ScrabbleWallpaper and draws it on every pass until the wallpaper is hidden or destroyed.
 * onSurfaceDestroyed blocks its caller until the thread has released EGL and exited.
 */
package com.ea.wallpaper.scrabble;

import android.content.res.Resources;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLViewport extends Thread 
{
	/**
	 * Monitor shared by the callbacks and the render loop. Both methods drop EGL ownership if the
	 * given thread holds it and wake every waiter, which is how the wait in onSurfaceDestroyed
	 * gets woken.
	 */
	private class GLThreadSyncObj
	{
		public synchronized void threadExiting(GLViewport thread ) 
		{
			thread.mDone = true;
			if ( mEglOwner == thread ) {
				mEglOwner = null;
			}
			this.notifyAll();
		}

		public synchronized void releaseGLViewport( GLViewport thread ) 
		{
			if ( mEglOwner == thread ) {
				mEglOwner = null;
			}
			this.notifyAll();
		}
	}

	private final GLThreadSyncObj threadSyncObject = new GLThreadSyncObj();
	/**
	 * Set to this thread in start and cleared by either monitor method when it matches the thread
	 * passed in.
	 */
	private GLViewport mEglOwner;

	private static final int STATE_IDLE	= -1;
	private static final int STATE_WAIT_SURFACE = 0x00;
	private static final int STATE_PAUSED = 0x01;
	private static final int STATE_RESUMED = 0x02;
	private static final int STATE_RENDER = 0x03;
	private static final int STATE_DONE	= 0x04;
	private static final int STATE_SURFACE_CHANGED = 0x05;
	private static final int STATE_CLEAR_SURFACE = 0x06;
	private static final int STATE_LOAD_SCENE = 0x07;

	private GL10 				mGL = null;
	private EGL10 				mEgl = null;
	private EGLDisplay 			mEglDisplay = null;
	private EGLConfig 			mEglConfig = null;
	private EGLContext 			mEglContext = null;
	private EGLSurface 			mEglSurface = null;
	private SurfaceHolder		mHolder = null;

	private boolean 			mHasSurface = false;
	private boolean				mDone = false;
	private float				mWidth = 0;
	private float				mHeight = 0;

	// r, g, b, a, depth, stencil sizes, tried in order until one works
	int[][] configData = {
			{  8,8,8,8,16,0, },
			{  8,8,8,0,16,0, },
			{  5,6,5,0,16,0, },
		};

	private ScrabbleWallpaper renderer = null;
	private Resources mResources = null;
	private String mPackageName = null;
	/**
	 * Written through setState, read by update at the top of each pass. It starts idle, so nothing
	 * is drawn until onSurfaceChanged supplies a size.
	 */
	private int mState = STATE_IDLE;
	/**
	 * Index of the configData row that first gave a working surface, or -1 before that; once set,
	 * later surfaces reuse that row and skip the search.
	 */
	private int successedIndex = -1;

	public GLViewport(String _packageName, Resources _resources ) 
	{
		super();
		mResources = _resources;
		mPackageName = _packageName;
	}

	public void run() 
	{
		try
		{
			update();
		}
		catch ( InterruptedException e ) {
		}
		finally {
			threadSyncObject.threadExiting( this );
		}
	}

	/**
	 * Starts the loop thread, then initializes the EGL display on the calling thread. The loop
	 * touches EGL only after a callback moves it out of the idle state.
	 */
	public void start()
	{
		super.start();
		initEGL();
		mEglOwner = this;
		synchronized( threadSyncObject )
		{
			threadSyncObject.notifyAll();
		}
	}

	private void setState( int state ) 
	{
		synchronized( threadSyncObject ) {
			mState = state;
		}
	}

	/**
	 * Both the STATE_DONE branch and the finally block tear EGL down. The null checks in stopEGL
	 * and destroyEGL make the second pass do no EGL work.
	 */
	private void update() throws InterruptedException 	    
	{
		try
		{
			while ( true ) 
			{
				switch ( mState ) 
				{
				// Hiding the wallpaper drops the surface and renderer but keeps the EGL display
				// and context; the idle state then just sleeps until resumeT.
				case STATE_PAUSED:
					synchronized( threadSyncObject ) {
						stopEGL();
						setState( STATE_IDLE );
					}
					Thread.sleep( 25 );
					break;

				// Showing the wallpaper again goes back to waiting, which rebuilds the window
				// surface because stopEGL cleared mEglSurface.
				case STATE_RESUMED:
					setState( STATE_WAIT_SURFACE );
					Thread.sleep( 25 );
					break;

				case STATE_WAIT_SURFACE:
					// Width and height become positive only through onSurfaceChanged, so
					// onSurfaceCreated alone never starts drawing.
					if ( ( mHasSurface || mHolder != null ) && mWidth > 0 && mHeight > 0 ) 
					{
						long sleep = 25;
						synchronized( threadSyncObject ) {
							Log.d( "scrabble-lw", "render update STATE_WAIT_SURFACE create 0  "+this);
							try {
								createSurface( mHolder );
	
								synchronized( threadSyncObject ) {
									if ( mGL != null && mEgl != null ) {
											// Presents a black frame before the scene loads; when
											// a frame was presented, the loop moves on after 1 ms
											// instead of 25.
											mGL.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
											mGL.glClearDepthf( 1.0f );
											mGL.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
										mEgl.eglSwapBuffers( mEglDisplay, mEglSurface );
										sleep = 1;
									}
								}
								setState( STATE_LOAD_SCENE );
							}
							catch ( RuntimeException e ) 
							{
									// On any failure all EGL state is torn down, the display is
									// initialized again and the state stays WAIT_SURFACE, so a
									// later pass retries from scratch. successedIndex is kept, so
									// if a row worked before, the retry uses only that row.
									stopEGL();
									destroyEGL();
									initEGL();
									setState( STATE_WAIT_SURFACE );
							}
							Log.d( "scrabble-lw", "render update STATE_WAIT_SURFACE create 1  "+this);
						}
						Thread.sleep( sleep );
					}
					else {
						Thread.sleep( 25 );
					}
					break;
					
				// A size change destroys the surface so it is rebuilt at the new size. mHasSurface
				// is set back to true after stopEGL cleared it, so the wait condition can still
				// pass.
				case STATE_SURFACE_CHANGED:
					Log.d( "scrabble-lw", "render update STATE_SURFACE_CHANGED "+this);
					synchronized( threadSyncObject ) {
						stopEGL();
						mHasSurface = true;
						setState( STATE_WAIT_SURFACE );
					}
					Thread.sleep( 25 );
					break;
					
				case STATE_CLEAR_SURFACE:
				{
					// Clears to black in the same way as the first frame after surface creation,
					// then goes on to load the scene.
					long sleep = 25;
					synchronized( threadSyncObject ) {
						if ( mGL != null && mEgl != null ) {
							mGL.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
							mGL.glClearDepthf( 1.0f );
							mGL.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
							mEgl.eglSwapBuffers( mEglDisplay, mEglSurface );
							sleep = 1;
						}
					}
					setState( STATE_LOAD_SCENE );
					Thread.sleep( sleep );
					break;
				}

				// A new renderer for each surface, because stopEGL destroyed the previous one. It is
				// loaded under the lock, so a callback that comes meanwhile waits and its state
				// follows STATE_RENDER instead of being overwritten by it.
				case STATE_LOAD_SCENE:
					synchronized( threadSyncObject ) {
						renderer = new ScrabbleWallpaper( mPackageName );
						renderer.init(mGL, mResources, mWidth, mHeight) ;
						renderer.resizeSurface( mGL, mWidth, mHeight );

						setState( STATE_RENDER );
					}
					Thread.sleep( 1 );
					break;

				// Each pass advances and draws one frame, then sleeps 25 ms. That caps output near
				// 1000 / 25 = 40 frames per second, less the time the frame takes.
				case STATE_RENDER:
					synchronized( threadSyncObject ) {
						if ( renderer != null ) {
							renderer.update();
							if ( mGL != null && mEgl != null ) {
								renderer.render( mGL );
								mEgl.eglSwapBuffers( mEglDisplay, mEglSurface );
							}
						}
					}
					Thread.sleep( 25 );
					break;

				case STATE_DONE:
					// Ends the loop for good. The thread holds the monitor until mDone is set, so
					// the waiter in onSurfaceDestroyed sees mDone once it gets the lock back.
					synchronized( threadSyncObject ) {
						Log.d( "scrabble-lw", "render update STATE_DONE "+this);
						stopEGL();						
						destroyEGL();						
						mHolder = null;
						mDone = true;
					}
					return;

				default:
					Thread.sleep( 25 );
					break;
				}
			}
		}
		finally
		{
			// Also runs when a sleep is interrupted, so EGL is released on every way out of the
			// loop.
			synchronized( threadSyncObject ) {
				stopEGL();						
				destroyEGL();						
			}
		}
	}

	private void resumeT() 
	{
		synchronized( threadSyncObject ) {
			Log.d("scrabble-lw", "render " + "resumeT "+this);
			setState(STATE_RESUMED);
			threadSyncObject.notifyAll();
		}
	}

	private void pauseT() 
	{
		synchronized( threadSyncObject ) {
			Log.d("scrabble-lw", "render " + "pauseT "+this);
			setState(STATE_PAUSED);
			threadSyncObject.notifyAll();
		}
	}

	private void initEGL()
	{
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		mEgl.eglInitialize( mEglDisplay, version );
	}

	/**
	 * Runs on the engine's thread and blocks it until the render loop has torn EGL down and
	 * finished.
	 */
	public void onSurfaceDestroyed( SurfaceHolder holder ) 
	{
		synchronized( threadSyncObject ) {
			Log.d("scrabble-lw", "render " + "onSurfaceDestroyed "+this);
			setState( STATE_DONE );
			threadSyncObject.notifyAll();

			// The isAlive check lets the call return at once if the thread has already exited or
			// never ran.
			while ( isAlive() && !mDone ) {
				try {
					threadSyncObject.wait();
				}
				catch(InterruptedException e ) {
					Thread.currentThread().interrupt();
				}
			}
			Log.d( "scrabble-lw", "render onSurfaceDestroyed end "+this);
		}
	}

	/**
	 * Records the holder only and leaves the state unchanged; drawing waits for onSurfaceChanged.
	 */
	public void onSurfaceCreated( SurfaceHolder holder ) 
	{
		synchronized( threadSyncObject ) {
			Log.d("scrabble-lw", "render " + "onSurfaceCreated "+this);
			mHolder = holder;
			mHasSurface = true;
			threadSyncObject.notifyAll();
		}
	}

	/**
	 * The size is stored as floats because the renderer's init and resizeSurface take it that way.
	 */
	public void onSurfaceChanged( SurfaceHolder holder, int width, int height ) 
	{
		synchronized( threadSyncObject ) {
			Log.d( "scrabble-lw", "render onSurfaceChanged "+width + " "+height+"    "+this);
			mHolder = holder;
			mWidth = width;
			mHeight = height;

			setState( STATE_SURFACE_CHANGED );
			threadSyncObject.notifyAll();
		}
	}

	public void onVisibilityChanged( boolean visible ) 
	{
		if ( !visible ) {
			pauseT();
		}
		else {
			resumeT();
		}
	}

	/**
	 * Frees the renderer's GL resources and the window surface but keeps the context and display.
	 * When there is no surface, a call only drops ownership.
	 */
	private void stopEGL()
	{
		if ( mEglSurface != null ) 
		{
			if ( renderer != null ) {
				renderer.destroy( mGL );
			}

			renderer = null;
			mGL = null;
			mHasSurface = false;
			mEgl.eglMakeCurrent( mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface( mEglDisplay, mEglSurface );
			mEglSurface = null;
		}

		threadSyncObject.releaseGLViewport( this );
	}

	/**
	 * Destroys the context and terminates the display. initEGL must run again before
	 * createSurface, which uses mEgl and mEglDisplay.
	 */
	private void destroyEGL()
	{
		if ( mEglContext != null && mEgl != null ) 
		{
			if( mEglContext != EGL10.EGL_NO_CONTEXT ) {
				mEgl.eglDestroyContext( mEglDisplay, mEglContext );
			}

			mEgl.eglTerminate( mEglDisplay );
			mEgl = null;
			mEglDisplay = null;
			mEglContext = null;
		}
	}

	/**
	 * Does nothing while a surface exists. The first time, it walks the configData rows in order
	 * until one gives a context, a window surface and a successful eglMakeCurrent.
	 */
	private void createSurface( SurfaceHolder surface ) 
	{
		if ( mEglSurface == null ) {
			Log.d("render "+"scrabble-lw", "createSurface " + this );
			boolean bSuccess = false;
			if ( successedIndex == -1 )
			{
				for ( int i = 0; i < configData.length; i++ )
				{
					try {
						mEglConfig = chooseConfig( mEgl, mEglDisplay, configData[i][0], configData[i][1], configData[i][2], configData[i][3], configData[i][4], configData[i][5] );
					}
					catch ( IllegalArgumentException e ) {
						// No config matches this row, so the next row is tried.
						continue;
					}
					// Any context left by an earlier row or an earlier surface is destroyed before
					// a new one replaces it.
					if ( mEglContext != null && mEglContext != EGL10.EGL_NO_CONTEXT ) {
						mEgl.eglDestroyContext( mEglDisplay, mEglContext );
					}
					mEglContext = mEgl.eglCreateContext( mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null );
					if ( mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT ) {
						throw new RuntimeException("Can't create egl context...");
					}
					mGL = (GL10) mEglContext.getGL();
					mEglSurface = mEgl.eglCreateWindowSurface( mEglDisplay, mEglConfig, surface, null );
					// On failure this row's context is destroyed and the loop goes on to the next
					// row.
					if ( mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE ) {
						Log.d("scrabble-lw", "render eglCreateWindowSurface failed " + this);
						mEgl.eglDestroyContext( mEglDisplay, mEglContext);
					}
					else {
						if ( mEgl.eglMakeCurrent( mEglDisplay, mEglSurface, mEglSurface, mEglContext ) ) {
							successedIndex = i;
							bSuccess = true;
							break;
						}
						else {
							Log.d("scrabble-lw", "render eglMakeCurrent failed " + this);
							mEgl.eglDestroySurface( mEglDisplay, mEglSurface );
							mEgl.eglDestroyContext( mEglDisplay, mEglContext );
						}
					}
				}
			}
			else 
			{
				// chooseConfig may throw IllegalArgumentException here, with no local catch. As a
				// RuntimeException, it reaches the retry handler in update.
				mEglConfig = chooseConfig( mEgl, mEglDisplay, configData[successedIndex][0], configData[successedIndex][1], configData[successedIndex][2], configData[successedIndex][3], configData[successedIndex][4], configData[successedIndex][5] );
				if ( mEglContext != null && mEglContext != EGL10.EGL_NO_CONTEXT ) {
					mEgl.eglDestroyContext( mEglDisplay, mEglContext );
				}
				mEglContext = mEgl.eglCreateContext( mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null );
				if ( mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT ) {
					throw new RuntimeException("Can't create egl context...");
				}

				mGL = (GL10) mEglContext.getGL();
				mEglSurface = mEgl.eglCreateWindowSurface( mEglDisplay, mEglConfig, surface, null );
				if ( mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE ) {
					Log.d("scrabble-lw", "render eglCreateWindowSurface failed " + this);
					mEgl.eglDestroyContext( mEglDisplay, mEglContext);
				}
				else {
					if ( mEgl.eglMakeCurrent( mEglDisplay, mEglSurface, mEglSurface, mEglContext ) ) {
						bSuccess = true;
					}
					else {
						Log.d( "scrabble-lw", " render eglMakeCurrent failed " + this);
						mEgl.eglDestroySurface( mEglDisplay, mEglSurface );
						mEgl.eglDestroyContext( mEglDisplay, mEglContext );
					}
				}
			}

			// Reached when every row failed, or when reusing the saved row failed.
			if ( !bSuccess ) {
				throw new RuntimeException( "createSurface failed" );
			}
		}
	}

	/**
	 * Calls eglChooseConfig twice: first with no array, only to learn how many configs match, then
	 * to fetch them. It throws if none match. r, g, b and a are then overwritten with the chosen
	 * config's real sizes, only for the log.
	 */
	private EGLConfig chooseConfig( EGL10 egl, EGLDisplay display, int r, int g, int b, int a, int depth, int stencil ) 
	{
		Log.d("scrabble-lw", "render choose config start d = "+depth + " s = "+ stencil + " r = " + r +" g = " + g +" b = " + b+" a = " + a+" " +this);

		int[] configSpec = 
		{
				EGL10.EGL_RED_SIZE,			r,
				EGL10.EGL_GREEN_SIZE,		g,
				EGL10.EGL_BLUE_SIZE,		b,
				EGL10.EGL_ALPHA_SIZE,		a,
				EGL10.EGL_DEPTH_SIZE,		depth,
				EGL10.EGL_STENCIL_SIZE,		stencil,
				EGL10.EGL_NONE,
		};


		int[] num_config = new int[1];
		egl.eglChooseConfig( display, configSpec, null, 0, num_config );

		final int numConfigs = num_config[0];
		if ( numConfigs <= 0 ) {
			throw new IllegalArgumentException("No configs match configSpec");
		}

		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig( display, configSpec, configs, numConfigs, num_config );
		EGLConfig config = chooseConfig( egl, display, configs, r, g, b, a, depth, stencil );
		if ( config == null ) {
			throw new IllegalArgumentException("No config chosen");
		}

		int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE, 0 );
		int s = findConfigAttrib( egl, display, config, EGL10.EGL_STENCIL_SIZE, 0 );

		r = findConfigAttrib( egl, display, config, EGL10.EGL_RED_SIZE, 0 );
		g = findConfigAttrib( egl, display, config, EGL10.EGL_GREEN_SIZE, 0 );
		b = findConfigAttrib( egl, display, config, EGL10.EGL_BLUE_SIZE, 0 );
		a = findConfigAttrib( egl, display, config, EGL10.EGL_ALPHA_SIZE, 0 );
		Log.d("scrabble-lw", "render choosed config d = "+d + " s = "+ s + " r = " + r +" g = " + g +" b = " + b+" a = " + a+" " +this);

		return config;
	}

	/**
	 * Skips configs below the requested depth or stencil and keeps the one with the smallest
	 * summed color-size gap; on a tie the earlier config stays. Example: for a request of 5,6,5,0,
	 * a config of 8,8,8,8 scores 3+2+3+8 = 16 and one of 5,6,5,0 scores 0 and wins. Returns null
	 * if none qualifies.
	 */
	private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, int r, int g, int b, int a, int depth, int stencil ) 
	{
		EGLConfig closestConfig = null;
		int closestDistance = 1000;

		for( EGLConfig config : configs ) 
		{
			final int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE, 0 );
			final int s = findConfigAttrib( egl, display, config, EGL10.EGL_STENCIL_SIZE, 0 );
			if ( d < depth || s < stencil ) {
				continue;
			}

			final int r0 = findConfigAttrib( egl, display, config, EGL10.EGL_RED_SIZE, 0 );
			final int g0 = findConfigAttrib( egl, display, config, EGL10.EGL_GREEN_SIZE, 0 );
			final int b0 = findConfigAttrib( egl, display, config, EGL10.EGL_BLUE_SIZE, 0 );
			final int a0 = findConfigAttrib( egl, display, config, EGL10.EGL_ALPHA_SIZE, 0 );

			final int distance = Math.abs( r0 - r ) + Math.abs( g0 - g ) + Math.abs( b0 - b ) + Math.abs( a0 - a );
			if ( distance < closestDistance ) {
				closestDistance = distance;
				closestConfig = config;
			}
		}
		return closestConfig;
	}

	/**
	 * When the query fails it returns defaultValue (0 here). A failed depth lookup then fails the
	 * depth check whenever the requested depth is above 0.
	 */
	private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue ) 
	{
		int[] value = new int[1];
		return egl.eglGetConfigAttrib( display, config, attribute, value ) ? value[0] : defaultValue;
	}

	public void fling( float velocityX, float velocityY ) 
	{
		// Input is passed on under the monitor, so it never reaches the renderer during a frame or
		// a teardown; while there is no renderer it is dropped.
		synchronized( threadSyncObject ) {
			if ( renderer != null ) {
				renderer.fling( velocityX, velocityY );
			}
		}
	}

	public void stopfling() 
	{
		synchronized( threadSyncObject ) {
			if ( renderer != null ) {
				renderer.stopfling();
			}
		}
	}
}
