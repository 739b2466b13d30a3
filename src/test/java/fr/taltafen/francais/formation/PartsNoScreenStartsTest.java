/*
 * Drives the fetch-and-open async tasks, the video screen and the title grid adapter directly
 * under Robolectric, and checks what each one stores in the DatabaseHandler and which screen it
 * starts. Network tests start a server through TestSupport and let a task run. They then use
 * opened() to wait for the intent the app sent, build that activity from it and idle the main
 * looper so its views are filled. The server, when one was started, is stopped after each test.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import fr.taltafen.francais.formation.activity.ExerciseSetDetailActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.activity.SubthemesListActivity;
import fr.taltafen.francais.formation.activity.VideoViewActivity;
import fr.taltafen.francais.formation.async.GetAllExercisesFromSetAsyncTask;
import fr.taltafen.francais.formation.async.GetExerciseAsyncTask;
import fr.taltafen.francais.formation.async.GetExerciseDetailAsyncTask;
import fr.taltafen.francais.formation.async.GetSubThemeAsyncTask;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.fragment.MyAdapterGridView;
import fr.taltafen.francais3.formation.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Parts no screen starts yet, run as a caller would: the fetch-and-open tasks, the video screen, the title grid adapter. */
@RunWith(RobolectricTestRunner.class)
public class PartsNoScreenStartsTest {

    /**
     * The Robolectric application serves the database handler, the started-intent checks and the
     * files directory used in the grid test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Set only by tests that need the network and null otherwise, which stopServer checks before
     * stopping it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the app until a screen is asked for, and opens it. */
    private <T extends Activity> T opened(Class<T> screen) {
        // Polls until some code has asked for an activity. Peeking leaves the intent queued so
        // getNextStartedActivity below consumes it, and a later call to opened then sees only
        // later starts.
        TestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails at once if the task opened a different screen than the one the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen from the very intent the app sent, so its extras reach the activity as
        // in a real start; setup takes it through create, start and resume.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs work the screen posted while starting, so the views the test
        // reads are already filled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Stores one theme with the given id and logo reference 101, so db.getSubthemes has a stored
     * theme to look up and the logo has a reference to fetch.
     */
    private Theme storedTheme(long id) {
        Theme theme = new Theme();
        theme.setId(id);
        theme.setLogoRef("101");
        ArrayList<Theme> themes = new ArrayList<>();
        themes.add(theme);
        db.setThemes(themes);
        return theme;
    }

    @Test
    public void subthemesOfAThemeAreFetchedStoredAndListed() throws Exception {
        Theme theme = storedTheme(1L);
        server = TestSupport.startServer();

        // The task gets a plain set-up Activity as its caller; the screen it starts is read back
        // through the application shadow.
        new GetSubThemeAsyncTask(Robolectric.buildActivity(Activity.class).setup().get()).execute("1");
        SubthemesListActivity list = opened(SubthemesListActivity.class);
        // The server data gives theme 1 two subthemes. The list shows one child per subtheme, and
        // the first view inside the second child holds that subtheme's name.
        assertEquals(2, db.getSubthemes(theme).size());
        LinearLayout buttons = list.findViewById(R.id.liste_sous_themes_linear_view);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Test : vie quotidienne",
                ((TextView) ((LinearLayout) buttons.getChildAt(1)).getChildAt(0)).getText().toString());
        // Returns only once the theme image view shows a file, that is, once TestSupport.shownFile
        // reports something other than null.
        TestSupport.runUntil(() -> TestSupport.shownFile(list.findViewById(R.id.imageThemeView)) != null);
    }

    @Test
    public void aThemeWithNoSubthemeYetOpensItsEmptyList() throws Exception {
        storedTheme(3L);
        server = TestSupport.startServer();
        // Rewrites content.json so that its themes array starts with a theme of id 3, the id the
        // task is about to ask for.
        TestSupport.editServerData("content.json", "\"themes\": [", "\"themes\": [{\"id\": 3, \"name\": \"Santé\", "
                + "\"description\": \"\", \"logoRef\": \"101\", \"version\": 1},");

        new GetSubThemeAsyncTask(Robolectric.buildActivity(Activity.class).setup().get()).execute("3");
        SubthemesListActivity list = opened(SubthemesListActivity.class);
        // The theme id reaches the list as a long extra named theme, and no subtheme gives no
        // button at all.
        assertEquals(3L, list.getIntent().getExtras().get("theme"));
        assertEquals(0, ((LinearLayout) list.findViewById(R.id.liste_sous_themes_linear_view)).getChildCount());
        // the theme's logo is downloaded before the test ends, so no download outlives its server
        TestSupport.runUntil(() -> TestSupport.shownFile(list.findViewById(R.id.imageThemeView)) != null);
    }

    @Test
    public void exercisesOfASetThenTheAnswersOfOneAreFetchedStoredAndOpened() throws Exception {
        server = TestSupport.startServer();
        // The caller is a MainActivity opened from a full startup sync through
        // StartupSyncTest.start, so the stored content is in place before the set tasks run.
        Activity caller = Robolectric.buildActivity(MainActivity.class, StartupSyncTest.start()).setup().get();
        // the set's full download stores the resources its exercise screens show
        new GetAllExercisesFromSetAsyncTask(caller).execute("111");
        // Consumes the screen this first download starts, so the next opened() waits for the start
        // made by GetExerciseAsyncTask.
        opened(ExerciseSetDetailActivity.class);

        new GetExerciseAsyncTask(caller).execute("111");
        ExerciseSetDetailActivity detail = opened(ExerciseSetDetailActivity.class);
        // Set 111 holds four exercises, the fourth of them named Relier.
        ArrayList<Exercise> exercises = db.getExercises(db.getExerciseSet(111L));
        assertEquals(4, exercises.size());
        assertEquals("Relier", exercises.get(3).getName());
        assertNull("the set's exercises come without their answers", exercises.get(0).getContent());
        assertEquals("Salutations", ((TextView) detail.findViewById(R.id.exercise_set_text_view)).getText().toString());

        // Fetching the details of exercise 1111 stores its content and opens the yes/no screen,
        // whose question text comes from that content.
        new GetExerciseDetailAsyncTask(caller).execute("1111");
        ExerciseYesNoActivity yesNo = opened(ExerciseYesNoActivity.class);
        assertTrue(db.getExercise(1111L).getContent().contains("se dit aussi l'après-midi"));
        assertEquals("« Bonjour » se dit aussi l'après-midi.",
                ((TextView) yesNo.findViewById(R.id.questionYesNoTextView)).getText().toString());
    }

    @Test
    public void fetchTasksWithoutTheServerOpenNothing() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The completed-task count of the shared AsyncTask pool is read before the three tasks
        // start, so the wait below ends once at least three more jobs have finished.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = tasks.getCompletedTaskCount();
        new GetSubThemeAsyncTask(caller).execute("1");
        new GetExerciseAsyncTask(caller).execute("111");
        new GetExerciseDetailAsyncTask(caller).execute("1111");
        // No server runs in this test, so every request fails; using >= rather than == lets the
        // wait end even if other pool jobs finish in the meantime.
        TestSupport.runUntil(() -> tasks.getCompletedTaskCount() >= done + 3);
        // Idles the main looper so each task's completion step runs before the check that no
        // screen was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void videoViewActivityOpensWithItsVideoView() {
        // Built without an intent; the test only checks that the layout puts a VideoView under
        // R.id.videoView.
        VideoViewActivity screen = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.videoView) instanceof VideoView);
    }

    @Test
    public void gridAdapterGivesOneCellPerTitleWithItsResourceImageOrTheAppIcon() throws Exception {
        // Copies the server's default logo into the app's files directory, so the resource's local
        // URI points to a real image file.
        File logo = new File(app.getFilesDir(), "r101_logo_theme1.png");
        Files.copy(StubServer.defaultDataDir().resolve("files/r101_logo_theme1.png"), logo.toPath());
        Resource resource = new Resource();
        resource.setId(101L);
        resource.setMimeType("image/png");
        resource.setLocalUri(logo.getPath());
        ArrayList<Resource> resources = new ArrayList<>();
        resources.add(resource);
        GridView grid = new GridView(app);
        // Gives three titles and a single resource with id 101. The assertion below expects cell 0
        // to show that resource's file, and cells 1 and 2 to show the appicon2 drawable.
        MyAdapterGridView adapter = new MyAdapterGridView(app, new ArrayList<>(Arrays.asList("A", "B", "C")), resources);

        assertEquals(3, adapter.getCount());
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            // A null convertView makes the adapter inflate a fresh cell on each call.
            View cell = adapter.getView(i, null, grid);
            ImageView image = cell.findViewById(R.id.themeLogo);
            // Cell 0's image is read back as the file it shows; the other cells are read back as
            // the name of the drawable resource they were created from.
            shown[i] = ((TextView) cell.findViewById(R.id.themeName)).getText() + ": " + (i == 0
                    ? TestSupport.shownFile(image)
                    : app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
        }
        assertEquals(Arrays.asList("A: " + logo.getPath(), "B: appicon2", "C: appicon2"), Arrays.asList(shown));
    }
}
