// The host's part: on a device System.exit ends the app's process; here it would end the test JVM.
// While installed as the security manager, an exit is kept and turned into an exception instead.
// It lives outside the instrumented packages, so its checks do not run through Robolectric.
package stubs;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * For a test: {@code System.setSecurityManager(exit)}, then {@code System.setSecurityManager(null)}.
 * Needs a JVM that allows a security manager (surefire's argLine: -Djava.security.manager=allow).
 */
public class RubatoProcessExit extends SecurityManager {

    /** The statuses the app tried to exit with. */
    public final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Allows everything, unlike the JDK's SecurityManager, which consults the access controller.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        statuses.add(status);
        throw new SecurityException("The app's process would end here with status " + status);
    }
}
