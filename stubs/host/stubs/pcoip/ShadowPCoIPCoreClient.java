// Stand-in for the native session core library (the remote host): a Robolectric shadow of PCoIPCoreClient's native methods.
package stubs.pcoip;

import android.util.Log;

import com.drarovex.pcoip.common.AltTarget;
import com.drarovex.pcoip.core.client.ConnectionState;
import com.drarovex.pcoip.core.client.DisconnectCause;
import com.drarovex.pcoip.core.client.DisplayRotation;
import com.drarovex.pcoip.core.client.PCoIPClientApiDisplayTopology;
import com.drarovex.pcoip.core.client.PCoIPConnectionListener;
import com.drarovex.pcoip.core.client.PCoIPCoreClient;
import com.drarovex.pcoip.core.client.PCoIPDisplayRefreshListener;
import com.drarovex.pcoip.core.client.PCoIPKeyboardStateListener;
import com.drarovex.pcoip.core.client.PCoIPStandbyListener;
import com.drarovex.pcoip.core.client.PCoIPTopologyChangeListener;
import com.drarovex.pcoip.core.client.SessionStatDataType;
import com.drarovex.pcoip.core.client.StandbyMode;
import com.drarovex.pcoip.core.client.TouchEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host answers on its own thread after rubato.core.latencyMs (system property, default 100;
 * 0 answers at once on the calling thread). Input that reaches it is kept in {@link #events} and
 * logged. rubato.core.touchInput=true turns touch input on (default off).
 */
@Implements(value = PCoIPCoreClient.class, isInAndroidSdk = false)
public class ShadowPCoIPCoreClient {
    private static final String TAG = "CoreStandIn";

    /**
     * Input in arrival order: "key 30 down", "unicode 'a' up", "mouse 32767 16383 scroll 0 buttons 1",
     * "touch 0 120 340 DOWN, 1 400 300 MOVE".
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static final String[] TOUCH_ACTIONS = {"CANCEL", "MOVE", "DOWN", "UP"};
    private static final AtomicInteger unanswered = new AtomicInteger();
    private static ScheduledExecutorService host;
    private static ShadowPCoIPCoreClient latest;

    private PCoIPConnectionListener connectionListener;
    private Object connectionContext;
    private PCoIPTopologyChangeListener topologyListener;
    private Object topologyContext;
    private PCoIPStandbyListener standbyListener;
    private Object standbyContext;
    private PCoIPKeyboardStateListener keyboardListener;
    private Object keyboardContext;

    private long connectTime;
    private int establishmentMs = -1;
    private int firstImageMs = -1;
    private int packetsReceived;
    private int resumes;
    private int width;
    private int height;

    @Implementation
    protected int initialize() {
        latest = this;
        return 0;
    }

    @Implementation
    protected void connectNative(String ipAddress, String hostname, String sni, String port, String sessionId,
                                 String connectTag, boolean reconnect, boolean ticketValid, String ticketData,
                                 String ticketCreationTime, String ticketExpiryTime, AltTarget[] altTargets) {
        latest = this;
        Log.i(TAG, "Connecting to " + ipAddress + ":" + port + " (" + hostname + "), reconnect=" + reconnect);
        connectTime = System.currentTimeMillis();
        answer(new Runnable() {
            @Override
            public void run() {
                establishmentMs = (int) (System.currentTimeMillis() - connectTime);
                reportConnection(ConnectionState.CONNECTED, DisconnectCause.NONE);
            }
        });
    }

    @Implementation
    protected void disconnect() {
        answer(new Runnable() {
            @Override
            public void run() {
                reportConnection(ConnectionState.UNCONNECTED, DisconnectCause.DEVICE_OSD_MANUAL_USER_DISCONNECT);
            }
        });
    }

    @Implementation
    protected void setConnectionListener(PCoIPConnectionListener listener, Object context) {
        connectionListener = listener;
        connectionContext = context;
    }

    @Implementation
    protected void setTopologyChangeListener(PCoIPTopologyChangeListener listener, Object context) {
        topologyListener = listener;
        topologyContext = context;
    }

    @Implementation
    protected void setStandbyListener(PCoIPStandbyListener listener, Object context) {
        standbyListener = listener;
        standbyContext = context;
    }

    @Implementation
    protected void setKeyboardStateListener(PCoIPKeyboardStateListener listener, Object context) {
        keyboardListener = listener;
        keyboardContext = context;
    }

    /**
     * The requested displays come back as the host's new topology.
     */
    @Implementation
    protected void setTopology(PCoIPClientApiDisplayTopology[] topology, int numDisplays) {
        final PCoIPClientApiDisplayTopology[] changed = new PCoIPClientApiDisplayTopology[numDisplays];
        for (int i = 0; i < numDisplays; i++) {
            PCoIPClientApiDisplayTopology t = topology[i];
            width = t.getWidth();
            height = t.getHeight();
            changed[i] = new PCoIPClientApiDisplayTopology(t.getX(), t.getY(), t.getWidth(), t.getHeight(), t.getRotation());
            Log.i(TAG, "Topology request: " + t.getWidth() + "x" + t.getHeight() + " " + t.getRotation());
        }
        answer(new Runnable() {
            @Override
            public void run() {
                if (topologyListener != null) {
                    packetsReceived++;
                    topologyListener.onTopologyChanged(changed, topologyContext);
                }
            }
        });
    }

    @Implementation
    protected void clearDisplayBuffer(int displayId) {
        Log.v(TAG, "Display buffer " + displayId + " cleared");
    }

    /**
     * The host draws a desktop of its topology's size (4 bytes a pixel, RGBA) into the buffer and
     * reports the refresh.
     */
    @Implementation
    protected void setDisplayBuffer(final int displayId, final ByteBuffer buffer, int bpp, int bufferLength,
                                    DisplayRotation rot, final PCoIPDisplayRefreshListener refreshCallback,
                                    final Object context) {
        final int width = this.width;
        final int height = this.height;
        Log.i(TAG, "Display buffer " + displayId + ": " + width + "x" + height + " " + rot);
        answer(new Runnable() {
            @Override
            public void run() {
                drawDesktop(buffer, width, height);
                if (firstImageMs < 0 && establishmentMs >= 0) {
                    firstImageMs = (int) (System.currentTimeMillis() - connectTime) - establishmentMs;
                }
                packetsReceived++;
                if (refreshCallback != null) {
                    refreshCallback.onDisplayRefresh(0, 0, width, height, displayId, context);
                }
            }
        });
    }

    @Implementation
    protected boolean isTouchInputEnabled() {
        return Boolean.getBoolean("rubato.core.touchInput");
    }

    @Implementation
    protected void keyboardSendKey(int scancode, char keyState) {
        input("key " + scancode + (keyState == 0 ? " down" : " up"));
    }

    @Implementation
    protected void keyboardSendUnicode(char unicode, boolean keyDown) {
        input("unicode '" + unicode + "'" + (keyDown ? " down" : " up"));
    }

    @Implementation
    protected void mouseSendAbsolute(int x, int y, int scroll, int buttonState) {
        input("mouse " + x + " " + y + " scroll " + scroll + " buttons " + buttonState);
    }

    @Implementation
    protected void touchSend(TouchEvent[] touchEvents) {
        StringBuilder sb = new StringBuilder("touch");
        for (int i = 0; i < touchEvents.length; i++) {
            TouchEvent e = touchEvents[i];
            sb.append(i == 0 ? " " : ", ")
                    .append((int) ReflectionHelpers.callInstanceMethod(e, "getId")).append(' ')
                    .append((int) ReflectionHelpers.callInstanceMethod(e, "getX")).append(' ')
                    .append((int) ReflectionHelpers.callInstanceMethod(e, "getY")).append(' ')
                    .append(TOUCH_ACTIONS[(int) ReflectionHelpers.callInstanceMethod(e, "getAction")]);
        }
        input(sb.toString());
    }

    @Implementation
    protected void pause() {
        answer(new Runnable() {
            @Override
            public void run() {
                reportStandby(3);
            }
        });
    }

    @Implementation
    protected void resume() {
        resumes++;
        answer(new Runnable() {
            @Override
            public void run() {
                reportStandby(0);
            }
        });
    }

    /**
     * Counted from what this host did; -1 while a time is not known yet.
     */
    @Implementation
    protected int sessionStatsGet(SessionStatDataType dataType) {
        switch (dataType) {
            case SESSION_ESTABLISHMENT_MS:
                return establishmentMs;
            case FIRST_IMAGE_DATA_MS:
                return firstImageMs;
            case RTT_MS:
                return 2 * (int) latency();
            case PACKETS_RECEIVED:
                return packetsReceived;
            case SESSION_RESUMED:
                return resumes;
            default:
                return 0;
        }
    }

    /**
     * The host's side for tests: a connection state it reports (e.g. CONGESTED, or UNCONNECTED
     * with a cause), to the latest client.
     */
    public static void hostConnectionState(final ConnectionState state, final DisconnectCause cause) {
        final ShadowPCoIPCoreClient client = latest;
        client.answer(new Runnable() {
            @Override
            public void run() {
                client.reportConnection(state, cause);
            }
        });
    }

    /**
     * The host's side for tests: its caps-lock state, to the latest client.
     */
    public static void hostCapsLock(final boolean isEnabled) {
        final ShadowPCoIPCoreClient client = latest;
        client.answer(new Runnable() {
            @Override
            public void run() {
                if (client.keyboardListener != null) {
                    client.keyboardListener.onCapsLockStateChanged(isEnabled, client.keyboardContext);
                }
            }
        });
    }

    /**
     * Waits until the host has given every answer it owes (at most the given time).
     */
    public static void awaitHost(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (unanswered.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /**
     * Forgets all host state; for a test's set-up (Robolectric does not reset it by itself).
     */
    public static synchronized void reset() {
        if (host != null) {
            host.shutdownNow();
            host = null;
        }
        unanswered.set(0);
        events.clear();
        latest = null;
    }

    private void reportConnection(ConnectionState state, DisconnectCause cause) {
        Log.i(TAG, "Connection " + state + ", " + cause);
        if (connectionListener != null) {
            packetsReceived++;
            connectionListener.onConnection(state, cause, connectionContext);
        }
    }

    private void reportStandby(int mode) {
        if (standbyListener != null) {
            packetsReceived++;
            standbyListener.onStandby(new StandbyMode(mode), standbyContext);
        }
    }

    private void input(String event) {
        events.add(event);
        Log.i(TAG, event);
    }

    private static long latency() {
        return Long.getLong("rubato.core.latencyMs", 100L);
    }

    private static synchronized ScheduledExecutorService host() {
        if (host == null) {
            host = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "PCoIP host stand-in");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return host;
    }

    /**
     * Runs an answer on the host thread after the latency, in order. An exception thrown by the
     * app's listener is logged, not passed on.
     */
    private void answer(final Runnable answer) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                try {
                    answer.run();
                } catch (Throwable t) {
                    Log.e(TAG, "Listener failed", t);
                } finally {
                    unanswered.decrementAndGet();
                }
            }
        };
        unanswered.incrementAndGet();
        long latency = latency();
        if (latency <= 0) {
            guarded.run();
        } else {
            host().schedule(guarded, latency, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A blue desktop with a grey window and a dark task bar.
     */
    private static void drawDesktop(ByteBuffer buffer, int width, int height) {
        if (buffer == null || width <= 0 || height <= 0) {
            return;
        }
        int rows = Math.min(height, buffer.capacity() / (width * 4));
        byte[] row = new byte[width * 4];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                int rgb;
                if (y >= height - height / 16) {
                    rgb = 0x202020;
                } else if (x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 5 / 8) {
                    rgb = y < height / 4 + height / 24 ? 0x3a6ea5 : 0xe0e0e0;
                } else {
                    rgb = 0x1f4e79;
                }
                row[x * 4] = (byte) (rgb >> 16);
                row[x * 4 + 1] = (byte) (rgb >> 8);
                row[x * 4 + 2] = (byte) rgb;
                row[x * 4 + 3] = (byte) 0xff;
            }
            ByteBuffer target = buffer.duplicate();
            target.position(y * width * 4);
            target.put(row);
        }
    }
}
