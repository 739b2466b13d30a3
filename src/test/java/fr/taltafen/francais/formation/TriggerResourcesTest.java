/*
 * Downloads exercise sets, opens exercise screens and checks each kind of trigger resource against
 * the file the app stored for it. `stored` reads that file's path from the database, and each test
 * compares what the screen shows or plays with that path or its contents. Text triggers open a
 * popup on a double tap and image triggers open one on a single tap. Video and audio triggers both
 * play in the screen's video view, and the audio one is shrunk to a strip.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import fr.taltafen.francais.formation.activity.ExerciseLinkActivity;
import fr.taltafen.francais.formation.activity.ExerciseQCMActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais3.formation.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The trigger resource shown above an exercise: text, image, video and audio, as stored by the app. */
@RunWith(RobolectricTestRunner.class)
public class TriggerResourcesTest {

    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private String stored(long resourceId) {
        // The local URI is a plain file path, so it can be passed to `Path.of` and `File`.
        return db.getResource(resourceId).getLocalUri();
    }

    private static PopupWindow latestPopup() {
        // Popups open through the window manager rather than as child views, so the shadow
        // application is asked for the last one shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View trigger(Activity screen) {
        // The trigger view is the first child of the exercise layout.
        return ((LinearLayout) screen.findViewById(R.id.layoutId)).getChildAt(0);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point make a double tap that the gesture handling can recognise.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Both events of a tap share its down time: the first tap goes down at t and the
            // second at t + 100.
            long down = i < 2 ? t : t + 100;
            // Event times step by 50 ms, giving t, t+50, t+100 and t+150, so the second tap comes
            // well inside the platform's double-tap timeout.
            view.dispatchTouchEvent(MotionEvent.obtain(down, t + 50 * i, actions[i], 10, 10, 0));
        }
    }

    @Test
    public void textTriggerShowsTheInstructionAndOpensItInAPopupOnDoubleTap() throws Exception {
        server = TestSupport.startServer();
        ExerciseScreensTest.download("111", "121");
        Activity[] screens = {ExerciseScreensTest.open(ExerciseYesNoActivity.class, 1111),
                ExerciseScreensTest.open(ExerciseQCMActivity.class, 1212)};
        // The expected text is the content of the stored files for resources 201 and 209, in the
        // same order as the screens.
        String[] texts = {Files.readString(Path.of(stored(201))), Files.readString(Path.of(stored(209)))};

        for (int i = 0; i < screens.length; i++) {
            TextView instruction = screens[i].findViewById(R.id.instruction_text_view);
            // The instruction view shows the whole file.
            assertEquals(texts[i], instruction.getText().toString());
            doubleTap(instruction);
            PopupWindow popup = latestPopup();
            assertTrue(popup.isShowing());
            TextView shown = popup.getContentView().findViewById(R.id.popup_textview);
            assertEquals(texts[i], shown.getText().toString());
            // The popup's own close button must dismiss it.
            popup.getContentView().findViewById(R.id.btn_close_popup_text).performClick();
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void imageTriggerOpensFullScreenOnATap() throws Exception {
        server = TestSupport.startServer();
        ExerciseScreensTest.download("111");
        Activity[] screens = {ExerciseScreensTest.open(ExerciseQCMActivity.class, 1112),
                ExerciseScreensTest.open(ExerciseLinkActivity.class, 1114)};
        // The resource ids for the stored images, listed in the same order as the screens.
        long[] images = {202, 204};

        for (int i = 0; i < screens.length; i++) {
            ImageView image = trigger(screens[i]).findViewById(R.id.imageThemeView);
            assertNotNull(image.getDrawable());
            image.performClick();
            PopupWindow popup = latestPopup();
            assertTrue(popup.isShowing());
            // -1 is `MATCH_PARENT`, so the popup covers the whole screen in both directions.
            assertEquals(-1, popup.getWidth());
            assertEquals(-1, popup.getHeight());
            ImageView full = popup.getContentView().findViewById(R.id.imgViewPopUp);
            assertNotNull(full.getDrawable());
            // The full-size view decodes the stored file itself, not a copy of the small image's
            // drawable.
            assertEquals(Uri.parse(stored(images[i])), ReflectionHelpers.getField(full, "mUri"));
            popup.getContentView().findViewById(R.id.btn_close_popup).performClick();
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void videoAndAudioTriggersPlayTheStoredFileWithAudioInAStrip() throws Exception {
        server = TestSupport.startServer();
        ExerciseScreensTest.download("112");
        // In set 112, exercise 1122 has a video trigger and exercise 1121 has an audio trigger.
        Activity video = ExerciseScreensTest.open(ExerciseQCMActivity.class, 1122);
        Activity audio = ExerciseScreensTest.open(ExerciseYesNoActivity.class, 1121);

        VideoView player = video.findViewById(R.id.videoView);
        assertEquals(stored(206), shadowOf(player).getVideoURIString());
        // START shows that playback began as soon as the screen opened.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        // Only audio is squeezed into the 150-pixel strip; a video keeps its own height.
        assertNotEquals(150, trigger(video).getLayoutParams().height);

        VideoView listener = audio.findViewById(R.id.videoView);
        assertEquals(stored(205), shadowOf(listener).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(listener).getCurrentVideoState());
        assertEquals(150, trigger(audio).getLayoutParams().height);
        // A non-empty file shows that the audio download completed, not just that a path was
        // recorded.
        assertTrue(new File(stored(205)).length() > 0);
    }
}
