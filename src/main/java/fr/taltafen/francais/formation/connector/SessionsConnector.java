/*
 * Fetches the session lists of several centers for one country, one server call per center, on a
 * background task, and hands them to the notifier as a map from center id to its sessions.
 * getSessions sets the shared parameters and the center list, then starts the task; doInBackground
 * loops over the centers, and parseResponse files each reply under currentCenterID. The statut
 * field is overwritten by each call, so the final report carries the status of the last center
 * handled.
 */
package fr.taltafen.francais.formation.connector;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.domain.souscription.Session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionsConnector extends PasseportConnector {

	private final String TAG = "SessionsConnector";
	
	// JSon fields
	private final String TAG_SESSIONS_LIST = "sessions";

	private static final String TAG_ID_SESSION = "ID_session";

	private static final String TAG_DATE = "Date";

	private static final String TAG_GAMMES = "Gammes";

	private static final String TAG_EPREUVES = "Epreuves";
	
	// Parameters
	private String country_code;

	// Local variables
	private Map<String,List<Session>> sessions;
	private List<String> centerList;
	private List<Center> centers;
	private String currentCenterID;
	
	/**
	 * Session dates arrive as day/month/year text, for example "05/03/2024".
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

	public SessionsConnector(final String servPath, final ConnectorNotifier n, final String token) {
		super(servPath, "liste_sessions", DefaultConnector.POST, token);
		notifier = n;
	}

	/**
	 * Must be called once per instance, since it starts the task; the token and country parameters
	 * are set here and reused for every center.
	 */
	public void getSessions(final String country, final List<String>cList) {

		super.addCommonParams();		
		addParam("code_pays", country);
		sessions = new HashMap<String, List<Session>>();
		centerList = cList;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getParams());
		else
			execute(getParams());
	}

	@Override
	protected JSONObject doInBackground(ContentValues... urls) {
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		
		for (String id_center : centerList) {
			
			addParam("centre_nid", id_center);
			// parseResponse reads this field as the map key, so it must be set before processCall.
			currentCenterID = id_center;
			JSONObject result = processCall(getParams());
			if (result!=null){
				if (!parseResponse(result)) {
					Log.e(TAG, "Erreur lors de la lecture des sessions du centre "+ id_center);
					notifier.handleError(statut,"Echec dialogue serveur");
				}
			} else {
				statut = PasseportConnector.INTERNAL_ERROR;
				if (notifier!=null) notifier.handleError(statut, null);
				// A null reply stops the loop, so later centers are not queried, but sessions
				// already parsed stay in the map.
				break; // exit the for loop
			}
		}
		// onPostExecute ignores this value and reports from the fields instead.
		return null;
	}


	@Override
	public boolean parseResponse(final JSONObject result) {
		// Returns true whenever the status field was read, even if parsing the sessions then
		// failed.
		boolean res = super.parseResponse(result);

		if( res && statut!= PasseportConnector.INTERNAL_ERROR && statut != PasseportConnector.SERVER_DIALOG_ERROR) {
			this.handleStatutField(statut);

			if (statut == RETOUR_OK) {
				Log.d(TAG,"Parsing sessions data");
				JSONObject json_sessions;
				// Parse sessions
				try {
					json_sessions = result.getJSONObject(TAG_SESSIONS_LIST);
					JSONObject one_session;
					List<Session> sessList = new ArrayList<Session>();
					// The center is stored only after every key is read; a JSON or date error
					// drops that center's whole list.
					if (json_sessions != null && json_sessions.keys() != null) {

						Iterator<String> keys = json_sessions.keys();
						while (keys.hasNext()) {
							final String key = keys.next();
							if (json_sessions.get(key) instanceof JSONObject) {

								one_session = (JSONObject) json_sessions.get(key);

								Session sess = new Session();
								sess.setRef(one_session.getString(TAG_ID_SESSION));
								sess.setDate(dateFormat.parse(one_session.getString(TAG_DATE)));
								sess.setGamme(one_session.getString(TAG_GAMMES));
								String testlist = one_session.getString(TAG_EPREUVES);
								sess.setTestlist(testlist);
								// A test list "A;B" becomes the tests [A, B].
								sess.setTests(new ArrayList<String>(Arrays.asList(testlist.split(";"))));

								sessList.add(sess);
							}
						}
						Log.i(TAG, "->  "+ sessList.size() +" sessions pour le centre " + currentCenterID);
						sessions.put(currentCenterID, sessList);
					}
				} catch (final JSONException e) {
					Log.e(TAG, e.getLocalizedMessage());
				} catch (ParseException e) {
					Log.w(TAG, e.getLocalizedMessage());
				}
			}

			res = true;
		}
		return res;
	}


	@Override
	protected void onPostExecute(final JSONObject result) {
		// Does not call super, so the parent's null-result handling never runs here.
		if (notifier !=null) notifier.getSessionsDone(statut, sessions);	
	}
}
