// Stand-in for the renderer's host (a device's GL thread and GPU): a Robolectric shadow of GLSurfaceView.
package stubs;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calls the renderer given to setRenderer as a device's GL thread does, on one thread of its own
 * and in order: once the view has a size, onSurfaceCreated, then onSurfaceChanged with that size
 * (again on each size change) and a frame; a frame on each requestRender (the view renders when
 * dirty); the runnables of queueEvent. Robolectric's GLES20 shadow and its no-op native calls stand
 * in for the GPU: nothing is drawn. Pause and resume are Robolectric's own (nothing happens).
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThreadSurfaceView extends ShadowGLSurfaceView {

    private static ShadowGLThreadSurfaceView latest;

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private ExecutorService glThread;
    private final AtomicBoolean dirty = new AtomicBoolean();
    private boolean surfaceCreated;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        latest = this;
        glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GLThread stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                surfaceChanged(v.getWidth(), v.getHeight());
            }
        });
    }

    /** Frames are drawn on request only, as the app's RENDERMODE_WHEN_DIRTY asks. */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (!dirty.getAndSet(true)) {
            glThread.execute(new Runnable() {
                @Override
                public void run() {
                    if (surfaceCreated && dirty.getAndSet(false)) {
                        renderer.onDrawFrame(null);
                    }
                }
            });
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        glThread.execute(r);
    }

    private void surfaceChanged(final int newWidth, final int newHeight) {
        if (newWidth == 0 || newHeight == 0 || (newWidth == width && newHeight == height)) {
            return;
        }
        width = newWidth;
        height = newHeight;
        glThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!surfaceCreated) {
                    // Android's GL thread hands the renderer a GL10 and an EGLConfig; this stub
                    // passes null for both, and also null for the GL10 of every onSurfaceChanged
                    // and onDrawFrame.
                    renderer.onSurfaceCreated(null, null);
                    surfaceCreated = true;
                }
                renderer.onSurfaceChanged(null, newWidth, newHeight);
                dirty.set(false);
                renderer.onDrawFrame(null);
            }
        });
    }

    /**
     * Waits until the latest view's GL thread has done all it was given (at most the given time).
     */
    public static void awaitRendered(long timeoutMs) throws Exception {
        final Future<?> done = latest.glThread.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        done.get(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
