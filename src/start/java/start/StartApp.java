/*
 * Starts the app under Robolectric from the manifest's launcher activity. It follows every
 * activity started inside the app's own package until the screen settles or the time runs out. It
 * then prints the texts shown, both the activity's and any dialog's. When native graphics is on
 * and start.png is set, it saves a PNG. launch builds and sets up each activity, and printTexts
 * walks the view tree.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): launches the launcher activity that the manifest names, follows
 * the activities it starts until one stays, prints that screen's visible texts and, with native
 * graphics (-Drobolectric.graphicsMode=NATIVE), saves it as a PNG (-Dstart.png=path).
 * Run by tools/start.sh through the Maven profile "start".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Run as a JUnit test only so Robolectric can supply the Android environment.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device creates the manifest's content providers at start; Robolectric only on first use.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider class named in the manifest must be on the classpath, or Class.forName
            // throws and the start stops here.
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        // The time limit comes from the start.seconds property, 30 by default, so 30 000 ms.
        long deadline = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        // Reset on each new activity, so the 2-second quiet period counts from the last switch.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks posted to the main thread, which is where activities start their next
            // screen.
            ShadowLooper.idleMainLooper();
            // Takes the next started intent from the queue, so each one is handled at most once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component or aimed at another package are ignored, since they
            // cannot be built here.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
                activity = launch(next);
                quietSince = System.currentTimeMillis();
                continue;
            }
            // The screen counts as settled once the launcher activity has been left or any dialog
            // has appeared. A launcher that stays with no dialog waits until the limit.
            boolean settled = !activity.getClass().getName().equals(intent.getComponent().getClassName())
                    || ShadowDialog.getLatestDialog() != null;
            // Example: a switch at t = 1000 ms with nothing after it breaks at about t = 3050 ms,
            // after 50 ms sleeps.
            if (settled && System.currentTimeMillis() - quietSince > 2000) break;
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog sits in its own window, so its decor view is used instead of the
        // activity's.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("start: screen " + activity.getClass().getSimpleName() + (dialog != null && dialog.isShowing() ? " (dialog)" : ""));
        // With a dialog, the activity's texts underneath are printed first, then the dialog's.
        if (dialog != null && dialog.isShowing()) printTexts(activity.getWindow().getDecorView());
        printTexts(root);
        String png = System.getProperty("start.png");
        if (png != null && "NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            View decor = activity.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
            // gets a 1×1 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            // Draws the dialog on the same canvas over the activity, both from the top-left
            // corner.
            if (root != decor) root.draw(canvas);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: saved " + png);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Prints the missing class before rethrowing, so the run ends with a readable reason.
            System.out.println("start: " + intent.getComponent().getClassName() + " is not built yet (build/not-yet-built.txt)");
            throw e;
        }
        // setup takes the activity through create, start, resume and visible, as a device would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
