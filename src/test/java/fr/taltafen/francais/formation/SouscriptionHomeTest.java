/*
 * Checks the subscription home screen against a server started through TestSupport. When it
 * resumes, the home syncs the country's centres and sessions into the DatabaseHandler. The tests
 * cover the stored data and the buttons to the session and centre searches. They also cover the
 * dialogs or toast shown when the server is unreachable, answers badly, knows no centre for the
 * country or refuses the app version. The French locale fixes the country to FR and sets the
 * message texts that are read back. The last test feeds portal statuses straight to the connectors
 * and to GetAllSouscriptionDataTask, with a recording Screen in place of the activity.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import fr.taltafen.francais.formation.activity.FindCenterActivity;
import fr.taltafen.francais.formation.activity.FindSessionActivity;
import fr.taltafen.francais.formation.activity.SouscriptionHomeActivity;
import fr.taltafen.francais.formation.async.GetAllSouscriptionDataTask;
import fr.taltafen.francais.formation.connector.CenterConnector;
import fr.taltafen.francais.formation.connector.LoginConnector;
import fr.taltafen.francais.formation.connector.SessionsConnector;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.utils.UpdatableActivity;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import dmax.dialog.SpotsDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The subscription home: its portal sync on resume, its errors and its two buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class SouscriptionHomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Null in the tests that run with no server; tearDown stops it only when it is set.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Switched back off in tearDown, so later tests start with it off.
        TestSupport.subscriptionTest(true);
    }

    @After
    public void tearDown() {
        TestSupport.subscriptionTest(false);
        if (server != null) server.stop();
    }

    private SouscriptionHomeActivity home() {
        // Creating and resuming the screen is what starts its sync.
        return Robolectric.buildActivity(SouscriptionHomeActivity.class).setup().get();
    }

    /** The alert dialog on screen, not the progress dialog. */
    private static AlertDialog alert() {
        // The latest alert may be a SpotsDialog, which is an AlertDialog too, or a dialog already
        // dismissed. Both count as no alert, so the polls wait for a real one.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && !(d instanceof SpotsDialog) ? d : null;
    }

    @Test
    public void resumeReplacesStoredDataWithTheCountrysCentresAndSessions() throws Exception {
        // A centre stored before the sync under ref OLD1 must be gone afterwards, because the sync
        // replaces the stored centres rather than adding to them.
        Center stale = new Center();
        stale.setRef("OLD1");
        db.addCenter(stale);
        server = TestSupport.startServer();

        // TestSupport.syncedHome returns a home whose sync has ended. The server data gives three
        // FR centres and four sessions in all, two of them at FR001.
        SouscriptionHomeActivity home = TestSupport.syncedHome();
        assertEquals(List.of("FR001", "FR002", "FR003"),
                db.getCenters("FR", null).stream().map(Center::getRef).sorted().collect(Collectors.toList()));
        assertNull(db.getCenterByRef("OLD1"));
        assertEquals(List.of("1001", "1002"), db.getSessions(db.getCenterByRef("FR001"), true, true).stream()
                .map(s -> s.getRef()).collect(Collectors.toList()));
        assertEquals(4, db.getSessions(null, true, true).size());

        home.findViewById(R.id.button_go_sessions).performClick();
        Intent sessions = shadowOf(app).getNextStartedActivity();
        assertEquals(FindSessionActivity.class.getName(), sessions.getComponent().getClassName());
        // The session search receives the country as a serialized Locale, France under the fr-rFR
        // qualifier.
        assertEquals(Locale.FRANCE, sessions.getSerializableExtra("country"));
        home.findViewById(R.id.button_find_center).performClick();
        assertEquals(FindCenterActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerKeepsTheStoredCentresAndSessions() throws Exception {
        server = TestSupport.startServer();
        // A first sync fills the database; a second home, built after the server is stopped, must
        // leave that data in place.
        TestSupport.syncedHome();
        server.stop();
        server = null;
        home();
        TestSupport.runUntil(() -> alert() != null);
        assertEquals("Serveur inacessible", shadowOf(alert()).getMessage().toString());
        assertEquals(3, db.getCenters("FR", null).size());
        assertEquals(4, db.getSessions(null, true, true).size());
    }

    @Test
    public void aSessionRequestThatFailsOffersRetry() throws Exception {
        server = TestSupport.startServer();
        // Replaces the number 10 under inDays in portal.json with a string; the test expects the
        // same alert as when no server is running.
        TestSupport.editServerData("portal.json", "\"inDays\": 10", "\"inDays\": \"dix\"");
        home();
        TestSupport.runUntil(() -> alert() != null);
        assertEquals("Serveur inacessible", shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void unreachableServerOffersRetryThatSyncsAgainOrBackThatCloses() throws Exception {
        // No server has been started, so the first sync fails; the negative button, Retour,
        // finishes the activity.
        SouscriptionHomeActivity first = home();
        TestSupport.runUntil(() -> alert() != null);
        assertEquals("Serveur inacessible", shadowOf(alert()).getMessage().toString());
        assertEquals("Retour", alert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.runUntil(first::isFinishing);

        SouscriptionHomeActivity home = home();
        TestSupport.runUntil(() -> alert() != null);
        // The server starts only after the second failure, so pressing Réessayer syncs again
        // against it while the home stays open.
        server = TestSupport.startServer();
        assertEquals("Réessayer", alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for stored sessions because the retried sync runs in the background.
        TestSupport.runUntil(() -> !db.getSessions(null, true, true).isEmpty());
        assertEquals(3, db.getCenters("FR", null).size());
        assertFalse(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void countryWithoutCentreShowsAToastAndCloses() throws Exception {
        server = TestSupport.startServer();
        SouscriptionHomeActivity home = home();
        TestSupport.runUntil(home::isFinishing);
        assertEquals("Aucun centre pour ce pays", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getCenters(null).isEmpty());
    }

    @Test
    public void versionRefusedByThePortalShowsTheVersionDialog() throws Exception {
        server = TestSupport.startServer();
        // Lists only 3.0 as an accepted version, so the portal refuses this app's version; the
        // home stays open with the version dialog and stores no centre.
        TestSupport.editServerData("portal.json", "\"versions\": [\"2.0\"]", "\"versions\": [\"3.0\"]");
        SouscriptionHomeActivity home = home();
        TestSupport.runUntil(() -> alert() != null);
        assertEquals("Echec", shadowOf(alert()).getTitle().toString());
        assertTrue(shadowOf(alert()).getMessage().toString().contains("plus compatible"));
        assertTrue(db.getCenters("FR", null).isEmpty());
        assertFalse(home.isFinishing());
    }

    /** A screen that writes down what the sync tells it. */
    private static class Screen implements UpdatableActivity {
        final List<String> told = new ArrayList<>();

        public void getCentersDone() {}

        public void getSessionsDone() {}

        public void warnUser(String title, String message, boolean retryable) {
            told.add(title + "|" + message + "|" + retryable);
        }

        public void loginRequired(int code) {
            told.add("login " + code);
        }

        public void displayVersionDialog(String title, String message) {
            told.add("version " + title + "|" + message);
        }

        /**
         * Returns the calls recorded since the last take and clears them, so each assertion sees
         * only what the step before it caused.
         */
        List<String> take() {
            List<String> t = new ArrayList<>(told);
            told.clear();
            return t;
        }
    }

    @Test
    public void portalStatusesReachTheScreenAsTheirMessages() throws Exception {
        Screen screen = new Screen();
        // The task is given the recorder as its screen, so the connectors' reports reach it with
        // no activity involved.
        GetAllSouscriptionDataTask task = GetAllSouscriptionDataTask.getInstance(app, screen, "FR");
        // The base path is needed only to build the connectors; each step below calls
        // parseResponse on a hand-written JSON answer.
        String base = app.getString(R.string.portail_base_path);

        CenterConnector centres = new CenterConnector(base, task, "t");
        // Status -2 parses (true), is kept by getStatut and reaches the screen as the no-centre
        // warning, with no retry.
        assertTrue(centres.parseResponse(new JSONObject("{'status':-2,'message':''}")));
        assertEquals(-2, centres.getStatut());
        assertEquals(List.of("Aucun centre|Aucun centre pour ce pays|false"), screen.take());
        // Status -4 on the session answer gives an expired-session warning, then a login request
        // carrying that same code.
        assertTrue(new SessionsConnector(base, task, "t").parseResponse(new JSONObject("{'status':-4}")));
        assertEquals(List.of("Echec authentification|Session utilisateur expirée, merci de vous identifier à nouveau|false",
                "login -4"), screen.take());
        LoginConnector login = new LoginConnector(base, task);
        // Status -3 at login gives the wrong-credentials warning, which can be retried.
        assertTrue(login.parseResponse(new JSONObject("{'status':-3,'message':'m','version':'2.0'}")));
        assertEquals(List.of("Echec|Identifiants incorrects|true"), screen.take());
        // An answer with no status, or status 0 without a token, fails to parse, sets the status
        // to 98 and tells the screen nothing.
        assertFalse("no status", login.parseResponse(new JSONObject("{'message':'m'}")));
        assertEquals(98, login.getStatut());
        assertFalse("no token", login.parseResponse(new JSONObject("{'status':0}")));
        assertEquals(98, login.getStatut());
        assertTrue(screen.take().isEmpty());

        // Error 99 reports an unreachable server that can be retried, then asks for login with
        // code 99.
        task.handleError(99, null);
        assertEquals(List.of("Erreur serveur|Serveur inacessible|true", "login 99"), screen.take());
        // Error -22 opens the version dialog with the given message, or with the default text when
        // the message is empty.
        task.handleError(-22, "Mettez à jour");
        task.handleError(-22, "");
        assertEquals(List.of("version Echec|Mettez à jour", "version Echec|Passeport n’est plus compatible avec la "
                + "version actuelle du portail. Merci de mettre a jour Passeport"), screen.take());
        // Error -1 with an empty message produces no call at all.
        task.handleError(-1, "");
        assertTrue(screen.take().isEmpty());
    }
}
