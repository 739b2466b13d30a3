/*
 * Plays test subthemes and checks the result screen: the score text, the vertical bar's progress
 * and the arrow's top margin, which must all show the same truncated percentage of right answers
 * among the answered exercises. `build` refuses an intent aimed at another screen, and `shown`
 * idles the main looper so the arrow is placed before `assertScore` reads it. The first test
 * answers a two-exercise set through the exercise screens. The second test writes results straight
 * into the database and reopens the screen after each change.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.matelli.components.VerticalProgressBar;
import fr.taltafen.francais.formation.activity.ExerciseQCMActivity;
import fr.taltafen.francais.formation.activity.ExerciseTestResultActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais3.formation.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A test subtheme played to its end and the result screen: score text, vertical bar and arrow. */
@RunWith(RobolectricTestRunner.class)
public class TestResultTest {

    /**
     * Reads the results that the exercise screens store, and writes results directly so the score
     * can be set without playing the exercises.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    private StubServer server;

    @After
    public void stopServer() {
        // The null check covers a test that failed before `startServer` returned.
        if (server != null) server.stop();
    }

    private static <T extends android.app.Activity> T build(Class<T> screen, Intent intent) {
        // Makes a test fail here when an exercise screen moves on to a screen the test did not
        // expect.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the result screen of a set and lets its layout (and the arrow's placing) run. */
    private static ExerciseTestResultActivity result(long setId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExerciseTestResultActivity.class)
                .putExtra("exerciseset", setId);
        return shown(build(ExerciseTestResultActivity.class, intent));
    }

    private static ExerciseTestResultActivity shown(ExerciseTestResultActivity screen) {
        // The arrow's margin is set by work posted during layout, so the looper must run before
        // the geometry is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void assertScore(int percent, ExerciseTestResultActivity screen) {
        assertEquals("Votre score : " + percent + " %",
                ((TextView) screen.findViewById(R.id.score_description)).getText().toString());
        assertEquals(percent, ((VerticalProgressBar) screen.findViewById(R.id.verticalRatingBar1)).getProgress());
        View zone = screen.findViewById(R.id.arrow_zone);
        View arrow = screen.findViewById(R.id.arrow);
        // The arrow moves over the zone height minus its own height.
        int available = zone.getHeight() - arrow.getHeight();
        // A zero height would mean no layout happened, and a zero margin would then pass every
        // check.
        assertTrue(available > 0);
        // Integer arithmetic: with available = 200 and percent = 50 the margin is 200 - 100 = 100.
        // At 0 percent the arrow sits at the bottom, and at 100 percent it sits at the top.
        int margin = available - available * percent / 100;
        assertEquals(margin, ((LinearLayout.LayoutParams) arrow.getLayoutParams()).topMargin);
        // Checking the real top as well as the layout params shows that layout applied the margin.
        assertEquals(margin, arrow.getTop());
    }

    @Test
    public void oneRightAndOneWrongAnswerInATestGiveFiftyPercent() throws Exception {
        server = TestSupport.startServer();
        ExerciseYesNoActivity yesNo = build(ExerciseYesNoActivity.class, ExerciseScreensTest.download("121"));
        // The menu bar stays hidden during a test.
        assertFalse(yesNo.findViewById(R.id.linearMenu).isShown());
        yesNo.findViewById(R.id.button_true).performClick();

        ExerciseQCMActivity qcm = build(ExerciseQCMActivity.class, shadowOf(yesNo).getNextStartedActivity());
        assertFalse(qcm.findViewById(R.id.linearMenu).isShown());
        ((RadioGroup) qcm.findViewById(R.id.qcmRadioButtonGroup)).getChildAt(2).performClick();
        assertTrue(db.getResult(1211L).isSuccess());
        assertFalse(db.getResult(1212L).isSuccess());

        // After the last exercise of the set, the QCM screen starts the result screen for set 121.
        Intent end = shadowOf(qcm).getNextStartedActivity();
        assertEquals(121L, end.getLongExtra("exerciseset", -1));
        ExerciseTestResultActivity screen = shown(build(ExerciseTestResultActivity.class, end));
        assertEquals("Test vie quotidienne",
                ((TextView) screen.findViewById(R.id.exercise_set_text_view)).getText().toString());
        // One right answer out of two answered gives 50.
        assertScore(50, screen);
        screen.findViewById(R.id.theme_back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scoreIsTheTruncatedShareOfAnsweredExercisesFromBottomToTop() throws Exception {
        server = TestSupport.startServer();
        // Downloads set 111 without opening its first screen, so results are written only by the
        // test.
        ExerciseScreensTest.download("111");

        // With no results yet, the score is 0 and no division by zero occurs.
        assertScore(0, result(111));

        db.saveExerciseResult(new Result(1111L, true));
        db.saveExerciseResult(new Result(1112L, false));
        db.saveExerciseResult(new Result(1113L, true));
        // Two right answers out of three answered: 200 / 3 = 66.67, truncated to 66.
        assertScore(66, result(111));

        // Saving 1112 again replaces its earlier failure, so the count becomes 4 right out of 4.
        db.saveExerciseResult(new Result(1112L, true));
        db.saveExerciseResult(new Result(1114L, true));
        assertScore(100, result(111));

        db.saveExerciseResult(new Result(1114L, false));
        // Marking 1114 wrong leaves 3 right out of 4, which is 75.
        assertScore(75, result(111));
    }
}
