/*
 * Runs the app's launch under Robolectric. It starts StubServer on its fixed port, builds the
 * launcher activity and then each activity the previous one starts, printing the visible texts of
 * each. A screen counts as the last when it starts nothing within ten seconds, and that screen's
 * window is then drawn into target/app-start.png. The server is stopped in finally, even when a
 * step fails.
 */
package fr.taltafen.francais.formation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * The app's start, run on demand (README): starts the stand-in server, launches the app the way
 * the launcher does, lets the startup sync run, follows the screens it opens and prints each one;
 * the last one is also written to target/app-start.png. It plays the Android host and no more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(StubServer.defaultDataDir(), StubServer.PORT);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launch intent comes from the manifest's launcher entry, so the run starts where
            // a user's tap would.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            // Each pass takes the intent started by the previous screen, and the loop ends when
            // getNextStartedActivity returns null.
            while (intent != null) {
                // setup takes the activity through create, start and resume, so its onCreate code
                // runs here.
                screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // a screen that opens no other one within 10 s is the last
                long until = System.currentTimeMillis() + 10000;
                // peek leaves the started intent queued, so getNextStartedActivity below can still
                // take it.
                TestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                        || System.currentTimeMillis() > until);
                print(screen);
                intent = shadowOf(app).getNextStartedActivity();
            }
            File png = new File("target/app-start.png");
            View root = screen.getWindow().getDecorView();
            // Uses the decor view's laid-out size; a zero width or height would make createBitmap
            // throw. NATIVE graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Last screen written to " + png.getPath());
        } finally {
            server.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Hidden views and all their children are skipped.
        if (!view.isShown()) return;
        // Empty TextViews print nothing. A Button is a TextView, so its label is printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Only HTML loaded with loadDataWithBaseURL is seen; a page loaded any other way
            // prints nothing.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                // Tags are stripped, and every following line is indented to line up under the
                // first.
                System.out.println("   " + Html.fromHtml(page.data).toString().trim().replace("\n", "\n   "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
