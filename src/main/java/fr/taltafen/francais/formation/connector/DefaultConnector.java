package fr.taltafen.francais.formation.connector;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import fr.taltafen.francais.formation.utils.JSonUtils;

import org.json.JSONObject;

/**
 * An AsyncTask meant to be used every time the application has to call the server using HTTP
 * of course you have to override to handle parsing and UI part
 */
public abstract class  DefaultConnector extends AsyncTask<ContentValues, String, JSONObject> {

	private final String TAG = "DefautConnector";
	
	public static final String WS_VERSION = "2.0";

	public  static final String  POST = "POST";
	
	/**
	 * The constructor overwrites this default, even when it is passed null.
	 */
	private String httpMethod = POST;
	/**
	 * contains all param for the web service to call
	 */
	private ContentValues params = null;
	/**
	 * "NO URL" remains when serverPrefix is null or empty, whatever url_webservice holds.
	 */
	protected String strURL = "NO URL";
		
	/**
	 * 
	 * @param serverPrefix serveur part of the url e.g.: http://203.0.113.10:8080/
	 * @param url_webservice web service part of the url, appended to the prefix
	 * @param httpMethod HTTPMethod used, es: POST , GET, PUT, DELETE 
	 */
	public DefaultConnector(String serverPrefix,String url_webservice, String httpMethod)
	{	
		if (serverPrefix!=null&&serverPrefix.length()>0)
		{
			if (!serverPrefix.endsWith("/"))
			{
				serverPrefix+="/";
			}
			if (url_webservice!=null&&url_webservice.length()>0)
			{
				strURL = serverPrefix+url_webservice;
			}
			else
			{
				strURL = serverPrefix;
			}
		}
		this.httpMethod = httpMethod;
	}
	
	/**
	 * Does the HTTP call
	 * @param args contains parameters to pass to the web service
	 * @return null if error e.g. timeout, error code or JSON string
	 */
	protected JSONObject processCall(ContentValues... args) 
	{	
		try
		{
			Log.i(TAG, "URL : "+this.strURL);
			// only the parameter names are logged, values may hold credentials
			Log.i(TAG, "params : "+(args[0] != null ? args[0].keySet() : null));
			Log.i(TAG, "Meth : "+this.httpMethod);
			// args[0] is the params map. Any exception ends in a null return, so subclasses must
			// handle a null result.
			return JSonUtils.callWebservice(this.strURL,args[0],this.httpMethod);
		}
		catch (Exception e)
		{
			Log.e(TAG,e.getLocalizedMessage());		
		}
		return null;
	}
	
	@Override
	protected JSONObject doInBackground(ContentValues... args) {
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		 
		 return processCall(args);
	}

	/**
	 * Add the param to the ContentValues map if name is not empty or not null
	 * @param name
	 * @param data
	 */
	public void addParam(String name, String data)
	{
		// The map is created on the first addParam, so getParams stays null until something is
		// added.
		if (params==null)
		{
			params=new ContentValues();
		}
		// A null or empty name is skipped, but null data is still stored under a valid name.
		if (name!=null&&!name.isEmpty())
		{
			params.put(name, data);
		}
	}
	
	/**
	 * Get the ContentValues
	 * @return the params set so far, null if none was added
	 */
	public ContentValues getParams()
	{
		return this.params;
	}

}
