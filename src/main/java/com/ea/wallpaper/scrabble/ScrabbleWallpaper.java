/*
 * Draws an animated wallpaper with OpenGL ES 1.x: a full-screen textured background, a
 * semi-transparent board whose texture is shifted by a scroll offset, and three rows of tile
 * objects drawn in perspective with depth testing. init loads every texture and buffer once,
 * resizeSurface sets the viewport, projection and view matrices and refits the background quad,
 * and render draws one frame from that state, so both must run before render draws anything. fling
 * starts a fixed-speed horizontal glide and each update call decelerates it, clamps the scroll
 * position and passes the step to the tile rows and background offset. Each tile is constructed
 * with a reference to this object.
 */
package com.ea.wallpaper.scrabble;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class ScrabbleWallpaper
{
	/**
	 * BOARD_ENABLED gates both loading the board texture in init and drawing the board in render.
	 */
	static final boolean	BOARD_ENABLED = true;
	static final boolean	FLARES_ENABLED = false;
	static final boolean	LOGO_ENABLED = false;
	
	enum BRAND {HASBRO, MATTEL};
	static final BRAND	CURRENT_BRAND = BRAND.HASBRO;					// constant to choose brand style
	/**
	 * init creates this many tiles per row, and each row needs at least two because init gives
	 * indices 0 and 1 fixed textures.
	 */
	static final int		TILES_COUNT_0 = 8;							// number of tiles in first row
	static final int		TILES_COUNT_1 = 18;							// number of tiles in second row
	static final int		TILES_COUNT_2 = 10;							// number of tiles in third row
	/**
	 * Textures are loaded from resources tile00 to tile27, and init uses indices 26 and 27, so
	 * this must stay at least 28.
	 */
	static final int		TILES_IMAGES = 28;							// total tile images
	static final float[]	TILES_ROTATION = new float[] {1,1,1};
	static final float		LOGO_ALPHA = 1.0f;
	/**
	 * Passed to renderBoard as the color multiplier, so board RGB is scaled by 0.8 while alpha
	 * stays 1.
	 */
	static final float		BOARD_ALPHA = 0.8f;
	static final int		FLARE_COUNT = 4;
	/**
	 * FLARE_STEP is the horizontal spacing between flare copies; FLARE_RATIO is the flare quad's
	 * half-width against a half-height of 1.
	 */
	static final float		FLARE_STEP = 0.8f;
	static final float		FLARE_RATIO = 0.5296474f;
	/**
	 * init assigns one of these to Accel by orientation, but update sets Accel to 80 before using
	 * it.
	 */
	private static final float      HOR_ACCEL = 1000.f;
	private static final float      VERT_ACCEL = 6000.f;
	
	/**
	 * Keeps init from running twice and render from drawing before textures and tiles exist;
	 * destroy frees textures only when set.
	 */
	private boolean bInit = false;
	private Resources resources = null;
	private float width = 0.f, height = 0.f;
	/**
	 * Millisecond time of the last rendered frame; render turns the gap into the tile time step.
	 */
	private long currentTime = 0;
	/**
	 * Allocated in resizeSurface and read by render and renderAndUpdateTiles.
	 */
	float[] resultModelViewMatrix, viewMatrix, projectionMatrix;
	
	/**
	 * One UV pair per corner in the same triangle-strip order as every quad vertex array here.
	 */
	private static final float[] texcoords = new float[] {
		 			0.f, 1.f,
                        		0.f, 0.f,
                        		1.f, 1.f,
                        		1.f, 0.f
                	};	// common texture coordinate for all backgrounds and overlays
	
	/**
	 * Direct buffers hold copies of the arrays, so resizeSurface rebuilds vertexBuffer after
	 * rewriting the background corners.
	 */
	FloatBuffer vertexBuffer = null;
	FloatBuffer texcoordBuffer = null;
	
	/**
	 * bFlingStarted is true from fling until stopfling; update moves nothing while it is false.
	 */
	private boolean bFlingStarted = false, bPortraitMode = true;
	private float CurrentVelocityX = 0.f;
	private float CurrentVelocityY = 0.f;
	private float StartVelocityX = 0.f;
	private float StartVelocityY = 0.f;
	private float Accel = 0.f;
	/**
	 * Millisecond time of the previous update call, from which update measures its step.
	 */
	private long PrevTime = 0;
	
	/**
	 * Bounds for PosX set in init: portrait 1080x1920 gives -1080 to 1080, landscape 1920x1080
	 * gives -960 to 2304.
	 */
	private float LeftBoard = 0.f;
	private float RightBoard = 0.f;
	private float Width = 0.f;
	private float Height = 0.f;
	private float PosX = 0.f;
	private float PosY = 0.f;
	private float XCoef = 0.00125f;
	private float YCoef = 0.00125f;
	
	// background parameters
	int backgroundTexId = -1;
	// X position where background is moved currently
	float PosBGX = 0.f;
	  
	// board parameters
	FloatBuffer boardVertexBuffer = null;
	int boardTexId = -1;

	// logo parameters
	FloatBuffer vbLogo = null;
	int logoTexId = -1;
	float logoX = 0.f;

	// gradient parameters
	int gradientTexId = -1;
	
	// flares parameters
	float PosFlares = 0;
	int flareTexId = -1;
	FloatBuffer flareVertexBuffer = null;

	// scrabble tiles
	public ScrabbleTile[] tiles0 = null;
	public ScrabbleTile[] tiles1 = null;
	public ScrabbleTile[] tiles2 = null;

	// tile parameters
	FloatBuffer vertexBufferTile = null;	// vertex buffer
	FloatBuffer texcoordBufferTile = null;	// texture buffer
	ShortBuffer indexBufferTile = null;		// index buffer
	/**
	 * Set from the index array's length, so it counts indices.
	 */
	int vertexCountTile			= 0;		// number of vertexes
	/**
	 * Entry i holds the texture of resource tileNN with NN = i, two digits.
	 */
	int[] texIdTile				= null;		// loaded texture IDs

	
	/**
	 * Used to resolve tile textures by resource name.
	 */
	String mPackageName = null;
	
	public ScrabbleWallpaper(String packageName)
	{
		mPackageName = packageName;
	}
	
	/**
	 * Each non-null tile moves by lag*step, so step 10 with lag 0.4 moves it 4.
	 */
	private void moveTiles(ScrabbleTile[] tiles, float step, float lag)
	{
		for (int l = 0; l < tiles.length; l++)
		{
			ScrabbleTile tile = tiles[l];
			if (tile != null)
			{
				tile.moveX(lag*step);
			}
		}        	
	}
	
	/**
	 * logoX moves opposite to dx, so dx 5 gives -5.
	 */
	private void moveLogo(float dx, float lag)
	{
		logoX -= dx;
	}
	
	/**
	 * With dx 10, row 0 moves 4, row 1 moves 7, row 2 moves 10.
	 */
	public void move(float dx)
	{
		moveTiles(tiles0, dx, 0.4f);
		moveTiles(tiles1, dx, 0.7f);
		moveTiles(tiles2, dx, 1.0f);
	}

	/**
	 * The sum is applied as a texture-matrix translation to the board on the next render.
	 */
	public void moveBG(float dx)
	{
		PosBGX += dx;
	}

	/**
	 * Scales pos by 0.0015, so pos 100 moves the flares by 0.15.
	 */
	public void moveFlares(float pos)
	{
		PosFlares += pos * (0.75f * 0.002f);
	}	
	
	// builds a perspective projection matrix
	public static void perspectiveM(float[] m, int offset,
	        float fovy, float aspect, float zNear, float zFar) {
	    // Converts half of fovy to radians, so fovy 60 gives f = 1/tan(30°) ≈ 1.732.
	    float f = 1.0f / (float) Math.tan(fovy * (Math.PI / 360.0));
	    float rangeReciprocal = 1.0f / (zNear - zFar);

	    m[offset + 0] = f / aspect;
	    m[offset + 1] = 0.0f;
	    m[offset + 2] = 0.0f;
	    m[offset + 3] = 0.0f;

	    m[offset + 4] = 0.0f;
	    m[offset + 5] = f;
	    m[offset + 6] = 0.0f;
	    m[offset + 7] = 0.0f;

	    m[offset + 8] = 0.0f;
	    m[offset + 9] = 0.0f;
	    // Maps z = -zNear to depth -1 and z = -zFar to +1; element 11 puts -z into w for the
	    // perspective divide.
	    m[offset + 10] = (zFar + zNear) * rangeReciprocal;
	    m[offset + 11] = -1.0f;

	    m[offset + 12] = 0.0f;
	    m[offset + 13] = 0.0f;
	    m[offset + 14] = 2.0f * zFar * zNear * rangeReciprocal;
	    m[offset + 15] = 0.0f;
	}

	/**
	 * Needs a current GL context: decodes the bitmap, binds a new texture name, sets optional
	 * filter and wrap modes and uploads only mip level 0.
	 */
	private int loadTexture(GL10 gl, InputStream is, boolean bMagMin, boolean bWrap)
	{
		Bitmap bitmap = BitmapFactory.decodeStream(is);
	          
	        int[] textures = new int[1];
	        gl.glGenTextures(textures.length, textures, 0);
	        int nTextureId = textures[0];
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, nTextureId);
	        
	        // Filtering
	        if (bMagMin)
		{
		        // GL's default minification filter uses mipmaps and only level 0 is uploaded, so
		        // this non-mipmap filter keeps the texture complete; every call here passes true.
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}

	        // Wrapping
	        if (bWrap)
		{
		        // Lets coordinates outside 0..1 repeat the image; only the background asks for it.
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
        
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has already copied the pixels into GL, so the bitmap is released right away.
		bitmap.recycle();
		
		return nTextureId;
	}
  
	/**
	 * Needs resources set, which init does first; the finally closes the stream even if decoding
	 * throws, ignoring close errors.
	 */
	private int loadTexture(GL10 gl, int nResourceId, boolean bMagMin, boolean bWrap)
	{
		InputStream is = resources.openRawResource(nResourceId);
		try
		{
			return loadTexture(gl, is, bMagMin, bWrap);
		}
		finally
		{
			try { is.close(); } catch (IOException e) {}
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and opening resource 0 then throws
	 * Resources.NotFoundException.
	 */
	private int loadTexture(GL10 gl, String resourceName, String resourceType, boolean bMagMin, boolean bWrap)
	{
		int nResourceId = resources.getIdentifier(resourceName, resourceType, mPackageName);

		return loadTexture(gl, nResourceId, bMagMin, bWrap);
	}

	/**
	 * GL client arrays need direct native-order memory, 4 bytes per float; the position is reset
	 * to 0 so GL reads from the first value.
	 */
	private FloatBuffer createByteBuffer(float[] array)
	{
		ByteBuffer vb = ByteBuffer.allocateDirect(array.length * 4);
		vb.order(ByteOrder.nativeOrder());
		
		FloatBuffer fb = vb.asFloatBuffer();
		fb.put(array);
		fb.position(0);
		
		return fb;
	}

	/**
	 * resources must be stored before any loadTexture call, and initBuffers must fill texIdTile
	 * before tiles get fixed textures.
	 */
	public void init(GL10 gl, Resources newResources, float w, float h)
	{
		if (!bInit)
		{
			// set global window size
			width = w; height = h;

			// common for all objects
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// store current resources
			resources = newResources;

			// init texturing
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// Its geometry is the vertices array, whose corners resizeSurface later refits.
			backgroundTexId = loadTexture(gl, R.drawable.background, true, true);
			vertexBuffer = createByteBuffer(vertices);
			texcoordBuffer = createByteBuffer(texcoords);

			if (BOARD_ENABLED)
			{								
				boardTexId = loadTexture(gl, R.drawable.board, true, false);
				boardVertexBuffer = createByteBuffer(verticesBoard);
			}
				
			initBuffers(gl, resources);

	        // init tiles
			tiles2 = new ScrabbleTile[TILES_COUNT_2];
			// Rows are built back to front, each tile given its row number and this object.
			for (int i = 0; i < TILES_COUNT_2; i++) tiles2[i] = new ScrabbleTile(2, this);
			
			tiles1 = new ScrabbleTile[TILES_COUNT_1];
			for (int i = 0; i < TILES_COUNT_1; i++) tiles1[i] = new ScrabbleTile(1, this);
			
			tiles0 = new ScrabbleTile[TILES_COUNT_0];
			// All three rows must exist before the fixed textures below index them.
			for (int i = 0; i < TILES_COUNT_0; i++) tiles0[i] = new ScrabbleTile(0, this);			
			
			// set fixed texture on some tiles
			tiles2[0].setTexure(texIdTile[26]);
			tiles1[0].setTexure(texIdTile[26]);
			tiles0[0].setTexure(texIdTile[26]);
			tiles2[1].setTexure(texIdTile[27]);
			tiles1[1].setTexure(texIdTile[27]);
			tiles0[1].setTexure(texIdTile[27]);
			
			// Starts the frame clock so the first render's step covers only time since init.
			currentTime = System.currentTimeMillis();
			
			Width = width;
			Height = height;
			// A surface narrower than tall is portrait.
			if (Width < Height)
			{
				XCoef = 1.0f;	YCoef = 1.0f;	bPortraitMode = true;
				LeftBoard = -Width;
				RightBoard = Width;
				PosX = 0; PosY = 0; Accel = HOR_ACCEL;
			}
			else
			{
				LeftBoard = -Width * 0.5f;
				RightBoard = Width * 1.2f;
				XCoef = 1.0f;	YCoef = 1.0f;
				PosX = 0; PosY = 0;	Accel = VERT_ACCEL; bPortraitMode = false;
			}
			
			bInit = true;
		}
	}
	
	
	/**
	 * Needs the GL context current; deletes background, board and all tile textures.
	 */
	public void destroy(GL10 gl)
	{
		if (bInit)
		{
			int[] textures = new int[] {backgroundTexId};
			gl.glDeleteTextures(textures.length, textures, 0);
			textures[0] = boardTexId;
			gl.glDeleteTextures(textures.length, textures, 0);
			gl.glDeleteTextures(texIdTile.length, texIdTile, 0);
		}
	}

	/**
	 * Each tile updates before its matrix is read, so the draw shows this frame's state;
	 * view*local applies the tile's own transform first.
	 */
	private void renderAndUpdateTiles(GL10 gl, float fDT, ScrabbleTile[] tiles)
	{
		for (int l = 0; l < tiles.length; l++)
		{
			// update itself
			tiles[l].update(gl, fDT);
			// render itself
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			Matrix.multiplyMM(resultModelViewMatrix, 0, viewMatrix, 0, tiles[l].resultLocalMatrix, 0);
			gl.glLoadMatrixf(resultModelViewMatrix, 0);
			tiles[l].render(gl);
		}
	}
	
	/**
	 * Draws the quad with whatever matrices are loaded; render loads identities, so corners at ±1
	 * meet the screen edges.
	 */
	private void renderBackground(GL10 gl)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, backgroundTexId);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBuffer);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);		

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * With modulate texturing, texel RGB is scaled by fAlpha, then blended as source*destination
	 * alpha + destination*(1 - source alpha).
	 */
	private void renderBoard(GL10 gl, float fAlpha)
	{
		// setup alpha blending
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, boardTexId);
		gl.glColor4f(fAlpha, fAlpha, fAlpha, 1.0f); // alpha factor

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, boardVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBuffer);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, verticesBoard.length / 3);
		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Uses the blend function left set by an earlier call.
	 */
	private void renderLogo(GL10 gl, float fAlpha)
	{
		// setup alpha blending
		gl.glEnable(GL10.GL_BLEND);		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, logoTexId);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vbLogo);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBuffer);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, verticesLogo.length / 3);
		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Additive blending brightens what lies below; with FLARE_COUNT 4 and step 0.8 it draws five
	 * copies at PosFlares+0 to +3.2 and four at -0.8 to -3.2, leaving the modelview matrix
	 * replaced.
	 */
	private void renderFlares(GL10 gl, float transparency)
	{
		// set transparency
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, flareTexId);
		gl.glColor4f(transparency, transparency, transparency, 1.0f); // alpha factor
		
		// specify flares behaviour
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);	
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, flareVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBuffer);
		
		float[] sm = new float[16];
		Matrix.setIdentityM(sm, 0);
		Matrix.translateM(sm, 0, PosFlares, 0.f, 0.f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(sm, 0);

		// draw right flares
		for (int i = 0; i < FLARE_COUNT + 1; i++)
		{
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, flareVertices.length / 3);		
			Matrix.translateM(sm, 0, FLARE_STEP, 0.f, 0.f);
			gl.glLoadMatrixf(sm, 0);
		}
		
		// draw left flares
		Matrix.setIdentityM(sm, 0);
		Matrix.translateM(sm, 0, PosFlares, 0.f, 0.f);
		Matrix.translateM(sm, 0, -FLARE_STEP, 0.f, 0.f);
		gl.glLoadMatrixf(sm, 0);
		for (int i = 0; i < FLARE_COUNT; i++)
		{
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, flareVertices.length / 3);		
			Matrix.translateM(sm, 0, -FLARE_STEP, 0.f, 0.f);
			gl.glLoadMatrixf(sm, 0);
		}

		// unbind
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glColor4f(1.f, 1.f, 1.f, 1.0f); // alpha factor

		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glDisable(GL10.GL_BLEND);
	}
	
  
	/**
	 * Restarts the frame clock so time spent paused doesn't become one large tile step.
	 */
	public void resume()
	{
		currentTime = System.currentTimeMillis();
	}

	public void pause()
	{
	}


	/**
	 * Decelerates toward zero from StartVelocityX's side; at speed 250 and 80/s², a glide lasts
	 * about 3.1 s and covers about 390 units unless a bound stops it.
	 */
	public void update()
	{
		Accel = 80.f;
		
		long curTime = System.currentTimeMillis();
		// Seconds since the previous call; at 16 ms, speed 250 drops by 1.28 and moves about 3.98.
		float dT = (curTime - PrevTime)*0.001f;
		if (bFlingStarted)
		{
			if (StartVelocityX < 0)
			{
				CurrentVelocityX += Accel * dT;
				if (CurrentVelocityX >= 0) stopfling();
			}
			else
			{
				CurrentVelocityX -= Accel * dT;
				if (CurrentVelocityX <= 0) stopfling();
			}
			
			float dX = CurrentVelocityX*dT;
			
			// Clamps to the bound: PosX 1075 with dX 10 and RightBoard 1080 gives dX 5 and ends
			// the glide.
			if (PosX+dX <= LeftBoard)
			{
				dX = LeftBoard-PosX;
				stopfling();
			}
			else if (PosX+dX >= RightBoard)
			{
				dX = RightBoard-PosX;
				stopfling();
			}

			// update x pos
			PosX += dX; 
			
			move(dX);
	
			// move background
			float textureCoef = 0.0005f;
			// Net background step is -0.00021*dX in portrait and +0.00019*dX in landscape, so dX
			// 10 gives -0.0021 or +0.0019.
			if (bPortraitMode)
			{
				moveBG(-dX*0.8f*textureCoef);
			}

			moveBG(-dX*(-0.38f)*textureCoef);
		}
		// Updated on every call so a later glide starts from a short step.
		PrevTime = curTime;
	}
  
	/**
	 * Draws in a fixed order: background, board without depth testing, then depth-tested
	 * perspective tiles, leaving projection at identity.
	 */
	public void render(GL10 gl)
	{
		if (!bInit) return;

		// set clear color to black 
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);	
		
		// clear screen
		gl.glClearDepthf(1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);	
		
		// set current matrices as identity
		gl.glMatrixMode(GL10.GL_PROJECTION); gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW); gl.glLoadIdentity();
		// GL_TEXTURE stays the current mode, so the board shift below goes into the texture
		// matrix.
		gl.glMatrixMode(GL10.GL_TEXTURE); gl.glLoadIdentity();

		// render background
		renderBackground(gl);
		
		// shift board texture by background position
		float[] sm = new float[16];
		Matrix.setIdentityM(sm, 0);
		Matrix.translateM(sm, 0, PosBGX, 0.f, 0.f);
		// The background is already drawn, so only the board's texture coordinates move by PosBGX.
		gl.glLoadMatrixf(sm, 0);

		// render board
		if (BOARD_ENABLED) renderBoard(gl, BOARD_ALPHA);

		// set identity to proceed rendering
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();			

		// setup depth test
		gl.glEnable(GL10.GL_DEPTH_TEST);
		// LEQUAL lets equal depths pass, and counter-clockwise faces count as front while back
		// faces are culled.
		gl.glDepthFunc(GL10.GL_LEQUAL );
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW );
		gl.glCullFace(GL10.GL_BACK);
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(projectionMatrix, 0);
		
		long t = System.currentTimeMillis();
		// Seconds since the last frame, given to every tile's update.
		float dt = (t - currentTime)*0.001f;
		
		// flip texture coordinates vertically
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(1, -1, 1);			

		// render tiles
		renderAndUpdateTiles(gl, dt, tiles2);	
		renderAndUpdateTiles(gl, dt, tiles1);	
		renderAndUpdateTiles(gl, dt, tiles0);
				
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// Set after all rows so each row receives the same step.
		currentTime = t;
		
		// disable depth test
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
	}
	
	/**
	 * Must run after any surface change and before render: rebuilds matrices with a 60° vertical
	 * view, near 0.01 and far 10000, and a camera at z -600 looking at the origin with y up.
	 */
	public void resizeSurface(GL10 gl, float w, float h)
	{
		width = w; height = h;
		gl.glViewport(0, 0, (int)width, (int)height);
		
		// set current matrices as identity
		gl.glMatrixMode(GL10.GL_PROJECTION); gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW); gl.glLoadIdentity();
          
        // init matrices
        projectionMatrix = new float[16];
        viewMatrix = new float[16];
        resultModelViewMatrix = new float[16];
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        
        float ratio = width / height;
        
        // Set the projection matrix.
        perspectiveM(projectionMatrix, 0, 60.f, ratio, 0.01f, 10000.0f);
        
        // Set the eye position (View matrix)
        float eyeX = 0.0f;
        float eyeY = 0.0f;
        float eyeZ = -600.0f;

        // We are looking toward the distance
        float lookX = 0.0f;
        float lookY = 0.0f;
        float lookZ = 0.0f;

        // Set our up vector. This is where our head would be pointing were we holding the camera.
        float upX = 0.0f;
        float upY = 1.0f;
        float upZ = 0.0f;

        // Set the view matrix. This matrix can be said to represent the camera position.
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
		
		// adjust background geometry
		float left = -1.0f, top = -1.0f, right = 1.0f, bottom = 1.0f;
		// Stretches the longer screen axis by the aspect so the quad is square in pixels:
		// 1920x1080 gives y ±1.778, 1080x1920 gives x ±1.778. Landscape swaps top and bottom and
		// portrait swaps left and right against the starting corners.
		if (width > height)
		{
			top = ratio; bottom = -ratio;
		}
		else
		{
			left = 1.0f/ratio; right = -1.0f/ratio;
		}
		vertices[0*3+0] = left; vertices[0*3+1] = top;
		vertices[1*3+0] = left; vertices[1*3+1] = bottom;
		vertices[2*3+0] = right; vertices[2*3+1] = top;
		vertices[3*3+0] = right; vertices[3*3+1] = bottom;

		vertexBuffer = createByteBuffer(vertices);
		
		// Rebuilt from the unchanged board corners.
		boardVertexBuffer = createByteBuffer(verticesBoard);
	}
	
	/**
	 * Copies the tile type's static geometry into direct native-order buffers, 4 bytes per float
	 * and 2 per index, then loads all tile textures.
	 */
	public void initBuffers(GL10 gl, Resources resources)
	{
		vertexCountTile = ScrabbleTile.indexes.length;
		
		// allocate byte buffer for vertexes
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * ScrabbleTile.vertices.length);
		byteBuffer.order(ByteOrder.nativeOrder());
		
		vertexBufferTile = byteBuffer.asFloatBuffer();
		vertexBufferTile.put(ScrabbleTile.vertices);
		vertexBufferTile.position(0);
            
		// allocate byte buffer for texture coordinates
		byteBuffer = ByteBuffer.allocateDirect(4 * ScrabbleTile.texcoords.length);
		byteBuffer.order(ByteOrder.nativeOrder());
		texcoordBufferTile = byteBuffer.asFloatBuffer();
		texcoordBufferTile.put(ScrabbleTile.texcoords);
		texcoordBufferTile.position(0);
		
		// allocate byte buffer for indexes
		byteBuffer = ByteBuffer.allocateDirect(2 * ScrabbleTile.indexes.length);
		byteBuffer.order(ByteOrder.nativeOrder());
		indexBufferTile = byteBuffer.asShortBuffer();
		indexBufferTile.put(ScrabbleTile.indexes);
		indexBufferTile.position(0);
		
		// create textures
		texIdTile = new int[TILES_IMAGES];
		for (int i = 0; i < TILES_IMAGES; i++)
		{
			// English locale keeps the two digits ASCII, so i = 7 gives tile07.
			final String resName = "tile" + String.format(Locale.ENGLISH, "%02d", i);
			texIdTile[i] = loadTexture(gl, resName, "drawable", true, false);
		}
	}

	/**
	 * Uses only the sign of velocityX for a fixed speed of 250; velocityX 0 gives speed 0, which
	 * the next update stops at once.
	 */
	public void fling(float velocityX, float velocityY)
	{
		float k = 250.0f;
		float direction = Math.signum(velocityX);

		StartVelocityX = CurrentVelocityX = k*direction;
		StartVelocityY = CurrentVelocityY = velocityY;
		bFlingStarted = true;
	}

	public void stopfling()
	{
		StartVelocityX = 0;
		CurrentVelocityX = 0;
		StartVelocityY = 0;
		CurrentVelocityY = 0;
		bFlingStarted = false;
	}

	/**
	 * Corners in strip order bottom-left, top-left, bottom-right, top-right; resizeSurface
	 * rewrites the x and y of each.
	 */
	private float[] vertices =
		new float[] {
                        	-1.f, -1.f, 0.0f,
                        	-1.f,  1.f, 0.0f,
                         	1.f, -1.f, 0.0f,
                        	1.f,  1.f, 0.0f,
                	};

	/**
	 * Drawn under identity matrices, x ±2 and y ±1.5 overflow clip space, so only the middle half
	 * across and two-thirds down show.
	 */
	private float[] verticesBoard =
		new float[] {
                        	-2.f, -1.5f, -0.0f,
                        	-2.f,  1.5f, -0.0f,
                         	2.f, -1.5f, -0.0f,
                        	2.f,  1.5f, -0.0f,
		};

	// logo vertices
	private float[] verticesLogo =
		new float[] { 
			-1.0f, 0.0f, -0.0f, 
			-1.0f,  1.0f, -0.0f, 
			1.0f, 0.0f, -0.0f, 
			1.0f,  1.0f, -0.0f,
		};

	/**
	 * About 1.059 wide and 2 high.
	 */
	private float[] flareVertices = new float[] { -FLARE_RATIO, -1.0f, 0.0f,
						-FLARE_RATIO,  1.0f, 0.0f,
						FLARE_RATIO, -1.0f, 0.0f,
						FLARE_RATIO,  1.0f, 0.0f,
				};
}
