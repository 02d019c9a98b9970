/*
 * Shows a remote session's pixel buffer on an OpenGL ES 2.0 surface that renders only when asked,
 * and reacts to event-bus messages to redraw regions, size the shared buffer, follow the text
 * caret and resize or shift the camera for the soft keyboard and its bar. The constructor builds
 * the topology, clipboard, magnifier, renderer and keyboard helpers, then registers with the event
 * bus and the parent activity. Every redraw path ends in setting the renderer's bounds and then
 * calling requestRender. Caret events flow from UPDATE_CARET through the position check, the Caret
 * holder and the offset calculation into the world's XY offset.
 */
package com.drarovex.rubato.client.ui.opengl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoBusEventListener;
import com.drarovex.rubato.client.bus.RubatoCheckpointBusEvent;
import com.drarovex.rubato.client.bus.RubatoDisplayBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoKeyboardBarBusEvent;
import com.drarovex.rubato.client.bus.RubatoKeyboardBusEvent;
import com.drarovex.rubato.client.bus.RubatoTopologyChangedBusEvent;
import com.drarovex.rubato.client.insession.RubatoClipboardUtility;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.insession.RubatoInSessionViewInterface;
import com.drarovex.rubato.client.ui.RubatoKeyboard;
import com.drarovex.rubato.client.ui.RubatoMagnifyingGlass;
import com.drarovex.rubato.client.ui.insession.RubatoInSessionActivity2;
import com.drarovex.rubato.client.util.RubatoConstants;
import com.drarovex.rubato.client.util.RubatoCoordinate;
import com.drarovex.rubato.client.util.RubatoInSessionTopology;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoTopology;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

@TargetApi(13)
public final class RubatoGLES20SurfaceView extends GLSurfaceView implements
		RubatoInSessionViewInterface, RubatoBusEventListener {

	/**
	 * Keeps the last accepted caret position in magnified, density-scaled session units; set
	 * reports whether the value changed and get clears the dirty flag.
	 */
	private static class Caret {
		boolean dirty;
		RubatoCoordinate coord = new RubatoCoordinate();

		boolean set(float x, float y) {
			// Calling set(10, 20) twice returns true and then false, so a repeated caret event at
			// the same spot does not shift the display again.
			dirty = (coord.x != x || coord.y != y);

			coord.x = x;
			coord.y = y;
			
			return dirty;
		}

		RubatoCoordinate get() {
			dirty = false;
			return coord;
		}
	}
	
	private final RubatoInSessionActivity2 theParent;
	private final RubatoInSessionTopology theTopology;
	private final RubatoClipboardUtility theClipboardUtility;
	private final RubatoKeyboard theKeyboard;
	private final RubatoMagnifyingGlass theMagnifyingGlass;
	private final RubatoGLES20SurfaceRenderer theRenderer;
	private final Caret theCaret = new Caret();
	
	private float viewportHeightDelta = 0f;

	/*
	 * ==============================================================================================
	 * 
	 * Public Methods
	 * 
	 * ==============================================================================================
	 */

	public RubatoGLES20SurfaceView(Context context) {
		this(context, null);
	}

	public RubatoGLES20SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		RubatoLog.v(getClass().getSimpleName(), "Creating new surface-view (" + this + ") from context: "
				+ context);

		// The context must be a RubatoInSessionActivity2; any other context makes this cast throw
		// ClassCastException.
		this.theParent = (RubatoInSessionActivity2) context;
		this.theTopology = new RubatoInSessionTopology(theParent);
		this.theClipboardUtility = new RubatoClipboardUtility(context);
		this.theMagnifyingGlass = new RubatoMagnifyingGlass(this);
		this.theRenderer = new RubatoGLES20SurfaceRenderer(this);
		this.theKeyboard = new RubatoKeyboard(theParent);

		/* Set the Renderer for drawing on the GLSurfaceView */
		setEGLContextClientVersion(2);
		// Asks GLSurfaceView to keep the EGL context across pause where the device allows it.
		setPreserveEGLContextOnPause(true);
		setRenderer(theRenderer);
		// Frames are produced only through requestRender, so every change to the buffer must be
		// followed by a redraw call.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		/* Register us as the receiver of certain bus events */
		RubatoEventBus.getInstance().addListener(this);

		/* Make sure we can handle keyboard events */
		setFocusable(true);

		/* Register this view with the parent activity */
		theParent.setInSessionView(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing posts a keyboard reset on the bus and turns the clipboard off; onResume and
		// window focus changes turn it back on.
		RubatoEventBus.getInstance().post(RubatoBusEvent.Type.KEYBOARD_RESET);
		theClipboardUtility.setEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		theClipboardUtility.setEnabled(true);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    theClipboardUtility.setEnabled(hasFocus);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		RubatoLog.v(getClass().getSimpleName(), "View attached: " + this);
		
		// Detaching removes this listener from the bus, so attaching has to add it again before
		// bus events reach the view.
		RubatoEventBus.getInstance().addListener(this);
		redraw();
		theKeyboard.hideKeyboard();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		RubatoLog.v(getClass().getSimpleName(), "View detached: " + this);

		RubatoEventBus.getInstance().removeListener(this);
		theKeyboard.hideKeyboard();
	}

	public void redraw(boolean forceRedraw) {
		redraw(0, 0, theTopology.getPcoipWidth(), theTopology.getPcoipHeight(), forceRedraw);
	}

	@Override
	public void redraw() {
		redraw(false);
	}

	@Override
	public void redraw(int x, int y, int w, int h) {
		redraw(x, y, w, h, false);
	}

	/**
	 * The bounds are always handed to the renderer, but a frame is requested only while the view
	 * is shown, unless forced.
	 */
	private void redraw(int x, int y, int w, int h, boolean forceRedraw) {
		theRenderer.setRedrawBounds(x, y, w, h);

		if (isShown() || forceRedraw)
			requestRender();
	}

	public void clearBuffer() {
		RubatoLog.v(getClass().getSimpleName(), "Clearing buffer");
		
		// Sets every byte of the shared pixel buffer to zero, then redraws the full session area.
		Arrays.fill(getBuffer().array(), (byte) 0);
		redraw();
	}

	/*
	 * ==============================================================================================
	 * 
	 * Magnification
	 * 
	 * ==============================================================================================
	 */

	RubatoMagnifyingGlass getMagnifyingGlass() {
		return theMagnifyingGlass;
	}
	
	@Override
	public RubatoInSessionViewInterface.RubatoInSessionMagnifier getMagnifier() {
		return theMagnifyingGlass;
	}
	
	/*
	 * ==============================================================================================
	 * 
	 * Caret Methods
	 * 
	 * ==============================================================================================
	 */

	private void updateCaretPosition(float x, float y) {
		// mag combines screen density with camera zoom. With density 2, zoom 1.5 and a 1920-wide
		// session, maxWidth is 5760, so a caret at x 6000 is ignored.
		final float mag = RubatoUtility.getScreenDensity()
				* theRenderer.getCamera().getMagnification();
		final float maxWidth = (theTopology.getPcoipWidth() * mag);
		final float maxHeight = (theTopology.getPcoipHeight() * mag);

		if (x < 0 || x >= maxWidth || y < 0 || y >= maxHeight) {
			RubatoLog.v(RubatoGLES20SurfaceView.class.getSimpleName(), 
				"Skip updating caret position (" + x + "," + y + ") as it is outside of the "
					+ "session bounds (" + maxWidth + "," + maxHeight + ")");
		} else {
			if(theCaret.set(x, y)) {
				RubatoLog.v(RubatoGLES20SurfaceView.class.getSimpleName(), "Updated caret-position: " + theCaret.coord);
				ensureCaretVisible();
			}
		}
	}

	private RubatoCoordinate calculateXYOffsetForCaret() {
		final RubatoCoordinate coord = new RubatoCoordinate(0, 0);
		// Reading the caret through get clears its dirty flag.
		final MotionEvent.PointerCoords c = theCaret.get().toPointerCoords();
		
		theRenderer.getCamera().projectCoordinates(c);
		
		// The camera bounds are copied so that intersecting with the viewport, read as left, top,
		// right and bottom, leaves the topology's rectangle unchanged.
		final Rect r = new Rect(theTopology.getCameraBounds());
		final int[] area = theRenderer.getCamera().getViewport();
		r.intersect(area[0], area[1], area[2], area[3]);

		// The caret counts as visible only if a 128-pixel square centred on its projected point
		// lies inside the visible area.
		final boolean isVisible = r.contains((int) (c.x - 64.0F),
				(int) (c.y - 64.0F),
				(int) (c.x + 64.0F),
				(int) (c.y + 64.0F));
		
		RubatoLog.v(RubatoGLES20SurfaceView.class.getSimpleName(), 
				"Current caret-position: " + theCaret.coord + " => " 
					+ new RubatoCoordinate(c) + " [" 
					+ (isVisible ? "visible" : "not-visible") + "]");
		
		// The offset is computed when the caret is outside the margin or when viewportHeightDelta
		// is nonzero, and that field is reset to zero afterwards.
		if (viewportHeightDelta != 0 || !isVisible) {
			RubatoLog.v(RubatoGLES20SurfaceView.class.getSimpleName(), "Current view area: " + r);

			// With r.left 0, c.x 30 and density 2, coord.x is (0 - 30 + 64) / -2 = -17. The x
			// shift is divided by negative density, while the y shift is divided by positive
			// density.
			if (c.x < (r.left + 64.0F)) {
				coord.x = (r.left - c.x + 64.0F);
				coord.x = coord.x / -RubatoUtility.getScreenDensity();
			} else if (c.x >= (r.right - 64.0F)) {
				coord.x = (r.right - c.x - 64.0F);
				coord.x = coord.x / -RubatoUtility.getScreenDensity();
			}

			if (c.y < (r.top + 64.0F)) {
				coord.y = (r.top - c.y + 64.0F);
				coord.y = coord.y / RubatoUtility.getScreenDensity();
			} else if (c.y >= (r.bottom - 64.0F)) {
				// With r.bottom 800, c.y 780 and density 2, coord.y is (800 - 780 - 64) / 2 = -22.
				coord.y = (r.bottom - c.y - 64.0F);
				coord.y = coord.y / RubatoUtility.getScreenDensity();
			}

			viewportHeightDelta = 0;
		}

		
		return coord;
	}

	
	
	/**
	 * Acts only while the soft keyboard is showing, and skips shifts that areCloseEnough treats as
	 * zero on both axes.
	 */
	public void ensureCaretVisible() {
		if (theParent.isKeyboardShowing()) {
			final RubatoCoordinate coord = calculateXYOffsetForCaret();

			if (!RubatoUtility.areCloseEnough(coord.x, 0)
					|| !RubatoUtility.areCloseEnough(coord.y, 0)) {
				RubatoLog.v(RubatoGLES20SurfaceView.class.getSimpleName(), "Shifting display: " + coord);
				getWorld().adjustXYOffset(coord.x, coord.y);
			}
		}
	}

	@Override
	public ByteBuffer getBuffer() {
		// The buffer is held statically by the renderer class, not by this view.
		return RubatoGLES20SurfaceRenderer.getBuffer().get();
	}

	@Override
	public RubatoInSessionTopology getTopology() {
		return theTopology;
	}

	@Override
	public RubatoInSessionWorld getWorld() {
		return theRenderer.getCamera();
	}

	@Override
	protected void onSizeChanged(int neww, int newh, int oldw, int oldh) {
		// Swapped width and height, such as 1080x1920 becoming 1920x1080, is reported as an
		// orientation change. Other changes are reported only when the old size was nonzero, which
		// excludes the first layout.
		if (neww == oldh && newh == oldw) {
			RubatoEventBus.getInstance().post(RubatoBusEvent.Type.ORIENTATION_CHANGED);
		} else if (oldh != 0 && oldw != 0) {
			RubatoEventBus.getInstance().post(RubatoBusEvent.Type.SCREEN_SIZE_CHANGED);
		}
	}

	@Override
	public RubatoClipboardUtility getClipboardUtility() {
		return theClipboardUtility;
	}

	@Override
	public boolean onBusEvent(RubatoBusEvent e) {
		boolean hasConsumed = true;

		switch (e.getType()) {
		case KEYBOARD_HIDE:
			// Hiding the keyboard drops any shift made to keep the caret in view.
			getWorld().setXYOffset(0, 0);
			break;

		case KEYBOARD_BAR_SHOWN: {
			if (e instanceof RubatoKeyboardBarBusEvent) {
				final RubatoKeyboardBarBusEvent barEvent = (RubatoKeyboardBarBusEvent) e;
				// The topology is taken from the core utility's current view rather than from this
				// view's own field.
				final RubatoInSessionTopology topology = RubatoCoreUtility
						.getInstance().getView().getTopology();
				// The camera bounds lose the bar's height. KEYBOARD_BAR_HIDDEN adds it back and
				// also moves the world offset by the same amount.
				topology.setCameraBounds(topology.getCameraBoundsWidth(), topology
						.getCameraBoundsHeight() - barEvent.getKeyboardBarHeight());

			}

			break;
		}

		case KEYBOARD_BAR_HIDDEN: {
			if (e instanceof RubatoKeyboardBarBusEvent) {
				final RubatoKeyboardBarBusEvent barEvent = (RubatoKeyboardBarBusEvent) e;
				final RubatoInSessionTopology topology = RubatoCoreUtility
						.getInstance().getView().getTopology();
				topology.setCameraBounds(topology.getCameraBoundsWidth(), topology
						.getCameraBoundsHeight() + barEvent.getKeyboardBarHeight());
				getWorld().adjustXYOffset(0, barEvent.getKeyboardBarHeight());
			}

			break;
		}


		case VIEWPORT_CHANGED:
			if(isShown()) {
				ensureCaretVisible();
			}
			
			// Posts a full redraw event, which returns to this listener as REDRAW_DISPLAY.
			RubatoEventBus.getInstance().post(RubatoDisplayBusEvent.createRedrawEvent());
			break;

		case REDRAW_DISPLAY:
			if (e instanceof RubatoDisplayBusEvent) {
				final RubatoDisplayBusEvent redrawEvent = (RubatoDisplayBusEvent) e;

				if (redrawEvent.isRedrawAllEvent()) {
					// A full redraw is forced, so it requests a frame even when the view is not
					// shown.
					redraw(true);
				} else {
					redraw(redrawEvent.getX(), redrawEvent.getY(), redrawEvent
							.getWidth(), redrawEvent.getHeight());
				}
			}
			break;
			
		case SWITCH_TO_IN_SESSION_VIEW:
			RubatoEventBus.getInstance().post(RubatoDisplayBusEvent.createRedrawEvent());
			break;

		case UPDATE_CARET:
			if (isShown()) {
				// The cast is unchecked; an UPDATE_CARET event of another class throws
				// ClassCastException.
				RubatoKeyboardBusEvent cursorEvent = (RubatoKeyboardBusEvent) e;
				updateCaretPosition(cursorEvent.getX(), cursorEvent.getY());
			}
			break;

		case REQUEST_TOPOLOGY:
			RubatoDisplayBusEvent topologyEvent = (RubatoDisplayBusEvent) e;
			// The size is width times height times BYTES_PER_PIXEL. For 1920x1080 that is
			// 2,073,600 times BYTES_PER_PIXEL bytes.
			RubatoGLES20SurfaceRenderer.setBufferSize(
					topologyEvent.getWidth() * topologyEvent.getHeight() * RubatoConstants.BYTES_PER_PIXEL);
			break;

		case TOPOLOGY_CHANGED: {
			if (e instanceof RubatoTopologyChangedBusEvent) {
				final RubatoTopologyChangedBusEvent topologyChangedEvent = (RubatoTopologyChangedBusEvent) e;
				
				// Only the first topology is applied. An empty array leaves the size unchanged,
				// though the view still redraws if shown.
				if(topologyChangedEvent.getTopologies().length > 0) {
					final RubatoTopology t = topologyChangedEvent.getTopologies()[0];
					getTopology().setPcoipSize(t.getWidth(), t.getHeight(), t.getRotationInDegrees());
					
					RubatoEventBus.getInstance().post(RubatoCheckpointBusEvent.createGeneric(
							"Topology changed: " + getTopology()));
				}
				
				if (isShown()) {
					redraw();
				}
			}

			break;
		}

		default:
			// Unhandled event types return false so that the bus sees them as not consumed.
			hasConsumed = false;
		}

		return hasConsumed;
	}

	@Override
	public int[] getOrigin() {
		final int[] location = new int[2];
		// Fills location with the view's top-left corner in screen coordinates as x and then y.
		getLocationOnScreen(location);
		return location;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		/* Stub! */
		return true;
	}

}
