/*
 * Sends username, password and version to the "connexion" service, and parses the reply into
 * token, center, user name, role, message and server version. login fills the parameters and
 * starts the task. Later, parseResponse, run from onPostExecute on the UI thread, fills the
 * fields, which are then packed into a UserInfo for notifier.loginDone. getUserInfo rebuilds a
 * UserInfo from the same fields on demand.
 */
package fr.taltafen.francais.formation.connector;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import fr.taltafen.francais.formation.domain.souscription.UserInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the Login call to passeport server
 */
public class LoginConnector extends PasseportConnector {

	private final String TAG = "LoginConnector";

	/**
	 * Starts not connected and becomes connected only when a successful reply carries a non-empty
	 * token.
	 */
	private int userConnected;

	private final String TAG_TOKEN = "token";
	private static final String TAG_CENTER = "center";
	private static final String TAG_USERNAME = "user";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_VERSION = "version";
	private static final String TAG_USERROLE = "role";

	private String center;
	private String username;
	private String login;
	private String message;
	private String versionWS;
	/**
	 * Left unchanged when the role field is present but empty. It falls back to examinateur only
	 * when the field is missing.
	 */
	private int userRole;

	public LoginConnector(String serverPrefix, ConnectorNotifier notifier) {

		// There is no token before login, so null is passed to the superclass.
		super(serverPrefix,"connexion",DefaultConnector.POST,null);
		this.notifier=notifier;
		userConnected=UserInfo.USER_NOT_CONNECTED;

	}
	
	/**
	 * Does the call to the webservice on serverPrefix+connexion
	 * @param username login of the user
	 * @param password password of the user
	 * @param version version sent to the server
	 */
	public void login(String username, String password,String version)	
	{
		super.addCommonParams();
		// The login name is kept so that it can go into the UserInfo later.
		this.login=username;
		addParam("username", username);
		addParam("password", password);
		addParam("version", version);
		// Execution is the same as in the other connectors: a thread pool from Honeycomb on,
		// otherwise serial. Each instance can execute only once.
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
	
	/** (non-Javadoc)
	 * @see fr.taltafen.francais.formation.connector.PasseportConnector#parseResponse(org.json.JSONObject)
	 */
	public boolean parseResponse(JSONObject result)
	{
		 boolean alreadyparsed=super.parseResponse(result);
		 // Replies with error statuses skip field parsing but still reach the message read below.
		 if (alreadyparsed && statut != INTERNAL_ERROR && statut != SERVER_DIALOG_ERROR)
		 {
			 handleStatutField(statut);
			 try 
			 {
				 // Reset before each parse, so a non-OK status always reports a user who is not
				 // connected.
				 userConnected=UserInfo.USER_NOT_CONNECTED;
				 if (statut==RETOUR_OK)
				 {
					 Log.d(TAG,"Parsing user data");
					 // A missing token, center or user field throws. The catch sets
					 // SERVER_DIALOG_ERROR and returns false, so no UserInfo is built.
					 token=result.getString(TAG_TOKEN);
					 center=result.getString(TAG_CENTER);
					 username=result.getString(TAG_USERNAME);
					 if (token!=null&&token.length()>0)
					 {
						 userConnected=UserInfo.USER_CONNECTED;
					 }
		
					 try{
						 // The role arrives as text and is parsed as an int. For example, "2"
						 // gives userRole 2.
						 if(result.getString(TAG_USERROLE)!=null && !result.getString(TAG_USERROLE).isEmpty()){
							 userRole = Integer.parseInt(result.getString(TAG_USERROLE));
							 Log.i(TAG, "User role found, userRole="+userRole);
						 }
					 }catch(JSONException json){
						 Log.w(TAG, " no role found, using default examinateur");
						 userRole = UserInfo.USER_EXAMINATEUR;
					 }
				 }
					
			 } catch (JSONException e)
			 {
				 Log.e(TAG,"Unable to get Json field " + e.getMessage() );
				 statut=SERVER_DIALOG_ERROR;
				 return false;
			 }
		 }

		 // Message and version are read for any accepted reply, error statuses included. If
		 // "message" is missing, the version read is skipped too.
		 if (alreadyparsed)
		 {
			 Log.i(TAG,"try to get message field from server response");
			 try 
			 {
				 message=result.getString(TAG_MESSAGE);
				 versionWS=result.getString(TAG_VERSION);
			 }
			 catch (JSONException e)
			 {
				 Log.i(TAG,"No message field"+ e.getMessage());
			 }
			 // On this path the message is never null. When the reply is refused, it stays as it
			 // was.
			 if (message==null) message="";
		 }
		 return alreadyparsed;
	}
	 
	//for POST REQUEST
	@Override
	protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
		    // Remains null unless a parsed reply has a successful status.
		    UserInfo userinfo=null;
		    if (result!=null)
		    {
		    	if (parseResponse(result)  )
		    	{	   	    
		    		if(statut == RETOUR_OK)
		    		{
		    			Log.i(TAG,"Parsing done, lets notify datasource");
		    			// Built from the fields set by parseResponse. The logon date is stamped
		    			// here with the current time.
		    			userinfo=new UserInfo(this.login,this.token,this.center,this.username,this.userConnected, null, versionWS, this.userRole);
		    			userinfo.setLogonDate(new Date());
		    		}
		    	}else{
		    		// for debugging only
		    		Log.i(TAG,"Parsing error, lets notify datasource");
		    	}
		    }
		    // The notifier is called for every outcome, including a null reply.
		    if (notifier!=null) 
				notifier.loginDone(statut, userinfo, message);
	}
	

	
	public UserInfo getUserInfo()
	{
		// Returns null on internal or dialog errors. Otherwise it builds a new UserInfo without a
		// logon date.
		if (statut!=INTERNAL_ERROR&&statut!=SERVER_DIALOG_ERROR)
		{
			return new UserInfo(this.login,this.token,this.center,this.username,this.userConnected, null, this.versionWS, this.userRole);
		}
		return null;
	}
	
	public String getCenter()
	{
		return center;
	}

	public String getUsername() {
		return username;
	}



}
