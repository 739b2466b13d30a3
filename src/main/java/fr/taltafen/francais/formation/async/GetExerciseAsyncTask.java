/*
 * Loads the exercises of one set from the referential API and opens the set's detail screen.
 * doInBackground wraps the fetched object under an exercises key and passes it on as text.
 * onPostExecute unwraps it, rebuilds each exercise with its parent set, subtheme and theme from
 * nested JSON, stores the list and starts the screen. The set id parsed in doInBackground is also
 * what the screen receives, and any parse error is logged with nothing opened.
 */
package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import fr.taltafen.francais.formation.activity.ExerciseSetDetailActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.exercise.ExerciseType;
import fr.taltafen.francais.formation.domain.theme.Subtheme;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.JSonUtils;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetExerciseAsyncTask extends AsyncTask<String, String, String> {

    private final String THEME = "theme";
    private final String SUBTHEME = "subtheme";
    private final String EXERCISESET = "exerciseset";
    private Context context;
    private Long exerciseSetId;

    public GetExerciseAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String apiPath = context.getResources().getString(R.string.api_path);
        // params[0] must be the set id as a decimal string; it feeds both the request path and the
        // screen extra.
        exerciseSetId = Long.valueOf(params[0]);
        try {
            JSONObject searchResult = new JSONObject();
            JSONObject result = JSonUtils.fetchReferentialData(apiPath, "/exerciseset/" + params[0] + "/exercise");
            // The fetched object is nested under exercises and turned into a string, the result
            // type this task declares; onPostExecute reads it back from that key.
            searchResult.put("exercises", result);
            return searchResult.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String json) {
        // The fetch failed (offline, server error): nothing to store or open.
        if (json == null) return;
        try {
            JSONObject jsonObject = new JSONObject(json);
            DatabaseHandler db = new DatabaseHandler(context);
            JSONObject searchResult = jsonObject.getJSONObject("exercises");
            // The exercises themselves sit in the content array of the fetched object.
            JSONArray exercisesJson = searchResult.getJSONArray("content");
            List<Exercise> exercises = new ArrayList<Exercise>();
            JSONObject parentExerciseSetJson;
            JSONObject parentSubthemeJson;
            JSONObject parentThemeJson;
            ExerciseSet parentExerciseSet = null;
            Subtheme parentSubtheme = null;
            Theme parentTheme = null;
            // Each pass builds fresh parent objects, so every exercise holds its own copies; after
            // the loop the three parent variables hold those of the last exercise, and those are
            // what is stored and sent.
            for (int i = 0; i < exercisesJson.length(); i++) {
                Exercise exercise = new Exercise();
                JSONObject jsonObj = (JSONObject) exercisesJson.get(i);
                // Fields go through toString and are parsed, so numbers and numeric strings both
                // work; a missing key throws JSONException, so nothing is stored and no screen
                // opens.
                exercise.setId(Long.valueOf(jsonObj.get("id").toString()));
                exercise.setName(jsonObj.get("name").toString());
                // Unlike the bulk download task, this one also reads version fields for the
                // exercise, set, subtheme and theme.
                exercise.setVersion(Integer.valueOf(jsonObj.get("version").toString()));
                exercise.setType(ExerciseType.valueOf(jsonObj.get("type").toString()));
                exercise.setDifficulty(Integer.valueOf(jsonObj.get("difficulty").toString()));
                exercise.setTriggerRef(jsonObj.get("triggerRef").toString());
                parentExerciseSet = new ExerciseSet();
                // Nesting runs exercise, parentExerciseSet, parentSubtheme, parentTheme, and each
                // level must be present.
                parentExerciseSetJson = (JSONObject) jsonObj.get("parentExerciseSet");
                parentExerciseSet.setId(Long.valueOf(parentExerciseSetJson.get("id").toString()));
                parentExerciseSet.setDescription(parentExerciseSetJson.get("description").toString());
                parentExerciseSet.setName(parentExerciseSetJson.get("name").toString());
                parentExerciseSet.setVersion(Integer.valueOf(parentExerciseSetJson.get("version").toString()));
                parentExerciseSet.setCharged(Boolean.valueOf(parentExerciseSetJson.get("charged").toString()));
                exercise.setParentExerciseSet(parentExerciseSet);
                parentSubtheme = new Subtheme();
                parentSubthemeJson = (JSONObject) parentExerciseSetJson.get("parentSubtheme");
                parentSubtheme.setId(Long.valueOf(parentSubthemeJson.get("id").toString()));
                parentSubtheme.setDescription(parentSubthemeJson.get("description").toString());
                parentSubtheme.setName(parentSubthemeJson.get("name").toString());
                parentSubtheme.setType(SubthemeType.valueOf(parentSubthemeJson.get("type").toString()));
                parentSubtheme.setVersion(Integer.valueOf(parentSubthemeJson.get("version").toString()));
                parentExerciseSet.setParentSubtheme(parentSubtheme);
                parentTheme = new Theme();
                parentThemeJson = (JSONObject) parentSubthemeJson.get("parentTheme");
                parentTheme.setId(Long.valueOf(parentThemeJson.get("id").toString()));
                parentTheme.setDescription(parentThemeJson.get("description").toString());
                parentTheme.setName(parentThemeJson.get("name").toString());
                parentTheme.setLogoRef(parentThemeJson.get("logoRef").toString());
                parentTheme.setVersion(Integer.valueOf(parentThemeJson.get("version").toString()));
                parentSubtheme.setParentTheme(parentTheme);
                exercises.add(exercise);
            }
            // With no exercises nothing is saved, and theme and subtheme stay null. The detail
            // screen reads the set id the task was given.
            if (exercises.size() > 0) {
                // setExercises receives the list together with the set built in the final pass.
                db.setExercises(exercises, parentExerciseSet);
            }
            Intent intent = new Intent(context, ExerciseSetDetailActivity.class);
            intent.putExtra(THEME, parentTheme);
            intent.putExtra(SUBTHEME, parentSubtheme);
            intent.putExtra(EXERCISESET, exerciseSetId);
            context.startActivity(intent);
        } catch (JSONException e) {
            // JSON errors are only logged; the detail screen is not opened.
            e.printStackTrace();
        }
    }
}
