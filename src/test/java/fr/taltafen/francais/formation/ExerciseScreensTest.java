/*
 * Robolectric tests that download set 111 from a stub server, then drive each of its four exercise
 * screens through click, radio-button and drag helpers. Each test reads back the result the screen
 * saved through its own DatabaseHandler and checks the next intent the screen started. The order
 * is always the same: start the server, run download, then open screens by exercise id. The server
 * field is stopped after each test. players() must run before a screen is built so that its
 * MediaPlayers are recorded.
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
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.taltafen.francais.formation.activity.ExerciseDragNDropActivity;
import fr.taltafen.francais.formation.activity.ExerciseLinkActivity;
import fr.taltafen.francais.formation.activity.ExerciseQCMActivity;
import fr.taltafen.francais.formation.activity.ExerciseSetDetailActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.async.GetAllExercisesFromSetAsyncTask;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The four exercise screens on sets downloaded through the app: answers, results, navigation. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseScreensTest {

    /**
     * Built on the same Application as the screens, so getResult and isSuccess see the results the
     * activities save.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    /**
     * Assigned by each test from TestSupport.startServer() and stopped in stopServer; stays null
     * if a test ends before starting it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the startup sync, then downloads each set as the set list does; returns the last screen opened. */
    static Intent download(String... setIds) {
        Application app = RuntimeEnvironment.getApplication();
        // The download task takes an Activity, so a fully set-up MainActivity, started with the
        // intent from StartupSyncTest.start(), acts as its host.
        Activity host = Robolectric.buildActivity(MainActivity.class, StartupSyncTest.start()).setup().get();
        Intent opened = null;
        for (String id : setIds) {
            new GetAllExercisesFromSetAsyncTask(host).execute(id);
            // peekNextStartedActivity leaves the intent queued. The next line then consumes it, so
            // each later id waits for its own screen instead of seeing the previous one.
            TestSupport.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            opened = shadowOf(app).getNextStartedActivity();
        }
        // Null when no id is passed; otherwise the screen opened for the last id.
        return opened;
    }

    /** Opens an exercise's screen the way the app does, with its id in the "exercise" extra. */
    static <T extends Activity> T open(Class<T> screen, long exerciseId) {
        // setup() has already created, started and resumed the activity, so it can be clicked
        // straight away.
        return controller(screen, exerciseId).get();
    }

    /**
     * The controller is returned rather than the activity so tests can later pause, resume, stop
     * and destroy the screen.
     */
    private static <T extends Activity> ActivityController<T> controller(Class<T> screen, long exerciseId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("exercise", exerciseId);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Lets the stand-in clips play (one second each), a call in a wrong state failing as on a device;
     * returns the players the app creates, in order.
     */
    private static List<MediaPlayer> players() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every clip reports a duration of 1000 ms and no preparation delay, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are appended in creation order, and tests index them that way (0 for the choice
        // clip, 1 for the answer clip). Players created before this call are not recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        return players;
    }

    private static void assertReleased(List<MediaPlayer> players) {
        // END is the state a MediaPlayer reaches after release(), so this check fails for any
        // player the screen left unreleased.
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private static Intent next(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // successive screens, and it returns null once none are left.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, String extra, long id, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check, since no exercise or set id here is
        // -1.
        assertEquals(id, intent.getLongExtra(extra, -1));
    }

    private boolean passed(long exerciseId) {
        // Throws if no result has been saved yet; tests that expect no result call getResult and
        // assertNull instead.
        return db.getResult(exerciseId).isSuccess();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String question(Activity screen) {
        return ((TextView) screen.findViewById(R.id.questionYesNoTextView)).getText().toString();
    }

    private static void answerYesNo(ExerciseYesNoActivity screen, boolean... answers) {
        // Each click answers the current question and moves on, so the booleans are given in
        // question order.
        for (boolean answer : answers) click(screen, answer ? R.id.button_true : R.id.button_false);
    }

    private static void answerQcm(ExerciseQCMActivity screen, int... choices) {
        RadioGroup group = screen.findViewById(R.id.qcmRadioButtonGroup);
        // Clicking the child at index choice selects that option and answers the current question;
        // index 0 is the first option.
        for (int choice : choices) group.getChildAt(choice).performClick();
    }

    private static View tagged(Activity screen, String tag) {
        // Searching from the decor view finds an item wherever it currently sits, whether that is
        // the draggable zone or a drop slot.
        return within(screen.getWindow().getDecorView(), tag);
    }

    private static View within(View root, String tag) {
        return root.findViewWithTag(tag);
    }

    /** Hands the zone's drag listener an event as the system would, carrying the dragged item. */
    private static void drag(View zone, int action, View item, boolean result) {
        // DragEvent has no public constructor, so one is built by reflection and its private
        // action, local state and result fields are set directly.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", item);
        ReflectionHelpers.setField(event, "mDragResult", result);
        // View exposes no getter for its drag listener, so it is read from the private listener
        // holder. The assertion requires the listener to report the event as handled.
        Object listeners = ReflectionHelpers.getField(zone, "mListenerInfo");
        View.OnDragListener listener = ReflectionHelpers.getField(listeners, "mOnDragListener");
        assertTrue(listener.onDrag(zone, event));
    }

    /** Long-presses the item (the app starts its drag) and drops it on the zone expecting answerRef. */
    private static void dragAndDrop(Activity screen, String choiceRef, String answerRef) {
        View item = tagged(screen, choiceRef);
        // The long press must be handled and must start the drag, which hides the item until it is
        // dropped or given back.
        assertTrue(item.performLongClick());
        assertEquals(View.INVISIBLE, item.getVisibility());
        // The drop slot is looked up by its tag inside droppableZone, so the same tag elsewhere in
        // the window is not picked.
        View zone = within(screen.findViewById(R.id.droppableZone), answerRef);
        drag(zone, DragEvent.ACTION_DROP, item, true);
    }

    /** Long-presses the item with this tag in a column (left_elements or right_elements). */
    private static void press(ExerciseLinkActivity screen, int column, String tag) {
        // Each press selects one end of a pair; the assertion fails if the item ignores the long
        // press.
        assertTrue(within(screen.findViewById(column), tag).performLongClick());
    }

    @Test
    public void yesNoExerciseSavesItsResultAndOpensTheNextExercise() throws Exception {
        server = TestSupport.startServer();
        download("111");

        // On the right run the first answer is true and the second is false.
        ExerciseYesNoActivity right = open(ExerciseYesNoActivity.class, 1111);
        answerYesNo(right, true);
        // After one answer, the text already shows the second question.
        assertEquals("« Bonsoir » se dit le matin.", question(right));
        answerYesNo(right, false);
        assertTrue(passed(1111));
        // The next exercise opens whether or not the answers were right.
        assertOpens(ExerciseQCMActivity.class, "exercise", 1112, next(right));

        // Reopening the same exercise and answering wrongly replaces the earlier successful
        // result.
        ExerciseYesNoActivity wrong = open(ExerciseYesNoActivity.class, 1111);
        answerYesNo(wrong, true, true);
        assertFalse(passed(1111));
        assertOpens(ExerciseQCMActivity.class, "exercise", 1112, next(wrong));
    }

    @Test
    public void multipleChoiceExerciseSavesItsResultAndOpensTheNextExercise() throws Exception {
        server = TestSupport.startServer();
        download("111");

        ExerciseQCMActivity right = open(ExerciseQCMActivity.class, 1112);
        // The right run for 1112 picks option 0, then option 1.
        answerQcm(right, 0);
        assertEquals("Quelle forme voyez-vous ?", question(right));
        answerQcm(right, 1);
        assertTrue(passed(1112));
        assertOpens(ExerciseDragNDropActivity.class, "exercise", 1113, next(right));

        ExerciseQCMActivity wrong = open(ExerciseQCMActivity.class, 1112);
        answerQcm(wrong, 0, 0);
        assertFalse(passed(1112));
        assertOpens(ExerciseDragNDropActivity.class, "exercise", 1113, next(wrong));
    }

    @Test
    public void dragAndDropRefusesAFilledZoneSavesItsResultAndOpensTheNextExercise() throws Exception {
        server = TestSupport.startServer();
        download("111");

        ExerciseDragNDropActivity right = open(ExerciseDragNDropActivity.class, 1113);
        dragAndDrop(right, "301", "302");
        // The dropped item is moved into the slot whose tag is 302.
        assertEquals("302", ((View) tagged(right, "301").getParent()).getTag());
        // Slot 302 is already filled, so the drop is refused with a toast, the item returns
        // visible to the draggable zone, and no result is saved yet.
        dragAndDrop(right, "303", "302");
        assertEquals(right.getString(R.string.wrong_drag_drop), ShadowToast.getTextOfLatestToast());
        View refused = tagged(right, "303");
        assertEquals(View.VISIBLE, refused.getVisibility());
        assertEquals(R.id.draggableZone, ((View) refused.getParent()).getId());
        assertNull(db.getResult(1113L));
        // The result is saved only once the last item has been placed.
        dragAndDrop(right, "303", "304");
        assertTrue(passed(1113));
        assertOpens(ExerciseLinkActivity.class, "exercise", 1114, next(right));

        ExerciseDragNDropActivity wrong = open(ExerciseDragNDropActivity.class, 1113);
        // Swapping the targets (301 to 304, 303 to 302) fills every slot but fails the exercise.
        dragAndDrop(wrong, "301", "304");
        dragAndDrop(wrong, "303", "302");
        assertFalse(passed(1113));
        assertOpens(ExerciseLinkActivity.class, "exercise", 1114, next(wrong));
    }

    @Test
    public void linkExerciseSavesItsResultAndEndsTheTrainingSetOnItsDetail() throws Exception {
        server = TestSupport.startServer();
        download("111");

        ExerciseLinkActivity right = open(ExerciseLinkActivity.class, 1114);
        press(right, R.id.left_elements, "305");
        press(right, R.id.right_elements, "306");
        // One pair out of two gives no result yet.
        assertNull(db.getResult(1114L));
        press(right, R.id.left_elements, "307");
        press(right, R.id.right_elements, "308");
        assertTrue(passed(1114));
        Intent detail = next(right);
        assertOpens(ExerciseSetDetailActivity.class, "exerciseset", 111, detail);
        // The set's detail screen is opened with CLEAR_TOP and the link screen finishes, so the
        // training set ends on the detail screen.
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(right.isFinishing());

        ExerciseLinkActivity wrong = open(ExerciseLinkActivity.class, 1114);
        // right then left: the pair is made by the left item's listener this time
        press(wrong, R.id.right_elements, "308");
        press(wrong, R.id.left_elements, "305");
        press(wrong, R.id.right_elements, "306");
        press(wrong, R.id.left_elements, "307");
        assertFalse(passed(1114));
        assertOpens(ExerciseSetDetailActivity.class, "exerciseset", 111, next(wrong));
    }

    @Test
    public void buttonBarGoesToThePreviousAndNextExerciseRestartsAndReturnsToTheMenu() throws Exception {
        server = TestSupport.startServer();
        download("111");
        // screens and ids are parallel arrays in the set's order, so the neighbours of index i are
        // i - 1 and i + 1.
        Class<?>[] screens = {ExerciseYesNoActivity.class, ExerciseQCMActivity.class,
                ExerciseDragNDropActivity.class, ExerciseLinkActivity.class};
        long[] ids = {1111, 1112, 1113, 1114};

        for (int i = 0; i < ids.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class), ids[i]);
            View previous = screen.findViewById(R.id.theme_precedent_button);
            View following = screen.findViewById(R.id.theme_suivant_button);
            // The first exercise hides its previous button and the last hides its next button;
            // every other screen opens its neighbour with the same extra key.
            if (i == 0) {
                assertEquals(View.INVISIBLE, previous.getVisibility());
            } else {
                previous.performClick();
                assertOpens(screens[i - 1], "exercise", ids[i - 1], next(screen));
            }
            if (i == ids.length - 1) {
                assertEquals(View.INVISIBLE, following.getVisibility());
            } else {
                following.performClick();
                assertOpens(screens[i + 1], "exercise", ids[i + 1], next(screen));
            }
            // Restarting finishes the screen and opens the same exercise again.
            click(screen, R.id.theme_recommencer_button);
            assertTrue(screen.isFinishing());
            assertOpens(screens[i], "exercise", ids[i], next(screen));

            // A fresh screen is needed because the first one is already finishing. The menu button
            // only finishes, without starting anything.
            Activity other = open(screens[i].asSubclass(Activity.class), ids[i]);
            click(other, R.id.theme_menu_button);
            assertTrue(other.isFinishing());
            assertNull(next(other));
        }
    }

    @Test
    public void aWrongFirstAnswerFailsTheExerciseEvenWhenTheLastIsRight() throws Exception {
        server = TestSupport.startServer();
        download("111");

        // True was the right first answer, so false then false fails even though the second answer
        // is right; likewise option 1 for the first QCM question.
        answerYesNo(open(ExerciseYesNoActivity.class, 1111), false, false);
        assertFalse(passed(1111));
        answerQcm(open(ExerciseQCMActivity.class, 1112), 1, 1);
        assertFalse(passed(1112));
    }

    @Test
    public void aDragReleasedOutsideTheZonesGivesTheItemBack() throws Exception {
        server = TestSupport.startServer();
        download("111");
        ExerciseDragNDropActivity screen = open(ExerciseDragNDropActivity.class, 1113);

        View item = tagged(screen, "301");
        item.performLongClick();
        View zone = within(screen.findViewById(R.id.droppableZone), "302");
        // ACTION_DRAG_ENDED with a false result stands for a release outside every zone.
        drag(zone, DragEvent.ACTION_DRAG_ENDED, item, false);

        assertEquals(View.VISIBLE, item.getVisibility());
        assertEquals(R.id.draggableZone, ((View) item.getParent()).getId());
        assertEquals(screen.getString(R.string.wrong_drag_drop), ShadowToast.getTextOfLatestToast());
        assertNull(db.getResult(1113L));
    }

    @Test
    public void dragAndDropClipsPlayAgainAfterAnotherClipOrLeavingTheScreenAndAreReleasedAtTheEnd() throws Exception {
        server = TestSupport.startServer();
        // The edits make one choice and one answer both refer to 205, the reference these tests
        // treat as an audio item, before the set is downloaded.
        TestSupport.editServerData("content.json", "\"303\", \"answerRef\": \"304\"", "\"205\", \"answerRef\": \"304\"");
        TestSupport.editServerData("content.json", "\"answerRef\": \"302\"", "\"answerRef\": \"205\"");
        download("111");
        // Called after download, so only the players created by the screen are recorded.
        List<MediaPlayer> players = players();
        ActivityController<ExerciseDragNDropActivity> controller = controller(ExerciseDragNDropActivity.class, 1113);
        ExerciseDragNDropActivity screen = controller.get();
        // For the choice, the clickable part is the first child of the tagged view. For the
        // answer, it is the second child of the tagged slot's parent.
        View choice = ((ViewGroup) within(screen.findViewById(R.id.draggableZone), "205")).getChildAt(0);
        View answer = ((ViewGroup) within(screen.findViewById(R.id.droppableZone), "205").getParent()).getChildAt(1);
        MediaPlayer choiceClip = players.get(0), answerClip = players.get(1);

        choice.performClick();
        // Playing the answer stops the choice clip.
        answer.performClick();
        assertFalse(choiceClip.isPlaying());
        // With wrong-state calls emulated, this passes only if the stopped clip is made ready
        // before it is started again.
        choice.performClick();
        assertTrue("the choice plays again", choiceClip.isPlaying());
        answer.performClick();
        assertTrue("the answer plays again", answerClip.isPlaying());
        // Pausing the screen stops the clip that is playing, and clicking after resume must start
        // it again.
        controller.pause();
        assertFalse(answerClip.isPlaying());
        controller.resume();
        answer.performClick();
        assertTrue("the answer plays after the screen came back", answerClip.isPlaying());

        // Running the lifecycle to the end must release every player the screen created.
        controller.pause().stop().destroy();
        assertReleased(players);
    }

    @Test
    public void linkingAnAudioItemByItsBorderDrawsTheLineAndItsIconCannotLinkItAgain() throws Exception {
        server = TestSupport.startServer();
        // The left item of the first pair now refers to 205, making it an audio item.
        TestSupport.editServerData("content.json", "\"305\", \"answerRef\": \"306\"", "\"205\", \"answerRef\": \"306\"");
        download("111");
        List<MediaPlayer> players = players();
        ActivityController<ExerciseLinkActivity> controller = controller(ExerciseLinkActivity.class, 1114);
        ExerciseLinkActivity screen = controller.get();
        View lines = ((ViewGroup) screen.findViewById(R.id.drawing_layout)).getChildAt(0);
        // The flag is cleared after setup, so the next assertion counts only the redraw caused by
        // linking.
        shadowOf(lines).clearWasInvalidated();

        press(screen, R.id.right_elements, "306");
        press(screen, R.id.left_elements, "205"); // the audio item's border, not its icon
        assertTrue("the shown line view redraws", shadowOf(lines).wasInvalidated());
        View icon = ((ViewGroup) within(screen.findViewById(R.id.left_elements), "205")).getChildAt(0);
        // Once an item is linked, a long press on its icon is not handled.
        assertFalse("a linked item's icon no longer selects it", icon.performLongClick());
        press(screen, R.id.right_elements, "308");
        press(screen, R.id.left_elements, "307");
        assertTrue(passed(1114));

        controller.pause().stop().destroy();
        assertReleased(players);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizesGivenInSpAreScaledOnceOnADenseScreen() throws Exception {
        server = TestSupport.startServer();
        download("111");
        Resources res = RuntimeEnvironment.getApplication().getResources();
        RadioGroup choices = open(ExerciseQCMActivity.class, 1112).findViewById(R.id.qcmRadioButtonGroup);
        assertEquals(res.getDimension(R.dimen.exercise_qcm_text_size), ((TextView) choices.getChildAt(0)).getTextSize(), 0.5f);
        ExerciseLinkActivity link = open(ExerciseLinkActivity.class, 1114);
        View left = ((ViewGroup) within(link.findViewById(R.id.left_elements), "305")).getChildAt(0);
        assertEquals(res.getDimension(R.dimen.item_link_text_size), ((TextView) left).getTextSize(), 0.5f);
        TextView instruction = open(ExerciseDragNDropActivity.class, 1113).findViewById(R.id.instruction_text_view);
        assertEquals(res.getDimension(R.dimen.drag_and_drop_box_text_size), instruction.getTextSize(), 0.5f);
    }
}
