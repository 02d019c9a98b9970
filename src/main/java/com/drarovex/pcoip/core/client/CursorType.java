/*
 * Translates the native cursor bitmap format code into a constant.
 */
package com.drarovex.pcoip.core.client;

/**
 * Remote client cursor bitmapdata format
 */
public enum CursorType {
    BMP_ALPHA(0),
    BMP_COLOR(1);

    private final int type;

    private CursorType(int type) {
        this.type = type;
    }

    /**
     * Only 0 and 1 are accepted, and any other code throws IllegalArgumentException.
     */
    public static CursorType getValue(int value) {
        switch (value) {
            case 0:
                return BMP_ALPHA;
            case 1:
                return BMP_COLOR;
            default:
                throw new IllegalArgumentException("Unsupported cursor type: " + value);
        }
    }

    @Override
    public String toString() {
        // Prints, for example, BMP_COLOR(1).
        return super.toString() + "(" + type + ")";
    }
}
