/*
 * Renders the session frame to a GLSurfaceView and owns the frame buffer, which is static and so
 * shared by every renderer and reached through getBuffer. The buffer is sized as session width
 * times height times bytes per pixel: at construction, on TOPOLOGY_INITIALIZED bus events and on
 * surface changes. It only ever grows. Callers mark dirty regions through setRedrawBounds, and
 * each onDrawFrame takes the merged region and has the surface square draw it, once
 * onSurfaceCreated has set up the camera and square.
 */
package com.drarovex.rubato.client.ui.opengl;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.bus.RubatoDisplayBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoShowDialogBusEvent;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoInSessionTopology;
import com.drarovex.rubato.client.util.RubatoLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(13)
final class RubatoGLES20SurfaceRenderer implements GLSurfaceView.Renderer, RubatoBusEventListener
{
	private static RubatoGLES20Buffer theBuffer;
	private final RubatoBounds redrawBounds = new RubatoBounds();
	private final RubatoGLES20Camera theCamera;
	private final RubatoGLES20SurfaceView theView;
	private final int[] boundsDump = new int[RubatoBounds.BOUNDS_LENGTH];
	private RubatoGLES20SurfaceSquare theSurfaceSquare;
	private RubatoInSessionTopology theTopology;
	private boolean created;
	
	RubatoGLES20SurfaceRenderer(final RubatoGLES20SurfaceView theView)
	{
		super();
		
		this.theView = theView;
		this.theCamera = new RubatoGLES20Camera(theView);
		this.theTopology = theView.getTopology();
		
		final int newWidth  = theTopology.getPcoipWidth();
		final int newHeight = theTopology.getPcoipHeight();
		final int newCapacity = (newWidth * newHeight * RubatoConstants.BYTES_PER_PIXEL); // 4 bytes per pixel
		
		RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Instantiating surface-renderer: width=" + newWidth + ", height=" + newHeight + ", buffer=~" + (newCapacity / (1024 * 1024)) + "MB"));
		
		setBufferSize(newCapacity);
		
		RubatoEventBus.getInstance().addListener(this);
	}
	
	static RubatoGLES20Buffer getBuffer()
	{
		return theBuffer;
	}
	
	static void setBufferSize(final int newCapacity)
	{
		// Acts only when no buffer exists yet or the request exceeds its capacity, so equal or
		// smaller requests leave the buffer and its contents untouched.
		if (theBuffer == null || newCapacity > theBuffer.capacity())
		{
			try
			{
				// Listeners hear that the buffer is not ready before it changes, and the core
				// utility, if present, is notified afterwards.
				RubatoEventBus.getInstance().post(RubatoBusEvent.Type.DISPLAY_BUFFER_NOT_READY);
				if (theBuffer == null)
				{
					theBuffer = new RubatoGLES20Buffer(newCapacity);
				}
				else
				{
					theBuffer.resize(newCapacity);
				}
				RubatoLog.v(RubatoGLES20SurfaceRenderer.class.getSimpleName(), "Created new ~" + (newCapacity / (1024 * 1024)) + "MB buffer: 0x" + Integer.toHexString(System.identityHashCode(theBuffer)));
				
				final RubatoCoreUtility coreUtility = RubatoCoreUtility.getInstance();
				if (coreUtility != null)
				{
					coreUtility.notifyBufferChanged();
				}
			}
	    	catch (OutOfMemoryError e)
	    	{
	    		// Running out of memory is logged and shown as a fatal error dialog instead of
	    		// propagating.
	    		RubatoLog.e(RubatoGLES20SurfaceRenderer.class.getSimpleName(), e.getMessage(), e);
	    		RubatoEventBus.getInstance().post(RubatoShowDialogBusEvent.createShowFatalErrorDialog(e));
	    	}
		}
	}
	
	RubatoGLES20Camera getCamera()
	{
		return theCamera;
	}
	
	@Override
    public boolean onBusEvent(final RubatoBusEvent busEvent)
    {
    	// Only TOPOLOGY_INITIALIZED is handled, returning true; every other type returns false.
    	switch(busEvent.getType())
		{
			case TOPOLOGY_INITIALIZED:
				final int newWidth  = theView.getTopology().getPcoipWidth();
				final int newHeight = theView.getTopology().getPcoipHeight();
				final int newCapacity = (newWidth * newHeight * RubatoConstants.BYTES_PER_PIXEL); // 4 bytes per pixel
				RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric("Updating buffer capacity: buffer=~" + (newCapacity / (1024 * 1024)) + "MB"));
				setBufferSize(newCapacity);
				return true;
			default:
				return false;
		}
    }
	
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config)
	{
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		
		theTopology = theView.getTopology();
		theSurfaceSquare = new RubatoGLES20SurfaceSquare(theCamera);
		// The camera is reset and its matrices rebuilt for the new surface before created lets
		// frames draw.
		theCamera.initialize();
		theCamera.updateCameraMatrix();
		redrawBounds.reset();
		created = true;
		
		RubatoLog.v(getClass().getSimpleName(), "Surface created: " + theTopology);
	}
	
	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height)
	{
		if (created)
		{
			// A surface change may come with a new session size, so the buffer is regrown if
			// needed and the pending region dropped before a redraw is requested.
			setBufferSize(theTopology.getPcoipWidth() * theTopology.getPcoipHeight() * RubatoConstants.BYTES_PER_PIXEL);
			redrawBounds.reset();
			
			RubatoLog.v(getClass().getSimpleName(), "Surface changed: " + theTopology);
			
			RubatoEventBus.getInstance().post(RubatoDisplayBusEvent.createRedrawEvent());
		}
		else
		{
			RubatoLog.v(getClass().getSimpleName(), "Received onSurfaceChanged(...) before onSurfaceCreated(...)");
		}
	}

	@Override
	public void onDrawFrame(final GL10 gl)
	{
		if (created)
		{
			try
			{
				// Takes and clears the pending region; with nothing pending, the square is passed
				// zeros.
				redrawBounds.dump(boundsDump);
				
				theSurfaceSquare.draw(boundsDump[0], boundsDump[1], boundsDump[2], boundsDump[3]);
			}
			catch(final RubatoGLES20Exception e)
			{
				// Draw failures are logged and the frame skipped rather than ending the render
				// thread.
				RubatoLog.w(getClass().getSimpleName(), "Caught exception during draw!", e);
			}
		}
		else
		{
			RubatoLog.v(getClass().getSimpleName(), "Received onDrawFrame(...) before onSurfaceCreated(...)");
		}
	}
	
	void setRedrawBounds(final int x, final int y, final int width, final int height)
	{
		redrawBounds.update(x, y, width, height);
	}
	
	/**
	 * Merges dirty rectangles between frames under its own lock. When dumped is true nothing is
	 * pending, so update starts a fresh rectangle; otherwise it grows to the union, e.g.
	 * (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
	 */
	private static class RubatoBounds
	{
		private static final int BOUNDS_LENGTH = 4;
		private final Lock lock = new ReentrantLock();
		private int x;
		private int y;
		private int w;
		private int h;
		private boolean dumped = true;

		void reset()
		{
			lock.lock();
			dumped = true;
			lock.unlock();
		}
		
		void dump(final int[] bounds)
		{
			lock.lock();
			try
			{
				// The caller's array must hold exactly x, y, width and height.
				if (bounds == null || bounds.length != BOUNDS_LENGTH)
				{
					throw new IllegalArgumentException("Provided array must be of length " + BOUNDS_LENGTH);
				}
				if (dumped)
				{
					bounds[0] = 0;
					bounds[1] = 0;
					bounds[2] = 0;
					bounds[3] = 0;
				}
				else
				{
					bounds[0] = x;
					bounds[1] = y;
					bounds[2] = w;
					bounds[3] = h;
					dumped = true;
				}
			}
			finally
			{
				lock.unlock();
			}
		}

		void update(final int newX, final int newY, final int newW, final int newH)
		{
			lock.lock();
			if (dumped)
			{
				dumped = false;
				x = newX;
				y = newY;
				w = newW;
				h = newH;
			}
			else
			{
				final int maxX = Math.max(x + w, newX + newW);
				final int maxY = Math.max(y + h, newY + newH);

				x = Math.min(newX, x);
				y = Math.min(newY, y);
				w = maxX - x;
				h = maxY - y;
			}
			lock.unlock();
		}
	}
}
