package com.drarovex.pcoip.core.client;

/**
 * Remote client display rotation
 */
public enum DisplayRotation {
    /**
     * Display set to rotate 0 degree.
     */
    DISPLAY_ROT_0(0),
    /**
     * Display set to rotate 90 degree.
     */
    DISPLAY_ROT_90(90),
    /**
     * Display set to rotate 180 degree.
     */
    DISPLAY_ROT_180(180),
    /**
     * Display set to rotate 270 degree.
     */
    DISPLAY_ROT_270(270);

    private final int degrees;

    private DisplayRotation(int degrees) {
        this.degrees = degrees;
    }

    /**
     * Only the exact values 0, 90, 180 and 270 are accepted. Other angles, such as 360 or -90,
     * throw instead of being normalised.
     */
    public static DisplayRotation getValue(int degrees) {
        switch (degrees) {
            case 0:
                return DISPLAY_ROT_0;
            case 90:
                return DISPLAY_ROT_90;
            case 180:
                return DISPLAY_ROT_180;
            case 270:
                return DISPLAY_ROT_270;
            default:
                throw new IllegalArgumentException("Unsupported rotation degree: " + degrees);
        }
    }

    /**
     * Get the rotation in degrees
     *
     * @return Rotation degrees
     */
    public int toDegrees() {
        return degrees;
    }

    @Override
    public String toString() {
        // Prints the degrees followed by a degree sign, for example "DISPLAY_ROT_90 (90°)".
        return super.toString() + " (" + toDegrees() + "\u00b0)";
    }
}
