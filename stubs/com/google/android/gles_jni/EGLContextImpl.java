/*
 * Stand-in for Android's EGLContextImpl, whose native GL binding does not load off a device: a
 * context of the EGLImpl stand-in, with a recording GL10 of GLImpl.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	private final GL gl = GLImpl.create();

	public EGLContextImpl(long handle)
	{
	}

	@Override
	public GL getGL()
	{
		return gl;
	}
}
