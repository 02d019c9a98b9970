/*
 * Defines what in-session code needs from the session view. This covers the context, the pixel
 * buffer, the magnifier, the clipboard utility, the topology and the world. The world maps between
 * screen and session coordinates and holds the pan offset and zoom. The view also exposes its
 * origin and whole-view or rectangular redraws.
 */
package com.drarovex.rubato.client.insession;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.drarovex.rubato.client.util.RubatoInSessionTopology;

import java.nio.ByteBuffer;

public interface RubatoInSessionViewInterface {

	Context getContext();
	ByteBuffer getBuffer();
	RubatoInSessionMagnifier getMagnifier();
	RubatoClipboardUtility getClipboardUtility();
	RubatoInSessionTopology getTopology();
	
	public interface RubatoInSessionMagnifier {
		Rect getBounds();
		MotionEvent.PointerCoords getCentre(MotionEvent.PointerCoords coords);
		void show(float x, float y);
		void hide();
		boolean isShowing();
		void setOffset(float x, float y);
	}
	
	public interface RubatoInSessionWorld {
		
		/**
		 * Both conversions return nothing, so the converted values can only come back through the
		 * passed coords object.
		 */
		void toSessionFromScreen(MotionEvent.PointerCoords coords);
		void toScreenFromSession(MotionEvent.PointerCoords coords);
		
		void adjustXYOffset(float x, float y);
		void setXYOffset(float x, float y);
		
		/**
		 * Takes the two pointers' start and current positions, so a zoom needs exactly two
		 * pointers.
		 */
		void adjustZoom(MotionEvent.PointerCoords start0, MotionEvent.PointerCoords start1,
				MotionEvent.PointerCoords current0, MotionEvent.PointerCoords current1);
		
		float getWorldWidth();
		float getWorldHeight();
	}
	
	RubatoInSessionWorld getWorld();
	
	int[] getOrigin();
	
	void redraw();
	/**
	 * Redraws only the rectangle given by left, top, right and bottom, instead of the whole view
	 * as the no-argument overload does.
	 */
	void redraw(int left, int top, int right, int bottom);
	
}
