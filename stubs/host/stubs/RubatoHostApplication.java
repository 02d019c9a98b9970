// The host's part: the app's Application as a new process starts it. Robolectric ends each test's
// Application with onTerminate, which shuts the app's event bus down for good; a new process has
// no bus yet, so the next test's Application is started on a new one.
package stubs;

import com.drarovex.rubato.client.application.RubatoClientApplication;
import com.drarovex.rubato.client.bus.RubatoEventBus;

/**
 * For a test: {@code @Config(application = RubatoHostApplication.class)}.
 */
public class RubatoHostApplication extends RubatoClientApplication {

    @Override
    public void onCreate() {
        if (RubatoEventBus.getInstance() != null && !RubatoEventBus.getInstance().isRunning()) {
            RubatoEventBus.createInstance();
        }
        super.onCreate();
    }
}
