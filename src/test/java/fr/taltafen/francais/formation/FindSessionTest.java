/*
 * Robolectric tests, run in a French locale, of the find-a-session screen against a stub server,
 * plus direct checks on DatabaseHandler.getSessions, Session and the subscription task's link. The
 * screen chains spinners from country to city to centre. The chosen centre's sessions appear in a
 * RecyclerView that the TEF and DFP switches filter. Helpers read spinners and rows as strings,
 * and rows is also used by FindCenterTest. Some tests edit the stub's data with
 * TestSupport.editServerData before the screen fetches it. settle lets a wall-clock second pass so
 * that late answers land before an assertion.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import fr.taltafen.francais.formation.activity.FindCenterActivity;
import fr.taltafen.francais.formation.activity.FindSessionActivity;
import fr.taltafen.francais.formation.async.GetAllSouscriptionDataTask;
import fr.taltafen.francais.formation.db.CountryManager;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.domain.souscription.Session;
import fr.taltafen.francais3.formation.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Finding a session: country, city, centre, its sessions, the TEF/DFP switches and a session's link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class FindSessionTest {

    /**
     * The expected subscription link for session 2001 on the stub's local address. The current
     * login token is appended to it.
     */
    private static final String LINK = "http://127.0.0.1:18080/inscription?session_id=2001&token=";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    private StubServer server;

    @Before
    public void setUp() {
        TestSupport.subscriptionTest(true);
    }

    @After
    public void tearDown() {
        TestSupport.subscriptionTest(false);
        if (server != null) server.stop();
    }

    private static GetAllSouscriptionDataTask task() {
        // The subscription task is read through its static INSTANCE field to get the token of the
        // latest login.
        return ReflectionHelpers.getStaticField(GetAllSouscriptionDataTask.class, "INSTANCE");
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // String.valueOf keeps a null item readable as "null" instead of throwing.
        for (int i = 0; i < spinner.getCount(); i++) items.add(String.valueOf(spinner.getItemAtPosition(i)));
        return items;
    }

    private static void choose(Spinner spinner, String item) {
        // Selects by displayed text, so the item has to be in the spinner.
        spinner.setSelection(items(spinner).indexOf(item));
    }

    /** The rows shown, as "name|date|logo". */
    static List<String> rows(FindSessionActivity screen) {
        RecyclerView list = screen.findViewById(R.id.session_recyclerview);
        List<String> rows = new ArrayList<>();
        // Only rows attached as children are read. A hidden list yields an empty result, which is
        // how "no rows" is asserted.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The logo is named by the resource it was created from. Any drawable other than tef
            // or dfp reads as "?".
            int logo = shadowOf(((ImageView) row.findViewById(R.id.epreuve_logo_imageview)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.session_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.session_date)).getText() + "|"
                    + (logo == R.drawable.tef ? "TEF" : logo == R.drawable.dfp ? "DFP" : "?"));
        }
        return rows;
    }

    private static String day(int inDays) {
        // Stub sessions are given as days ahead ("inDays"), so expected dates are counted from
        // today in the dd/MM/yyyy form the rows show.
        return LocalDate.now().plusDays(inDays).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static void switchTo(FindSessionActivity screen, int id, boolean on, List<String> shown) {
        ((Switch) screen.findViewById(id)).setChecked(on);
        // Filtering may finish after setChecked returns, so the rows are awaited rather than read
        // at once.
        TestSupport.runUntil(() -> rows(screen).equals(shown));
    }

    private Intent tapFirstRow(FindSessionActivity screen) {
        ((RecyclerView) screen.findViewById(R.id.session_recyclerview)).getChildAt(0).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Syncs from the subscription home, then opens Find a session from its button. */
    private FindSessionActivity openFromHome() {
        // The home syncs from the server before its button's intent is used.
        TestSupport.syncedHome().findViewById(R.id.button_go_sessions).performClick();
        return Robolectric.buildActivity(FindSessionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void countryCityAndCentreListTheCentresSessionsThatTheSwitchesFilterAndATapOpens() throws Exception {
        server = TestSupport.startServer();
        FindSessionActivity screen = openFromHome();
        Spinner country = screen.findViewById(R.id.country_spinner);
        Spinner city = screen.findViewById(R.id.city_spinner);
        Spinner centre = screen.findViewById(R.id.center_spinner);
        // Three items means the placeholder plus Lyon and Paris.
        TestSupport.runUntil(() -> city.getCount() == 3);
        assertEquals(new CountryManager(app).getCountries(), items(country));
        assertEquals("France", country.getSelectedItem());
        assertEquals(List.of("Choisir une ville", "Lyon", "Paris"), items(city));

        // Moves Paris's TEF session from 10 to 11 days ahead after the home's sync. Seeing day(11)
        // then shows that choosing the city fetched the sessions again.
        TestSupport.editServerData("portal.json", "\"inDays\": 10", "\"inDays\": 11");
        choose(city, "Paris");
        String tef = "Session n°1001 -TEF Canada|Du " + day(11) + "|TEF";
        String dfp = "Session n°1002 -DFP Affaires B1|Du " + day(20) + "|DFP";
        // Paris has a single centre, so it is chosen by itself, and its sessions are listed by
        // date.
        TestSupport.runUntil(() -> rows(screen).equals(List.of(tef, dfp)));
        assertEquals(List.of("Alliance Paris Centre"), items(centre));
        switchTo(screen, R.id.switch_dfp, false, List.of(tef));
        switchTo(screen, R.id.switch_tef, false, List.of());
        // With both switches off the list is empty, and the no-session text is shown.
        assertEquals("Aucune session à venir", ((TextView) screen.findViewById(R.id.no_session_text_view)).getText().toString());
        switchTo(screen, R.id.switch_tef, true, List.of(tef));
        switchTo(screen, R.id.switch_dfp, true, List.of(tef, dfp));
        // A row of a centre with an address opens the centre on the map through its center_id.
        Intent physical = tapFirstRow(screen);
        assertEquals(FindCenterActivity.class.getName(), physical.getComponent().getClassName());
        assertEquals("FR001", physical.getStringExtra("center_id"));

        choose(city, "Lyon");
        // Lyon has two centres, so the centre spinner gains a placeholder and no centre is chosen
        // until the user picks one.
        TestSupport.runUntil(() -> centre.getCount() == 3);
        assertEquals(List.of("Choisir un centre", "Lyon En Ligne", "Lyon Presqu'île"), items(centre));
        choose(centre, "Lyon En Ligne");
        TestSupport.runUntil(() -> rows(screen).equals(List.of("Session n°2001 -TEF Canada|Du " + day(15) + "|TEF")));
        // An online centre's row opens its subscription link in a browser view, with the current
        // token.
        Intent online = tapFirstRow(screen);
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertEquals(LINK + task().getToken(), online.getDataString());

        // Belgium's sync both fills the city spinner and stores its centre.
        choose(country, "Belgique");
        TestSupport.runUntil(() -> items(city).equals(List.of("Bruxelles")));
        assertEquals("Bruxelles Centre", db.getCenterByRef("BE001").getName());
    }

    @Test
    public void aCityWithOneCentreShowsThatCentresSessionsAfterAnotherOneCentreCity() throws Exception {
        server = TestSupport.startServer();
        // Inserts a Marseille centre FR004 just before the BE001 entry. The replacement works only
        // while that exact text occurs in portal.json.
        TestSupport.editServerData("portal.json", "\"BE001\": {\"ID_centre\"", "\"FR004\": {\"ID_centre\": \"104\", \"Nom\": "
                + "\"Marseille Vieux-Port\", \"Adresse\": \"\", \"Code_postal\": \"\", \"Ville\": \"Marseille\", \"Pays\": \"FR\", \"GPS\": \"\", "
                + "\"Telephone\": \"\", \"Mail\": \"\", \"Site_web\": \"\", \"Inscription\": 0, \"Gamme\": \"TEF\", \"Tests\": \"CE\"},\n"
                + "\"BE001\": {\"ID_centre\"");
        // Gives FR004 one TEF session 30 days ahead, inserted the same way before BE001's
        // sessions.
        TestSupport.editServerData("portal.json", "\"BE001\": {\"4001\"", "\"FR004\": {\"5001\": {\"ID_session\": \"5001\", "
                + "\"inDays\": 30, \"Gammes\": \"TEF Canada\", \"Epreuves\": \"CE\"}},\n\"BE001\": {\"4001\"");
        FindSessionActivity screen = openFromHome();
        Spinner city = screen.findViewById(R.id.city_spinner);
        // Four items means the placeholder plus Lyon, Marseille and Paris.
        TestSupport.runUntil(() -> city.getCount() == 4);

        choose(city, "Paris");
        TestSupport.runUntil(() -> rows(screen).size() == 2);
        choose(city, "Marseille");
        // Going from one single-centre city to another replaces Paris's two rows with Marseille's
        // one.
        TestSupport.runUntil(() -> rows(screen).equals(List.of("Session n°5001 -TEF Canada|Du " + day(30) + "|TEF")));
        assertEquals(List.of("Marseille Vieux-Port"), items(screen.findViewById(R.id.center_spinner)));
    }

    @Test
    public void aCountryOfOneCityShowsItsCentresSessionsAndACountryWithNoCentreShowsNone() throws Exception {
        server = TestSupport.startServer();
        FindSessionActivity screen = openFromHome();
        Spinner country = screen.findViewById(R.id.country_spinner);
        Spinner city = screen.findViewById(R.id.city_spinner);
        Spinner centre = screen.findViewById(R.id.center_spinner);
        TestSupport.runUntil(() -> city.getCount() == 3);

        choose(country, "Belgique");
        // Belgium has one city and one centre, so both are chosen by themselves and its session is
        // listed.
        TestSupport.runUntil(() -> rows(screen).equals(List.of("Session n°4001 -TEF Canada|Du " + day(12) + "|TEF")));
        assertEquals(List.of("Bruxelles Centre"), items(centre));

        choose(country, "France");
        TestSupport.runUntil(() -> city.getCount() == 3);
        choose(city, "Paris");
        TestSupport.runUntil(() -> rows(screen).size() == 2);
        settle(); // the centre's sessions are asked for twice: both answers are in first
        choose(country, "Allemagne");
        // Allemagne has no centre: the city spinner holds only the no-centre item.
        TestSupport.runUntil(() -> items(city).equals(List.of("Aucun centre pour ce pays")));
        // Waits so that any late answer for Paris would already have arrived before the list is
        // checked.
        settle();
        assertEquals(List.of("Aucun centre pour ce pays"), items(centre));
        assertEquals(List.of(), rows(screen));
    }

    private static void settle() {
        // runUntil keeps running the app while it polls, so one real second passes with pending
        // answers able to land.
        long settled = System.currentTimeMillis() + 1000;
        TestSupport.runUntil(() -> System.currentTimeMillis() > settled);
    }

    @Test
    public void aCentreOfAnotherCityOrCountryIsNoLongerChosenNorItsSessionsListed() throws Exception {
        server = TestSupport.startServer();
        FindSessionActivity screen = openFromHome();
        Spinner country = screen.findViewById(R.id.country_spinner);
        Spinner city = screen.findViewById(R.id.city_spinner);
        Spinner centre = screen.findViewById(R.id.center_spinner);
        TestSupport.runUntil(() -> city.getCount() == 3);
        choose(city, "Paris");
        TestSupport.runUntil(() -> rows(screen).size() == 2);
        settle(); // the centre's sessions are asked for twice: both answers are in first
        // Moving to a city with two centres must drop Paris's centre: the placeholder becomes
        // selected and no rows remain.
        choose(city, "Lyon");
        TestSupport.runUntil(() -> centre.getCount() == 3);
        settle();
        assertEquals("Choisir un centre", centre.getSelectedItem());
        assertEquals(List.of(), rows(screen));

        choose(country, "Belgique");
        // Belgium's one session shows before the switch back to France.
        TestSupport.runUntil(() -> rows(screen).size() == 1);
        choose(country, "France");
        TestSupport.runUntil(() -> city.getCount() == 3);
        settle();
        // Coming back to France, no centre is carried over from Belgium: the centre spinner holds
        // only the no-centre item and the list is empty.
        assertEquals(List.of("Aucun centre pour ce pays"), items(centre));
        assertEquals(List.of(), rows(screen));
    }

    @Test
    public void aSessionSyncThatFailsOfflineIsShown() throws Exception {
        server = TestSupport.startServer();
        FindSessionActivity screen = openFromHome();
        Spinner city = screen.findViewById(R.id.city_spinner);
        TestSupport.runUntil(() -> city.getCount() == 3);
        // The server is nulled after stopping so tearDown does not stop it twice.
        server.stop();
        server = null;
        choose(city, "Paris");
        // Choosing a city asks the server for sessions. The failure shows up as a toast.
        TestSupport.runUntil(() -> ShadowToast.showedToast("Serveur inacessible"));
    }

    private void addSession(String ref, String date, String gamme, Center at) throws Exception {
        // Each session is placed at 09:00 on the given day. The centre's id is stored as text, so
        // it is parsed for addSession.
        Session s = new Session(ref, Session.iso8601Format.parse(date + " 09:00:00"), null);
        s.setGamme(gamme);
        db.addSession(s, Integer.parseInt(at.getId()));
    }

    private static List<String> refs(List<Session> sessions) {
        return sessions.stream().map(Session::getRef).collect(Collectors.toList());
    }

    private Center addCenter(String ref) {
        Center c = new Center();
        c.setRef(ref);
        db.addCenter(c);
        // Read back by ref so the centre carries the id the database assigned.
        return db.getCenterByRef(ref);
    }

    @Test
    public void rangeFiltersKeepTheOtherRangeAndSessionsComeByDate() throws Exception {
        Center nice = addCenter("N1");
        addSession("late-dfp", "2031-05-02", "DFP Affaires B1", nice);
        addSession("tef", "2031-01-10", "tef canada", nice);
        addSession("dfp", "2031-03-01", "DFP Santé", nice);
        // This session belongs to another centre, so only the null-centre query lists it.
        addSession("elsewhere", "2031-02-01", "TEF", addCenter("N2"));

        // Sessions come in date order, not insertion order, and the lowercase "tef canada" still
        // counts as TEF.
        assertEquals(List.of("tef", "dfp", "late-dfp"), refs(db.getSessions(nice, true, true)));
        // The two flags select TEF and DFP sessions in that order: clearing the first keeps only
        // the DFP ranges.
        assertEquals(List.of("dfp", "late-dfp"), refs(db.getSessions(nice, false, true)));
        assertEquals(List.of("tef"), refs(db.getSessions(nice, true, false)));
        assertEquals(List.of(), refs(db.getSessions(nice, false, false)));
        // A null centre lists every centre's sessions, still ordered by date.
        assertEquals(List.of("tef", "elsewhere", "dfp", "late-dfp"), refs(db.getSessions(null, true, true)));
        // Each session read back carries its centre's ref.
        assertEquals("N1", db.getSessions(nice, true, true).get(0).getCenterRef());

        Session s = new Session();
        assertFalse(s.isTefSession());
        s.setGamme("DFP Affaires");
        assertFalse(s.isTefSession());
        s.setTestlist("CE;TEF");
        // A DFP range still counts as TEF when its test list contains TEF.
        assertTrue("a TEF test in the list", s.isTefSession());
        s.setGamme("Tef Canada");
        s.setTestlist(null);
        // The range alone marks a TEF session, whatever its case, even with no test list.
        assertTrue(s.isTefSession());
    }

    @Test
    public void sessionLinkCarriesItsRefAndTheTokenOfTheLatestLogin() throws Exception {
        server = TestSupport.startServer();
        TestSupport.syncedHome();
        // The first session of FR002 is the one whose link LINK describes.
        Session online = db.getSessions(db.getCenterByRef("FR002"), true, true).get(0);
        String first = task().getToken();
        assertEquals(LINK + first, task().getSouscriptionURL(online));

        // Syncing again logs in again, and the new token replaces the old one in the link.
        TestSupport.syncedHome();
        assertFalse(first.equals(task().getToken()));
        assertEquals(LINK + task().getToken(), task().getSouscriptionURL(online));
    }

    @Test
    public void sessionDaysArePositiveAheadAndNegativeBehindAndADateThatDoesNotParseIsStoredAsToday() {
        Calendar noon = Calendar.getInstance();
        // Using noon keeps the tested days clear of the day boundary.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(-1, new Session("1", noon.getTime(), "hier").nbDaysUntilToday());
        noon.add(Calendar.DAY_OF_YEAR, 4);
        // Noon yesterday gives -1; moving four days forward gives noon in three days, which gives
        // 3.
        assertEquals(3, new Session("2", noon.getTime(), "dans trois jours").nbDaysUntilToday());
        // An unparseable date is stored as today, so the first ten characters of the UTC date
        // match today's ISO date.
        assertEquals(LocalDate.now().toString(), new Session("3", "pas une date", "").getUTCDate().substring(0, 10));
    }
}
