/*
 * Runs the app's startup through SplashScreenActivity against a server started with TestSupport,
 * and checks both what the sync stores and what MainActivity then shows. start() is static, and
 * PartsNoScreenStartsTest reuses it to get the intent of a synced MainActivity. The tests cover a
 * first online start, later starts that download again only when content.json has changed, and a
 * start with the server stopped that falls back to the stored data.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import fr.taltafen.francais.formation.activity.SplashScreenActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais3.formation.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The startup sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartupSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Set by each test and reset to null when a test stops the server itself, so stopServer does
     * not stop it twice.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the app as the launcher does and returns the screen it opens once the sync ends. */
    static Intent start() {
        // Reads the application itself, because a static method has no test instance to take it
        // from.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The sync counts as ended once the splash starts its next screen, so the method polls for
        // that start.
        TestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private String prefaceShownBy(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits for the WebView to exist before reading what it last loaded.
        TestSupport.runUntil(() -> main.findViewById(R.id.preface_webview) != null);
        WebView preface = main.findViewById(R.id.preface_webview);
        return shadowOf(preface).getLastLoadDataWithBaseURL().data;
    }

    private File logo() {
        // The file under which the sync saves resource 101 in the app's files directory.
        return new File(app.getFilesDir(), "r101_logo_theme1.png");
    }

    @Test
    public void onlineStartStoresTheContentAndOpensThePreface() throws Exception {
        server = TestSupport.startServer();
        Intent next = start();

        // The server data gives two themes, two subthemes under theme 1, three sets under subtheme
        // 11, and resource 101 saved to the logo file.
        assertTrue(db.getCustomization().getPreface().contains("Bienvenue dans la formation"));
        assertEquals(2, db.getThemes().size());
        Theme theme = db.getTheme(1L);
        assertEquals(2, db.getSubthemes(theme).size());
        assertEquals(3, db.getExerciseSets(db.getSubtheme(11L)).size());
        assertEquals(logo().getPath(), db.getResource(101L).getLocalUri());
        assertTrue(logo().length() > 0);
        // The sync records an update entry under DESCRIPTION.
        assertNotNull(db.getUpdate("DESCRIPTION"));
        assertTrue(prefaceShownBy(next).contains("Bienvenue dans la formation"));
    }

    @Test
    public void laterStartsDownloadAgainOnlyWhenTheContentChanged() throws Exception {
        server = TestSupport.startServer();
        start();
        // Deleting the logo file shows whether the next start downloads the content again.
        assertTrue(logo().delete());

        start();
        assertFalse("unchanged content is not downloaded again", logo().exists());
        assertEquals(2, db.getThemes().size());

        // Moving content.json's modification time a minute ahead makes the next start treat the
        // content as changed.
        new File(TestSupport.serverData.toFile(), "content.json").setLastModified(System.currentTimeMillis() + 60000);
        start();
        assertTrue("changed content is downloaded again", logo().exists());
    }

    @Test
    public void serverDownOpensWhatIsStored() throws Exception {
        server = TestSupport.startServer();
        start();
        // Stopped after a successful start, so the next start must fall back to what the first one
        // stored.
        server.stop();
        server = null;

        Intent next = start();
        assertEquals(2, db.getThemes().size());
        assertTrue(prefaceShownBy(next).contains("Bienvenue dans la formation"));
    }
}
