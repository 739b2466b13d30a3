/*
 * Robolectric tests, run in a French locale, that drive the find-a-centre map screen against a
 * stub server. Most tests start the server, sync France through the subscription home, follow the
 * intent that the home's button starts, and wait until the map shows the two placed centres.
 * Helpers turn the map into comparable strings (each marker as its position and hue, the info
 * panel as pipe-joined fields). Another helper simulates a touch by projecting a LatLng to view
 * pixels. setUp and tearDown switch TestSupport's subscription mode on and off, and tearDown stops
 * any server that build started. The last test checks Center's GPS parsing on its own.
 */
package fr.taltafen.francais.formation;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import fr.taltafen.francais.formation.activity.FindCenterActivity;
import fr.taltafen.francais.formation.activity.FindSessionActivity;
import fr.taltafen.francais.formation.db.CountryManager;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais3.formation.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Finding a centre on the map: markers, search, country, the centre's panel and its sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class FindCenterTest {

    /**
     * These are compared exactly with marker and camera LatLngs, so PARIS and LYON must equal the
     * stored GPS of the two placed centres. MARSEILLE is used only as the device's last known
     * location.
     */
    private static final LatLng PARIS = new LatLng(48.8566, 2.3522);
    private static final LatLng LYON = new LatLng(45.7640, 4.8357);
    private static final LatLng MARSEILLE = new LatLng(43.2965, 5.3698);

    /**
     * db opens the same database the screens write, so a test can check which centres a sync
     * stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Set by build; it stays null in tests that never build a screen, which is why tearDown checks
     * it.
     */
    private StubServer server;
    private FindCenterActivity screen;
    private GoogleMap map;

    @Before
    public void setUp() {
        TestSupport.subscriptionTest(true);
    }

    @After
    public void tearDown() {
        TestSupport.subscriptionTest(false);
        if (server != null) server.stop();
    }

    /** Syncs France from the home, then opens the map with the intent given (null: the home's button's). */
    private void open(Intent intent) throws Exception {
        // setup() runs the lifecycle through resume. awaitMap then waits for the asynchronous map
        // and the country's sync before the test starts asserting.
        screen = build(intent).setup().get();
        awaitMap();
    }

    /** Syncs France from the home, then builds the map screen on the intent given (null: the home's button's). */
    private ActivityController<FindCenterActivity> build(Intent intent) throws Exception {
        // The server must be up before the home syncs, because the home's sync reads from it.
        server = TestSupport.startServer();
        TestSupport.syncedHome().findViewById(R.id.button_find_center).performClick();
        // Robolectric records the clicked button's start intent instead of launching it, and
        // getNextStartedActivity takes that recorded intent.
        Intent fromHome = shadowOf(app).getNextStartedActivity();
        // Only builds the controller: the caller picks the lifecycle steps, which lets one test
        // fire events between create and start.
        return Robolectric.buildActivity(FindCenterActivity.class, intent != null ? intent : fromHome);
    }

    /** Takes the map once it shows both placed centres and the country's sync, started on layout, is over. */
    private void awaitMap() {
        // A one-element array lets the callback lambda store the map, because captured locals must
        // be effectively final.
        GoogleMap[] ready = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(m -> ready[0] = m);
        View country = screen.findViewById(R.id.country_spinner);
        // The map is taken as ready once four things hold: the map has arrived, it shows both
        // placed centres, the country spinner has a width after layout, and the latest dialog (the
        // sync's) is no longer showing.
        TestSupport.runUntil(() -> ready[0] != null && ready[0].getMarkers().size() == 2 && country.getWidth() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        map = ready[0];
    }

    /** Answers the location request as the system does once the user allows it. */
    private void allowLocation() {
        // Fails unless the screen asked for exactly fine location before anything is granted.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Granting in the shadow application makes the screen's later permission checks pass.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(MARSEILLE.latitude);
        here.setLongitude(MARSEILLE.longitude);
        // Marseille becomes the GPS last known location, so the screen has a position to read once
        // the grant arrives.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Robolectric shows no system prompt, so the result callback is called directly with the
        // request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Each marker as "lat,lng hue". */
    private List<String> markers() {
        // The hue is cast to int: 0 is the default red marker and 240 the blue one tests read as
        // selected. Because the latitude is a double, its string drops trailing zeros, so LYON
        // gives "45.764,4.8357 0".
        return map.getMarkers().stream().map(m -> m.getPosition().latitude + "," + m.getPosition().longitude + " "
                + (int) m.getIcon().getHue()).collect(Collectors.toList());
    }

    /** A tap on the map view at a point, placed as the map draws it. */
    private void tap(LatLng at) {
        MapView view = screen.findViewById(R.id.mapView);
        // The world at zoom z is 256·2^z dp wide over 360° of longitude, scaled by density to get
        // pixels per degree. For example, at zoom 10 with density 1 this is 256·1024/360 ≈ 728 px
        // per degree, so a point 0.2° east lies about 146 px right of centre. The same linear
        // scale is used for latitude, which is close enough near the camera target.
        double scale = 256 * Math.pow(2, map.getCameraZoom()) / 360 * view.getResources().getDisplayMetrics().density;
        float x = (float) (view.getWidth() / 2.0 + (at.longitude - map.getCameraTarget().longitude) * scale);
        // Screen y grows downward, so a point north of the target is placed above the centre by
        // subtracting.
        float y = (float) (view.getHeight() / 2.0 - (at.latitude - map.getCameraTarget().latitude) * scale);
        // A single ACTION_UP at the computed pixel stands for the tap on the map view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns null while the info view is hidden. Otherwise it gives the six fields, each followed
     * by "|", so the string always ends with "|".
     */
    private String panel() {
        View info = screen.findViewById(R.id.info_view);
        if (info.getVisibility() != View.VISIBLE) return null;
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.center_name_textView, R.id.center_adress_textView, R.id.center_city_textView,
                R.id.website_textView3, R.id.email_textView3, R.id.phone_textView3}) {
            text.append(((TextView) screen.findViewById(id)).getText()).append("|");
        }
        return text.toString();
    }

    @Test
    public void allowedMapShowsStoredCentresAndATappedMarkerOpensItsPanel() throws Exception {
        open(null);
        allowLocation();
        // Before any tap, both stored centres are placed and unselected, in Paris then Lyon order.
        assertEquals(List.of("48.8566,2.3522 0", "45.764,4.8357 0"), markers());
        // The camera reaches the device's location asynchronously after the grant, so the test
        // waits for it.
        TestSupport.runUntil(() -> MARSEILLE.equals(map.getCameraTarget()));

        // Tapping Lyon's marker selects it: its hue turns to 240, the panel fills with its details
        // and the camera centres on it.
        tap(LYON);
        assertEquals(List.of("48.8566,2.3522 0", "45.764,4.8357 240"), markers());
        assertEquals("Lyon En Ligne|5 place Bellecour|69002 Lyon|https://lyon-en-ligne.centre.example|"
                + "lyon-en-ligne@centre.example|+33 4 00 00 00 02|", panel());
        assertEquals(LYON, map.getCameraTarget());

        // A tap 0.2° north-west of Lyon lands on neither marker. This closes the panel and puts
        // both markers back to hue 0.
        tap(new LatLng(LYON.latitude + 0.2, LYON.longitude - 0.2));
        TestSupport.runUntil(() -> panel() == null);
        assertEquals(List.of("48.8566,2.3522 0", "45.764,4.8357 0"), markers());
    }

    private void search(String query) {
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery(query, true);
    }

    /**
     * Returns the latest alert's message while it is showing, else null. It dismisses that dialog
     * so a later call only sees a newer alert.
     */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
        if (d != null) d.dismiss();
        return message;
    }

    @Test
    public void searchKeepsCentresMatchingNameCityOrRefAndWarnsWhenNoneOrUnplaceable() throws Exception {
        open(null);
        allowLocation();
        // "Alliance" matches by name. The only match is selected and its panel opened.
        search("Alliance");
        assertEquals(List.of("48.8566,2.3522 240"), markers());
        assertTrue(panel().startsWith("Alliance Paris Centre|"));
        // The lowercase "lyon" still matches, by city, and only the placed Lyon centre keeps a
        // marker.
        search("lyon");
        assertEquals(List.of("45.764,4.8357 240"), markers());
        // Matches by the centre's ref FR001.
        search("FR001");
        assertEquals(List.of("48.8566,2.3522 240"), markers());
        // None of the three matching searches raised an alert.
        assertNull(alert());

        search("Marseille");
        // When nothing matches, an alert appears and the previous two markers are left in place.
        assertEquals("Aucun centre trouvé", alert());
        assertEquals(2, markers().size());

        search("Presqu");
        // The only match has no usable coordinates: no marker remains, but its panel still opens,
        // along with the cannot-place alert.
        assertEquals(List.of(), markers());
        assertTrue(panel().startsWith("Lyon Presqu'île|20 rue de la République|69001 Lyon|"));
        assertEquals("Impossible de placer ce centre sur la carte", alert());
    }

    @Test
    public void choosingACountryMovesTheCameraThereAndSyncsItsCentres() throws Exception {
        open(null);
        allowLocation();
        Spinner country = screen.findViewById(R.id.country_spinner);
        assertEquals("France", country.getSelectedItem());
        // The index comes from CountryManager's list, which FindSessionTest shows is also the
        // spinner's item order.
        country.setSelection(new CountryManager(app).getCountries().indexOf("Belgique"));
        // A third marker appears only once Belgium's centres have been synced.
        TestSupport.runUntil(() -> markers().size() == 3);
        // The camera moves to the country at zoom 5, and the synced Belgian centre is now stored.
        assertEquals(new LatLng(50.8503, 4.3517), map.getCameraTarget());
        assertEquals(5, map.getCameraZoom(), 0);
        assertEquals("Bruxelles", db.getCenterByRef("BE001").getCity());
    }

    @Test
    public void openedOnACentreShowsItAndItsSessionsButtonListsItsSessions() throws Exception {
        // The center_id extra opens the screen on FR001, and its panel is shown before location is
        // allowed.
        open(new Intent(app, FindCenterActivity.class).putExtra("center_id", "FR001"));
        assertTrue(panel().startsWith("Alliance Paris Centre|12 rue de Rivoli|75004 Paris|"));
        allowLocation();
        // With a centre chosen, the camera goes to that centre at zoom 10 rather than to the
        // device location, and its marker is the selected one.
        assertEquals(PARIS, map.getCameraTarget());
        assertEquals(10, map.getCameraZoom(), 0);
        assertEquals(List.of("48.8566,2.3522 240", "45.764,4.8357 0"), markers());

        screen.findViewById(R.id.button_center_go_sessions).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The sessions button passes the centre's ref under the "session" extra.
        assertEquals("FR001", intent.getStringExtra("session"));
        FindSessionActivity sessions = Robolectric.buildActivity(FindSessionActivity.class, intent).setup().get();
        // Reuses FindSessionTest.rows and waits for the centre's two sessions to be listed.
        TestSupport.runUntil(() -> FindSessionTest.rows(sessions).size() == 2);
        assertEquals("Alliance Paris Centre", ((Spinner) sessions.findViewById(R.id.center_spinner)).getSelectedItem());
    }

    @Test
    public void theCountrysFirstSelectionAndThePanelsBackButtonMayComeBeforeTheMap() throws Exception {
        ActivityController<FindCenterActivity> controller =
                build(new Intent(app, FindCenterActivity.class).putExtra("center_id", "FR001")).create();
        screen = controller.get();
        // as where the map comes late: the spinner's first selection and the panel's back button before it
        Spinner country = screen.findViewById(R.id.country_spinner);
        // The listener is called directly at the current position, as the spinner's first
        // selection would be.
        country.getOnItemSelectedListener().onItemSelected(country, null, country.getSelectedItemPosition(), 0);
        screen.findViewById(R.id.info_center_back_button).performClick();

        // The rest of the lifecycle runs only after both early events.
        controller.start().postCreate(null).resume().visible();
        awaitMap();
        // The early back press is still honoured: once the map is ready, the panel closes and no
        // marker is selected.
        TestSupport.runUntil(() -> panel() == null);
        assertEquals(List.of("48.8566,2.3522 0", "45.764,4.8357 0"), markers());
    }

    @Test
    public void refusedLocationStillShowsTheStoredCentresAndGoesToTheChosenOne() throws Exception {
        // No awaitMap here, so the markers are checked right after the denial.
        screen = build(new Intent(app, FindCenterActivity.class).putExtra("center_id", "FR001")).setup().get();
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // Reads the screen's private map field directly rather than asking the MapView for it.
        map = ReflectionHelpers.getField(screen, "map");
        // drawn from the stored centres, before the screen's own sync of the country answers
        assertEquals(List.of("48.8566,2.3522 240", "45.764,4.8357 0"), markers());
        // Even without location, the camera goes to the centre named in the intent.
        assertEquals(PARIS, map.getCameraTarget());
    }

    @Test
    public void aCountryCodeOfNoKnownCountryKeepsTheDevicesCountry() throws Exception {
        // XX names no known country, so the spinner keeps France, the device's country under the
        // fr-FR qualifiers.
        open(new Intent(app, FindCenterActivity.class).putExtra("country_code", "XX"));
        assertEquals("France", ((Spinner) screen.findViewById(R.id.country_spinner)).getSelectedItem());
    }

    @Test
    public void centrePositionIsReadFromGoodGpsOnly() {
        Center c = new Center();
        // The unreadable cases are null, empty, a single number, three parts and a non-numeric
        // latitude.
        String[] unreadable = {null, "", "48.8", "48.8,2.3,1", "nord,2.3"};
        for (String gps : unreadable) {
            c.setGps(gps);
            assertNull(gps, c.getLatLng());
            assertFalse(gps, c.hasGPSCoordinates());
        }
        // Spaces around each number are tolerated, and the result equals PARIS exactly.
        c.setGps(" 48.8566 , 2.3522 ");
        assertEquals(PARIS, c.getLatLng());
        assertTrue(c.hasGPSCoordinates());
    }
}
