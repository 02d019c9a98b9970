// Stand-in for the native broker client library: a Robolectric shadow of PCoIPBrokerClient's native methods, answering from a broker directory file.
package stubs.pcoip;

import android.util.Log;

import com.drarovex.pcoip.broker.client.AuthResult;
import com.drarovex.pcoip.broker.client.BaseResult;
import com.drarovex.pcoip.broker.client.CertResult;
import com.drarovex.pcoip.broker.client.DesktopConnectionResult;
import com.drarovex.pcoip.broker.client.DesktopInfo;
import com.drarovex.pcoip.broker.client.DesktopListResult;
import com.drarovex.pcoip.broker.client.DialogField;
import com.drarovex.pcoip.broker.client.HandlerType;
import com.drarovex.pcoip.broker.client.HelloResult;
import com.drarovex.pcoip.broker.client.PCoIPBrokerClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Each send queues one answer; the next update() hands it to resultCallback, built with the
 * results' own JNI constructors and callbacks. The directory file (see stubs/broker-directory.txt)
 * is read on connect: system property rubato.broker.directory, else stubs/broker-directory.txt.
 * System property rubato.broker.delayMs holds answers back that long (default 0).
 */
@Implements(value = PCoIPBrokerClient.class, isInAndroidSdk = false)
public class ShadowPCoIPBrokerClient {
    private static final String TAG = "BrokerStandIn";
    private static final String ERROR_TYPE = "broker response";

    // AuthResult codes
    private static final int AUTH_ERROR = -1;
    private static final int AUTH_UNSPECIFIED = 0;
    private static final int AUTH_AUTHENTICATED = 1;
    private static final int AUTH_WINDOWS_PASSWORD = 2;
    private static final int AUTH_UNKNOWN_USERNAME_PASSWORD = 4;
    private static final int AUTH_DIALOG = 27;

    @RealObject
    private PCoIPBrokerClient realClient;

    private final List<Answer> pending = new LinkedList<Answer>();
    private Broker broker;
    private User user;
    private boolean authenticated;

    private static class Answer {
        final HandlerType handler;
        final boolean error;
        final String message;
        final BaseResult[] results;
        long due;

        Answer(HandlerType handler, boolean error, String message, BaseResult... results) {
            this.handler = handler;
            this.error = error;
            this.message = message;
            this.results = results;
            this.due = System.currentTimeMillis() + Long.getLong("rubato.broker.delayMs", 0L);
        }
    }

    private static class Broker {
        String address;
        boolean verified;
        final List<String> domains = new ArrayList<String>();
        final List<User> users = new ArrayList<User>();
    }

    private static class User {
        String name;
        String password;
        String passcode;
        final List<String[]> desktops = new ArrayList<String[]>(); // id, host, port, name
    }

    @Implementation
    protected boolean initialize() {
        return true;
    }

    /**
     * Arguments as RubatoBrokerUtility passes them: address, product name, product version,
     * platform, locale, time zone, security mode, protocol version and two flags. Only the
     * address is used.
     */
    @Implementation
    protected boolean connect(String address, String productName, String productVersion, String platform,
                              String locale, String timezone, int securityMode, String protocolVersion,
                              boolean flag1, boolean flag2) {
        Broker found = null;
        for (Broker b : readDirectory()) {
            if (b.address.equalsIgnoreCase(address)) {
                found = b;
            }
        }
        if (found == null) {
            Log.i(TAG, "No broker at " + address);
            return false;
        }
        synchronized (this) {
            broker = found;
            user = null;
            authenticated = false;
            pending.clear();
        }
        CertResult cert = construct(CertResult.class,
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, found.verified),
                ClassParameter.from(boolean.class, true),
                ClassParameter.from(String.class, found.verified ? "" : "certificate verify failed: self-signed certificate"),
                ClassParameter.from(String.class, found.address),
                ClassParameter.from(int.class, 0));
        queue(new Answer(HandlerType.BrokerConnectedHandler, false, null, cert));
        return true;
    }

    @Implementation
    protected void update() {
        Answer answer;
        synchronized (this) {
            if (pending.isEmpty() || pending.get(0).due > System.currentTimeMillis()) {
                return;
            }
            answer = pending.remove(0);
        }
        BaseResult[] r = answer.results;
        ReflectionHelpers.callInstanceMethod(realClient, "resultCallback",
                ClassParameter.from(int.class, answer.handler.ordinal()),
                ClassParameter.from(boolean.class, answer.error),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(String.class, answer.error ? ERROR_TYPE : null),
                ClassParameter.from(String.class, answer.message),
                ClassParameter.from(BaseResult.class, r.length > 0 ? r[0] : null),
                ClassParameter.from(BaseResult.class, r.length > 1 ? r[1] : null),
                ClassParameter.from(BaseResult.class, r.length > 2 ? r[2] : null));
    }

    @Implementation
    protected void sendHello() {
        if (notConnected(HandlerType.SendHelloResponseHandler)) {
            return;
        }
        HelloResult hello = construct(HelloResult.class, ClassParameter.from(String.class, "en_US"));
        // No authentication method yet: the client asks for the configuration next.
        queue(new Answer(HandlerType.SendHelloResponseHandler, false, null, hello,
                authResult(AUTH_UNSPECIFIED, "", "")));
    }

    @Implementation
    protected void getAuthenticationConfiguration() {
        if (notConnected(HandlerType.AuthenticationHandler)) {
            return;
        }
        queue(new Answer(HandlerType.AuthenticationHandler, false, null,
                authResult(AUTH_WINDOWS_PASSWORD, "", "")));
    }

    /**
     * Arguments in the order RubatoBrokerUtility passes them: domain, user name, password.
     */
    @Implementation
    protected void sendPasswordAuthentication(String domain, String username, String password) {
        if (notConnected(HandlerType.AuthenticationHandler)) {
            return;
        }
        User found = null;
        for (User u : broker.users) {
            if (u.name.equals(username) && u.password.equals(password)) {
                found = u;
            }
        }
        AuthResult result;
        synchronized (this) {
            user = found;
            authenticated = found != null && found.passcode == null;
        }
        if (found == null) {
            result = authResult(AUTH_UNKNOWN_USERNAME_PASSWORD, "Unknown user name or incorrect password.", "");
        } else if (found.passcode != null) {
            result = passcodeDialog("");
        } else {
            result = authResult(AUTH_AUTHENTICATED, "", "");
        }
        queue(new Answer(HandlerType.AuthenticationHandler, false, null, result));
    }

    /**
     * The passcode round: the field with id "passcode" must hold the user's passcode.
     */
    @Implementation
    protected void sendDialogAuthentication(String buttonId, DialogField[] fields) {
        if (notConnected(HandlerType.AuthenticationHandler)) {
            return;
        }
        AuthResult result;
        if (user == null || user.passcode == null || authenticated) {
            result = authResult(AUTH_ERROR, "No passcode was asked for.", "");
        } else {
            String passcode = null;
            for (DialogField field : fields) {
                if ("passcode".equals(field.getId())) {
                    passcode = field.getText();
                }
            }
            if (user.passcode.equals(passcode)) {
                authenticated = true;
                result = authResult(AUTH_AUTHENTICATED, "", "");
            } else {
                result = passcodeDialog("Wrong passcode. Try again.");
            }
        }
        queue(new Answer(HandlerType.AuthenticationHandler, false, null, result));
    }

    @Implementation
    protected void sendGetDesktopListRequest() {
        if (notConnected(HandlerType.DesktopsListHandler)) {
            return;
        }
        if (!authenticated) {
            queue(new Answer(HandlerType.DesktopsListHandler, true, "Not authenticated"));
            return;
        }
        DesktopListResult list = construct(DesktopListResult.class,
                ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, ""));
        for (String[] d : user.desktops) {
            DesktopInfo info = construct(DesktopInfo.class,
                    ClassParameter.from(String.class, d[3]),
                    ClassParameter.from(String.class, d[0]),
                    ClassParameter.from(String.class, "desktop"),
                    ClassParameter.from(String.class, "available"),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(boolean.class, false));
            ReflectionHelpers.callInstanceMethod(info, "addProtocol", ClassParameter.from(String.class, "PCOIP"));
            ReflectionHelpers.callInstanceMethod(list, "addDesktopInfo", ClassParameter.from(DesktopInfo.class, info));
        }
        queue(new Answer(HandlerType.DesktopsListHandler, false, null, list));
    }

    /**
     * The result's target reads as Target's fields: address, host name, SNI, port, session id,
     * connect tag; the ticket as valid, data, creation and expiry time.
     */
    @Implementation
    protected void sendConnectToDesktop(String desktopId) {
        if (notConnected(HandlerType.DesktopConnectHandler)) {
            return;
        }
        String[] desktop = null;
        if (authenticated) {
            for (String[] d : user.desktops) {
                if (d[0].equals(desktopId)) {
                    desktop = d;
                }
            }
        }
        if (desktop == null) {
            queue(new Answer(HandlerType.DesktopConnectHandler, true, "No such desktop: " + desktopId));
            return;
        }
        DesktopConnectionResult result = construct(DesktopConnectionResult.class,
                ClassParameter.from(String.class, desktop[1]),
                ClassParameter.from(String.class, desktop[1]),
                ClassParameter.from(String.class, desktop[1]),
                ClassParameter.from(String.class, desktop[2]),
                ClassParameter.from(String.class, "session-" + desktop[0]),
                ClassParameter.from(String.class, "tag-" + desktop[0]),
                ClassParameter.from(boolean.class, true),
                ClassParameter.from(String.class, "ticket-" + user.name + "-" + desktop[0]),
                ClassParameter.from(String.class, Long.toString(System.currentTimeMillis())),
                ClassParameter.from(String.class, Long.toString(System.currentTimeMillis() + 3600000L)));
        queue(new Answer(HandlerType.DesktopConnectHandler, false, null, result));
    }

    @Implementation
    protected synchronized void disconnect() {
        if (broker != null) {
            Log.i(TAG, "Disconnected from " + broker.address);
        }
        broker = null;
        user = null;
        authenticated = false;
        pending.clear();
    }

    /**
     * Drops what is pending; the request that waited for it is answered with an error, so its
     * caller stops waiting.
     */
    @Implementation
    protected boolean cancel() {
        Answer dropped;
        synchronized (this) {
            if (pending.isEmpty()) {
                return false;
            }
            dropped = pending.get(0);
            pending.clear();
            Answer cancelled = new Answer(dropped.handler, true, "Cancelled");
            cancelled.due = 0;
            pending.add(cancelled);
        }
        Log.i(TAG, "Cancelled " + dropped.handler);
        return true;
    }

    private synchronized void queue(Answer answer) {
        pending.add(answer);
    }

    private boolean notConnected(HandlerType handler) {
        if (broker == null) {
            queue(new Answer(handler, true, "Not connected to a broker"));
            return true;
        }
        return false;
    }

    private AuthResult authResult(int code, String serverMsg, String dialogError) {
        AuthResult result = construct(AuthResult.class,
                ClassParameter.from(int.class, code),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, serverMsg),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(String.class, code == AUTH_DIALOG ? "Enter the passcode sent to you." : ""),
                ClassParameter.from(String.class, dialogError));
        for (String domain : broker.domains) {
            ReflectionHelpers.callInstanceMethod(result, "addWindowsDomain", ClassParameter.from(String.class, domain));
        }
        return result;
    }

    private AuthResult passcodeDialog(String dialogError) {
        AuthResult result = authResult(AUTH_DIALOG, "", dialogError);
        ReflectionHelpers.callInstanceMethod(result, "addDialogField",
                ClassParameter.from(String.class, "passcode"),
                ClassParameter.from(String.class, "Passcode"),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 1));
        ReflectionHelpers.callInstanceMethod(result, "addDialogButton",
                ClassParameter.from(String.class, "submit"),
                ClassParameter.from(String.class, "Submit"),
                ClassParameter.from(boolean.class, true));
        return result;
    }

    private static <T> T construct(Class<T> type, ClassParameter<?>... args) {
        return ReflectionHelpers.callConstructor(type, args);
    }

    private static List<Broker> readDirectory() {
        String path = System.getProperty("rubato.broker.directory", "stubs/broker-directory.txt");
        List<Broker> brokers = new ArrayList<Broker>();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read broker directory " + path, e);
            return brokers;
        }
        Broker b = null;
        User u = null;
        for (String line : lines) {
            String[] f = line.trim().split("\\s+", 5);
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "broker":
                    b = new Broker();
                    b.address = f[1];
                    b.verified = "verified".equals(f[2]);
                    brokers.add(b);
                    break;
                case "domain":
                    b.domains.add(f[1]);
                    break;
                case "user":
                    u = new User();
                    u.name = f[1];
                    u.password = f[2];
                    u.passcode = f.length > 3 ? f[3] : null;
                    b.users.add(u);
                    break;
                case "desktop":
                    u.desktops.add(new String[] {f[1], f[2], f[3], f[4]});
                    break;
                default:
                    throw new IllegalArgumentException(path + ": unknown entry: " + line);
            }
        }
        return brokers;
    }
}
