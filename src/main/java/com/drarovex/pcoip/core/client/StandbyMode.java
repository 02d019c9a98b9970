package com.drarovex.pcoip.core.client;

/**
 * Represents the standby mode received from the server.
 */
public class StandbyMode {
    /**
     * These are single-bit flags that are tested independently within modeValue.
     */
    private static final int STANDBY_IMAGE_MODULE = 1;
    private static final int STANDBY_HD_AUDIO = 2;

    private final int modeValue;

    /**
     * Create a new StandbyMode instances with the specified standby mode.
     *
     * @param value The bit mask for the standby mode.
     */
    public StandbyMode(int value) {
        this.modeValue = value;
    }

    /**
     * Is the imaging paused?
     *
     * @return <code>true</code> we should not be rendering the video stream. <code>false</code> otherwise.
     */
    public boolean isImagingPaused() {
        // The "> 0" test is correct for these low bits even when modeValue is negative, because
        // the AND result is only 0 or the flag value.
        return (modeValue & STANDBY_IMAGE_MODULE) > 0;
    }

    /**
     * Is the audio paused?
     *
     * @return <code>true</code> we should not be playing the audio stream. <code>false</code> otherwise.
     */
    public boolean isAudioPaused() {
        return (modeValue & STANDBY_HD_AUDIO) > 0;
    }

    /**
     * Is everything paused?
     *
     * @return <code>true</code> everything should be paused. <code>false</code> otherwise.
     */
    public boolean areAllModulesPaused() {
        // This requires both known bits to be set. Other bits are ignored, so a value such as 7
        // also returns true.
        return isImagingPaused() && isAudioPaused();
    }

    public boolean areAllModulesResumed() {
        // This requires every bit to be clear, unknown bits included. For example, 4 is neither
        // paused nor resumed by these checks.
        return modeValue == 0;
    }

    /**
     * Return a new StandbyMode object with the particular standby mode.
     *
     * @param value The bit mask of the state.
     * @return A new StandbyMode object.
     */
    public static StandbyMode getValue(int value) {
        // Always allocates a new instance; values are not cached.
        return new StandbyMode(value);
    }

    @Override
    public String toString() {
        return "StandbyMode [modeValue=" + modeValue + "]";
    }
}
