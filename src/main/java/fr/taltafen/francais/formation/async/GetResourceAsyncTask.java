package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This Class is the Asynctask responsible to fetch a resource if needed from the server and to display it on the view layout
 */
public class GetResourceAsyncTask extends AsyncTask<String, String, Resource> {
	private Context context;
	private String contentType;
	private View viewToFillWithResource;

	public GetResourceAsyncTask(Context context, View viewToFillWithResource) {
		this.context = context;
		this.viewToFillWithResource = viewToFillWithResource;
	}

	/*
	* fetching resource from database if already persited or from server
	* (non-Javadoc)
	* @see android.os.AsyncTask#doInBackground(Params[])
	*/
	@Override
	protected Resource doInBackground(String... args) {
		//args[0] is the resource URL, args[1] the resource id
		InputStream input = null;
		// The database is checked first, so a download only happens for an id not yet stored.
		DatabaseHandler dbHandler = new DatabaseHandler(context);
		Resource resource = dbHandler.getResource(Long.valueOf(args[1]));
		if(resource == null){//if not found in the database
			try {
				//Background downloading
				URL url = new URL(args[0]);
				HttpClient client = new DefaultHttpClient(); 
				HttpGet request = new HttpGet(args[0]);
				HttpResponse response;
				try {
					// This request only reads the Content-Type header, and the body is fetched
					// again by openStream below. If this request fails, nothing is downloaded, as
					// a resource is never stored without its type.
					response = client.execute(request);
					HttpEntity entity = response.getEntity(); 
					contentType = entity.getContentType().getValue();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					client.getConnectionManager().shutdown();
				}
				input = url.openStream();
				try {
					// The cache file is named after the resource id, so the same id always maps to
					// the same file.
					File file = new File(context.getCacheDir(), args[1]);
					resource = new Resource();
					resource.setId(Long.valueOf(args[1]));
					resource.setMimeType(contentType);
					resource.setLocalUri(file.getAbsolutePath());
					OutputStream output = new FileOutputStream(file);
					try {
						try {
							byte[] buffer = new byte[1024];
							int bytesRead = 0;
							while ((bytesRead = input.read(buffer)) != -1) {
								output.write(buffer, 0, bytesRead);
							}
							output.flush();
						}finally {
							output.close();
						}
						// Stored only once the whole file is written.
						dbHandler.saveResource(resource);
					} catch (Exception e) {
						e.printStackTrace();
						// A broken copy keeps no file and no record, so the next call downloads again.
						file.delete();
						resource = null;
					}
				}finally {
					input.close();
				}
			} catch (IOException e) {
				// Any IOException, including failure to open the URL, gives a null result, which
				// onPostExecute ignores.
				Log.e("error", "Downloading resource Failed");
				return null;
			}
		}
		return resource;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override  
	protected void onPostExecute(Resource result) {  
		//If resource already found in database or already downloaded
		//We try to display it on a given View
		if(result != null){
			String contentType = result.getMimeType();
			// The MIME type prefix chooses how the view is filled. The view must be an ImageView
			// for images and a TextView for text, or the cast fails. Video and audio leave the
			// view unchanged.
			if(contentType.startsWith("image")){
				((ImageView) viewToFillWithResource).setImageURI(Uri.parse(result.getLocalUri()));
				viewToFillWithResource.destroyDrawingCache();
			}else if(contentType.startsWith("text")){
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.ttf");
				((TextView) viewToFillWithResource).setTypeface(tf);
				try {
					((TextView) viewToFillWithResource).setText(FileUtils.getResource(context, result.getLocalUri()));
				} catch (Exception e) {
					((TextView) viewToFillWithResource).setText("Impossible de charger la ressource");
				}
			}else if(contentType.startsWith("video")){
			}else if(contentType.startsWith("audio")){

			}
		}
	}
}
