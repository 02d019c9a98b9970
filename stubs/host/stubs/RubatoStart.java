// The start: the host's part. It plays the device for this app under Robolectric: launches the
// Application and the manifest's LAUNCHER activity, runs the main looper until the first screen
// settles, saves the window as target/rubato-start.png and prints the log and what the screen shows.
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarovex.rubato.client.application.RubatoClientApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = RubatoClientApplication.class)
public class RubatoStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        final Context app = RuntimeEnvironment.getApplication();
        // A device always has the sticky battery broadcast that the app's statistics read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();

        final View root = activity.getWindow().getDecorView();
        System.out.println("== Screen of " + launcher.getSimpleName() + " ==");
        printTexts(root);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog ==");
            printTexts(dialog.getWindow().getDecorView());
        }
        save(root, "target/rubato-start.png");
        System.out.println("== Window saved as target/rubato-start.png ==");
    }

    /**
     * Runs the main looper, with the app's background threads going on, until nothing has been left
     * to run for half a second (ten seconds at most).
     */
    public static void settle() throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000L;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void save(View view, String path) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
