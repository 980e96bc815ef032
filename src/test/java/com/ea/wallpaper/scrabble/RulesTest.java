package com.ea.wallpaper.scrabble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the jobs: the render thread's config choice and the renderer's fling. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	/**
	 * The proxy reads eglChooseConfig's attribute list as name, value pairs in this order, so the
	 * value asked for SIZES[i] sits at index 2 * i + 1; Config's arguments follow the same order.
	 */
	private static final int[] SIZES = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };

	/** A config that answers its r, g, b, a, depth and stencil sizes through eglGetConfigAttrib. */
	private static class Config extends EGLConfig
	{
		final int[] sizes;

		Config(int... sizes)
		{
			this.sizes = sizes;
		}
	}

	/** A display offering these configs, matched to a spec by their sizes as minimums; its contexts and surfaces always work. */
	private static EGL10 display(Config... offered)
	{
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "eglChooseConfig":
				int found = 0;
				for (Config config : offered) {
					boolean matches = true;
					// A config matches only if each size reaches the one asked: depth 16 rejects a
					// depth of 8, while alpha 0 accepts any alpha.
					for (int i = 0; i < SIZES.length; i++) matches &= config.sizes[i] >= ((int[]) args[1])[2 * i + 1];
					// A null array only counts the matches.
					if (matches && args[2] != null) ((EGLConfig[]) args[2])[found] = config;
					if (matches) found++;
				}
				((int[]) args[4])[0] = found;
				return true;
			case "eglGetConfigAttrib":
				int size = 0;
				while (SIZES[size] != (int) args[2]) size++;
				((int[]) args[3])[0] = ((Config) args[1]).sizes[size];
				return true;
			case "eglCreateContext":
				return new EGLContext() {
					public GL getGL() { return null; }
				};
			case "eglCreateWindowSurface":
				return new EGLSurface() {};
			default:
				// Initialize, make-current, swap and destroy all report success.
				return true;
			}
		});
	}

	private static EGLConfig choose(EGLConfig[] configs, int r, int g, int b, int a, int depth, int stencil) throws Exception
	{
		Method choose = GLViewport.class.getDeclaredMethod("chooseConfig", EGL10.class, EGLDisplay.class, EGLConfig[].class, int.class, int.class, int.class, int.class, int.class, int.class);
		choose.setAccessible(true);
		// The configs are handed in directly, so the display offers none; its eglGetConfigAttrib
		// still answers from each Config's own sizes.
		return (EGLConfig) choose.invoke(new GLViewport("", null), display(), null, configs, r, g, b, a, depth, stencil);
	}

	@Test
	public void configChoiceSkipsTooLittleDepthOrStencilThenTakesTheClosestColours() throws Exception
	{
		Config shallow = new Config(8, 8, 8, 0, 8, 0), rgb565 = new Config(5, 6, 5, 0, 16, 0), rgba = new Config(8, 8, 8, 8, 24, 8);
		EGLConfig[] configs = { shallow, rgb565, rgba };

		assertSame(rgb565, choose(configs, 5, 6, 5, 0, 16, 0));
		// Depth 16 with 8, 8, 8, 8: shallow lacks depth, rgb565 is 3 + 2 + 3 + 8 = 16 off and rgba
		// 0 off, so rgba wins.
		assertSame(rgba, choose(configs, 8, 8, 8, 8, 16, 0));
		// shallow matches the colours but lacks depth; rgb565 and rgba are 8 off, the earlier stays
		assertSame(rgb565, choose(configs, 8, 8, 8, 0, 16, 0));
		// Only rgba has stencil 8, so it wins though its colours are 16 off.
		assertSame(rgba, choose(configs, 5, 6, 5, 0, 16, 8));
		assertNull(choose(configs, 8, 8, 8, 8, 32, 0));
	}

	@Test
	public void aDisplayWithoutAlphaGetsItsSurfaceFromALaterRowOfConfigs() throws Exception
	{
		// Neither offered config has alpha, so the test expects createSurface to settle on the
		// spec row at index 1; the proxy makes a surface for any window, so the holder can be
		// null.
		GLViewport viewport = new GLViewport("", null);
		Field egl = GLViewport.class.getDeclaredField("mEgl"), row = GLViewport.class.getDeclaredField("successedIndex");
		egl.setAccessible(true);
		row.setAccessible(true);
		egl.set(viewport, display(new Config(5, 6, 5, 0, 16, 0), new Config(8, 8, 8, 0, 24, 8)));
		Method createSurface = GLViewport.class.getDeclaredMethod("createSurface", SurfaceHolder.class);
		createSurface.setAccessible(true);
		// The cast passes one null argument; a bare null would stand for the whole argument array.
		createSurface.invoke(viewport, (Object) null);
		assertEquals(1, row.get(viewport));
	}

	/** The renderer of a surface this size, its fling's clock started. */
	private static ScrabbleWallpaper renderer(int width, int height)
	{
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
		ScrabbleWallpaper renderer = new ScrabbleWallpaper(RuntimeEnvironment.getApplication().getPackageName());
		renderer.init(gl, RuntimeEnvironment.getApplication().getResources(), width, height);
		renderer.update();
		return renderer;
	}

	/** Updates for a second, then tells how far row 2, which moves by the full step, has gone. */
	private static float flung(ScrabbleWallpaper renderer, float velocityX) throws Exception
	{
		ScrabbleTile tile = renderer.tiles2[0];
		// A zero step rebuilds the matrix without spinning; index 12 of the column-major matrix is
		// the x translation, which the rotation about z leaves alone.
		tile.update(null, 0);
		float start = tile.resultLocalMatrix[12];
		renderer.fling(velocityX, 0);
		// Fifty updates 20 ms apart give the fling about a second to run out.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			renderer.update();
		}
		tile.update(null, 0);
		return tile.resultLocalMatrix[12] - start;
	}

	@Test
	public void aFlingStopsAtTheBoardEdgesOfEitherOrientationAndAtOnceWithoutVelocity() throws Exception
	{
		// portrait bounds are +-width
		ScrabbleWallpaper portrait = renderer(60, 120);
		// From 0 a fling right stops at +60, a second one stays there, a zero fling moves nothing,
		// and a fling left runs from +60 to -60, 120 in all.
		assertEquals(60, flung(portrait, 900), 0.01f);
		assertEquals(0, flung(portrait, 900), 0.01f);
		assertEquals(0, flung(portrait, 0), 0.01f);
		assertEquals(-120, flung(portrait, -900), 0.01f);

		// landscape bounds are -0.5 to 1.2 times the width
		ScrabbleWallpaper landscape = renderer(100, 50);
		assertEquals(-50, flung(landscape, -900), 0.01f);
		// After stopping at -50, a fling right runs to +120, 170 in all.
		assertEquals(170, flung(landscape, 900), 0.01f);
	}
}
