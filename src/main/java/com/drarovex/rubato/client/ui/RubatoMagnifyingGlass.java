package com.drarovex.rubato.client.ui;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.drarovex.rubato.client.insession.RubatoInSessionViewInterface;
import com.drarovex.rubato.client.ui.opengl.RubatoGLES20SurfaceView;
import com.drarovex.rubato.client.util.RubatoConstants;

/**
 * The loupe: a square of {@link RubatoConstants#MAG_GLASS_SIZE_PX} around its centre, in view
 * coordinates, in which the session shows twice as large around that centre. The renderer draws
 * it; showing, moving and hiding only request a new frame.
 */
public final class RubatoMagnifyingGlass implements RubatoInSessionViewInterface.RubatoInSessionMagnifier {
	private final RubatoGLES20SurfaceView theView;
	/**
	 * Written by show and hide, read by the renderer on the GL thread.
	 */
	private volatile boolean showing;
	private volatile float centreX, centreY;
	/**
	 * Not volatile: a new offset takes effect at the next show, which copies it into the volatile
	 * centre.
	 */
	private float offsetX, offsetY;
	
	public RubatoMagnifyingGlass(final RubatoGLES20SurfaceView view) {
		theView = view;
	}
	
	@Override
	public Rect getBounds() {
		// Casts truncate, and the rect may reach past the view. With a size of 200 and centre
		// (150.7, 80), the rect is (50, -20, 250, 180).
		final int half = RubatoConstants.MAG_GLASS_SIZE_PX / 2;
		final int x = (int) centreX;
		final int y = (int) centreY;
		return new Rect(x - half, y - half, x + half, y + half);
	}
	
	@Override
	public MotionEvent.PointerCoords getCentre(final MotionEvent.PointerCoords coords) {
		coords.x = centreX;
		coords.y = centreY;
		return coords;
	}
	
	/**
	 * Shows the loupe, or moves it, with its centre at the given point plus the offset.
	 */
	@Override
	public void show(final float x, final float y) {
		centreX = x + offsetX;
		centreY = y + offsetY;
		showing = true;
		theView.requestRender();
	}
	
	@Override
	public void hide() {
		showing = false;
		theView.requestRender();
	}
	
	@Override
	public boolean isShowing() {
		return showing;
	}
	
	/**
	 * Sets the centre's offset from the points later given to {@link #show(float, float)}.
	 */
	@Override
	public void setOffset(final float x, final float y) {
		offsetX = x;
		offsetY = y;
	}
}
