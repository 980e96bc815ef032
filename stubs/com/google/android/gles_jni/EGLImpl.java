/*
 * Stand-in for Android's EGLImpl, the native EGL binding, which does not load off a device. One
 * display with the configs below, contexts, window surfaces and one current binding; a swap
 * closes the GLImpl record's frame. Nothing is rendered. EGLContext.getEGL() hands out the one
 * instance; state() reads it.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
	// r, g, b, a, depth, stencil sizes of each config the display offers
	private static final int[][] CONFIGS = { {5, 6, 5, 0, 16, 0}, {8, 8, 8, 0, 24, 8}, {8, 8, 8, 8, 24, 8} };
	private static final int[] ATTRIBUTES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE };

	private final EGLDisplay display = new EGLDisplayImpl(1);
	private final Set<EGLContext> contexts = new HashSet<>();
	private final Set<EGLSurface> surfaces = new HashSet<>();
	private EGLSurface current = EGL_NO_SURFACE;
	private boolean initialized = false;
	private long handles = 1;

	/** What the device holds now: initialized, contexts, surfaces, and the current surface (0 for none). */
	public static Map<String, Object> state()
	{
		EGLImpl egl = (EGLImpl) EGLContext.getEGL();
		synchronized (egl) {
			Map<String, Object> state = new TreeMap<>();
			state.put("initialized", egl.initialized);
			state.put("contexts", egl.contexts.size());
			state.put("surfaces", egl.surfaces.size());
			state.put("current", ((EGLSurfaceImpl) egl.current).mEGLSurface);
			return state;
		}
	}

	public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay)
	{
		return display;
	}

	public synchronized boolean eglInitialize(EGLDisplay display, int[] version)
	{
		initialized = true;
		if (version != null) {
			version[0] = 1;
			version[1] = 0;
		}
		return true;
	}

	public synchronized boolean eglTerminate(EGLDisplay display)
	{
		initialized = false;
		return true;
	}

	/** Sizes in the list are minimums; configs is filled up to configSize, numConfig counts all matches. */
	public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig)
	{
		int found = 0;
		for (int c = 0; c < CONFIGS.length; c++) {
			boolean matches = true;
			// Attributes other than the six sizes are skipped here and matches come in table
			// order, while EGL also matches the other attributes and sorts the configs it returns.
			for (int i = 0; attribList[i] != EGL_NONE; i += 2) {
				int value = attribute(c, attribList[i]);
				matches &= value < 0 || value >= attribList[i + 1];
			}
			if (matches) {
				if (configs != null && found < configSize) {
					configs[found] = new EGLConfigImpl(c);
				}
				found++;
			}
		}
		numConfig[0] = found;
		return initialized;
	}

	private int attribute(int config, int attribute)
	{
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if (ATTRIBUTES[i] == attribute) return CONFIGS[config][i];
		}
		return -1;
	}

	public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		int found = attribute((int) ((EGLConfigImpl) config).get(), attribute);
		if (found < 0) return false;
		value[0] = found;
		return true;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
	{
		if (!initialized) return EGL_NO_CONTEXT;
		EGLContext context = new EGLContextImpl(handles++);
		contexts.add(context);
		return context;
	}

	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		// The context is dropped at once even while current; EGL defers destroying a current
		// context until it is released.
		return contexts.remove(context);
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
	{
		if (!initialized || nativeWindow == null) return EGL_NO_SURFACE;
		EGLSurface surface = new EGLSurfaceImpl(handles++);
		surfaces.add(surface);
		return surface;
	}

	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		return surfaces.remove(surface);
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		// Any surfaces passed with EGL_NO_CONTEXT are ignored here; EGL fails such a call unless
		// both surfaces are EGL_NO_SURFACE.
		if (context == EGL_NO_CONTEXT) {
			current = EGL_NO_SURFACE;
			return true;
		}
		if (!contexts.contains(context) || !surfaces.contains(draw)) return false;
		current = draw;
		return true;
	}

	public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		if (surface != current || !surfaces.contains(surface)) return false;
		GLImpl.swap();
		return true;
	}

	// not called by the wallpaper
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) { throw new UnsupportedOperationException(); }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) { throw new UnsupportedOperationException(); }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) { throw new UnsupportedOperationException(); }
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) { throw new UnsupportedOperationException(); }
	public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
	public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
	public EGLSurface eglGetCurrentSurface(int readdraw) { throw new UnsupportedOperationException(); }
	/**
	 * Throws here, where EGL returns the last error code.
	 */
	public int eglGetError() { throw new UnsupportedOperationException(); }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { throw new UnsupportedOperationException(); }
	public String eglQueryString(EGLDisplay display, int name) { throw new UnsupportedOperationException(); }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { throw new UnsupportedOperationException(); }
	public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
	public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
	public boolean eglWaitNative(int engine, Object bindTarget) { throw new UnsupportedOperationException(); }
}
