/*
 * Posts the common parameters plus a country code to the "liste_centres" service, then turns the
 * "centres" object of the reply into Center objects. Each member whose value is an object becomes
 * one Center. Its key becomes the center's ref, and its fields fill the rest. Whatever the
 * outcome, onPostExecute hands the shared status field and the list to the notifier. getCenters
 * starts the task, so an instance serves a single request.
 */
package fr.taltafen.francais.formation.connector;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import fr.taltafen.francais.formation.domain.souscription.Center;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterConnector extends PasseportConnector {

	private final String TAG = "CenterConnector";
	private final String TAG_CENTERS_LIST = "centres";
	/**
	 * Field names read inside each center object of the reply.
	 */
	private static final String TAG_ID_CENTRE="ID_centre";
	private static final String TAG_NAME="Nom";
	private static final String TAG_ADRESS="Adresse";
	private static final String TAG_POSTAL_CODE="Code_postal";
	private static final String TAG_CITY="Ville";
	private static final String TAG_COUNTRY="Pays";
	private static final String TAG_GPS="GPS";
	private static final String TAG_PHONE="Telephone";
	private static final String TAG_EMAIL="Mail";
	private static final String TAG_WEBSITE="Site_web";
	private static final String TAG_INSCRIPTION="Inscription";
	private static final String TAG_GAMME="Gamme";
	private static final String TAG_TESTS="Tests";
	private String country_code;
	/**
	 * Stays null until a successful reply is parsed. The notifier can therefore receive null.
	 */
	private List<Center> centers;


	/**
	 * The token goes to the superclass for the common parameters, and the notifier is stored in an
	 * inherited field.
	 */
	public CenterConnector(String serverPrefix, ConnectorNotifier notifier, String token) {
		super(serverPrefix, "liste_centres", DefaultConnector.POST,token);
		this.notifier=notifier;
		
	}
	
	/**
	 * Get the centers list for a given country
	 * @param code_pays country code
	 */
	public void getCenters(String code_pays)
	{
		// The common parameters are added first, then the country code under "code_pays".
		super.addCommonParams();
		addParam("code_pays", code_pays);

		// From Honeycomb on, the task runs on the thread pool. Before that, execute runs tasks one
		// at a time. AsyncTask allows only one execution per instance either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			//will run in parallel with other asynctask not really usefull here
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.getParams());
		} 
		else 
		{
			//only 1 asynctask at the time (thread), other wait
			execute(this.getParams());
		}

	}
	

	
	
	 /**
	  * Returns the superclass result unchanged when that parse refused the reply or set an error
	  * status. Otherwise it returns true, even if parsing the centers fails partway.
	  */
	 public boolean parseResponse(JSONObject result)
	 {
		 boolean alreadyparsed=super.parseResponse(result);
		 if (!alreadyparsed ||	statut==INTERNAL_ERROR||statut==SERVER_DIALOG_ERROR) return alreadyparsed;
		 
		 	handleStatutField(statut);
		 	// Only a successful status fills the list. Other statuses are passed to
		 	// handleStatutField and leave centers null.
		 	if (statut==RETOUR_OK)
			{
				//enfin on cree les centers reel
				centers=new ArrayList<Center>();
				Log.d(TAG, "Parsing centers data");		
				try {
					// getJSONObject throws when "centres" is missing or is not an object. The
					// catch below then leaves an empty list.
					JSONObject jobj = result.getJSONObject(TAG_CENTERS_LIST);
					if (jobj==null||jobj.keys()==null) return true;  //sil ne contient pas d element d id statut=0 is done it ok, retourne un tableau vide de centres
					Iterator it = jobj.keys();
		            
		            while (it.hasNext()) 
	        		{
	        			
	        			String key_ref=(String) it.next();
	        			// Members whose value is not an object are skipped.
	        			if (jobj.get(key_ref) instanceof  JSONObject)
	        					{
	        					JSONObject jObjCenterDetails = (JSONObject) jobj.get(key_ref);
	        					Center c=new Center();
	        					// The member key is kept as the ref, separately from the ID_centre
	        					// field inside the object.
	        					c.setRef(key_ref);
	        					// getString throws on a missing field. That ends the loop, and
	        					// centers keeps only the entries completed before it.
	        					c.setCenterID(jObjCenterDetails.getString(TAG_ID_CENTRE));
	        					c.setName(jObjCenterDetails.getString(TAG_NAME));
	        					c.setAdress(jObjCenterDetails.getString(TAG_ADRESS));
	        					c.setPostalCode(jObjCenterDetails.getString( TAG_POSTAL_CODE));
	        					c.setCity(jObjCenterDetails.getString(TAG_CITY));
	            				c.setCountry(jObjCenterDetails.getString( TAG_COUNTRY));
	            				c.setGps(jObjCenterDetails.getString( TAG_GPS));
	            				c.setPhone(jObjCenterDetails.getString( TAG_PHONE));
	        					c.setEmail(jObjCenterDetails.getString( TAG_EMAIL));
	        					c.setWebsite(jObjCenterDetails.getString( TAG_WEBSITE));
	        					// Inscription is read as an int, unlike the other string fields.
	        					c.setOnlineSubscription(jObjCenterDetails.getInt( TAG_INSCRIPTION));
	        					c.setGamme(jObjCenterDetails.getString( TAG_GAMME));
                                c.setTestList(jObjCenterDetails.getString(TAG_TESTS));
	        					centers.add(c);
	        					Log.i(TAG, c.toString());
	        					}
		            
		        	}
					}
				 catch (JSONException e)
				 {
					 Log.e(TAG, e.getLocalizedMessage());
				 }       		
			}
		
	 	return true;
	 }
	
	//for POST REQUEST
	@Override
	protected void onPostExecute(JSONObject result) {
			    super.onPostExecute(result);
			    if (result!=null)
			    {
			    	if (parseResponse(result))
			    	{
			    	 if (statut==RETOUR_OK) {
		        }
			    	}
			    	else
			    	{
			    		// for debugging only
			    		Log.i(TAG,"Parsing error, lets notify datasource");
			    	}	            		
		        	
		        }
			    // Called in every case, including a null result. At that point statut carries
			    // whatever status parsing reached.
			    if (notifier!=null) 
					 notifier.getCentersDone(statut, centers);

	}

}
