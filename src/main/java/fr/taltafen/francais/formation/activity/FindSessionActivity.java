/*
 * Lets the user narrow from country to city to centre with three chained spinners, then lists that
 * centre's upcoming sessions. Each level is read from the local database; when a level is empty,
 * the shared sync task is asked to fetch it. getCentersDone and getSessionsDone reread the
 * database and rebuild the dependent spinners, so a choice flows through getCities, updateCity,
 * updateCenters, getSessions and updateSessions. All listeners and callbacks share currentLocale,
 * selectedCity, currentCenter and the list fields, and clearing them on a change of country or
 * city keeps stale choices out. onResume wires the spinners, then replays any preselected centre
 * into them.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import fr.taltafen.francais.formation.async.GetAllSouscriptionDataTask;
import fr.taltafen.francais.formation.db.CountryManager;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.domain.souscription.Session;
import fr.taltafen.francais.formation.utils.UtilGUI;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the click listener for every session row, through the adapter built in onCreate.
 */
public class FindSessionActivity extends Francais3Activity implements View.OnClickListener {

	private static final String TAG = "FindSessionActivity";
	/**
	 * The centre listener compares this header case-insensitively, while the city listener
	 * compares CHOOSE_CITY exactly.
	 */
	private static final String CHOOSE_CENTER = "Choisir un centre";
	private static final String CHOOSE_CITY = "Choisir une ville";

	private DatabaseHandler db;
	private Spinner countrySpinner;
	private Spinner centerSpinner;
	private ArrayAdapter<String> centerAdapter;
	private Spinner citySpinner;
	private ArrayAdapter<String> cityAdapter;
	private Switch tefSwitch;
	private Switch dfpSwitch;

	private Locale currentLocale;
	/**
	 * Set from the intent in onCreate when a centre ref is passed, otherwise through the spinner;
	 * null means no centre, and then no sessions are fetched.
	 */
	private Center currentCenter = null;
	private String selectedCity;
	/**
	 * Keyed by centre name, since the spinner shows only these keys; a name is the only way back
	 * from a selection to its Center, and the placeholder key maps to null.
	 */
	private HashMap<String, Center> centerMap = new HashMap<>();
	private List<Center> centerList;
	/**
	 * Reassigned by each database read; updateCity copies its contents into cityAdapter.
	 */
	private List<String> cityList = new ArrayList<String>();

	private RecyclerView sessionsRecyclerView;
	/**
	 * Kept equal to the adapter's list by updateSessions, because onClick indexes it by row
	 * position.
	 */
	private List<Session> sessionList = new ArrayList<Session>();
	private SessionAdapter sessionAdaptater;

	private TextView noSessionTextView;

	/**
	 * Obtained per country through getInstance; getSessions obtains it again before each session
	 * sync.
	 */
	private GetAllSouscriptionDataTask synchroTask;
	private CountryManager countryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_session);
		db = new DatabaseHandler(this);

		// onCreate dereferences this locale further down when obtaining the sync task, so the
		// caller must supply the "country" extra.
		currentLocale = (Locale) getIntent().getSerializableExtra("country");
		Log.i(TAG, "selectedCountryCode=" + currentLocale);

		// The "session" extra holds a centre ref; when present, that centre is loaded so onResume
		// can preselect its country, city and name.
		String currentCenterRef = (String) getIntent().getSerializableExtra("session");
		if (currentCenterRef != null) {
			currentCenter = db.getCenterByRef(currentCenterRef);
		}

		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		centerSpinner = (Spinner) findViewById(R.id.center_spinner);
		citySpinner = (Spinner) findViewById(R.id.city_spinner);

		sessionsRecyclerView = (RecyclerView) findViewById(R.id.session_recyclerview);
		noSessionTextView = (TextView) findViewById(R.id.no_session_text_view);
		sessionAdaptater = new SessionAdapter(sessionList, this);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		sessionsRecyclerView.setLayoutManager(mLayoutManager);
		sessionsRecyclerView.setItemAnimator(new DefaultItemAnimator());
		sessionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		sessionsRecyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setAutoMeasureEnabled(false);
		// Only the last layout manager set stays in effect: a linear one with auto-measure turned
		// off.
		sessionsRecyclerView.setLayoutManager(linearLayoutManager);
		sessionsRecyclerView.setAdapter(sessionAdaptater);

		// The activity is passed as both arguments, so the task has a context and can call back
		// the methods overridden below.
		synchroTask = GetAllSouscriptionDataTask.getInstance(this, this, currentLocale.getCountry());
		tefSwitch = (Switch) findViewById(R.id.switch_tef);
		dfpSwitch = (Switch) findViewById(R.id.switch_dfp);
		// Either switch rereads the stored sessions with the new filter, without any network sync;
		// an empty result only shows a toast.
		tefSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				updateSessions(false);
			}
		});
		dfpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				updateSessions(false);
			}
		});

		Button backButton = (Button) findViewById(R.id.sessions_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FindSessionActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, together with all three spinner adapters and listeners.
		countryManager = new CountryManager(this);

		final ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(FindSessionActivity.this,
				android.R.layout.simple_spinner_item, countryManager.getCountries());
		countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id) {

				String selectedCountry = String.valueOf(countrySpinner.getSelectedItem());
				// On the first selection, previousLocale is the intent's locale, so reselecting
				// that same country keeps a preselected city and centre.
				Locale previousLocale = currentLocale;
				currentLocale = countryManager.getLocaleFromCountryName(selectedCountry);
				Log.i(TAG, "currentLocale=" + currentLocale);
				// The city, centers and center chosen in another country, and its sessions, no
				// longer apply.
				if (previousLocale != null && !previousLocale.getCountry().equals(currentLocale.getCountry())) {
					selectedCity = null;
					centerList = null;
					currentCenter = null;
					sessionAdaptater.sessionsList = sessionList = new ArrayList<Session>();
					sessionAdaptater.notifyDataSetChanged();
				}
				// Fills the city spinner from the database, or starts a centre sync whose
				// completion lands in getCentersDone.
				getCities(currentLocale.getCountry());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		cityAdapter = new ArrayAdapter<>(FindSessionActivity.this, android.R.layout.simple_spinner_item,
				cityList);
		cityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);

		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id) {
				// The "Choisir une ville" header names no city, so nothing is looked up for it.
				if (CHOOSE_CITY.equals(String.valueOf(citySpinner.getSelectedItem()))) {
					return;
				}
				// The locale is reread from the country spinner, so a city choice always pairs
				// with the country shown.
				String selectedCountry = String.valueOf(countrySpinner.getSelectedItem());
				currentLocale = countryManager.getLocaleFromCountryName(selectedCountry);
				Log.i(TAG, "currentLocale=" + currentLocale);
				selectedCity = String.valueOf(citySpinner.getSelectedItem());
				// A center chosen in another city is no longer current, nor are its sessions listed.
				if (currentCenter != null && !selectedCity.equals(currentCenter.getCity())) {
					currentCenter = null;
					sessionAdaptater.sessionsList = sessionList = new ArrayList<Session>();
					sessionAdaptater.notifyDataSetChanged();
				}
				getCenters(currentLocale.getCountry(), selectedCity);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		centerAdapter = new ArrayAdapter<String>(FindSessionActivity.this,
				android.R.layout.simple_spinner_item, new ArrayList<String>(centerMap.keySet()));
		centerSpinner.setAdapter(centerAdapter);

		centerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id) {

				String selectedCenterName = String.valueOf(centerSpinner.getSelectedItem());
				// No centre results from the header, from a blank item, or from a name whose
				// Center is null or has no ref. The "Aucun centre" placeholder maps to null.
				if (selectedCenterName == null || selectedCenterName.equalsIgnoreCase(CHOOSE_CENTER)
						|| selectedCenterName.trim().length() == 0) {
					currentCenter = null;
				} else {
					currentCenter = centerMap.get(selectedCenterName);
					if (currentCenter != null && currentCenter.getRef() == null) {
						currentCenter = null;
					}
				}
				Log.i(TAG, "Selected center on spinner:" + selectedCenterName);
				Log.i(TAG, "Selected center :" + currentCenter);

				// A non-empty ref is required, since sessions are synced by centre ref.
				if (currentLocale != null && currentCenter != null && currentCenter.getRef() != null
						&& currentCenter.getRef().length() > 0) {
					getSessions(currentLocale.getCountry(), currentCenter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				String.valueOf(centerSpinner.getSelectedItem());
			}
		});

		// A centre passed in the intent decides the country and city, overriding the "country"
		// extra.
		if (currentCenter != null) {
			currentLocale = countryManager.getLocaleFromCountryCode(currentCenter.getCountry());
			selectedCity = currentCenter.getCity();
		}

		if (currentLocale != null) {
			int countryPos = countryManager.getIdxOfLocale(currentLocale);
			// Once the spinner reports this selection, its listener loads the cities; updateCity
			// and updateCenters then finish selecting the city and centre.
			countrySpinner.setSelection(countryPos, true);
		}

		if (selectedCity != null && selectedCity.length() > 0) {
			int cityPos = cityList.indexOf(selectedCity);
			citySpinner.setSelection(cityPos);
		}

		if (currentCenter != null) {
			int centerPos = new ArrayList<String>(centerMap.keySet()).indexOf(currentCenter.getName());
			centerSpinner.setSelection(centerPos);
		}
	}

	private void getCities(String countryCode) {
		// Nothing cached for this country means a centre sync is started instead; getCentersDone
		// later rereads both lists and calls updateCity.
		cityList = db.getCitysOfCountry(countryCode);
		if (cityList == null || cityList.size() == 0) {
			synchroTask.syncCenters(countryCode);
		} else {
			updateCity();
		}
	}

	/**
	 * Refills the city spinner. The "Choisir une ville" header is added only when there are two or
	 * more cities, which shifts every city down one position. A single city gives no selection
	 * event, so it is taken as selected and its centers are read here. With no cities, a
	 * placeholder is added, the spinner is disabled, and no center or session stays.
	 */
	private void updateCity() {
		cityAdapter.clear();
		if (cityList == null || cityList.size() == 0) {
			cityList.add(getString(R.string.aucun_centre_pour_ce_pays));
			citySpinner.setEnabled(false);
			currentCenter = null;
			sessionAdaptater.sessionsList = sessionList = new ArrayList<Session>();
			sessionAdaptater.notifyDataSetChanged();
		} else {
			if (cityList.size() > 1) {
				cityAdapter.add(CHOOSE_CITY);
			} else {
				selectedCity = cityList.get(0);
				centerList = db.getCenters(currentLocale.getCountry(), selectedCity);
			}
			citySpinner.setEnabled(true);
		}
		if (cityList != null) {
			cityAdapter.addAll(cityList);
			cityAdapter.notifyDataSetChanged();
		}

		if (selectedCity != null && selectedCity.length() > 0) {
			// Example: cities [A, B] with B selected give index 1, and the header at position 0
			// makes it 2.
			int cityPos = cityList.indexOf(selectedCity);
			if (cityList.size() > 1) {
				cityPos += 1;
			}
			citySpinner.setSelection(cityPos);
		}

		updateCenters();
	}

	public void getCenters(String countryCode, String city) {
		// An empty result starts a centre sync for the whole country, handled later by
		// getCentersDone.
		centerList = db.getCenters(countryCode, city);
		if (centerList == null || centerList.size() == 0) {
			synchroTask.syncCenters(countryCode);
		} else {
			updateCenters();
		}
	}

	public void updateCenters() {
		// A fresh map is built on each call. With duplicate names, the later centre in centerList
		// replaces the earlier one, so only one of them can be chosen.
		centerMap = new HashMap<String, Center>();
		if (centerList != null && centerList.size() != 0) {
			centerSpinner.setEnabled(true);
			for (Center center : centerList) {
				centerMap.put(center.getName(), center);
			}
		} else {
			// The placeholder maps to null, which both the centre listener and the selection step
			// below read as no centre.
			centerMap.put("Aucun centre pour ce pays", null);
			centerSpinner.setEnabled(false);
		}

		centerAdapter.clear();
		// This local list shadows the field and holds the sorted names, not Center objects.
		ArrayList<String> centerList = new ArrayList<String>(centerMap.keySet());
		Collections.sort(centerList);

		List<String> all = new ArrayList<String>();

		// The header is added only when there are two or more names; a name's adapter position is
		// then its index plus one.
		if (centerList.size() > 1) {
			all.add(CHOOSE_CENTER);
		}
		all.addAll(centerList);
		centerAdapter.addAll(all);
		centerAdapter.notifyDataSetChanged();

		// A city's single centre is always selected. The "Aucun centre" placeholder (no centre
		// loaded yet) keeps the current one, so a centre preselected by its ref survives.
		if (centerList.size() == 1 && centerMap.get(centerList.get(0)) != null) {
			centerSpinner.setSelection(0, true);
			currentCenter = centerMap.get(centerList.get(0));
		} else if (currentCenter != null) {
			// Starts at 1 because the header holds position 0. Example: with names [A, B] and B
			// current, A is at 1 and B matches at 2, which is B's adapter position.
			int centerPos = 1;
			for (String center : centerList) {
				if (center.equals(currentCenter.getName())) {
					centerSpinner.setSelection(centerPos, true);
					break;
				}
				centerPos++;
			}
		}

		// Once a centre is settled, its sessions are fetched again through the sync rather than
		// read from the cache.
		if (currentLocale != null && currentCenter != null && currentCenter.getRef() != null) {
			getSessions(currentLocale.getCountry(), currentCenter);
		}
	}

	public void getSessions(String country, Center center) {
		// With no centre or an empty country code, nothing happens and the list shown stays as it
		// is.
		if (center == null || country == null || country.length() <= 0) {
			return;
		}
		noSessionTextView.setText(getText(R.string.recherche_en_cours));

		// The task is obtained for currentLocale's country, while the sync below is given the
		// country argument.
		synchroTask = GetAllSouscriptionDataTask.getInstance(this, this, currentLocale.getCountry());
		// The centre's stored sessions are dropped first, so updateSessions cannot show ones
		// stored before this sync. The adapter is emptied meanwhile, but the sessionList field
		// keeps its old rows until updateSessions runs.
		db.deleteSessions(center);
		sessionAdaptater.sessionsList = new ArrayList<Session>();
		sessionAdaptater.notifyDataSetChanged();
		synchroTask.syncSessions(country, center.getRef());
	}

	void updateSessions(boolean forcesync) {
		// Reads the database, not the network, passing the centre and both switch states as
		// filters.
		sessionList = db.getSessions(currentCenter, tefSwitch.isChecked(), dfpSwitch.isChecked());
		if (sessionList == null || sessionList.size() == 0) {
			// forcesync turns an empty result into a server fetch for the centre; otherwise the
			// user only gets a toast.
			if (forcesync) {
				if (currentCenter != null) {
					getSessions(currentLocale.getCountry(), currentCenter);
				}
			} else {
				UtilGUI.displayToast(this, "Aucune session à venir pour ce centre ");
			}
		}

		// Both lists are set together so that onClick's index into sessionList names the tapped
		// row; selectedCenter decides each row's button.
		sessionAdaptater.sessionsList = sessionList;
		sessionAdaptater.selectedCenter = currentCenter;
		if (sessionList != null && sessionList.size() != 0) {
			sessionsRecyclerView.setVisibility(View.VISIBLE);
			noSessionTextView.setVisibility(View.GONE);
		} else {
			sessionsRecyclerView.setVisibility(View.GONE);
			noSessionTextView.setVisibility(View.VISIBLE);
			noSessionTextView.setText(getText(R.string.aucune_session_a_venir));
		}
		sessionAdaptater.notifyDataSetChanged();
	}

	@Override
	public void warnUser(String errorTitle, String errorMessage, boolean retryable) {
		Log.w(TAG, "warnUser: " + errorMessage);
		// A failed sync is shown, not only logged; a toast outlasts the screen that a lost login
		// closes.
		UtilGUI.displayToast(this, errorMessage);
	}

	@Override
	public void loginRequired(int code) {
		finish();
	}

	@Override
	public void getCentersDone() {
		// Both lists are reread for the current country and selected city. updateCity then
		// rebuilds the city spinner and, through updateCenters, the centre spinner.
		centerList = db.getCenters(currentLocale.getCountry(), selectedCity);
		cityList = db.getCitysOfCountry(currentLocale.getCountry());

		updateCity();
	}

	@Override
	public void getSessionsDone() {
		if (currentCenter != null) {
			sessionList = synchroTask.getSessions(currentCenter.getRef());
		}
		// updateSessions reassigns sessionList from the database with the switch filters and
		// refreshes the views.
		updateSessions(false);
	}

	@Override
	public void onClick(View v) {

		// The row's layout position, used as an index into sessionList, which mirrors the
		// adapter's list.
		int itemPosition = sessionsRecyclerView.getChildLayoutPosition(v);
		Log.i(TAG, "Click on item " + itemPosition);
		final Session session = sessionList.get(itemPosition);
		Center center = db.getCenterByRef(session.getCenterRef());
		// A centre missing from the database is handled like a physical centre.
		if (center == null || !center.isOnline()) {
			// Centre physique, ouvrir la fiche du centre
			Intent intent = new Intent(this, FindCenterActivity.class);
			intent.putExtra("center_id", session.getCenterRef());
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			// Centre en ligne, ouvrir la page de souscription en ligne
			Intent goToSouscriptionPage = new Intent(Intent.ACTION_VIEW, Uri.parse(synchroTask
					.getSouscriptionURL(session)));
			startActivity(goToSouscriptionPage);
		}
	}

	/**
	 * The activity reassigns sessionsList and selectedCenter directly, then notifies the adapter.
	 */
	private class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.MyViewHolder> {

		private List<Session> sessionsList;
		private final View.OnClickListener mOnClickListener;
		private Center selectedCenter;

		public class MyViewHolder extends RecyclerView.ViewHolder {

			public TextView sessionName;
			public TextView sessionDate;
			public TextView centerName;
			private final ImageView epreuveImageView;
			private final ImageButton sessionImageButton;
			private final TextView buttonTextView;

			public MyViewHolder(View view) {
				super(view);
				sessionName = (TextView) view.findViewById(R.id.session_name);
				sessionDate = (TextView) view.findViewById(R.id.session_date);
				centerName = (TextView) view.findViewById(R.id.session_center);
				epreuveImageView = (ImageView) view.findViewById(R.id.epreuve_logo_imageview);
				sessionImageButton = (ImageButton) view.findViewById(R.id.sessions_imageButton);
				buttonTextView = (TextView) view.findViewById(R.id.button_textView3);
			}
		}

		public SessionAdapter(List<Session> sessionsList, View.OnClickListener mOnClickListener) {
			this.sessionsList = sessionsList;
			this.mOnClickListener = mOnClickListener;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_list_row,
					parent, false);
			// Row clicks go to the listener passed in, which is the activity's onClick.
			itemView.setOnClickListener(mOnClickListener);
			itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT));

			Log.i(TAG, " Create itemview ");
			return new MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			final Session session = sessionsList.get(position);
			holder.sessionName.setText("Session n°" + session.getRef() + " -" + session.getGamme());
			holder.sessionDate.setText("Du " + session.getFormatedDate());
			holder.centerName.setText(session.getCenterName());
			// Any session that is not TEF gets the DFP logo.
			if (session.isTefSession()) {
				holder.epreuveImageView.setImageDrawable(getResources().getDrawable(R.drawable.tef));
			} else {
				holder.epreuveImageView.setImageDrawable(getResources().getDrawable(R.drawable.dfp));
			}

			// The button mode follows the centre selected in the spinner, not each session's own
			// centre; a row click checks the session's centre instead.
			if (selectedCenter != null && selectedCenter.isOnline()) {

				holder.sessionImageButton
						.setImageDrawable(getResources().getDrawable(R.drawable.inscrire));
				holder.buttonTextView.setText(getString(R.string.s_inscrire));
				// Listeners are set on every bind because holders are recycled, so each branch
				// replaces the previous row's listener.
				holder.buttonTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent goToSouscriptionPage = new Intent(Intent.ACTION_VIEW, Uri
								.parse(synchroTask.getSouscriptionURL(session)));
						startActivity(goToSouscriptionPage);
					}
				});

			} else {
				holder.sessionImageButton.setImageDrawable(getResources().getDrawable(R.drawable.phone));
				holder.buttonTextView.setText(getString(R.string.contacter));
				holder.buttonTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Centre physique, ouvrir la fiche du centre
						Intent intent = new Intent(FindSessionActivity.this, FindCenterActivity.class);
						intent.putExtra("center_id", session.getCenterRef());
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return sessionsList.size();
		}

	}

}
