/*
 * Robolectric tests, run against a stub server, of the main screen (preface, home buttons, theme
 * grid), a theme's presentation and its subtheme list. Navigation is followed by taking the intent
 * the app started and building that activity. The main looper is idled after clicks and builds so
 * that posted UI work has run before assertions. The logo tests check that a logo missing from the
 * database is downloaded once, stored and shown later without a server. They also check that a cut
 * download or a failed type request stores nothing, using TestSupport.rawServer to send
 * hand-written HTTP answers.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.taltafen.francais.formation.activity.ExerciseSetListActivity;
import fr.taltafen.francais.formation.activity.SettingsActivity;
import fr.taltafen.francais.formation.activity.SouscriptionHomeActivity;
import fr.taltafen.francais.formation.activity.SubthemesListActivity;
import fr.taltafen.francais.formation.activity.ThemePresentationActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais3.formation.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** The main screen (preface, home buttons, theme grid), a theme's presentation and its subtheme list. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndThemeScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    private StubServer server;

    @After
    public void stopServer() {
        // Only tests that started a server have one to stop.
        if (server != null) server.stop();
    }

    /** Builds the screen the app last asked for. */
    private Activity openNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The activity class is read from the intent's component, so any screen the app asked for
        // can be built.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Idling the main looper lets work posted during setup finish before the caller looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedScreen() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String cell(GridView grid, int position) {
        // A cell reads as its theme name, a space, then the file its logo was loaded from.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.themeName)).getText() + " "
                + TestSupport.shownFile(grid.getChildAt(position).findViewById(R.id.themeLogo));
    }

    @Test
    public void prefaceEnterThenTrainingShowsTheThemesAndMenuSettingsAndSubscriptionButtonsWork() throws Exception {
        server = TestSupport.startServer();
        // Adds "%" and "#" to the preface. Percent-encoded loading would alter these characters,
        // so the check that follows shows the HTML was loaded as it is.
        TestSupport.editServerData("content.json", "avec les tests.", "avec les tests (100 % #réussite).");
        // StartupSyncTest.start() supplies the intent MainActivity starts with.
        Activity main = Robolectric.buildActivity(MainActivity.class, StartupSyncTest.start()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView.LoadDataWithBaseURL preface = shadowOf((WebView) main.findViewById(R.id.preface_webview)).getLastLoadDataWithBaseURL();
        assertTrue("the preface is loaded as it is, not as percent-encoded data",
                preface != null && preface.data.endsWith("avec les tests (100 % #réussite).</p>"));
        assertEquals("UTF-8", preface.encoding);
        // The training button does not exist until the preface's enter button has been pressed.
        assertNull(main.findViewById(R.id.button_go_training));
        click(main, R.id.preface_enter_button);
        click(main, R.id.button_go_training);
        assertEquals("PRÉPAREZ VOTRE SESSION D'EXAMEN AVEC NOS EXERCICES",
                ((TextView) main.findViewById(R.id.promotion_text_view)).getText().toString());
        GridView grid = main.findViewById(R.id.themes_grid_layout);
        assertEquals(2, grid.getChildCount());
        // Each cell's logo is the locally stored file of its theme's logo resource, 101 and 102.
        assertEquals("Vie quotidienne " + db.getResource(101L).getLocalUri(), cell(grid, 0));
        assertEquals("Monde du travail " + db.getResource(102L).getLocalUri(), cell(grid, 1));

        click(main, R.id.menuPrincipaleFragment_theme_list);
        // The theme list menu item removes the grid.
        assertNull(main.findViewById(R.id.themes_grid_layout));
        click(main, R.id.home_go_to_settings_button);
        assertEquals(SettingsActivity.class.getName(), startedScreen());
        click(main, R.id.button_go_subscriptiopn);
        assertEquals(SouscriptionHomeActivity.class.getName(), startedScreen());
    }

    @Test
    public void themeFromTheGridShowsItsPresentationThenItsSubthemesAndMenuReturnsToTheThemes() throws Exception {
        server = TestSupport.startServer();
        // The menu_training extra opens MainActivity straight on the theme grid.
        Intent intent = StartupSyncTest.start().putExtra("menu_training", true);
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.themes_grid_layout);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        Activity presentation = openNext();
        assertTrue(presentation instanceof ThemePresentationActivity);
        WebView description = presentation.findViewById(R.id.theme_webview);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("<b>saluer</b>"));
        ImageView logo = presentation.findViewById(R.id.imageThemeView);
        // The logo is loaded asynchronously, so the test waits for the drawable.
        TestSupport.runUntil(() -> logo.getDrawable() != null);
        assertEquals(db.getResource(101L).getLocalUri(), TestSupport.shownFile(logo));

        click(presentation, R.id.theme_go_button);
        Activity subthemes = openNext();
        assertTrue(subthemes instanceof SubthemesListActivity);
        LinearLayout list = subthemes.findViewById(R.id.liste_sous_themes_linear_view);
        assertEquals(2, list.getChildCount());
        Button training = (Button) ((LinearLayout) list.getChildAt(0)).getChildAt(0);
        Button test = (Button) ((LinearLayout) list.getChildAt(1)).getChildAt(0);
        assertEquals("Se présenter / Test : vie quotidienne", training.getText() + " / " + test.getText());
        int red = app.getColor(R.color.red);
        assertTrue(red != ((GradientDrawable) training.getBackground()).getColor().getDefaultColor());
        // Only the test button gets the red background, which tells it apart from the training
        // button.
        assertEquals(red, ((GradientDrawable) test.getBackground()).getColor().getDefaultColor());
        test.performClick();
        Intent sets = shadowOf(app).getNextStartedActivity();
        assertEquals(ExerciseSetListActivity.class.getName(), sets.getComponent().getClassName());
        // The subtheme id is passed as a long under "subtheme".
        assertEquals(12L, sets.getExtras().get("subtheme"));

        click(subthemes, R.id.theme_back_button);
        // The back button finishes the subtheme list and starts MainActivity, which again shows
        // both themes.
        assertTrue(subthemes.isFinishing());
        Activity themes = openNext();
        assertTrue(themes instanceof MainActivity);
        assertEquals(2, ((GridView) themes.findViewById(R.id.themes_grid_layout)).getChildCount());
    }

    private Activity present(Theme theme) {
        Intent intent = new Intent(app, ThemePresentationActivity.class).putExtra("theme", theme);
        return Robolectric.buildActivity(ThemePresentationActivity.class, intent).setup().get();
    }

    @Test
    public void logoNotStoredIsFetchedFromTheServerOnceAndAMissingServerLeavesItEmpty() throws Exception {
        ArrayList<Theme> themes = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            Theme theme = new Theme();
            theme.setId(id);
            theme.setDescription("<p>Thème " + id + "</p>");
            // The logo refs become "101" and "102" through string concatenation.
            theme.setLogoRef("10" + id);
            themes.add(theme);
        }
        // The themes are stored while no server is running, so theme 1's logo is not in the
        // database before the presentation asks for it.
        db.setThemes(themes);
        server = TestSupport.startServer();
        ImageView logo = present(themes.get(0)).findViewById(R.id.imageThemeView);
        TestSupport.runUntil(() -> logo.getDrawable() != null);
        Path served = TestSupport.serverData.resolve("files/r101_logo_theme1.png");
        assertEquals("image/png", db.getResource(101L).getMimeType());
        // The stored file must equal the served PNG byte for byte, and its MIME type comes from
        // the server.
        assertTrue(Arrays.equals(Files.readAllBytes(served), Files.readAllBytes(Path.of(db.getResource(101L).getLocalUri()))));
        assertEquals(db.getResource(101L).getLocalUri(), TestSupport.shownFile(logo));

        server.stop();
        server = null;
        ImageView again = present(themes.get(0)).findViewById(R.id.imageThemeView);
        TestSupport.runUntil(() -> again.getDrawable() != null);
        // After the server stops, theme 1's logo is read from the stored copy.
        assertEquals("stored, shown without the server", db.getResource(101L).getLocalUri(), TestSupport.shownFile(again));
        // Theme 2's logo was never stored, so with no server it stays empty and no resource is
        // created.
        assertNull(presentedLogo(themes.get(1)).getDrawable());
        assertNull(db.getResource(102L));
    }

    /** Presents the theme and runs the app until its logo's task has ended. */
    private ImageView presentedLogo(Theme theme) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Completed pool tasks are counted beforehand. A rise in the count marks the logo task's
        // end even when it sets no drawable.
        long done = tasks.getCompletedTaskCount();
        ImageView logo = present(theme).findViewById(R.id.imageThemeView);
        TestSupport.runUntil(() -> tasks.getCompletedTaskCount() > done);
        // Idling lets the finished task's result reach the ImageView on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return logo;
    }

    @Test
    public void aLogoWhoseDownloadBreaksOffOrWhoseTypeRequestFailsIsNeitherKeptNorShown() throws Exception {
        Theme theme = new Theme();
        theme.setId(1L);
        theme.setDescription("");
        theme.setLogoRef("101");
        // ISO-8859-1 maps each byte to one char, so substring and length count bytes of the PNG.
        String png = new String(Files.readAllBytes(StubServer.defaultDataDir().resolve("files/r101_logo_theme1.png")),
                StandardCharsets.ISO_8859_1);
        try (AutoCloseable drop = TestSupport.rawServer(StubServer.PORT,
                head -> TestSupport.cutAnswer("Content-Type: image/png\r\n", png.substring(0, 40)))) {
            assertNull(presentedLogo(theme).getDrawable());
        }
        assertNull(db.getResource(101L));
        // No partial download is left in the cache directory under the ref's name.
        assertFalse("no part file", new File(app.getCacheDir(), "101").exists());

        // only the type request fails: the client that asks for it is dropped, the download would not be
        try (AutoCloseable noType = TestSupport.rawServer(StubServer.PORT, head -> head.contains("Apache-HttpClient") ? ""
                : "HTTP/1.1 200 OK\r\nContent-Length: " + png.length() + "\r\n\r\n" + png)) {
            assertNull(presentedLogo(theme).getDrawable());
        }
        // A logo whose type could not be fetched is neither stored nor shown.
        assertNull(db.getResource(101L));
    }
}
