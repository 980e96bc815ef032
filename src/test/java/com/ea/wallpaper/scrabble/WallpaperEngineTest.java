package com.ea.wallpaper.scrabble;

import static com.ea.wallpaper.scrabble.WallpaperHost.GPU;
import static com.ea.wallpaper.scrabble.WallpaperHost.frame;
import static com.ea.wallpaper.scrabble.WallpaperHost.row;
import static com.ea.wallpaper.scrabble.WallpaperHost.rows;
import static com.ea.wallpaper.scrabble.WallpaperHost.textures;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine driven as Android drives it, read from the GPU stand-in's record. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest
{
	/**
	 * A fresh host, and with it a fresh service and engine, for each test.
	 */
	private final WallpaperHost host = new WallpaperHost();

	@After
	public void tearDown()
	{
		// Destroying after each test keeps a render thread from outliving it.
		host.destroy();
	}

	/** Background, board, then every tile with a tile texture, several of each row on the screen. */
	private static void assertScene(Map<String, Object> record)
	{
		Set<?> alive = (Set<?>) record.get("textures");
		assertEquals(30, alive.size());
		List<Map<String, Object>> frame = frame(record);
		Object background = frame.get(0).get("texture"), board = frame.get(1).get("texture");
		assertNotEquals(background, board);
		// Draws from index 2 on are tiles; each must bind a live texture other than the
		// background's and the board's.
		for (Map<String, Object> tile : frame.subList(2, frame.size())) {
			assertTrue(alive.contains(tile.get("texture")));
			assertFalse(tile.get("texture").equals(background) || tile.get("texture").equals(board));
		}
		for (float[] row : rows(frame)) {
			assertTrue("tiles of a row on the screen: " + row[1], row[1] >= 2);
		}
	}

	@Test
	public void showsItsScene() throws Exception
	{
		Map<String, Object> record = host.show(720, 1280);
		assertScene(record);

		// a tile's lettered face winds counter-clockwise on the screen, so culling keeps it
		Map<String, Object> tile = row(frame(record), 2).get(0);
		// The front face's first triangle, corners 0, 1 and 2, is projected to screen coordinates.
		float[][] corner = new float[3][];
		for (int i = 0; i < 3; i++) {
			int v = 3 * ScrabbleTile.indexes[i];
			corner[i] = WallpaperHost.onScreen(tile, ScrabbleTile.vertices[v], ScrabbleTile.vertices[v + 1], ScrabbleTile.vertices[v + 2]);
		}
		// The z of the cross product of the two edges from corner 0: positive means the corners
		// turn counter-clockwise with y up, the winding GL treats as front-facing by default.
		float turn = (corner[1][0] - corner[0][0]) * (corner[2][1] - corner[0][1]) - (corner[1][1] - corner[0][1]) * (corner[2][0] - corner[0][0]);
		assertTrue(turn > 0);
	}

	@Test
	public void aFlingScrollsTheRowsByTheirFactorsAndSlowsToAStop() throws Exception
	{
		float[][] before = rows(frame(host.show(720, 1280)));
		host.swipe(-300);
		List<Map<String, Object>> frame = WallpaperHost.settled();
		float[][] after = rows(frame);

		float step = after[2][0] - before[2][0];
		// Row 2 moves by the full step; rows 1 and 0 are expected to follow at 0.7 and 0.4 of it,
		// and the board's texture matrix to shift x by a fixed multiple of it.
		assertTrue("step " + step, step > 300 && step < 391);
		assertEquals(0.7f * step, after[1][0] - before[1][0], 0.01f);
		assertEquals(0.4f * step, after[0][0] - before[0][0], 0.01f);
		assertEquals(0.42f * 0.0005f * step, ((float[]) frame.get(1).get("textureMatrix"))[12], 1e-5f);
		for (float[] row : after) {
			assertTrue(row[1] >= 1);
		}
	}

	@Test
	public void hidingFreesTheSceneAndShowingRebuildsIt() throws Exception
	{
		host.show(720, 1280);
		host.hide();
		int frames = (int) GPU("GLImpl.record").get("frames");
		Thread.sleep(200);
		// An unchanged frame count 200 ms after hiding shows nothing is drawn while hidden, while
		// the one context outlives the surface.
		assertEquals(frames, GPU("GLImpl.record").get("frames"));
		assertEquals(1, GPU("EGLImpl.state").get("contexts"));

		assertScene(WallpaperHost.scene(() -> host.engine.onVisibilityChanged(true)));
	}

	@Test
	public void aNewSizeRebuildsTheSurfaceWithItsViewport() throws Exception
	{
		host.show(720, 1280);
		Object surface = GPU("EGLImpl.state").get("current");
		Map<String, Object> record = WallpaperHost.scene(() -> host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBX_8888, 1280, 720));

		assertArrayEquals(new int[] { 0, 0, 1280, 720 }, (int[]) record.get("viewport"));
		// A new size replaces the current surface rather than adding one.
		assertNotEquals(surface, GPU("EGLImpl.state").get("current"));
		assertEquals(1, GPU("EGLImpl.state").get("surfaces"));
		assertScene(record);
	}

	/** EGL released, every texture freed and the render thread ended. */
	private static void assertReleased() throws Exception
	{
		// TreeMap sorts the keys, so the text is stable; current 0 means no surface is bound.
		assertEquals("{contexts=0, current=0, initialized=false, surfaces=0}", GPU("EGLImpl.state").toString());
		assertEquals(0, textures(GPU("GLImpl.record")));
		// The render thread may end shortly after teardown returns, so it is polled for up to ten
		// seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (WallpaperHost.renderThreadAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertFalse(WallpaperHost.renderThreadAlive());
	}

	@Test
	public void teardownReturnsAfterTheRenderThreadReleasedEgl() throws Exception
	{
		host.show(720, 1280);
		host.destroy();
		assertReleased();
	}

	@Test
	public void teardownWhileTheSceneLoadsReturnsToo() throws Exception
	{
		// The engine is never shown; teardown starts once the first textures exist, while the
		// scene is still loading.
		host.engine.onCreate(host.holder);
		host.engine.onSurfaceCreated(host.holder);
		host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBX_8888, 720, 1280);
		WallpaperHost.await("GLImpl.record", r -> textures(r) > 0);
		// On its own thread, a teardown that never returns fails the join after ten seconds
		// instead of hanging the test.
		Thread teardown = new Thread(host::destroy);
		teardown.start();
		teardown.join(10000);
		assertFalse("teardown still waits", teardown.isAlive());
		assertReleased();
	}
}
