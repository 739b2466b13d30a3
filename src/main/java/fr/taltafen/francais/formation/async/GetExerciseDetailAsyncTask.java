/*
 * Fetches one exercise's detail from the web service by the id in args[0], then, on the UI thread,
 * stores the type-specific answers in that exercise's local record and opens the screen for its
 * type. doInBackground wraps the server object under the key "exercise", and onPostExecute unwraps
 * it. The local record must already exist. When it does not, or when the fetch returned null,
 * nothing is stored and no screen opens.
 */
package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import fr.taltafen.francais.formation.activity.ExerciseDragNDropActivity;
import fr.taltafen.francais.formation.activity.ExerciseLinkActivity;
import fr.taltafen.francais.formation.activity.ExerciseQCMActivity;
import fr.taltafen.francais.formation.activity.ExerciseYesNoActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.utils.JSonUtils;
import fr.taltafen.francais3.formation.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynctask to retrieve the content of an exercise from the server, store it in the database
 * and start the activity matching the exercise type
 */
public class GetExerciseDetailAsyncTask extends AsyncTask<String, String, String> {

	/**
	 * Used for the API path resource, for the database handler and for starting the activity.
	 */
	private Context context;
	private final String THEME = "theme";
	private final String SUBTHEME = "subtheme";
	private final String EXERCISESET = "exerciseset";
	/**
	 * One key serves four uses: the URL path segment, the wrapper key, the nested key that holds
	 * the id, and the intent extra name.
	 */
	private final String EXERCISE = "exercise";

	public GetExerciseDetailAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... args) {
		//It's just necessary to have the exercise id
		String urlWebService = context.getResources().getString(R.string.api_path);

		// Any exception from the fetch ends in a null result, which onPostExecute treats as a
		// failed fetch.
		try {

			JSONObject results = new JSONObject();
			// Builds the path "/exercise/<id>". For example, args[0] "12" gives "/exercise/12",
			// relative to api_path.
			JSONObject jsonObjectExercice = JSonUtils.fetchReferentialData(urlWebService, "/" + EXERCISE + "/" + args[0]);
			results.put(EXERCISE, jsonObjectExercice);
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

			JSONObject element = jsonObject.getJSONObject(EXERCISE);
			// Reads the id from exercise.exercise.id. The outer key is the wrapper added in
			// doInBackground, and the inner object comes from the server reply.
			Exercise exercise = dbHandler.getExercise(Long.valueOf(element.getJSONObject(EXERCISE).get("id").toString()));
			if(exercise != null){
				// Each type keeps its answers under its own field. Drag-and-drop and link share
				// one field.
				switch(exercise.getType()){
				case YES_NO:
					exercise.setContent(element.get("yesNoQuestionAnswers").toString());
					break;
				case MULTIPLE_CHOICES:
					exercise.setContent(element.get("multipleChoiceQuestionAnswers").toString());
					break;
				case DRAG_N_DROP:
				case LINK:
					exercise.setContent(element.get("dragNDropOrLinkQuestionAnswers").toString());
					break;
				}
				// The content is written before the activity starts, because the intent carries
				// only the exercise id.
				dbHandler.updateExerciseContent(exercise);
				Intent intent = null;
				// Maps the same exercise type to the activity that displays it.
				switch(exercise.getType()){
				case YES_NO:
					intent = new Intent(context, ExerciseYesNoActivity.class);
					break;
				case MULTIPLE_CHOICES:
					intent = new Intent(context, ExerciseQCMActivity.class);
					break;
				case DRAG_N_DROP:
					intent = new Intent(context, ExerciseDragNDropActivity.class);
					break;
				case LINK:
					intent = new Intent(context, ExerciseLinkActivity.class);
					break;
				}
				// The extra named "exercise" holds the exercise id as a long.
				intent.putExtra(EXERCISE, exercise.getId());
				context.startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
