package com.drarovex.rubato.client.util;

import android.app.Activity;
import android.graphics.Rect;

import com.drarovex.rubato.client.bus.RubatoBusEvent;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.db.RubatoDBHelper;
import com.drarovex.rubato.client.db.RubatoPreferencesDBO;

/**
 * Encapsulates information about the topology of how we display the PCoIP session;
 * Currently tracks the screen-size vs the PCoIP-size as well as the camera-bounds.
 */
public final class RubatoInSessionTopology {
	private Activity theActivity;
	private int cameraBoundsWidth, cameraBoundsHeight, screenWidth, screenHeight;
	private RubatoTopology pcoipTopology;
	
	public RubatoInSessionTopology(final Activity aActivity) {
		theActivity = aActivity;
		
		// Every size starts at 0 and pcoipTopology is never null, so the getters work before
		// initialize() runs.
		setScreenSize(0, 0);
		setCameraBounds(0, 0);
		setPcoipSize(0, 0, 0);
		
		RubatoLog.v(getClass().getSimpleName(), "Created topology object: " + toString());
	}
	
	public int getCameraBoundsWidth() {
		return cameraBoundsWidth;
	}
	
	public int getCameraBoundsHeight() {
		return cameraBoundsHeight;
	}
	
	public void setCameraBounds(final int w, final int h) {
		RubatoLog.v(getClass().getSimpleName(), "Adjusting camera-bounds (w=" + w + ",h=" + h + ")");
		
		cameraBoundsWidth = w;
		cameraBoundsHeight = h;
	}
	
	public Rect getCameraBounds() {
		return new Rect(0, 0, cameraBoundsWidth, cameraBoundsHeight);
	}
	
	public void setScreenSize(final int w, final int h) {
		RubatoLog.v(getClass().getSimpleName(), "Adjusting screen-size (w=" + w + ",h=" + h + ")");
		
		screenWidth = w;
		screenHeight = h;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public int getPcoipWidth() {
		return pcoipTopology.getWidth();
	}
	
	public int getPcoipHeight() {
		return pcoipTopology.getHeight();
	}
	
	/**
	 * Updates the PCoIP-topology state with the given info.
	 *
	 * @param w - PCoIP width
	 * @param h - PCoIP height
	 * @param degrees - PCoIP rotation in whole degrees
	 */
	public void setPcoipSize(final int w, final int h, final int degrees) {
		RubatoLog.v(getClass().getSimpleName(), "Setting PCoIP size (w=" + w + ",h=" + h + ",r=" + degrees + ")");
		pcoipTopology = new RubatoTopology(0, 0, w, h, degrees);
	}
	
	public int getPcoipRotationDegrees() {
		return pcoipTopology.getRotationInDegrees();
	}
	
	/**
	 * Initializes the state from the window size and the preferred size.
	 */
	public void initialize() {
		// The decor view reports 0x0 until it has been laid out, so this must run after layout.
		final int screenWidth = theActivity.getWindow().getDecorView().getWidth();
		final int screenHeight = theActivity.getWindow().getDecorView().getHeight();
		
		final RubatoPreferencesDBO prefs = RubatoDBHelper.getInstance().getManager().getPreferences();
		
		int prefWidth = prefs.getPreferredWidth();
		int prefHeight = prefs.getPreferredHeight();
		
		/// @NOTE if uninitialized, width and height need to be manually set
		if (prefWidth == RubatoPreferencesDBO.DEFAULT_WIDTH || prefHeight == RubatoPreferencesDBO.DEFAULT_HEIGHT) {
			prefWidth = RubatoUtility.toTopologySize(screenWidth);
			prefHeight = RubatoUtility.toTopologySize(screenHeight);
			
		/// @NOTE -2 is interpreted as screen-size
		} else if (prefWidth == RubatoPreferencesDBO.NATIVE_WIDTH || prefHeight == RubatoPreferencesDBO.NATIVE_HEIGHT) {
			prefWidth = screenWidth;
			prefHeight = screenHeight;
		}
		
		// Multiplying by 90 gives whole degrees, for example 3 gives 270.
		setPcoipSize(prefWidth, prefHeight, 90 * RubatoUtility.getEffectiveRotation(theActivity));
		setScreenSize(screenWidth, screenHeight);
		// Camera bounds start out equal to the full screen.
		setCameraBounds(screenWidth, screenHeight);
		
		RubatoLog.v(getClass().getSimpleName(), "Initialized topology object: " + toString());
		// The event is posted only after all three values are set, so listeners see a complete
		// state.
		RubatoEventBus.getInstance().post(RubatoBusEvent.Type.TOPOLOGY_INITIALIZED);
	}
	
	@Override
	public String toString() {
		return "Screen size: " + screenWidth + "x" + screenHeight + " - " + "Camera bounds: " + cameraBoundsWidth + "x" + cameraBoundsHeight + " - Topology: " + pcoipTopology;
	}
}
