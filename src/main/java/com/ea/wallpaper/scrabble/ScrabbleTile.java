package com.ea.wallpaper.scrabble;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * One letter tile of a row. All tiles share the geometry below, which the owner copies into its
 * tile buffers; each tile keeps its own place, spin and texture.
 */
public class ScrabbleTile
{
	private static final float		HALF_SIZE = 40.f;							// half the width and height of a tile
	private static final float		HALF_DEPTH = 8.f;							// half the thickness of a tile
	private static final float[]	ROW_Z = new float[] {1200, 850, 550};		// depth of each row, the camera sits at z = -600
	private static final float[]	ROW_Y = new float[] {310, 0, -230};			// height of each row
	private static final float[]	ROW_SPACING = new float[] {180, 120, 200};	// distance between neighbours in a row
	private static final float		SPIN = 12.f;								// degrees per second, scaled by TILES_ROTATION

	/**
	 * A box whose lettered face lies at z = -HALF_DEPTH, toward the camera. The camera looks along
	 * +z, so world +x is the screen's left: s runs from 0 at +x to 1 at -x, and t is 1 at the top
	 * because the renderer flips t for tiles. The back face mirrors the front and the sides
	 * stretch the image's edges.
	 */
	static float[] vertices = new float[] {
		 HALF_SIZE,  HALF_SIZE, -HALF_DEPTH,
		 HALF_SIZE, -HALF_SIZE, -HALF_DEPTH,
		-HALF_SIZE, -HALF_SIZE, -HALF_DEPTH,
		-HALF_SIZE,  HALF_SIZE, -HALF_DEPTH,
		 HALF_SIZE,  HALF_SIZE,  HALF_DEPTH,
		 HALF_SIZE, -HALF_SIZE,  HALF_DEPTH,
		-HALF_SIZE, -HALF_SIZE,  HALF_DEPTH,
		-HALF_SIZE,  HALF_SIZE,  HALF_DEPTH,
	};

	static float[] texcoords = new float[] {
		0.f, 1.f,
		0.f, 0.f,
		1.f, 0.f,
		1.f, 1.f,
		0.f, 1.f,
		0.f, 0.f,
		1.f, 0.f,
		1.f, 1.f,
	};

	// counter-clockwise seen from outside: front, back, then the +x, -x, top and bottom sides
	static short[] indexes = new short[] {
		0, 1, 2,  0, 2, 3,
		4, 7, 6,  4, 6, 5,
		0, 4, 5,  0, 5, 1,
		3, 2, 6,  3, 6, 7,
		0, 3, 7,  0, 7, 4,
		1, 5, 6,  1, 6, 2,
	};

	public float[] resultLocalMatrix = new float[16];

	private ScrabbleWallpaper owner = null;
	private int row = 0;
	private int textureId = -1;
	private float PosX = 0.f;
	private float angle = 0.f;

	/**
	 * The owner fills a row's array in order, so the tiles already in it give this tile's place:
	 * a row is spread evenly along x around the centre. Images 26 and 27 are left for the tiles
	 * the owner sets them on.
	 */
	public ScrabbleTile(int row, ScrabbleWallpaper owner)
	{
		this.row = row;
		this.owner = owner;

		ScrabbleTile[] tiles = (row == 0) ? owner.tiles0 : ((row == 1) ? owner.tiles1 : owner.tiles2);
		int index = 0;
		while (index < tiles.length && tiles[index] != null) index++;
		PosX = (index - (tiles.length - 1) * 0.5f) * ROW_SPACING[row];

		textureId = owner.texIdTile[(int)(Math.random() * (ScrabbleWallpaper.TILES_IMAGES - 2))];
		angle = (float)(Math.random() * 360.0);
	}

	public void setTexure(int textureId)
	{
		this.textureId = textureId;
	}

	public void moveX(float dx)
	{
		PosX += dx;
	}

	/**
	 * Spins the tile about its own centre, in the plane of its face, and rebuilds its local
	 * matrix: its place, then its rotation.
	 */
	public void update(GL10 gl, float dt)
	{
		angle = (angle + SPIN * ScrabbleWallpaper.TILES_ROTATION[row] * dt) % 360.f;

		Matrix.setIdentityM(resultLocalMatrix, 0);
		Matrix.translateM(resultLocalMatrix, 0, PosX, ROW_Y[row], ROW_Z[row]);
		Matrix.rotateM(resultLocalMatrix, 0, angle, 0.f, 0.f, 1.f);
	}

	public void render(GL10 gl)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, owner.vertexBufferTile);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, owner.texcoordBufferTile);

		gl.glDrawElements(GL10.GL_TRIANGLES, owner.vertexCountTile, GL10.GL_UNSIGNED_SHORT, owner.indexBufferTile);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
