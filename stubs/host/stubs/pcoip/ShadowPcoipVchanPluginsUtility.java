// Stand-in for the native virtual-channel libraries: a Robolectric shadow of PcoipVchanPluginsUtility's native methods.
package stubs.pcoip;

import android.util.Log;

import com.drarovex.pcoip.vchan.plugins.ClipboardData;
import com.drarovex.pcoip.vchan.plugins.PcoipVchanPluginsUtility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Clipboard data sent is kept as {@link #remoteClipboard}. The remote side's clipboard and
 * keyboard status come in through the utility's own callbacks, called by the static methods below
 * on the latest initialized utility.
 */
@Implements(value = PcoipVchanPluginsUtility.class, isInAndroidSdk = false)
public class ShadowPcoipVchanPluginsUtility {
    private static final String TAG = "VchanStandIn";

    public static volatile ClipboardData remoteClipboard;
    private static PcoipVchanPluginsUtility latest;

    @RealObject
    private PcoipVchanPluginsUtility realUtility;

    @Implementation
    protected boolean nativeInit() {
        latest = realUtility;
        return true;
    }

    @Implementation
    protected void sendClipboardData(ClipboardData data) {
        Log.i(TAG, "Remote clipboard: " + data.format);
        remoteClipboard = data;
    }

    public static void remoteClipboardData(ClipboardData data) {
        ReflectionHelpers.callInstanceMethod(latest, "onClipboardReceivedData",
                ClassParameter.from(ClipboardData.class, data));
    }

    public static void remoteClipboardClear() {
        ReflectionHelpers.callInstanceMethod(latest, "onClipboardClear");
    }

    /**
     * Arguments as the utility's callback takes them; statusValue 0 hide, 1 show, 2 no change.
     */
    public static void remoteKeyboardStatus(int statusValue, boolean hasTextSelection, int selectionStart,
                                            int selectionEnd, boolean reason) {
        ReflectionHelpers.callInstanceMethod(latest, "onKeyboardStatusChange",
                ClassParameter.from(int.class, statusValue),
                ClassParameter.from(boolean.class, hasTextSelection),
                ClassParameter.from(int.class, selectionStart),
                ClassParameter.from(int.class, selectionEnd),
                ClassParameter.from(boolean.class, reason));
    }

    /**
     * Forgets the remote clipboard and the latest utility; for a test's set-up.
     */
    public static void reset() {
        remoteClipboard = null;
        latest = null;
    }
}
