/*
 * Stand-in for Android's GLImpl, the native OpenGL ES binding, which does not load off a device: a
 * GL10 through java.lang.reflect.Proxy that renders no pixels. It hands out texture names and
 * tracks which are alive, follows each context's bound texture and matrices, and records per draw
 * the bound texture and the matrices in force, per swap a frame. Calls it does not follow are
 * accepted and ignored. Code inside Robolectric's sandbox has its own copy of this class: it
 * reaches the record, record(), through ClassLoader.getSystemClassLoader().
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

public class GLImpl implements InvocationHandler
{
	private static final Set<Integer> textures = new HashSet<>();
	private static int names = 1;
	private static int frames = 0;
	private static List<Map<String, Object>> drawing = new ArrayList<>();
	private static List<Map<String, Object>> lastFrame = new ArrayList<>();
	private static int[] viewport = new int[4];

	private final Map<Integer, float[]> matrices = new HashMap<>();
	private int mode = GL10.GL_MODELVIEW;
	private int bound = 0;

	static GL10 create()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new GLImpl());
	}

	/** Textures alive, frames swapped, the last frame's draws and the viewport. */
	public static synchronized Map<String, Object> record()
	{
		Map<String, Object> record = new TreeMap<>();
		record.put("textures", new HashSet<>(textures));
		record.put("frames", frames);
		record.put("lastFrame", lastFrame);
		record.put("viewport", viewport.clone());
		return record;
	}

	static synchronized void swap()
	{
		lastFrame = drawing;
		drawing = new ArrayList<>();
		frames++;
	}

	private float[] matrix(int mode)
	{
		return matrices.computeIfAbsent(mode, m -> new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		synchronized (GLImpl.class) {
			switch (method.getName()) {
			case "glGenTextures":
				for (int i = 0; i < (int) args[0]; i++) {
					((int[]) args[1])[(int) args[2] + i] = names;
					textures.add(names++);
				}
				break;
			case "glDeleteTextures":
				for (int i = 0; i < (int) args[0]; i++) {
					textures.remove(((int[]) args[1])[(int) args[2] + i]);
				}
				break;
			case "glBindTexture":
				bound = (int) args[1];
				break;
			case "glMatrixMode":
				mode = (int) args[0];
				break;
			case "glLoadIdentity":
				matrices.remove(mode);
				break;
			case "glLoadMatrixf":
				System.arraycopy((float[]) args[0], (int) args[1], matrix(mode), 0, 16);
				break;
			case "glScalef":
				for (int i = 0; i < 12; i++) {
					matrix(mode)[i] *= (float) args[i / 4];
				}
				break;
			case "glViewport":
				viewport = new int[] { (int) args[0], (int) args[1], (int) args[2], (int) args[3] };
				break;
			case "glDrawArrays":
			case "glDrawElements":
				drawing.add(Map.of("texture", bound, "modelview", matrix(GL10.GL_MODELVIEW).clone(),
						"projection", matrix(GL10.GL_PROJECTION).clone(), "textureMatrix", matrix(GL10.GL_TEXTURE).clone()));
				break;
			}
		}
		return null;
	}
}
