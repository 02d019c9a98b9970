/*
 * Draws the session picture on the GL thread in two passes. The constructor compiles and links a
 * two-shader program, looks up its handles and creates one texture. Each draw call updates the
 * camera matrix and clears the screen. It then copies the changed region of the shared session
 * buffer into the texture, reallocating the texture when the session size changes, and draws the
 * unit square stretched by the camera. The field matrix, computed in draw, is reused by
 * drawMagnified for the loupe pass. So drawMagnified is only valid after draw has filled it in the
 * same frame.
 */
package com.drarovex.rubato.client.ui.opengl;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent.PointerCoords;

import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.insession.RubatoInSessionViewInterface;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoInSessionTopology;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the session buffer as one texture on a square spanning the camera's world. While the
 * magnifier shows, the square is drawn a second time inside the magnifier's bounds, twice as
 * large around its centre. Must be created and used on the GL thread.
 */
final class RubatoGLES20SurfaceSquare
{
	/**
	 * Passes each vertex's unit-square position through uMatrix and hands its texture coordinate
	 * on unchanged to the fragment stage.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMatrix;\n" +
			"attribute vec2 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";
	/**
	 * Each fragment takes the linearly filtered texel of the session texture, so the loupe's 2x
	 * enlargement is smoothed rather than blocky.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
			"}\n";
	/**
	 * A unit square as a triangle strip of x, y, s, t; the buffer's first row is the top (y = 1).
	 */
	private static final float[] SQUARE = {
		0f, 0f, 0f, 1f,
		1f, 0f, 1f, 1f,
		0f, 1f, 0f, 0f,
		1f, 1f, 1f, 0f,
	};
	/**
	 * Each vertex in SQUARE is four floats (x, y, s, t) of 4 bytes, so 16 bytes separate one
	 * vertex from the next for both attributes.
	 */
	private static final int STRIDE = 4 * 4;
	private final RubatoGLES20Camera theCamera;
	private final FloatBuffer theSquare;
	private final int program;
	private final int matrixHandle;
	private final int positionHandle;
	private final int texCoordHandle;
	private final int[] texture = new int[1];
	/**
	 * Camera matrix scaled to the world size; written in draw and read by drawMagnified.
	 */
	private final float[] matrix = new float[16];
	/**
	 * Scratch matrices for the loupe, reused each frame instead of allocated.
	 */
	private final float[] loupe = new float[16];
	private final float[] loupeMatrix = new float[16];
	/**
	 * Size of the texture storage now allocated; both start at 0, so the first frame with a valid
	 * session size allocates it.
	 */
	private int textureWidth;
	private int textureHeight;
	
	RubatoGLES20SurfaceSquare(final RubatoGLES20Camera theCamera)
	{
		super();
		
		this.theCamera = theCamera;
		
		// GL reads the vertices straight from this buffer, which needs direct memory in native
		// byte order: 16 floats take 64 bytes.
		theSquare = ByteBuffer.allocateDirect(SQUARE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		theSquare.put(SQUARE);
		((Buffer) theSquare).position(0);
		
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
		{
			throw new RubatoGLES20Exception("Linking failed: " + GLES20.glGetProgramInfoLog(program));
		}
		// These names must match the shader sources above; a misspelt name gives a location of -1.
		matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
		
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		// OpenGL ES 2.0 samples a non-power-of-two texture only with non-mipmap filtering and
		// clamp-to-edge wrapping, and session sizes are arbitrary.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Any GL error raised while building the program or texture aborts construction with an
		// exception.
		checkError("Creating square");
	}
	
	/**
	 * Compiles one shader and throws with the driver's info log if compiling fails; link errors
	 * are caught separately in the constructor.
	 */
	private static int loadShader(final int type, final String source)
	{
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		final int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
		{
			throw new RubatoGLES20Exception("Compiling failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
	
	private static void checkError(final String operation)
	{
		// glGetError reports and clears one pending error flag, so each check covers the calls
		// since the previous check.
		final int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR)
		{
			throw new RubatoGLES20Exception(operation + ": glError 0x" + Integer.toHexString(error));
		}
	}
	
	/**
	 * Copies the given region of the session buffer into the texture, then draws the frame.
	 * The region is in session pixels; an empty one only redraws.
	 */
	void draw(int x, int y, int width, int height)
	{
		// The camera and clear come before the early returns, so a frame without core, buffer or
		// session size still shows a cleared screen.
		theCamera.updateCameraMatrix();
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		final RubatoCoreUtility core = RubatoCoreUtility.getInstance();
		final RubatoGLES20Buffer buffer = RubatoGLES20SurfaceRenderer.getBuffer();
		if (core == null || buffer == null)
		{
			return;
		}
		final RubatoInSessionViewInterface view = core.getView();
		final RubatoInSessionTopology topology = view.getTopology();
		final int sessionWidth = topology.getPcoipWidth();
		final int sessionHeight = topology.getPcoipHeight();
		// A zero size or a buffer smaller than one full session frame of width x height x
		// BYTES_PER_PIXEL skips the frame.
		if (sessionWidth <= 0 || sessionHeight <= 0 || buffer.capacity() < sessionWidth * sessionHeight * RubatoConstants.BYTES_PER_PIXEL)
		{
			return;
		}
		
		// The program and texture must be bound before the upload and draw calls below act on
		// them.
		GLES20.glUseProgram(program);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		
		// A new session size reallocates the texture and fills all of it.
		if (textureWidth != sessionWidth || textureHeight != sessionHeight)
		{
			// A null pixel pointer only allocates storage, so the region is widened to the whole
			// session to fill it.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, sessionWidth, sessionHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			checkError("Allocating texture " + sessionWidth + "x" + sessionHeight);
			textureWidth = sessionWidth;
			textureHeight = sessionHeight;
			x = 0;
			y = 0;
			width = sessionWidth;
			height = sessionHeight;
		}
		// Clips the region at the session's right and bottom edges: x = 1800 and width = 200 in a
		// 1920-wide session gives width 120.
		width = Math.min(width, sessionWidth - x);
		height = Math.min(height, sessionHeight - y);
		// A negative origin or an empty region skips the upload, but the texture from earlier
		// frames is still drawn.
		if (x >= 0 && y >= 0 && width > 0 && height > 0)
		{
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
					buffer.getSubBuffer(x, y, width, height, sessionWidth));
			checkError("Updating texture (" + x + "," + y + ") " + width + "x" + height);
		}
		
		((Buffer) theSquare).position(0);
		// The client-side pointer starts at the buffer's current position: 0 for x, y and 2 for s,
		// t.
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE, theSquare);
		((Buffer) theSquare).position(2);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, theSquare);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		
		// The unit square is stretched over the whole world, which grows with the zoom.
		Matrix.scaleM(matrix, 0, theCamera.getCameraMatrix(), 0, theCamera.getWorldWidth(), theCamera.getWorldHeight(), 1f);
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
		// Four vertices as a triangle strip make the two triangles of the square.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		// The loupe pass follows the full draw so it paints over it, reusing the attribute setup
		// and the fresh matrix.
		final RubatoInSessionViewInterface.RubatoInSessionMagnifier magnifier = view.getMagnifier();
		if (magnifier.isShowing())
		{
			drawMagnified(magnifier);
		}
		
		// The arrays stay enabled through both passes; the final check covers every GL call of the
		// frame.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
		checkError("Drawing square");
	}
	
	/**
	 * Draws the square again, clipped to the magnifier's bounds and scaled by 2 around its centre,
	 * as {@link RubatoGLES20Camera#toSessionFromScreen(PointerCoords)} expects.
	 */
	private void drawMagnified(final RubatoInSessionViewInterface.RubatoInSessionMagnifier magnifier)
	{
		final int[] viewport = theCamera.getViewport();
		final PointerCoords centre = magnifier.getCentre(new PointerCoords());
		final Rect bounds = magnifier.getBounds();
		
		// The centre in normalized device coordinates; view y grows downwards, GL y upwards.
		final float cx = 2f * (centre.x - viewport[0]) / viewport[2] - 1f;
		// With a 1080x1920 viewport at origin 0 and centre (540, 480): cx = 2*540/1080 - 1 = 0 and
		// cy = 2*(1920 - 480)/1920 - 1 = 0.5.
		final float cy = 2f * (viewport[3] - centre.y - viewport[1]) / viewport[3] - 1f;
		// Translate, scale, translate back scales by 2 about (cx, cy): a point at cx + 0.1 moves
		// to cx + 0.2, and the centre stays put.
		Matrix.setIdentityM(loupe, 0);
		Matrix.translateM(loupe, 0, cx, cy, 0f);
		Matrix.scaleM(loupe, 0, 2f, 2f, 1f);
		Matrix.translateM(loupe, 0, -cx, -cy, 0f);
		// The loupe is applied after the camera matrix, so the enlargement happens in device
		// coordinates, around the on-screen centre.
		Matrix.multiplyMM(loupeMatrix, 0, loupe, 0, matrix, 0);
		
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		// Scissor y counts from the bottom: bounds.bottom = 600 in a 1920-high viewport gives a
		// scissor y of 1320.
		GLES20.glScissor(bounds.left, viewport[3] - bounds.bottom, bounds.width(), bounds.height());
		// Clearing inside the scissor erases the unmagnified picture under the loupe before the
		// enlarged one is drawn.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUniformMatrix4fv(matrixHandle, 1, false, loupeMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Turning the scissor off again lets the next frame's clear reach the whole screen.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}
