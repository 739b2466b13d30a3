/*
 * Fetches the subthemes of one theme from the web service and builds a Subtheme, with its parent
 * Theme, from each array entry. It saves them through the database handler, then opens the
 * subtheme list. The themeId field links the two halves: doInBackground sets it, and
 * onPostExecute, which AsyncTask runs after doInBackground returns, puts it in the intent. A null
 * result from a failed fetch stops everything, including the navigation.
 */
package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import fr.taltafen.francais.formation.activity.SubthemesListActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.theme.Subtheme;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.JSonUtils;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async Task to retrieve the subthemes associated to a given theme
 */
public class GetSubThemeAsyncTask extends AsyncTask<String, String, String> {

    private Context context;
    private final String THEME = "theme";
    /**
     * Set on the background thread from args[0] and read later on the UI thread as the intent
     * extra.
     */
    private Long themeId;

    public GetSubThemeAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {
        //It's just necessary to have the theme id
        String urlWebService = context.getResources().getString(R.string.api_path);
        // args[0] must parse as a long. This parse sits before the try, so its exception is not
        // caught by this method.
        themeId = Long.valueOf(args[0]);

        try {

            JSONObject results = new JSONObject();
            // Builds the path "/theme/<id>/subtheme". For example, theme 5 gives
            // "/theme/5/subtheme".
            JSONObject jsonObjectTheme = JSonUtils.fetchReferentialData(urlWebService, "/" + THEME + "/" + args[0] + "/subtheme");
            // Wrapped under "subthemes" so that onPostExecute can unwrap it by that key.
            results.put("subthemes", jsonObjectTheme);
            return results.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onPostExecute(String json) {
        // The fetch failed (offline, server error): nothing to store or open.
        if (json == null) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            DatabaseHandler dbHandler = new DatabaseHandler(context);

            JSONObject contentTemp = jsonObject.getJSONObject("subthemes");
            // The reply must hold a "content" array. If it is missing, a JSONException is thrown,
            // logged below, and no activity starts.
            JSONArray array = contentTemp.getJSONArray("content");

            ArrayList<Subtheme> subthemes = new ArrayList<Subtheme>();
            Subtheme subtheme = null;
            // After the loop this holds the parent of the last array entry, and that single theme
            // is what gets passed to the database.
            Theme parentTheme = null;

            // Every field is read with get().toString() and then parsed, so a missing field throws
            // a JSONException and aborts the whole batch before anything is stored.
            for (int i = 0; i < array.length(); i++) {
                subtheme = new Subtheme();
                JSONObject element = (JSONObject) array.get(i);
                subtheme.setId(Long.valueOf(element.get("id").toString()));
                subtheme.setDescription(element.get("description").toString());
                subtheme.setName(element.get("name").toString());
                subtheme.setVersion(Integer.valueOf(element.get("version").toString()));
                // The type text must match a SubthemeType constant name exactly, or valueOf throws
                // IllegalArgumentException.
                subtheme.setType(SubthemeType.valueOf(element.get("type").toString()));
                parentTheme = new Theme();
                // Each entry must embed its parent theme as an object with id, description, name,
                // logoRef and version.
                JSONObject parentThemeJson = (JSONObject) element.get("parentTheme");
                parentTheme.setId(Long.valueOf(parentThemeJson.get("id").toString()));
                parentTheme.setDescription(parentThemeJson.get("description").toString());
                parentTheme.setName(parentThemeJson.get("name").toString());
                parentTheme.setLogoRef(parentThemeJson.get("logoRef").toString());
                parentTheme.setVersion(Integer.valueOf(parentThemeJson.get("version").toString()));
                subtheme.setParentTheme(parentTheme);

                subthemes.add(subtheme);
            }
            // With an empty array nothing is stored. The list activity reads the theme id the task
            // was given.
            if(subthemes.size() > 0){
                // The parent passed in is the one taken from the last entry.
                dbHandler.setSousThemes(subthemes, parentTheme);

            }

            // Started whether or not anything was stored, with the requested theme id as the
            // "theme" extra.
            Intent intent = new Intent(context, SubthemesListActivity.class);
            intent.putExtra(THEME, themeId);

            context.startActivity(intent);
        } catch (JSONException e) {
            // Parse errors are logged only, so the list screen does not open.
            e.printStackTrace();
        }
    }

}
