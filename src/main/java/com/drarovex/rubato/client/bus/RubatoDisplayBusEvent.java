/*
 * Describes either a redraw of a rectangle on one display or a request for a new topology, with a
 * size and a rotation in quarter turns. The fields a type does not use are set to -1. Both
 * constructors are private, so the static factories are the only way to create one.
 */
package com.drarovex.rubato.client.bus;

/**
 * Event signaling that an area of the on-screen display should be redrawn, or
 * that a topology is requested.
 * 
 */
public final class RubatoDisplayBusEvent extends RubatoBusEvent {
	private final int displayId;
	private final int x;
	private final int y;
	private final int w;
	private final int h;
	private final int r;

	private RubatoDisplayBusEvent(int displayId, int x, int y, int w, int h) {
		super(Type.REDRAW_DISPLAY);
		this.displayId = displayId;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.r = -1;
	}

	private RubatoDisplayBusEvent(int w, int h, int r) {
		super(Type.REQUEST_TOPOLOGY);
		// Rotation is stored as quarter turns from 0 to 3; getRotationInDegrees multiplies by 90,
		// so r=3 reports 270.
		if (r != 0 && r != 1 && r != 2 && r != 3) {
			throw new IllegalArgumentException("Invalid r: " + r);
		}
		this.w = w;
		this.h = h;
		this.r = r;
		this.x = -1;
		this.y = -1;
		this.displayId = -1;
	}

	public int getDisplayId() {
		return displayId;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	public int getRotationInDegrees() {
		return r * 90;
	}

	/**
	 * Also true for topology requests, whose displayId is -1.
	 */
	public boolean isRedrawAllEvent() {
		return displayId == -1;
	}

	public static RubatoDisplayBusEvent createRedrawEvent() {
		return new RubatoDisplayBusEvent(-1, -1, -1, -1, -1);
	}

	public static RubatoDisplayBusEvent createRedrawEvent(int displayId, int x,
			int y, int w, int h) {
		return new RubatoDisplayBusEvent(displayId, x, y, w, h);
	}

	public static RubatoBusEvent createRequestTopologyEvent(int w, int h, int r) {
		return new RubatoDisplayBusEvent(w, h, r);
	}

}
