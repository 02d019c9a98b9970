/*
 * Collects left, middle and right button flags through chainable setters that each return this,
 * and packs them into the bitmask that PCoIPCoreClient.mouseSendAbsolute sends to the native
 * layer.
 */
package com.drarovex.pcoip.core.client;

/**
 * Class that stores the bitmask state of the mouse buttons
 */
public class MouseButtons {
    /**
     * Bits 0, 1 and 2, matching the button-state layout documented on mouseSendAbsolute.
     */
    public final static int LEFT_BUTTON_MASK = 0x01;
    public final static int MIDDLE_BUTTON_MASK = 0x02;
    public final static int RIGHT_BUTTON_MASK = 0x04;

    private boolean leftPressed;
    private boolean rightPressed;
    private boolean middlePressed;

    public MouseButtons setLeftButtonPressed(boolean pressed) {
        leftPressed = pressed;
        return this;
    }

    public MouseButtons setRightButtonPressed(boolean pressed) {
        rightPressed = pressed;
        return this;
    }

    public MouseButtons setMiddleButtonPressed(boolean pressed) {
        middlePressed = pressed;
        return this;
    }

    public boolean isLeftButtonPressed() {
        return leftPressed;
    }

    public boolean isRightButtonPressed() {
        return rightPressed;
    }

    public boolean isMiddleButtonPressed() {
        return middlePressed;
    }

    public int getValue() {
        return getValue(leftPressed, middlePressed, rightPressed);
    }

    /**
     * The parameter order is left, middle, right, unlike the field order. For example, left and
     * right pressed gives 0x01 | 0x04 = 5, and no buttons pressed gives 0.
     */
    public static int getValue(boolean leftPressed, boolean middlePressed, boolean rightPressed) {
        return (leftPressed ? LEFT_BUTTON_MASK : 0)
                | (middlePressed ? MIDDLE_BUTTON_MASK : 0)
                | (rightPressed ? RIGHT_BUTTON_MASK : 0);
    }
}
