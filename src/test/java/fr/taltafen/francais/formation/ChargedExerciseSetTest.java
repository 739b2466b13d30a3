/*
 * Tests set 113 of subtheme 11, a charged set, in three billing states: not owned, owned through
 * BillingStandIn.OWNED, and bought through a purchase result handed to the list screen. Before
 * each test, StubServer is started and the startup sync fills the database. Each test then builds
 * the list for subtheme 11 and finds set 113's cell by name. After each test the owned set is
 * emptied and the server stopped, so no purchase carries into the next test.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import fr.taltafen.francais.formation.activity.ExerciseSetDetailActivity;
import fr.taltafen.francais.formation.activity.ExerciseSetListActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais3.formation.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/** The charged set 113 of subtheme 11, through the in-app billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChargedExerciseSetTest {

    /**
     * Built on the application context and used to check what the screens stored.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    private StubServer server;

    @Before
    public void syncContent() throws Exception {
        server = TestSupport.startServer();
        // Fills the database through the startup sync before each test.
        StartupSyncTest.start();
    }

    @After
    public void stop() {
        // OWNED is static, so without this clear the ownership added in ownedSetOpensLikeAFreeOne
        // would carry into later tests.
        BillingStandIn.OWNED.clear();
        server.stop();
    }

    private ExerciseSetListActivity openSubtheme11() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExerciseSetListActivity.class);
        // 11L makes the extra a long, not an int.
        intent.putExtra("subtheme", 11L);
        ExerciseSetListActivity list = Robolectric.buildActivity(ExerciseSetListActivity.class, intent).setup().get();
        // Runs the queued main-thread work, so the cells exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The cell of the set named like set 113 in the list's columns. */
    private static ViewGroup cellOfSet113(Activity list) {
        // The grid holds columns and each column holds cells; a cell is identified by its button
        // label.
        ViewGroup columns = list.findViewById(R.id.exerciseset_grid_view);
        for (int c = 0; c < columns.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) columns.getChildAt(c);
            for (int i = 0; i < column.getChildCount(); i++) {
                ViewGroup cell = (ViewGroup) column.getChildAt(i);
                String name = ((Button) cell.findViewById(R.id.btn_exerciseset)).getText().toString();
                // Compares with the stored name of set 113, so the test does not hard-code that
                // name; a new DatabaseHandler is built for each cell checked.
                if (name.equals(new DatabaseHandler(list).getExerciseSet(113L).getName())) return cell;
            }
        }
        // Fails the test when no cell carries that name.
        throw new AssertionError("set 113 is not listed");
    }

    private static String state(ViewGroup cell) {
        return ((TextView) cell.findViewById(R.id.textview_exerciceset)).getText().toString();
    }

    private String storedPrice() {
        // Reads the raw price column, because ExerciseSet has no getter for the price.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT price FROM exerciseset WHERE id = ?", new String[] {"113"})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void unpaidSetShowsItsPriceAndRefusesToOpen() {
        ExerciseSetListActivity list = openSubtheme11();
        ViewGroup cell = cellOfSet113(list);
        // An unowned charged set shows "À acheter", and its price is stored as display text.
        assertEquals("À acheter", state(cell));
        assertEquals("2,99 €", storedPrice());

        // Clicking the unowned set does not open it. The latest toast reports that the item cannot
        // be bought, and no activity is started.
        cell.findViewById(R.id.btn_exerciseset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Impossible d'acheter cet élément. Veuillez réessayer ultérieurement !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void ownedSetOpensLikeAFreeOne() {
        // Added before the list opens, so the cell shows "En cours" and the set is stored as
        // purchased.
        BillingStandIn.OWNED.add("113");
        ExerciseSetListActivity list = openSubtheme11();
        ViewGroup cell = cellOfSet113(list);
        assertEquals("En cours", state(cell));
        assertTrue(db.getExerciseSet(113L).isPurchased());

        cell.findViewById(R.id.btn_exerciseset).performClick();
        // Opening the set may pass through queued or background work, so the test waits until an
        // activity has been started.
        TestSupport.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExerciseSetDetailActivity.class.getName(), next.getComponent().getClassName());
        // The set id travels as the long extra "exerciseset"; 0 is the default when the extra is
        // missing.
        assertEquals(113L, next.getLongExtra("exerciseset", 0));
        // The synced set holds exactly one exercise.
        assertEquals(1, db.getExercises(db.getExerciseSet(113L)).size());
    }

    @Test
    public void purchaseAnsweredOkStoresTheSetAsBought() {
        ExerciseSetListActivity list = openSubtheme11();
        // The purchase data is JSON, with productId giving the set id as text.
        Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"113\"}");
        // onActivityResult is protected, so it is called by reflection. 1001 must match the
        // request code the list uses for a purchase, and the result is RESULT_OK.
        ReflectionHelpers.callInstanceMethod(list, "onActivityResult",
                ClassParameter.from(int.class, 1001), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer));

        // Both the database and the cell that was already built show the purchase, without
        // reopening the list.
        assertTrue(db.getExerciseSet(113L).isPurchased());
        assertEquals("En cours", state(cellOfSet113(list)));
    }
}
