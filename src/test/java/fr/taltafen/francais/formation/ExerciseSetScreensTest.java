package fr.taltafen.francais.formation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;


import dmax.dialog.SpotsDialog;

import fr.taltafen.francais.formation.activity.ExerciseDragNDropActivity;
import fr.taltafen.francais.formation.activity.ExerciseLinkActivity;
import fr.taltafen.francais.formation.activity.ExerciseQCMActivity;
import fr.taltafen.francais.formation.activity.ExerciseSetDetailActivity;
import fr.taltafen.francais.formation.activity.ExerciseSetListActivity;
import fr.taltafen.francais.formation.activity.ExerciseTestResultActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.activity.SettingsActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais3.formation.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A subtheme's exercise sets (state, opening online, offline, without server), a set's detail, erasing results. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseSetScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    private StubServer server;

    @Before
    public void syncContent() throws Exception {
        server = TestSupport.startServer();
        StartupSyncTest.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ExerciseSetListActivity list(long subtheme) {
        return open(ExerciseSetListActivity.class, new Intent(app, ExerciseSetListActivity.class).putExtra("subtheme", subtheme));
    }

    /** The sets fill the columns in turn. */
    private static View set(Activity screen, int index) {
        LinearLayout grid = screen.findViewById(R.id.exerciseset_grid_view);
        return ((LinearLayout) grid.getChildAt(index % 2)).getChildAt(index / 2);
    }

    private String state(Activity screen, int index) {
        ImageView image = set(screen, index).findViewById(R.id.themeLogoItem);
        return ((TextView) set(screen, index).findViewById(R.id.textview_exerciceset)).getText() + " "
                + app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** Taps a set; runs the app until it opens a screen, or shows a toast or a dialog other than its progress. */
    private Intent tap(Activity screen, int index) {
        Toast toast = ShadowToast.getLatestToast();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        set(screen, index).findViewById(R.id.btn_exerciseset).performClick();
        TestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != toast
                || ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof SpotsDialog));
        return shadowOf(app).getNextStartedActivity();
    }

    private static String screenAndId(Intent intent, String key) {
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getExtras().get(key);
    }

    @Test
    public void setsShowTheirStateAndAFreeSetDownloadsThenOpensItsDetailOrItsFirstTestExercise() {
        ExerciseSetListActivity training = list(11L);
        assertEquals("Salutations", ((TextView) set(training, 0).findViewById(R.id.btn_exerciseset)).getText().toString());
        assertEquals("En cours lot_test_en_cours", state(training, 0));
        assertEquals("En cours lot_test_en_cours", state(training, 1));
        assertEquals("À acheter lot_test_acheter", state(training, 2));

        assertEquals("ExerciseSetDetailActivity 111", screenAndId(tap(training, 0), "exerciseset"));
        assertEquals(4, db.getExercises(db.getExerciseSet(111L)).size());
        assertTrue(new File(app.getFilesDir(), "r201_consigne_saluer.txt").length() > 0);
        assertEquals("text/plain", db.getResource(201L).getMimeType());
        assertEquals("ExerciseYesNoActivity 1211", screenAndId(tap(list(12L), 0), "exercise"));
    }

    @Test
    public void aSetIsFinishedOnlyWhenEveryExerciseSucceeded() {
        tap(list(11L), 0);
        Exercise[] exercises = db.getExercises(db.getExerciseSet(111L)).toArray(new Exercise[0]);
        for (Exercise e : exercises) db.saveExerciseResult(new Result(e.getId(), true));
        assertEquals("Terminé terminebis", state(list(11L), 0));
        db.saveExerciseResult(new Result(exercises[2].getId(), false));
        assertEquals("En cours lot_test_en_cours", state(list(11L), 0));
        db.deleteResults();
        for (int i = 1; i < exercises.length; i++) db.saveExerciseResult(new Result(exercises[i].getId(), true));
        assertEquals("one unanswered", "En cours lot_test_en_cours", state(list(11L), 0));
    }

    @Test
    public void offlineAStoredSetOpensFromTheDatabaseAndAnotherAsksForAConnection() {
        tap(list(11L), 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ExerciseSetListActivity screen = list(11L);
        assertEquals("ExerciseSetDetailActivity 111", screenAndId(tap(screen, 0), "exerciseset"));
        assertNull(tap(screen, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connexion Internet requise", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void serverUnreachableOpensWhatIsStoredOrSaysATestHasNoExercise() {
        server.stop();
        server = null;
        assertEquals("ExerciseSetDetailActivity 112", screenAndId(tap(list(11L), 1), "exerciseset"));
        assertNull(tap(list(12L), 0));
        assertEquals("Il n'existe aucun exercice pour ce test", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedSetIsDownloadedAgainOnlyWhenTheServerChangedIt() throws Exception {
        ExerciseSetListActivity screen = list(11L);
        tap(screen, 0);
        Path content = TestSupport.serverData.resolve("content.json");
        long before = Files.getLastModifiedTime(content).toMillis();
        TestSupport.editServerData("content.json", "\"Saluer\"", "\"Saluer poliment\"");
        content.toFile().setLastModified(before);
        tap(screen, 0);
        assertEquals("Saluer", db.getExercise(1111L).getName());
        content.toFile().setLastModified(System.currentTimeMillis() + 60000);
        tap(screen, 0);
        assertEquals("Saluer poliment", db.getExercise(1111L).getName());
    }

    @Test
    public void aSetDownloadThatBreaksOffLeavesNoPartFileSoTheNextOneWritesEveryFileWhole() throws Exception {
        byte[] zip;
        try (InputStream in = new URL(app.getString(R.string.api_path) + "/exerciseset/111/all").openStream()) {
            zip = in.readAllBytes();
        }
        server.stop();
        server = null;
        String all = new String(zip, StandardCharsets.ISO_8859_1);
        // breaks off one byte before the end of the last file's data
        String cut = all.substring(0, all.lastIndexOf("PK\u0007\u0008") - 1);
        ExerciseSetListActivity screen = list(11L);
        try (AutoCloseable drop = TestSupport.rawServer(StubServer.PORT, head -> TestSupport.cutAnswer("", cut))) {
            assertEquals("ExerciseSetDetailActivity 111", screenAndId(tap(screen, 0), "exerciseset"));
        }
        server = TestSupport.startServer();
        tap(screen, 0);
        int files = 0;
        for (File file : app.getFilesDir().listFiles()) {
            Path served = TestSupport.serverData.resolve("files").resolve(file.getName());
            if (Files.exists(served)) {
                assertArrayEquals(file.getName(), Files.readAllBytes(served), Files.readAllBytes(file.toPath()));
                files++;
            }
        }
        assertEquals("the two theme logos and the set's twelve files", 14, files);
    }

    /** Column by column, each exercise's name and mark (the mark's drawable, "-" when hidden). */
    private String exercises(Activity detail) {
        GridLayout grid = detail.findViewById(R.id.exercises_grid_view);
        StringBuilder shown = new StringBuilder();
        for (int c = 0; c < grid.getChildCount(); c++) {
            LinearLayout rows = grid.getChildAt(c).findViewById(R.id.exercises_containers);
            shown.append("|");
            for (int r = 0; r < rows.getChildCount(); r++) {
                ImageView mark = rows.getChildAt(r).findViewById(R.id.imageThemeView);
                shown.append(" ").append(((TextView) rows.getChildAt(r).findViewById(R.id.exercise_text_view)).getText())
                        .append(mark.getVisibility() != View.VISIBLE ? " -"
                                : " " + app.getResources().getResourceEntryName(shadowOf(mark.getDrawable()).getCreatedFromResId()));
            }
        }
        return shown.toString();
    }

    @Test
    public void setDetailShowsExercisesInOneColumnWithTheirMarksEachOpeningTheScreenOfItsType() {
        ActivityController<ExerciseSetDetailActivity> controller =
                Robolectric.buildActivity(ExerciseSetDetailActivity.class, tap(list(11L), 0)).setup();
        ExerciseSetDetailActivity detail = controller.get();
        assertEquals("Salutations", ((TextView) detail.findViewById(R.id.exercise_set_text_view)).getText().toString());
        assertEquals("Consigne : Quatre exercices pour saluer.",
                ((TextView) detail.findViewById(R.id.instruction_text_view)).getText().toString());
        assertEquals("| Saluer - Les couleurs - Associer - Relier -", exercises(detail));

        db.saveExerciseResult(new Result(1111L, true));
        db.saveExerciseResult(new Result(1112L, false));
        controller.pause().resume();
        assertEquals("| Saluer bonne_reponse Les couleurs mauvaise_reponse Associer - Relier -", exercises(detail));

        Class<?>[] screens = { ExerciseYesNoActivity.class, ExerciseQCMActivity.class, ExerciseDragNDropActivity.class,
                ExerciseLinkActivity.class };
        GridLayout grid = detail.findViewById(R.id.exercises_grid_view);
        for (int i = 0; i < 4; i++) {
            LinearLayout rows = grid.getChildAt(0).findViewById(R.id.exercises_containers);
            rows.getChildAt(i).findViewById(i % 2 == 0 ? R.id.exercise_enter_button : R.id.exercise_text_view)
                    .performClick();
            assertEquals(screens[i].getSimpleName() + " " + (1111 + i), screenAndId(shadowOf(app).getNextStartedActivity(), "exercise"));
        }
    }

    /** The test result screen's bar and text for set 121. */
    private String score() {
        Activity result = open(ExerciseTestResultActivity.class,
                new Intent(app, ExerciseTestResultActivity.class).putExtra("exerciseset", 121L));
        return ((ProgressBar) result.findViewById(R.id.verticalRatingBar1)).getProgress() + " "
                + ((TextView) result.findViewById(R.id.score_description)).getText();
    }

    @Test
    public void settingsFromTheHomeButtonsEraseTheResultsLeavingEverySetUnfinishedAtZeroPercent() {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        tap(list(12L), 0);
        db.saveExerciseResult(new Result(1211L, true));
        db.saveExerciseResult(new Result(1212L, true));
        assertEquals("Terminé terminebis", state(list(12L), 0));
        assertEquals("100 Votre score : 100 %", score());

        main.findViewById(R.id.preface_enter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.home_go_to_settings_button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = open(SettingsActivity.class, intent);
        settings.findViewById(R.id.settings_delete_results_button).performClick();
        assertEquals("Les résultats ont été effacés", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.theme_back_button).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("En cours lot_test_en_cours", state(list(12L), 0));
        assertEquals("0 Votre score : 0 %", score());
    }
}
