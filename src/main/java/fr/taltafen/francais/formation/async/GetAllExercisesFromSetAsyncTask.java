/*
 * Brings one exercise set up to date and then opens it. In the background it asks the server
 * whether the stored update date is stale; if it is, it downloads the set as a zip, writes media
 * entries into the app's files directory and collects the data.json entry as text. On the UI
 * thread, onPostExecute parses that text into the set, its resources and its exercises, stores
 * them and records a new UTC update date. A null result skips storing, and either way the set is
 * reloaded from the database to choose the next screen.
 */
package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import fr.taltafen.francais.formation.activity.ExerciseSetDetailActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.exercise.ExerciseType;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.utils.ActivityUtils;
import fr.taltafen.francais3.formation.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllExercisesFromSetAsyncTask  extends AsyncTask<String, String, String> {

    private final String EXERCISESET = "exerciseset";
    private final String EXERCISE = "exercise";
    private Context context;
    private DatabaseHandler db;
    /**
     * Written in doInBackground from params[0] and read in onPostExecute, so the next screen is
     * chosen for the set this run was given.
     */
    private Long exerciseSetId;
    private ContextWrapper cw;
    private SpotsDialog progress;

    public GetAllExercisesFromSetAsyncTask(Context context) {
        this.context = context;
        db = new DatabaseHandler(context);
        cw = new ContextWrapper(this.context);
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] must be the set id as a decimal string; this parse sits before the try, so a
        // bad id does not become a null result.
        exerciseSetId = Long.valueOf(params[0]);
        String apiPath = context.getResources().getString(R.string.api_path);
        Boolean outOfDate = true;
        String update = null;
        try {
            // The stored date is the one onPostExecute wrote through setUpdate after the last
            // complete import; with none, outOfDate stays true and the set is downloaded in full.
            update = db.getUpdate(params[0]);
            if (update != null) {
                URL url = new URL(apiPath + "/exerciseset/"+  params[0] + "/check?date=" + update);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine = in.readLine();
                in.close();
                if ( inputLine != null) {
                    // Only the first line of the reply counts: Boolean.valueOf gives true for true
                    // in any letter case and false for anything else, so a reply of 1 skips the
                    // download, while an empty reply leaves outOfDate true.
                    outOfDate = Boolean.valueOf(inputLine);
                }
            }
            if (!outOfDate) {
                // Up to date: the null result makes onPostExecute skip parsing and open the set
                // from what is stored.
                return null;
            }
            URL url = new URL(apiPath + "/exerciseset/"+  params[0] + "/all");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Récupération le zip
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(connection.getInputStream()));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            StringBuilder jsonString = new StringBuilder();
            // Pour chaque fichier du zip
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Only an entry named exactly data.json, at the zip root, is read as data; every
                // other entry is treated as a file to store.
                if (filename.equals("data.json")) {
                    // The reader is left open because closing it would close the zip stream;
                    // readLine stops at the end of this entry because the zip stream reports end
                    // of data there.
                    BufferedReader br = new BufferedReader(new InputStreamReader(zis));
                    String ligne;
                    while ((ligne = br.readLine()) != null) {
                        jsonString.append(ligne + "\n");
                    }
                }
                else{
                    // Stockage du fichier
                    File file = new File(cw.getFilesDir() + "/", filename);
                    // Entries whose canonical path falls outside the files directory, such as
                    // ../name, are skipped, and so are names already on disk, which keep their
                    // stored content; closeEntry then discards the skipped bytes.
                    if (isInsideDirectory(cw.getFilesDir(), file) && !file.exists()) {
                        FileOutputStream fout = new FileOutputStream(file);
                        try {
                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }
                        } catch (java.io.IOException e) {
                            // A broken copy leaves no partial file, so the next download writes it whole.
                            fout.close();
                            file.delete();
                            // Rethrown so the outer catch ends the whole run with a null result
                            // and no update date is recorded.
                            throw e;
                        }
                        fout.close();
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            // A zip without data.json returns an empty string, not null; onPostExecute then fails
            // to parse it, logs the JSONException and stores nothing.
            return jsonString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any network, zip or I/O exception ends here, logged, so the set is shown from what is
        // already stored.
        return null;
    }

    /**
     * Resolves both paths canonically, which removes .. segments and follows links, then tests the
     * prefix with a trailing separator. Example: base /d/files and entry ../x give /d/x, which
     * does not start with /d/files/, so false; the separator also keeps /d/files2/x from matching.
     */
    private static boolean isInsideDirectory(File directory, File file) throws java.io.IOException {
        String basePath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    @Override
    protected void onPreExecute() {
        progress = new SpotsDialog(context, "Mise à jour des exercices", R.style.SpotDialogCustom);
        progress.show();
    }

    @Override
    protected void onPostExecute(String json) {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                ExerciseSet exerciseSet = new ExerciseSet();
                JSONObject exerciseSetJson = jsonObject.getJSONObject("exerciseSet");
                exerciseSet.setId(Long.valueOf(exerciseSetJson.get("id").toString()));
                exerciseSet.setDescription(exerciseSetJson.get("description").toString());
                exerciseSet.setName(exerciseSetJson.get("name").toString());
                exerciseSet.setCharged(Boolean.valueOf(exerciseSetJson.get("charged").toString()));
                // Resources are saved before the exercises, so a later parse error leaves them
                // stored but records no update date, and the next run downloads the whole set
                // again.
                JSONArray resourcesJson = jsonObject.getJSONArray("resources");
                String path = cw.getFilesDir().getPath();
                for (int i = 0; i < resourcesJson.length(); i++) {
                    JSONObject jsonResource = (JSONObject) resourcesJson.get(i);
                    Resource resource = new Resource();
                    resource.setId(jsonResource.getLong("id"));
                    resource.setLocalUri(path + "/" + jsonResource.getString("path"));
                    resource.setMimeType(jsonResource.getString("mimeType"));
                    db.saveResource(resource);
                }
                JSONArray exerciseJson = jsonObject.getJSONArray("exercisesWithQuestionAnswers");
                List<Exercise> exercises = new ArrayList<Exercise>();
                for (int i = 0; i < exerciseJson.length(); i++) {
                    JSONObject jsonE = (JSONObject) exerciseJson.get(i);
                    Exercise exercise = new Exercise();
                    JSONObject exerciseDetail = (JSONObject) jsonE.get("exercise");
                    exercise.setId(Long.valueOf(exerciseDetail.get("id").toString()));
                    exercise.setName(exerciseDetail.get("name").toString());
                    exercise.setType(ExerciseType.valueOf(exerciseDetail.get("type").toString()));
                    exercise.setDifficulty(Integer.valueOf(exerciseDetail.get("difficulty").toString()));
                    exercise.setTriggerRef(exerciseDetail.get("triggerRef").toString());
                    exercise.setParentExerciseSet(exerciseSet);
                    // The question and answer payload is kept as raw JSON text under a key that
                    // depends on the type; DRAG_N_DROP and LINK share one key, and any other type
                    // leaves the content unset.
                    switch (exercise.getType()) {
                        case YES_NO:
                            exercise.setContent(jsonE.get("yesNoQuestionAnswers").toString());
                            break;
                        case MULTIPLE_CHOICES:
                            exercise.setContent(jsonE.get("multipleChoiceQuestionAnswers").toString());
                            break;
                        case DRAG_N_DROP:
                        case LINK:
                            exercise.setContent(jsonE.get("dragNDropOrLinkQuestionAnswers").toString());
                            break;
                    }
                    exercises.add(exercise);
                }
                db.setExercises(exercises, exerciseSet);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Written last, so the set only counts as up to date once its exercises are
                // stored. The pattern writes a literal Z, which is correct only because the
                // formatter runs in UTC; this string is sent back as the date parameter of the
                // next check.
                db.setUpdate(exerciseSet.getId().toString(), sdf.format(new Date()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (progress.isShowing()) {
            progress.dismiss();
        }
        Intent intent = null;
        // Read back from the database in every case, so cached and freshly stored sets take the
        // same path; the set must exist there with a parent subtheme.
        ExerciseSet exerciseSet = db.getExerciseSet(exerciseSetId);
        // A test set opens its first stored exercise directly, in the activity that matches that
        // exercise's type; any other set opens the detail screen.
        if (exerciseSet.getParentSubtheme().getType().equals(SubthemeType.TEST)){
            List<Exercise> exercises = db.getExercises(exerciseSet);
            if (exercises.size() > 0) {
                intent = ActivityUtils.getExerciseAppropriateIntent(context, exercises.get(0).getType());
                intent.putExtra(EXERCISE, exercises.get(0).getId());
            }
        }
        else {
            intent = new Intent(context, ExerciseSetDetailActivity.class);
            intent.putExtra(EXERCISESET, exerciseSetId);
        }
        if (intent != null) {
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "Il n'existe aucun exercice pour ce test", Toast.LENGTH_SHORT).show();
        }
    }
}
