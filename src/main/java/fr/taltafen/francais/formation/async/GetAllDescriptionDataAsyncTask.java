/*
 * Downloads the app's descriptive content and stores it in the local database. doInBackground
 * first saves the customization texts, then asks the server whether anything has changed since the
 * date stored under "DESCRIPTION". If so, it reads a zip stream, writing image entries into the
 * app's files directory and collecting data.json as text. onPostExecute parses that text on the UI
 * thread into resources, themes, subthemes and exercise sets, saving each group in that order, and
 * records the current UTC time as the new update date. It starts MainActivity whether the update
 * succeeded, failed or was not needed, and a progress dialog covers the whole run.
 */
package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;

import dmax.dialog.SpotsDialog;

import fr.taltafen.francais.formation.MainActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.customization.Customization;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.Subtheme;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.JSonUtils;
import fr.taltafen.francais3.formation.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask pour récupérer toutes les données de description : customization,
 * arborescence des thèmes, sous-thèmes et des exercices
 *
 */
public class GetAllDescriptionDataAsyncTask extends AsyncTask<String, String, String>
{

    /**
     * Must be a context that can show a dialog and start an activity, since onPreExecute and
     * onPostExecute use it for both.
     */
    private Context context;
    private DatabaseHandler db;
    private SpotsDialog progress;
    /**
     * Used only to reach the private files directory, where images are written and where resource
     * paths point.
     */
    private ContextWrapper cw;
    
    public GetAllDescriptionDataAsyncTask(Context c)
    {
        context = c;
        db = new DatabaseHandler(context);
        cw = new ContextWrapper(context);
        
    }

    @Override
    protected String doInBackground(String... params)
    {


        String url = context.getResources().getString(R.string.api_path);
        try
        {
            JSONObject data = new JSONObject();
            //récupération des données de personnalisation et enregistrement dans la base de données
            data.put("customization", JSonUtils.fetchReferentialData(url, "/customization"));
            Customization customization = new Customization();

            JSONObject objCustom = data.getJSONObject("customization");
            customization.setPreface(objCustom.getString("preface"));
            customization.setPromotion(objCustom.getString("promotion"));
            db.setCustomization(customization);

            //récupère la dernière date de mise à jour et vérifie par rapport à la date donnée par le serveur que les informations sont bien synchronisées
            String lastUpdate = db.getUpdate("DESCRIPTION");

            boolean updateNeeded = true;
            // With no stored date the check is skipped and a full download follows.
            if(lastUpdate != null)
            {
                String checkUrl = url + "/check?date=" + lastUpdate;
                HttpURLConnection connect = (HttpURLConnection) new URL(checkUrl).openConnection();
                BufferedReader strResult = new BufferedReader(new InputStreamReader(connect.getInputStream()));
                String result = strResult.readLine();
                strResult.close();

                // Only the first line of the reply counts. Boolean.valueOf is true only for "true"
                // in any letter case, so "TRUE" triggers an update while "false" or "yes" skips
                // it. A reply with no line at all keeps the default of updating.
                if(result != null)
                    updateNeeded = Boolean.valueOf(result);
            }

            // Returning null makes onPostExecute skip parsing and the date update, but it still
            // opens MainActivity.
            if(!updateNeeded)
                return null;

            url += "/all";
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            //Extraction du flux zip qui contient les images et le fichier json avec les données
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(urlConnection.getInputStream()));

            int BUFFER = 1024; 
            ZipEntry entry; 
            StringBuilder content = new StringBuilder();
            //comme les images et le fichier json doivent être détaillés différemment, on extraie chaque élément du flux zip
            while((entry = zip.getNextEntry()) != null)
            { 
    
                String fileName = entry.getName();
                //si c'est le fichier json, on le lit et on enregistre son contenu au format texte qui sera transformé en fichier json parsable
                if(fileName.equals("data.json"))
                {
                    // The reader wraps the zip stream directly and stops at the end of the current
                    // entry. Closing it would close the whole zip, so it is left open. Each line
                    // gets its "\n" back, keeping the JSON text intact.
                    BufferedReader in = new BufferedReader(new InputStreamReader(zip));
                    String line;
                     
                    while ((line = in.readLine()) != null) 
                    {  
                        content.append(line + "\n");
                    }
                }
                
                else //c'est une image
                {
                	// Images are written flat into the files directory under their entry name; an
                	// existing file of the same name is kept, not rewritten.
                	File outFile = new File(cw.getFilesDir()+"/",fileName);
                	// ignore les entrées dont le chemin sortirait du répertoire de l'application
                	String filesDir = cw.getFilesDir().getCanonicalPath() + File.separator;
                	if(!outFile.exists() && outFile.getCanonicalPath().startsWith(filesDir))
                	{
						FileOutputStream fos = new FileOutputStream(outFile);
	                	int count; 
						// Copied in 1024-byte chunks; read returns -1 at the end of the current
						// entry, not of the whole stream.
						byte buffer[] = new byte[BUFFER]; 
						try
						{
							while ((count = zip.read(buffer)) != -1) 
							{  
							   fos.write(buffer, 0, count);  
							} 
						}
						catch (IOException e)
						{
							// une copie interrompue ne laisse pas d'image partielle : le prochain téléchargement l'écrit en entier
							fos.close();
							outFile.delete();
							throw e;
						}
						fos.close();
                	}
                }
                zip.closeEntry();  
            }

            zip.close();
            return content.toString();

        }
        catch (Exception e)
        {
            // Any failure, whether network, I/O or JSON, ends the run with null, which
            // onPostExecute handles like "no update needed".
            return null;
        }
    }

    @Override
    protected void onPreExecute()
    {
        progress = new SpotsDialog(context,"Mise à jour des thèmes",R.style.SpotDialogCustom);
        progress.show();
    }

    @Override
    protected void onPostExecute(String output)
    {
        ArrayList<Theme> themes;
        ArrayList<Subtheme> sousThemes;
        ArrayList<ExerciseSet> exerciceSets;

        if(output != null)
        {
            try
            {
                //parsing et instanciation des themes, sous-themes etc et enregistrement dans la base de données
                JSONObject data = new JSONObject(output);

                //récupération des ressources et insertion en bdd
                JSONArray resources = data.getJSONArray("resources");
                for (int i = 0; i < resources.length(); i++)
                {
                    //récupération des ressources
                    JSONObject r = (JSONObject) resources.get(i);
                    Resource resource = new Resource();
                    resource.setId(r.getLong("id"));
                    String path = cw.getFilesDir().getPath();
                    // The local URI is the files directory path plus the resource path: for
                    // example, files directory <files> and path logo.png give <files>/logo.png,
                    // which is where a zip entry of that name was written.
                    resource.setLocalUri(path+"/"+r.getString("path"));
                    resource.setMimeType(r.getString("mimeType"));
                    db.saveResource(resource);
                }

                JSONArray themesJSON = data.getJSONArray("themes");
                themes = new ArrayList<>();
                for (int i = 0; i < themesJSON.length(); i++)
                {
                    Theme  theme = new Theme();
                    JSONObject t = (JSONObject) themesJSON.get(i);
                    theme.setId(Long.valueOf(t.get("id").toString()));
                    theme.setDescription(t.get("description").toString());
                    theme.setName(t.get("name").toString());
                    theme.setLogoRef(t.get("logoRef").toString());
                    themes.add(theme);
                }
                // Themes are saved before subthemes are read, because each subtheme's parent is
                // looked up from the database with getTheme.
                db.setThemes(themes);

                JSONArray subThemesJSON = data.getJSONArray("subthemes");
                sousThemes = new ArrayList<>();
                for (int i = 0; i < subThemesJSON.length(); i++)
                {
                    Subtheme  subtheme = new Subtheme ();
                    JSONObject t = (JSONObject) subThemesJSON.get(i);
                    subtheme.setId(Long.valueOf(t.get("id").toString()));
                    subtheme.setDescription(t.get("description").toString());
                    subtheme.setName(t.get("name").toString());
                    subtheme.setType(SubthemeType.valueOf(t.get("type").toString()));

                    JSONObject theme = (JSONObject) t.get("parentTheme");
                    Theme parentTheme = db.getTheme(Long.valueOf(theme.get("id").toString()));
                    // A subtheme whose parent theme is not in the database is dropped rather than
                    // saved.
                    if(parentTheme != null)
                    {
                        subtheme.setParentTheme(parentTheme);
                        sousThemes.add(subtheme);
                    }
                }
                db.setSousThemes(sousThemes);


                JSONArray exerciseSetJSON = data.getJSONArray("exerciseSets");
                exerciceSets = new ArrayList<>();
                for (int i = 0; i < exerciseSetJSON.length(); i++)
                {
                    ExerciseSet exerciseSet = new ExerciseSet();
                    JSONObject t = (JSONObject) exerciseSetJSON.get(i);
                    exerciseSet.setId(Long.valueOf(t.get("id").toString()));
                    exerciseSet.setDescription(t.get("description").toString());
                    exerciseSet.setName(t.get("name").toString());
                    exerciseSet.setCharged(Boolean.valueOf(t.get("charged").toString()));


                    JSONObject subtheme = (JSONObject) t.get("parentSubtheme");
                    // Same rule as for subthemes: this lookup needs the subthemes saved just
                    // above, and sets whose parent subtheme is missing are dropped.
                    Subtheme parentSubtheme = db.getSubtheme(Long.valueOf(subtheme.get("id").toString()));
                    if(parentSubtheme != null)
                    {
                        exerciseSet.setParentSubtheme(parentSubtheme);
                        exerciceSets.add(exerciseSet);
                    }
                }

                db.setExerciseSets(exerciceSets);
                
                // The stored date is the device's current time in UTC in the form
                // yyyy-MM-dd'T'HH:mm:ss'Z', kept under "DESCRIPTION", the key doInBackground reads
                // back for the check request.
                DateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                formater.setTimeZone(TimeZone.getTimeZone("UTC"));
                String currentDate = formater.format(new Date());
                db.setUpdate("DESCRIPTION", currentDate);
            }
            catch (JSONException e)
            {
                // A JSON error stops parsing where it happens. Groups already saved stay saved,
                // but the update date is not recorded, so the next run asks the server with the
                // previous date again.
                e.printStackTrace();
            }

        }
        // The dialog is closed and MainActivity started in every case, including null output.
        if(progress.isShowing()) progress.dismiss();

        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

}
