/*
 * A popup drawer on the GL surface that slides horizontally. open() puts it at x = 0, close()
 * shifts it left by the width of the items layout, and hide() moves it to the anchor's width and
 * height offsets instead of dismissing it. The inner handle listener turns a tap into a toggle and
 * a horizontal drag into live position updates, then settles on open or close when the finger
 * lifts. The position kept in x and y is reapplied through update(), and open or close is reported
 * to an optional listener. On Chromebooks the positioning methods do nothing and isOpened() is
 * always false.
 */
package com.drarovex.rubato.client.ui.insession;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.bus.RubatoUiRunnableBusEvent;
import com.drarovex.rubato.client.ui.R;
import com.drarovex.rubato.client.ui.opengl.RubatoGLES20SurfaceView;
import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoUtility;

public class RubatoCompassNavigator extends PopupWindow {

    public interface RubatoCompassNavigatorListener {
        void onNavigatorOpened();

        void onNavigatorClosed();
    }

    /**
     * Its constructor installs the instance as both click and touch listener of the handle, so
     * creating it is enough.
     */
    private class RubatoCompassNavigatorHandleListener implements View.OnClickListener, View.OnTouchListener {
        /**
         * Converted to pixels with RubatoUtility.toPixels before it is compared with horizontal
         * finger movement.
         */
        private static final int DRAG_TOLERANCE = 8; // in dp; used to distinguish a "tap" from a "drag"

        /**
         * These are fractions of the popup width, compared with the finger's raw x on release.
         * Example: at width 400 px, a closed drawer opens when released beyond 50 px, and an open
         * drawer closes when released below 300 px.
         */
        private static final float OPEN_TOLERANCE = 0.125f;
        private static final float CLOSE_TOLERANCE = 0.75f;

        private boolean dragging;
        private int dragOffset;

        private int startX;
        private boolean wasOpen;

        public RubatoCompassNavigatorHandleListener(View handle) {
            handle.setOnClickListener(this);
            handle.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                wasOpen = isOpened();
                startX = (int) event.getRawX();
                // The offset keeps the popup's left edge at a fixed distance from the finger for
                // the whole drag.
                dragOffset = x - startX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Clamped at 0 so the drawer is never dragged right of its fully open
                    // position.
                    int newX = Math.min((int) event.getRawX() + dragOffset, 0);
                    update(newX, y, -1, -1);
                    startX = (int) event.getRawX();
                } else {
                    // Until movement passes the tolerance, the drawer does not move and the
                    // gesture can still count as a tap.
                    if (Math.abs(event.getRawX() - startX) > RubatoUtility.toPixels(DRAG_TOLERANCE)) {
                        dragging = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The outcome depends on whether the drawer was open at touch-down, not on
                    // where the drag left it.
                    if (wasOpen) {
                        if (event.getRawX() < getWidth() * CLOSE_TOLERANCE) {
                            close();
                        } else {
                            open();
                        }
                    } else {
                        if (event.getRawX() > getWidth() * OPEN_TOLERANCE) {
                            open();
                        } else {
                            close();
                        }
                    }
                }
                break;
            default:
                break;
            }

            // Once a drag has begun, returning true consumes the rest of the gesture, so the
            // release is not also handled as a tap by the view.
            return dragging;
        }

        @Override
        public void onClick(View v) {
            if (!dragging) {
                animateToggle();
            }
            // Cleared so the next tap is not taken for the end of a drag.
            dragging = false;
        }
    }

    /** Define if the compass navigator should be disabled */
    private final boolean disabled;
    private boolean opened;
    /**
     * Ensures showAtLocation runs only for the first show(); later calls only reset.
     */
    private boolean shown;
    private final RubatoGLES20SurfaceView anchor;
    private final View theContentView;
    private final ImageButton handle;
    /**
     * Current popup position, reapplied on every update() call.
     */
    private int x;
    private int y;

    private RubatoCompassNavigatorListener listener;

    public RubatoCompassNavigator(Context context, RubatoGLES20SurfaceView anchor) {
        super(context);
        disabled = RubatoUtility.isChromebook();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        theContentView = inflater.inflate(R.layout.rubato_layout_compass_navigator, null);
        setContentView(theContentView);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.anchor = anchor;
        handle = (ImageButton) theContentView.findViewById(R.id.compassNavHandle);
        new RubatoCompassNavigatorHandleListener(handle);

        // Clipping is off so the popup can sit at a negative x, partly off screen.
        setClippingEnabled(false);
        setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int getHeight() {
        // Width and height come from the inflated content and are 0 until it has been laid out,
        // which is why reset() waits.
        return theContentView.getHeight();
    }

    @Override
    public int getWidth() {
        return theContentView.getWidth();
    }

    public void show() {
        try {
            if (!disabled) {
                if (!shown) {
                    // The first placement is left of the screen by the navigator-width dimension
                    // and above the bottom edge by the navigator-height dimension.
                    x = -anchor.getResources().getDimensionPixelSize(R.dimen.rubato_compass_navigator_width);
                    y = anchor.getTopology().getScreenHeight() - anchor.getResources().getDimensionPixelSize(R.dimen.rubato_compass_navigator_height);
                    showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
                    opened = false;
                    shown = true;
                }
                // Runs on every show, even when already shown, which returns the drawer to the
                // closed position.
                reset();
            }
        } catch (Exception ex) {
            // Any exception from showing is logged as a warning, not propagated.
            RubatoLog.w(getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }

    public void hide() {
        if (!disabled) {
            // The popup stays showing and is only moved to the anchor's width and height offsets.
            // Because shown remains true, a later show() repositions it through reset() and
            // close().
            x = anchor.getWidth();
            y = anchor.getHeight();
            update(x, y, -1, -1);
        }
    }

    /** Animate the opening or closing of the drawer, depending on whether it's currently opened */
    private void animateToggle() {
        if (isOpened()) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    /** Align the navigator with the bottom of the screen */
    public void adjustYOffset() {
        if (!disabled) {
            // Keeps the popup's bottom edge on the screen's bottom using the measured content
            // height.
            y = anchor.getTopology().getScreenHeight() - getHeight();
            update(x, y, -1, -1);
        }
    }

    public void open() {
        if (!disabled) {
            if (isShowing()) {
                x = 0;
                adjustYOffset();
                opened = true;

                if (listener != null) {
                    listener.onNavigatorOpened();
                }
            }
        }
    }

    public void reset() {
        // A height of 0 means the content is not laid out yet, so close() would use zero sizes.
        // The background runnable polls every 10 ms and then posts close() back as a UI runnable
        // through the bus.
        if (getHeight() > 0) {
            close();
        } else {
            RubatoUtility.execute(new Runnable() {
                @Override
                public void run() {
                    while (getHeight() == 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    }

                    RubatoEventBus.getInstance().post(new RubatoUiRunnableBusEvent(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    }));
                }
            });
        }
    }

    public void close() {
        if (!disabled) {
            if (isShowing()) {
                // The negative items width leaves only the rest of the content on screen at the
                // left edge.
                x = -theContentView.findViewById(R.id.compassItemsLayout).getWidth();
                adjustYOffset();
                opened = false;

                if (listener != null) {
                    listener.onNavigatorClosed();
                }
            }
        }
    }

    public boolean isOpened() {
        // Also false whenever the navigator is disabled, so callers treat a Chromebook drawer as
        // closed.
        return !disabled && opened;
    }

    public void setListener(RubatoCompassNavigatorListener listener) {
        this.listener = listener;
    }

    /**
     * Both animate methods delegate straight to open() and close(), with no animation.
     */
    public void animateOpen() {
        open();
    }

    public void animateClose() {
        close();
    }
}
