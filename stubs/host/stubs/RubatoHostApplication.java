// The host's part: the app's Application as a device starts it in a new process. Robolectric runs
// many tests in one JVM and ends each test's Application with onTerminate, which shuts the app's
// event bus down for good, while the statics of the last session live on. So each start here gets
// what a new process on a device has: a new bus, no core yet, no session fragment shown yet, the
// app's native library directory, the sticky battery broadcast, and a host that knows of no session.
package stubs;

import android.content.Intent;
import android.os.BatteryManager;

import com.drarovex.rubato.client.application.RubatoClientApplication;
import com.drarovex.rubato.client.bus.RubatoEventBus;
import com.drarovex.rubato.client.insession.RubatoCoreUtility;
import com.drarovex.rubato.client.ui.insession.RubatoInSessionActivity2;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.pcoip.ShadowPCoIPCoreClient;
import stubs.pcoip.ShadowPcoipVchanPluginsUtility;

/**
 * The Application of every test (robolectric.properties).
 */
public class RubatoHostApplication extends RubatoClientApplication {

    @Override
    public void onCreate() {
        if (RubatoEventBus.getInstance() != null && !RubatoEventBus.getInstance().isRunning()) {
            RubatoEventBus.createInstance();
        }
        ReflectionHelpers.setStaticField(RubatoCoreUtility.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(RubatoInSessionActivity2.class, "currentFragmentTag", null);
        ShadowPCoIPCoreClient.reset();
        ShadowPcoipVchanPluginsUtility.reset();
        final File libDir = new File(getFilesDir().getParentFile(), "lib");
        libDir.mkdirs();
        getApplicationInfo().nativeLibraryDir = libDir.getPath();
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        super.onCreate();
    }
}
