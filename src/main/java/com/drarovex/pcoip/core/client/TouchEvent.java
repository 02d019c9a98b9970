package com.drarovex.pcoip.core.client;

import android.view.MotionEvent;

import com.drarovex.pcoip.common.jni.JNICallback;

/**
 * Immutable snapshot of one pointer, read by native code through the private getters below.
 */
public class TouchEvent {
    private final int id;
    private final int x;
    private final int y;
    private final Action action;

    public TouchEvent(int id, int x, int y, Action action) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.action = action;
    }

    @JNICallback
    private int getId() {
        return id;
    }

    @JNICallback
    private int getX() {
        return x;
    }

    @JNICallback
    private int getY() {
        return y;
    }

    @JNICallback
    private int getAction() {
        // Native side receives the numeric code, not the ordinal; the codes happen to match
        // declaration order, so reordering constants needs care.
        return action.value;
    }

    @Override
    public String toString() {
        return "TouchEvent [id=" + id + ", x=" + x + ", y=" + y
                + ", action=" + action + "]";
    }

    public enum Action {
        CANCEL(0),
        MOVE(1),
        DOWN(2),
        UP(3);

        private final int value;

        Action(int value) {
            this.value = value;
        }

        /**
         * Maps one pointer of a multi-touch event: only the pointer at the action index gets DOWN
         * or UP, every other pointer is reported as MOVE. Example: second finger down, pointer 0
         * gives MOVE, pointer 1 gives DOWN. ACTION_CANCEL gives CANCEL; any other masked action
         * throws.
         */
        public static Action from(int pointerIndex, MotionEvent event) {
            int actionIndex = event.getActionIndex();

            Action result;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    result = DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                    result = UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    result = MOVE;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    result = CANCEL;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (pointerIndex == actionIndex) {
                        result = DOWN;
                    } else {
                        // Use MOVE for all pointer actions except for the newly added one(DOWN)
                        result = MOVE;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (pointerIndex == actionIndex) {
                        result = UP;
                    } else {
                        // Use MOVE for all pointer actions except for the removed one(UP)
                        result = MOVE;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported event: " + event);
            }
            return result;
        }
    }
}
