/*
 * Stand-in for Android's wallpaper host, run under Robolectric: it creates the real service, takes
 * its engine and drives it as Android does, with the GPU stand-in of com.google.android.gles_jni
 * beneath. run() prints from the stand-in's record what the wallpaper drew at each step:
 * mvn test -Dtest=WallpaperHost [-Dwidth=720 -Dheight=1280 -Dswipe=-300]. The tests drive the
 * engine through the same steps.
 */
package com.ea.wallpaper.scrabble;

import android.graphics.PixelFormat;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost
{
	final WallpaperService.Engine engine = Robolectric.setupService(Scrabble.class).onCreateEngine();
	final SurfaceHolder holder = engine.getSurfaceHolder();

	@Test
	public void run() throws Exception
	{
		int width = Integer.getInteger("width", 720), height = Integer.getInteger("height", 1280);
		float swipe = Float.parseFloat(System.getProperty("swipe", "-300"));

		Map<String, Object> record = show(width, height);
		List<Map<String, Object>> frame = frame(record);
		System.out.println("shown at " + width + "x" + height + ": " + textures(record) + " textures alive, viewport " + Arrays.toString((int[]) record.get("viewport")));
		System.out.println("a frame draws " + frame.size() + ": background (texture " + frame.get(0).get("texture") + "), board (texture " + frame.get(1).get("texture") + "), tiles with textures:");
		for (int row = 2; row >= 0; row--) {
			System.out.println("  row " + row + ": " + row(frame, row).stream().map(d -> d.get("texture")).toList());
		}
		float[][] before = printRows("before the swipe", frame);

		swipe(swipe);
		frame = settled();
		float[][] after = printRows("after a swipe of " + swipe + " px", frame);
		for (int row = 2; row >= 0; row--) {
			System.out.printf("  row %d moved %.1f%n", row, after[row][0] - before[row][0]);
		}
		System.out.println("  board texture shifted by " + ((float[]) frame.get(1).get("textureMatrix"))[12]);

		hide();
		int frames = (int) GPU("GLImpl.record").get("frames");
		Thread.sleep(200);
		System.out.println("hidden: " + GPU("EGLImpl.state") + ", " + textures(GPU("GLImpl.record")) + " textures alive, frames since hiding: " + ((int) GPU("GLImpl.record").get("frames") - frames));
		record = scene(() -> engine.onVisibilityChanged(true));
		System.out.println("shown again: " + GPU("EGLImpl.state") + ", " + textures(record) + " textures alive, " + frame(record).size() + " draws a frame");

		destroy();
		System.out.println("torn down: " + GPU("EGLImpl.state") + ", render thread alive: " + renderThreadAlive());
	}

	/** The GPU stand-in's record, as "GLImpl.record" or "EGLImpl.state": it lives outside Robolectric's sandbox. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> GPU(String call) throws Exception
	{
		int dot = call.indexOf('.');
		Class<?> standIn = Class.forName("com.google.android.gles_jni." + call.substring(0, dot), true, ClassLoader.getSystemClassLoader());
		return (Map<String, Object>) standIn.getMethod(call.substring(dot + 1)).invoke(null);
	}

	/** Waits, ten seconds at most, until the render thread has brought the record to pass. */
	static Map<String, Object> await(String call, Predicate<Map<String, Object>> until) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		Map<String, Object> record = GPU(call);
		while (!until.test(record)) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("waited in vain, " + call + ": " + record);
			Thread.sleep(10);
			record = GPU(call);
		}
		return record;
	}

	/** Runs the step, then waits for a later frame of the whole scene: background, board and 36 tiles. */
	static Map<String, Object> scene(Runnable step) throws Exception
	{
		step.run();
		int frames = (int) GPU("GLImpl.record").get("frames");
		return await("GLImpl.record", r -> (int) r.get("frames") > frames && frame(r).size() == 38);
	}

	/** Android's start: the engine is created, gets a surface of this size and is shown. */
	Map<String, Object> show(int width, int height) throws Exception
	{
		return scene(() -> {
			engine.onCreate(holder);
			engine.onSurfaceCreated(holder);
			engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
			engine.onVisibilityChanged(true);
		});
	}

	/** A horizontal swipe of dx pixels in a tenth of a second. */
	void swipe(float dx)
	{
		long down = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 360, 640, 0));
		for (int i = 1; i <= 5; i++) {
			engine.onTouchEvent(MotionEvent.obtain(down, down + 20 * i, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 360 + dx * i / 5, 640, 0));
		}
	}

	/** Hidden: waits until the surface and the scene's textures are gone. */
	void hide() throws Exception
	{
		engine.onVisibilityChanged(false);
		await("EGLImpl.state", s -> (int) s.get("surfaces") == 0);
		await("GLImpl.record", r -> textures(r) == 0);
	}

	void destroy()
	{
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}

	/** The last frame once the tiles no longer move. */
	static List<Map<String, Object>> settled() throws Exception
	{
		List<Map<String, Object>> frame = frame(GPU("GLImpl.record"));
		while (true) {
			Thread.sleep(200);
			List<Map<String, Object>> next = frame(await("GLImpl.record", r -> frame(r).size() == 38));
			if (Arrays.deepEquals(rows(frame), rows(next))) return next;
			frame = next;
		}
	}

	static boolean renderThreadAlive()
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof GLViewport);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> frame(Map<String, Object> record)
	{
		return (List<Map<String, Object>>) record.get("lastFrame");
	}

	static int textures(Map<String, Object> record)
	{
		return ((Set<?>) record.get("textures")).size();
	}

	/** A row's tile draws: the renderer draws row 2, then row 1, then row 0, after background and board. */
	static List<Map<String, Object>> row(List<Map<String, Object>> frame, int row)
	{
		int start = 2 + (row < 2 ? ScrabbleWallpaper.TILES_COUNT_2 : 0) + (row < 1 ? ScrabbleWallpaper.TILES_COUNT_1 : 0);
		int count = row == 2 ? ScrabbleWallpaper.TILES_COUNT_2 : (row == 1 ? ScrabbleWallpaper.TILES_COUNT_1 : ScrabbleWallpaper.TILES_COUNT_0);
		return frame.subList(start, start + count);
	}

	/** Where a point of a draw's model lands on the screen, x and y from -1 to 1. */
	static float[] onScreen(Map<String, Object> draw, float x, float y, float z)
	{
		float[] eye = new float[4], clip = new float[4];
		Matrix.multiplyMV(eye, 0, (float[]) draw.get("modelview"), 0, new float[] { x, y, z, 1 }, 0);
		Matrix.multiplyMV(clip, 0, (float[]) draw.get("projection"), 0, eye, 0);
		return new float[] { clip[0] / clip[3], clip[1] / clip[3] };
	}

	/** Per row, the first tile's x in the camera's space and how many tiles stand on the screen. */
	static float[][] rows(List<Map<String, Object>> frame)
	{
		float[][] rows = new float[3][];
		for (int row = 0; row < 3; row++) {
			List<Map<String, Object>> tiles = row(frame, row);
			int shown = 0;
			for (Map<String, Object> tile : tiles) {
				float[] at = onScreen(tile, 0, 0, 0);
				if (Math.abs(at[0]) < 1 && Math.abs(at[1]) < 1) shown++;
			}
			rows[row] = new float[] { ((float[]) tiles.get(0).get("modelview"))[12], shown };
		}
		return rows;
	}

	private static float[][] printRows(String when, List<Map<String, Object>> frame)
	{
		float[][] rows = rows(frame);
		System.out.println(when + ":");
		for (int row = 2; row >= 0; row--) {
			List<String> xs = new ArrayList<>();
			for (Map<String, Object> tile : row(frame, row)) {
				xs.add(String.format("%.2f", onScreen(tile, 0, 0, 0)[0]));
			}
			System.out.println("  row " + row + ": " + (int) rows[row][1] + " tiles on screen, screen x " + xs);
		}
		return rows;
	}
}
