/*
 * Shows training centers on a Google map, lets the user filter them by country and by search text,
 * and opens a details panel for the chosen center. onCreate wires the views, picks the country
 * from the intent or the device locale and starts the center sync task, while the map arrives
 * later through onMapReady; onMapReady and the sync callback getCentersDone both redraw the
 * markers with displayCenters. selectedCenter is shared state: the intent's center id, marker
 * clicks and displayCenters set it, slideUp shows it in the panel, and unselectCenter or a tap on
 * the map clears it. The markers and centers lists are filled together, so one index links a
 * marker to its center.
 */
package fr.taltafen.francais.formation.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import fr.taltafen.francais.formation.async.GetAllSouscriptionDataTask;
import fr.taltafen.francais.formation.db.CountryManager;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.utils.UtilGUI;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindCenterActivity extends Francais3Activity implements
		OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

	private static final String TAG = "FindCenterActivity";
	LatLng cci = new LatLng(48.8865365, 2.2879886000000624);
	private SearchView searchView;
	private GoogleMap map;
	private MapView mapView;
	private View infoView;
	private View backLayout;
	/**
	 * Shared sync task from getInstance; it reports back through warnUser, loginRequired and
	 * getCentersDone, and syncCenters is called with a locale's country code each time the spinner
	 * picks a country.
	 */
	private GetAllSouscriptionDataTask synchroTask;
	private DatabaseHandler db;
	private Spinner countrySpinner;
	/**
	 * Country being shown: it starts as the device configuration locale and is replaced by the
	 * intent's country code, the spinner or a selected center's country.
	 */
	private Locale currentLocale;
	private CountryManager countryManager;
	private FusedLocationProviderClient mFusedLocationClient;
	private Center selectedCenter;
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Zoom 10 is used for one center or the user's position, zoom 5 for a whole country.
	 */
	private static final int DEFAULT_ZOOM = 10;
	private static final int COUNTRY_DEFAULT_ZOOM = 5;

	/**
	 * Rebuilt on every displayCenters call: markers.get(i) is the marker drawn for centers.get(i),
	 * and onMarkerClick depends on that pairing, so anything added to one list must be added to
	 * the other.
	 */
	private List<Center> centers;
	private List<Marker> markers = new ArrayList<Marker>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_center);
		db = new DatabaseHandler(this);
		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		mapView = (MapView) findViewById(R.id.mapView);
		// MapView needs onCreate forwarded with the saved state before getMapAsync; onMapReady
		// runs later, so map stays null until then and the code checks for that.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		infoView = findViewById(R.id.info_view);
		infoView.setVisibility(View.GONE);
		Button backButton = (Button) findViewById(R.id.info_center_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unselectCenter();
			}
		});

		backLayout = findViewById(R.id.back_center_layout);
		backLayout.setVisibility(View.VISIBLE);
		Button centerBackButton = (Button) findViewById(R.id.center_back_button);
		centerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close this screen
				FindCenterActivity.this.finish();
			}
		});

		countryManager = new CountryManager(this);

		// The spinner lists country names from countryManager, and the listener maps the chosen
		// name back to a Locale.
		ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countryManager.getCountries());
		countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String countryName = String.valueOf(countrySpinner.getSelectedItem());
				Log.i(TAG, "Selected country : " + countryName);
				FindCenterActivity.this.currentLocale = countryManager
						.getLocaleFromCountryName(countryName);
				Log.i(TAG, "currentLocale=" + currentLocale);
				// A name with no locale does nothing: no camera move and no sync.
				if (currentLocale != null) {
					CameraUpdate newcenter = CameraUpdateFactory.newLatLngZoom(
							countryManager.getLatLng(currentLocale.getCountry()),
							COUNTRY_DEFAULT_ZOOM);
					// The first selection can come before onMapReady; the centers are synced anyway.
					if (map != null) {
						map.animateCamera(newcenter);
					}
					synchroTask.syncCenters(currentLocale.getCountry());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting trims the query and redraws only matching centers; returning false
				// leaves the SearchView's default handling in place.
				displayCenters(query.trim());
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Emptying the text restores the full list, the same as closing the search.
				if (newText.isEmpty()) {
					searchView.clearFocus();
					displayCenters(null);
				}
				return false;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				FindCenterActivity.this.searchView.clearFocus();
				FindCenterActivity.this.displayCenters(null);
				return false;
			}
		});


		// Set country based on intent or on user settings
		Resources r = getResources();
		Configuration config = r.getConfiguration();
		currentLocale = config.locale;

		String countryCode = (String) getIntent().getSerializableExtra("country_code");
		Log.i(TAG, "countryCode=" + countryCode);
		// A code that maps to no locale keeps the device's country.
		if (countryCode != null && countryManager.getLocaleFromCountryCode(countryCode) != null) {
			currentLocale = countryManager.getLocaleFromCountryCode(countryCode);
		}
		if (currentLocale != null) {
			Log.i(TAG, "Selecting country " + currentLocale);
			countrySpinner.setSelection(countryManager.getIdxOfLocale(currentLocale), true);
		}

		// The spinner listener calls synchroTask, so it must be set before the spinner first lays
		// out; the map may come later. currentLocale is non-null here, since its code seeds the task.
		synchroTask = GetAllSouscriptionDataTask.getInstance(this, this,
				currentLocale.getCountry());

		String centerRef = (String) getIntent().getSerializableExtra("center_id");
		Log.i(TAG, "centerRef=" + centerRef);
		// A center id from the intent preselects that center: the panel opens now, and onMapReady
		// later moves the camera to it and sets the spinner to its country. If getCenterByRef
		// gives null, slideUp fills nothing but still shows the panel.
		if (centerRef != null) {
			selectedCenter = db.getCenterByRef(centerRef);
			slideUp(infoView);
		}
	}

	/**
	 * Only hides the keyboard when nothing is selected; otherwise it clears the selection, starts
	 * the slide-down (whose end reloads all centers) and paints every marker red again.
	 */
	private void unselectCenter() {
		// We unselect any previous center
		searchView.clearFocus();
		if (selectedCenter != null) {
			selectedCenter = null;
			// Slide down the panel
			slideDown(infoView);
			// Change the marker color
			for (Marker m : markers) {
				m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		this.map.getUiSettings().setMyLocationButtonEnabled(false);
		this.map.getUiSettings().setZoomGesturesEnabled(true);
		this.map.setOnMarkerClickListener(this);
		this.map.setOnMapClickListener(this);
		// Only fine location is requested, and only on API 23 and up, where runtime requests
		// exist; below that no request is made and the location layer stays off.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{
								Manifest.permission.ACCESS_FINE_LOCATION
						},
						LOCATION_PERMISSION_REQUEST_CODE
				);
			}
			// The camera move and the markers need no location, so they go on below. After a grant,
			// onRequestPermissionsResult calls onMapReady again to show the user's position.
		} else {
			this.map.setMyLocationEnabled(true);
		}

		// Camera target: a selected center's coordinates at zoom 10, or its country's position at
		// zoom 5 when it has none. Example: a selected center without coordinates and country "FR"
		// gives countryManager.getLatLng("FR") at zoom 5. With no selection, center stays null and
		// the camera goes to the user's last location.
		LatLng center = null;
		int defaultZoom = DEFAULT_ZOOM;
		// If a center is selected, move to its location
		if (selectedCenter != null) {
			// If the center has GPS coordinates, set them. Else set country
			// position
			if (selectedCenter.getLatLng() != null) {
				center = selectedCenter.getLatLng();
			} else {
				center = countryManager.getLatLng(selectedCenter.getCountry());
				defaultZoom = COUNTRY_DEFAULT_ZOOM;
			}
			// Set country spinner according to the selected center
			if (selectedCenter.getCountry() != null && selectedCenter.getCountry().length() > 0) {
				currentLocale = countryManager.getLocaleFromCountryCode(selectedCenter.getCountry());
				// Setting the spinner fires its listener, which moves the camera to the country
				// and syncs its centers.
				countrySpinner.setSelection(countryManager.getIdxOfLocale(currentLocale), true);
			}
		}

		if (center == null) {
			centerMapToUserLocation();
		} else {
			CameraUpdate newcenter = CameraUpdateFactory.newLatLngZoom(center, defaultZoom);
			this.map.animateCamera(newcenter);
		}

		// Draws the unfiltered list; after a permission grant this runs again through the second
		// onMapReady call.
		displayCenters(null);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults
	) {
		// The request asks only for fine location, so grantResults[0] is that answer. Permission
		// is checked again before enabling the location layer; if neither is held, an error dialog
		// ends the handling. On success onMapReady reruns, which sets the listeners, the camera
		// and the markers again.
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					UtilGUI.displayAlertDialogNoCancel(this,
							"Erreur",
							"Impossible de déterminer votre position");
					return;
				}
				this.map.setMyLocationEnabled(true);
				onMapReady(map);
			}
		}
	}

	/**
	 * Rebuilds every marker from db.getCenters(searchQuery); callers pass null to show the
	 * unfiltered list.
	 */
	private void displayCenters(String searchQuery) {
		// Nothing to draw on before onMapReady, which then displays the centers itself.
		if (map == null) {
			return;
		}
		List<Center> queryCenters = db.getCenters(searchQuery);
		// New lists are needed because map.clear below removes every old marker, so the old Marker
		// objects no longer match anything on the map.
		this.centers = new ArrayList<Center>();
		this.markers = new ArrayList<Marker>();

		// Clean markers
		map.clear();
		// Hide keyboard
		searchView.clearFocus();

		// If nothing returned by search, warn the user
		if (searchQuery != null && !searchQuery.trim().isEmpty()) {
			// An empty result for a non-blank query shows an alert, then falls back to the
			// unfiltered list so the map is not left blank.
			if (queryCenters == null || queryCenters.size() == 0) {
				UtilGUI.displayAlertDialogNoCancel(this, "Erreur", "Aucun centre trouvé");
				queryCenters = db.getCenters(null);
			}
		}

		if (queryCenters != null && queryCenters.size() > 0) {
			Marker m;
			LatLng latlng;
			// Add markers for each center of the list
			for (Center c : queryCenters) {
				// Filter centers without GPS coordinates
				latlng = c.getLatLng();
				// Centers without coordinates get no marker and no entry in centers. Example: a
				// query returning 3 centers, one without coordinates, gives 2 markers and the same
				// 2 centers at indices 0 and 1.
				if (latlng != null) {
					Log.i(TAG, " Adding marker for " + c);
					m = map.addMarker(new MarkerOptions()
							.position(latlng)
							.title(c.getName())
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
							.draggable(false)
							.visible(true)
					);
					markers.add(m);
					centers.add(c);

					// Check if selected center is in list
					if (selectedCenter != null && c.getRef().equals(selectedCenter.getRef())) {
						// Restores the selection after a redraw: onMarkerClick turns this marker
						// blue and reopens the panel.
						onMarkerClick(m);
					}
				}
			}
			// If only one center is displayed, open it
			if (markers.size() == 1) {
				onMarkerClick(markers.get(0));
			}

			// If there is no gps coordinates, show info anyway
			if (markers.size() == 0 && queryCenters.size() > 0) {
				selectedCenter = queryCenters.get(0);
				slideUp(infoView);
			}
		} else {
			// Reached when the list is empty, either with no query or after the fallback.
			UtilGUI.displayAlertDialogNoCancel(this, "Erreur", "Aucun centre dans votre pays");
		}
	}

	private void centerMapToUserLocation() {
		// Without either location permission the camera stays where it is; onMapReady runs again
		// after a grant.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		mFusedLocationClient.getLastLocation()
				.addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						// getLastLocation can deliver null when no last fix is known, and then the
						// camera does not move.
						if (location != null) {
							LatLng localPosition = new LatLng(location.getLatitude(),
									location.getLongitude());
							Log.i(TAG, "Center on user location is :" + localPosition.toString());
							CameraUpdate newcenter = CameraUpdateFactory.newLatLngZoom(localPosition,
									DEFAULT_ZOOM);
							map.animateCamera(newcenter);
						}
					}
				});
	}

	/**
	 * Fills the panel from selectedCenter when one is set, hides the top back bar, then slides the
	 * view up from its own height to its place over 500 ms; setFillAfter keeps it at the end
	 * position.
	 */
	public void slideUp(View view) {
		if (selectedCenter != null) {
			TextView tv = (TextView) findViewById(R.id.center_name_textView);
			tv.setText(selectedCenter.getName());

			tv = (TextView) findViewById(R.id.center_adress_textView);
			tv.setText(selectedCenter.getAdress());

			tv = (TextView) findViewById(R.id.center_city_textView);
			tv.setText(selectedCenter.getPostalCode() + " " + selectedCenter.getCity());

			tv = (TextView) findViewById(R.id.website_textView3);
			tv.setText(selectedCenter.getWebsite());

			tv = (TextView) findViewById(R.id.email_textView3);
			tv.setText(selectedCenter.getEmail());

			tv = (TextView) findViewById(R.id.phone_textView3);
			tv.setText(selectedCenter.getPhone());

			Button viewSessionsOfCenter = (Button) findViewById(R.id.button_center_go_sessions);
			// The listener reads selectedCenter at click time, passing its ref as "session" and
			// its country's Locale as "country" to FindSessionActivity.
			viewSessionsOfCenter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent goSessionPage = new Intent(FindCenterActivity.this,
							FindSessionActivity.class);
					goSessionPage.putExtra("session", selectedCenter.getRef());
					goSessionPage.putExtra("country", countryManager
							.getLocaleFromCountryCode(selectedCenter.getCountry()));
					startActivity(goSessionPage);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});


			// Warn user if we can't localize the center
			if (!selectedCenter.hasGPSCoordinates()) {
				UtilGUI.displayAlertDialogNoCancel(this, "Attention",
						"Impossible de placer ce centre sur la carte");
			}
		}

		// Hide back On top
		backLayout.setVisibility(View.GONE);

		// Show and slide up
		view.setVisibility(View.VISIBLE);
		final TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
	}

	/**
	 * Slides the view down by its own height over 500 ms; only when the animation ends is it
	 * hidden, the search text emptied without submitting, all centers redrawn and the top back bar
	 * shown again. The callers clear the selection first, so the redraw reopens nothing unless
	 * exactly one marker remains.
	 */
	public void slideDown(View view) {
		final TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
		animate.setDuration(500);
		animate.setFillAfter(true);
		animate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
				FindCenterActivity.this.searchView.setQuery("", false);
				FindCenterActivity.this.displayCenters(null);
				backLayout.setVisibility(View.VISIBLE);
			}
		});
		view.startAnimation(animate);
	}

	/*****
	 * Implementation of interfaces, others inherited from Francais3Activity
	 *****/

	@Override
	public void warnUser(String title, String message, boolean retryable) {
		Log.w(TAG, "warnUser: " + message);
		// A failed sync is shown, not only logged; a toast outlasts the screen that a lost login
		// closes.
		UtilGUI.displayToast(this, message);
	}

	@Override
	public void loginRequired(int requestCode) {
		finish();
	}

	// Called once the center list has been updated
	@Override
	public void getCentersDone() {
		// Redraws with the unfiltered list, so any text left in the search box is not applied
		// again.
		displayCenters(null);
	}

	/***** MapView Interfaces *****/
	@Override
	public boolean onMarkerClick(Marker marker) {

		// Highlight the clicked marker, restore the others' color
		selectedCenter = null;
		searchView.clearFocus();
		int i = 0;
		for (Marker m : markers) {
			if (m.equals(marker)) {
				selectedCenter = centers.get(i);
				m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
			} else {
				m.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			}
			i++;
		}
		if (selectedCenter != null) {
			slideUp(infoView);
			CameraUpdate newcenter = CameraUpdateFactory.newLatLngZoom(selectedCenter.getLatLng(),
					DEFAULT_ZOOM);
			map.animateCamera(newcenter);
			return true;
		}
		slideDown(infoView);
		return false;
	}

	@Override
	public void onMapClick(LatLng position) {
		unselectCenter();
	}

	/***
	 * MAPVIEW DELEGATES
	 *****/
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
