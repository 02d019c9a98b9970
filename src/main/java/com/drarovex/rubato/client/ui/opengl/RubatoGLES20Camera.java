/*
 * Maps between screen touches and session pixels on an OpenGL ES surface using a camera offset and
 * a magnification, from which it builds an orthographic projection, a look-at view matrix and
 * their product. Gestures change the offset or zoom and request a redraw. updateCameraMatrix then
 * sets the viewport, recomputes the projection and its fit scale, clamps the offset and rebuilds
 * the matrices. gluProject and gluUnProject conversions use the viewport and matrices from the
 * latest update.
 */
package com.drarovex.rubato.client.ui.opengl;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent.PointerCoords;

import com.drarovex.rubato.client.insession.RubatoInSessionViewInterface;
import com.drarovex.rubato.client.insession.RubatoInSessionViewInterface.RubatoInSessionWorld;
import com.drarovex.rubato.client.util.RubatoInSessionTopology;

final class RubatoGLES20Camera implements RubatoInSessionWorld
{
	private static final int OPENGL_VECTOR_SIZE   = 4;
	private static final int OPENGL_MATRIX_SIZE   = 16;
	private static final int VIEWPORT_X           = 0;
	private static final int VIEWPORT_Y           = 1;
	private static final int VIEWPORT_WIDTH       = 2;
	private static final int VIEWPORT_HEIGHT      = 3;
	private static final float MIN_ZOOM           = 1.0f;
	private static final float MAX_ZOOM           = 3.0f;
	private static final double ZOOM_CALIBRATION  = 0.03125;
	private final RubatoInSessionViewInterface theView;
	private RubatoInSessionTopology theTopology;
	private float x; // Camera x-coordinate, initially the lower left corner of the Session world
	private float y; // Camera y-coordinate
	private final PointerCoords prevTouch0 = new PointerCoords();
	private final PointerCoords prevTouch1 = new PointerCoords();
	private final float[] cameraMatrix     = new float[OPENGL_MATRIX_SIZE];
	private final float[] viewMatrix       = new float[OPENGL_MATRIX_SIZE];
	private final float[] projMatrix       = new float[OPENGL_MATRIX_SIZE];
	private final float[] unprojectOut     = new float[OPENGL_VECTOR_SIZE];
	private final float[] projectOut       = new float[OPENGL_VECTOR_SIZE];
	private final int[] viewport           = new int[OPENGL_VECTOR_SIZE];
	/**
	 * Kept between MIN_ZOOM and MAX_ZOOM by adjustZoom; world width and height scale with it.
	 */
	private float magnification            = MIN_ZOOM;
	private float scaleToFitScreen         = 1.0f;
	
	RubatoGLES20Camera(final RubatoInSessionViewInterface theView)
	{
		super();
		
		this.theView = theView;
		
		initialize();
	}
	
	void initialize()
	{
		theTopology = theView.getTopology();
		
		x = 0.0f;
		y = 0.0f;
		
		Matrix.setIdentityM(cameraMatrix, 0);
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.setIdentityM(projMatrix, 0);
	}
	
	private float getFittedWidth()
	{
		return theTopology.getScreenWidth() * scaleToFitScreen;
	}
	
	private float getFittedHeight()
	{
		return theTopology.getScreenHeight() * scaleToFitScreen;
	}
	
	/**
	 * We have to make sure the camera stays in bounds, such that there's never an unused portion of the camera or surface view.
	 * At the same time, we also need to make sure we don't use a portion of the buffer extending beyond the edge of the source
	 * when sub-rectangles of the buffer are used.
	 */
	private void adjustCameraToBounds()
	{
		// First, limit the PC's screen height when the surface view is too tall for the camera.
		final float pcipHeight       = theTopology.getPcoipHeight();
		final float cameraBoundsSize = theTopology.getCameraBoundsHeight();
		// Usable height is the whole session height when its screen-scaled height fits the camera
		// bounds, else the share matching camera bounds over screen height. The rest is dead
		// space, by which y may go below zero.
		final float usableHeight     = (pcipHeight / scaleToFitScreen < cameraBoundsSize) ? pcipHeight : (pcipHeight * cameraBoundsSize) / theTopology.getScreenHeight();
		final float deadSpaceVertical = theTopology.getPcoipHeight() - usableHeight;
		// Offsets run from zero up to the extra size that magnification adds; at magnification 2
		// with a fitted width of 1920, x runs from 0 to 1920, and at magnification 1 it is pinned
		// to 0.
		final float maxX              = (magnification - 1.0f) * getFittedWidth();
		final float maxY              = (magnification - 1.0f) * getFittedHeight();
		if (x < 0.0f)
		{
			x = 0.0f;
		}
		else if (x > maxX)
		{
			x = maxX;
		}
		if (y < -deadSpaceVertical)
		{
			y = -deadSpaceVertical;
		}
		else if (y > maxY)
		{
			y = maxY;
		}
	}

	/**
	 * Viewport and projection come first because the clamp reads scaleToFitScreen, which
	 * setProjectionMatrix recomputes. The camera then looks straight down the z axis at its
	 * clamped offset.
	 */
	void updateCameraMatrix()
	{
		setViewport();
		setProjectionMatrix();
		
		adjustCameraToBounds();
		Matrix.setLookAtM(viewMatrix, 0, x, y, 1.0f, x, y, 0, 0.0f, 1.0f, 0.0f);
		
		Matrix.multiplyMM(cameraMatrix, 0, projMatrix, 0, viewMatrix, 0);
	}
	
	private void setViewport()
	{
		final Rect cameraBounds = theTopology.getCameraBounds();
		final int w = theTopology.getScreenWidth();
		final int h = theTopology.getScreenHeight();
		
		viewport[VIEWPORT_X]      = cameraBounds.left;
		viewport[VIEWPORT_Y]      = cameraBounds.top;
		viewport[VIEWPORT_WIDTH]  = w;
		viewport[VIEWPORT_HEIGHT] = h;
		GLES20.glViewport(cameraBounds.left, cameraBounds.top, w, h);
	}
	
	float[] getViewMatrix()
	{
		return viewMatrix;
	}
	
	int[] getViewport()
	{
		return viewport;
	}
	
	float[] getProjectionMatrix()
	{
		return projMatrix;
	}

	private void setProjectionMatrix()
	{
		final int screenHeight = theTopology.getScreenHeight();
		final int screenWidth = theTopology.getScreenWidth();
		final int pcipWidth = theTopology.getPcoipWidth();
		final int pcipHeight = theTopology.getPcoipHeight();
		
		final float fitRatio = (float)pcipWidth / (float)pcipHeight;
		// Fits the session to the screen at its own aspect ratio. A 1920x1080 session on a
		// 1280x800 screen is not narrower, so the fitted width is 1280 and the scale is 1.5. That
		// gives a 1920x1200 fitted area and an ortho range of 0..1920 across and -120..1080 up, so
		// the extra height lies below the session.
		final float saveRatio = fitRatio < ((float)screenWidth / (float)screenHeight) ? screenHeight * fitRatio : screenWidth;
		scaleToFitScreen = pcipWidth / saveRatio;
		
		Matrix.orthoM(projMatrix, 0, 0, getFittedWidth(), pcipHeight - getFittedHeight(), pcipHeight, 0, 1);
	}

	float getMagnification()
	{
		return magnification;
	}
	
	private float getDistance(final PointerCoords point0, final PointerCoords point1)
	{
		final float xDiff = point0.x - point1.x;
		final float yDiff = point0.y - point1.y;
		
		return (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	}
	
	private PointerCoords getCenter(final PointerCoords point0, final PointerCoords point1)
	{
		final PointerCoords center = new PointerCoords();
		center.x = (point0.x + point1.x) / 2.0f;
		center.y = (point0.y + point1.y) / 2.0f;
		return center;
	}

	void unprojectCoordinates(final PointerCoords coords)
	{
		 // Screen y grows downward while GL window y grows upward, so y is flipped against the
		 // screen height before unprojecting at depth zero.
		 GLU.gluUnProject(coords.x, theTopology.getScreenHeight() - coords.y, 0.0f, viewMatrix, 0, projMatrix, 0, viewport, 0, unprojectOut, 0);
		 coords.x = unprojectOut[0];
		 coords.y = unprojectOut[1];
	}
	
	void projectCoordinates(final PointerCoords coords)
	{
		// Session y is flipped against the magnified world height, and the projected window y is
		// flipped back to downward screen y.
		GLU.gluProject(coords.x, getWorldHeight() - coords.y, 0.0f, viewMatrix, 0, projMatrix, 0, viewport, 0, projectOut, 0);
		coords.x = projectOut[0];
		coords.y = theTopology.getScreenHeight() - projectOut[1];
	}
	
	float[] getCameraMatrix()
	{
		return cameraMatrix;
	}

	@Override
	public float getWorldHeight()
	{
		return theTopology.getPcoipHeight() * getMagnification();
	}

	@Override
	public float getWorldWidth()
	{
		return theTopology.getPcoipWidth() * getMagnification();
	}

	@Override
	public void setXYOffset(final float x, final float y)
	{
		// Stored unclamped; adjustCameraToBounds limits the offset at the next matrix update.
		this.x = x;
		this.y = y;
		
		theView.redraw();
	}

	@Override
	public void adjustXYOffset(final float x, final float y)
	{
		this.x += x;
		this.y += y;
		
		theView.redraw();
	}
	
	@Override
	public void adjustZoom(final PointerCoords touch0, final PointerCoords touch1, final PointerCoords touch2, final PointerCoords touch3)
	{
		// With both current touches present, a pinch is in progress; otherwise the first pair is
		// recorded as the pinch start.
		if (touch2 != null && touch3 != null)
		{
			final PointerCoords prevCenter = getCenter(prevTouch0, prevTouch1);
			unprojectCoordinates(prevCenter);
			// The old pinch centre is kept as a fraction of world size so it can be mapped back
			// after magnification changes.
			prevCenter.x = prevCenter.x / getWorldWidth();
			prevCenter.y = prevCenter.y / getWorldHeight();
			
			final PointerCoords currCenter = getCenter(touch2, touch3);
			unprojectCoordinates(currCenter);
			final float xShift = currCenter.x - x;
			final float yShift = currCenter.y - y;
			
			final float prevDistance = getDistance(prevTouch0, prevTouch1);
			final float currDistance = getDistance(touch2, touch3);
			// Zoom scales by the ratio of finger spreads: a spread going from 100 to 150
			// multiplies magnification by 1.5 before the clamp.
			final float factor = currDistance / prevDistance;
			magnification *= factor;
			if (magnification < MIN_ZOOM)
			{
				magnification = MIN_ZOOM;
			}
			else if (magnification > MAX_ZOOM)
			{
				magnification = MAX_ZOOM;
			}
			
			prevCenter.x = prevCenter.x * getWorldWidth();
			prevCenter.y = prevCenter.y * getWorldHeight();
			// Places the camera so the old centre, at its fraction of the new world size, sits
			// under the new pinch centre.
			x = prevCenter.x - xShift;
			y = prevCenter.y - yShift;
			
			// The current touches become the base for the next move, so each factor is relative to
			// the previous step.
			prevTouch0.copyFrom(touch2);
			prevTouch1.copyFrom(touch3);
		}
		else
		{
			prevTouch0.copyFrom(touch0);
			prevTouch1.copyFrom(touch1);
		}
		
		theView.redraw();
	}

	@Override
	public void toSessionFromScreen(final PointerCoords coords)
	{
		coords.x -= theView.getOrigin()[0];
		coords.y -= theView.getOrigin()[1];
		
		// While the magnifier shows, distances from its centre are halved before unprojecting.
		if (theView.getMagnifier().isShowing())
		{
			final PointerCoords origin = theView.getMagnifier().getCentre(new PointerCoords());
			coords.x = origin.x + ((coords.x - origin.x) / 2.0f);
			coords.y = origin.y + ((coords.y - origin.y) / 2.0f);
		}
		
		unprojectCoordinates(coords);
		// Flips y so session coordinates count downward from the top of the world.
		coords.y = getWorldHeight() - coords.y;
	}
	
	@Override
	public void toScreenFromSession(final PointerCoords coords)
	{
		projectCoordinates(coords);
	}
}
