/*
 * Keyboard command from native code, decoded by ordinal: 0 HIDE, 1 SHOW, 2 NO_CHANGE.
 */
package com.drarovex.pcoip.vchan.plugins;

public enum KeyboardStatus {
    HIDE,
    SHOW,
    NO_CHANGE;

    public static KeyboardStatus fromInteger(int value) {
        // Anything outside 0..2, such as -1 or 3, throws IllegalArgumentException.
        if (value < 0 || value >= values().length) {
            throw new IllegalArgumentException("Invalid status: " + value);
        }
        return values()[value];
    }
}
