/*
 * Holds a display's position, size and rotation as given.
 */
package com.drarovex.rubato.client.util;

/**
 * Immutable topology of one session display: its bounding box and rotation in whole degrees.
 */
public final class RubatoTopology {
	private final int x, y, width, height, rotationInDegrees;
	
	public RubatoTopology(final int x, final int y, final int width, final int height, final int rotationInDegrees) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.rotationInDegrees = rotationInDegrees;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getRotationInDegrees() {
		return rotationInDegrees;
	}
	
	@Override
	public String toString() {
		// For (0, 0, 1920, 1080, 90) this yields "(0,0) - 1920x1080 - 90°".
		return "(" + x + "," + y + ") - " + width + "x" + height + " - " + rotationInDegrees + "\u00B0";
	}
}
