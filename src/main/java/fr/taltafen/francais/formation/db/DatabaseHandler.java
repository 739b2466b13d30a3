/*
 * Stores and reads the app's local SQLite data: content update stamps, a single customization row,
 * the theme → subtheme → exercise set → exercise hierarchy, per-exercise results, downloaded
 * resources, and subscription centers with their sessions. Each public method opens the database
 * from the helper, runs its statements and closes it before returning, so no connection is kept
 * between calls. Most content tables have no primary key, so the setters keep rows unique by
 * deleting matching rows before inserting. Single-item getters rebuild the parent chain by calling
 * the next getter up, while list getters leave parents unset.
 */
package fr.taltafen.francais.formation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fr.taltafen.francais.formation.domain.customization.Customization;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.exercise.ExerciseType;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.domain.souscription.Session;
import fr.taltafen.francais.formation.domain.theme.Subtheme;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHandler";
	/**
	 * Passed to the helper; when the stored version is lower, SQLiteOpenHelper calls onUpgrade
	 * with both numbers, so raising this needs a matching branch there.
	 */
	private static int DB_VERSION = 2;


	public DatabaseHandler(Context context)  {
		super(context, "drieformation" , null, DB_VERSION);
	}

	/**
	 * Runs only when no database file exists yet. Apart from center and session, tables have no
	 * primary key or uniqueness constraint, so duplicate ids are avoided only by the
	 * delete-then-insert pattern of the setters below.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE last_update(content TEXT, last_update TEXT)");
		db.execSQL("CREATE TABLE customization(preface TEXT, promotion TEXT)");
		db.execSQL("CREATE TABLE theme(id INTEGER, name TEXT, description TEXT, logo_ref TEXT)");
		db.execSQL("create TABLE subtheme(id INTEGER, name TEXT, description TEXT, type TEXT, parent_theme_id INTEGER)");
		db.execSQL("create TABLE exerciseset(id INTEGER, name TEXT, description TEXT, charged INTEGER, parent_subtheme_id INTEGER, purchased INTEGER, price TEXT)");
		db.execSQL("create TABLE exercise(id INTEGER, name TEXT, type TEXT, difficulty INTEGER, trigger_ref_id INTEGER, parent_exercise_set_id INTEGER, content TEXT)");
		// Result rows use the exercise id as their id; the result queries below join r.id = e.id
		// on that basis.
		db.execSQL("create TABLE result(id INTEGER, success BOOL)");
		db.execSQL("create TABLE resource(id INTEGER, local_uri TEXT, mime_type TEXT)");
		db.execSQL("create TABLE center(id INTEGER PRIMARY KEY  AUTOINCREMENT, ref TEXT,centerid TEXT, name TEXT, address TEXT,postalcode TEXT,city TEXT, country TEXT, gps TEXT, phone TEXT,email TEXT,website TEXT, online INTEGER, gamme TEXT, testlist TEXT)");
		db.execSQL("create TABLE session(id INTEGER PRIMARY KEY  AUTOINCREMENT, ref TEXT, name TEXT, date TEXT, gamme TEXT, testlist TEXT,center_id INTEGER, FOREIGN KEY(center_id) REFERENCES center(id))");
	}

	/**
	 * Only the 1 → 2 path is handled: center and session are dropped and recreated with the
	 * version 2 schema, losing their rows, while every other table and its data is kept. Any other
	 * version pair leaves the schema unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 2 recreates the subscription tables (center, session)
		if(oldVersion == 1 && newVersion == 2){
			db.execSQL("DROP TABLE IF EXISTS center");
			db.execSQL("DROP TABLE IF EXISTS session");
			db.execSQL("create TABLE center(id INTEGER PRIMARY KEY  AUTOINCREMENT, ref TEXT,centerid TEXT, name TEXT, address TEXT,postalcode TEXT,city TEXT, country TEXT, gps TEXT, phone TEXT,email TEXT,website TEXT, online INTEGER, gamme TEXT, testlist TEXT)");
			db.execSQL("create TABLE session(id INTEGER PRIMARY KEY  AUTOINCREMENT, ref TEXT, name TEXT, date TEXT, gamme TEXT, testlist TEXT,center_id INTEGER, FOREIGN KEY(center_id) REFERENCES center(id))");
		}
	}

	/**
	 * Keeps one timestamp per content key by deleting the key's row before inserting, so calling
	 * twice with the same key leaves a single row holding the newer value.
	 */
	public void setUpdate(String content, String lastUpdate) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("last_update", "content = ?", new String[] {content});
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("last_update", lastUpdate);
		db.insert("last_update", null, values);
		db.close();
	}

	/**
	 * Returns the stored stamp for the key, or null when no row matches.
	 */
	public String getUpdate(String content) {
		String res = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("last_update",
				new String[] { "last_update" },
				"content = ?",
				new String[] { content }, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			res = cursor.getString(0);
		}
		cursor.close();
		db.close();
		return res;
	}

	/**
	 * The customization table holds at most one row: all rows are removed before the new one is
	 * inserted.
	 */
	public void setCustomization(Customization c) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("customization", null, null);
		ContentValues values = new ContentValues();
		values.put("preface", c.getPreface());
		values.put("promotion", c.getPromotion());
		db.insert("customization", null, values);
		db.close();
	}

	/**
	 * Always returns a Customization object; when the table is empty its fields stay as the
	 * constructor left them instead of the method returning null.
	 */
	public Customization getCustomization() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("customization",
				new String[] { "preface", "promotion" },
				null, 
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Customization c = new Customization();
		if (cursor.getCount() > 0) {
			c.setPreface(cursor.getString(0));
			c.setPromotion(cursor.getString(1));
		}
		cursor.close();
		db.close();
		return c;
	}

	/**
	 * Replaces the whole theme table with the given list; an empty list leaves the table empty.
	 */
	public void setThemes(ArrayList<Theme> themes) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("theme", null, null);
		for (Theme theme : themes) {
			ContentValues values = new ContentValues();
			values.put("id", theme.getId());
			values.put("name", theme.getName());
			values.put("description", theme.getDescription());
			values.put("logo_ref", theme.getLogoRef());
			db.insert("theme", null, values);
		}
		db.close();
	}

	/**
	 * The selection drops the row whose id is 22, so that theme is stored but never listed here;
	 * getTheme can still load it by id.
	 */
	public ArrayList<Theme> getThemes() {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Theme> themes = new ArrayList<Theme>();
		Cursor cursor = db.query("theme",
				new String[] { "id", "name", "description", "logo_ref" },
				"id != 22",
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		while (!cursor.isAfterLast()) {
			Theme theme = new Theme();
			// Ids are read as text and parsed, so a non-numeric or null id would throw here.
			theme.setId(Long.valueOf(cursor.getString(0)));
			theme.setName(cursor.getString(1));
			theme.setDescription(cursor.getString(2));
			theme.setLogoRef(cursor.getString(3));
			themes.add(theme);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return themes;
	}

	/**
	 * Returns null when no row has this id; if several rows share it, only the first is used.
	 */
	public Theme getTheme(Long id) {
		SQLiteDatabase db = getReadableDatabase();
		Theme theme = null;
		Cursor cursor = db.query("theme",
				new String[] { "id", "name", "description", "logo_ref" },
				"id = ?",
				new String[] { id.toString() },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			theme = new Theme();
			theme.setId(Long.valueOf(cursor.getString(0)));
			theme.setName(cursor.getString(1));
			theme.setDescription(cursor.getString(2));
			theme.setLogoRef(cursor.getString(3));
		}
		cursor.close();
		db.close();
		return theme;
	}

	/**
	 * Replaces every subtheme of every theme. The subtheme's type is stored as its enum name so
	 * getSubthemes can restore it with SubthemeType.valueOf, and each item must have a parent
	 * theme or the getId call fails.
	 */
	public void setSousThemes(ArrayList<Subtheme> subthemes) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("subtheme", null, null);
		for (Subtheme subtheme : subthemes) {
			ContentValues values = new ContentValues();
			values.put("id", subtheme.getId());
			values.put("name", subtheme.getName());
			values.put("description", subtheme.getDescription());
			values.put("type", subtheme.getType().toString());
			values.put("parent_theme_id", subtheme.getParentTheme().getId());
			db.insert("subtheme", null, values);
		}
		db.close();
	}

	/**
	 * Deletes only the rows belonging to ofTheme, but each inserted row takes its parent id from
	 * the subtheme itself; items whose parent differs from ofTheme are added without their old
	 * rows being removed.
	 */
	public void setSousThemes(ArrayList<Subtheme> subthemes, Theme ofTheme) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("subtheme", "parent_theme_id = ?", new String[]{ofTheme.getId().toString()});
		for (Subtheme subtheme : subthemes) {
			ContentValues values = new ContentValues();
			values.put("id", subtheme.getId());
			values.put("name", subtheme.getName());
			values.put("description", subtheme.getDescription());
			values.put("type", subtheme.getType().toString());
			values.put("parent_theme_id", subtheme.getParentTheme().getId());
			db.insert("subtheme", null, values);
		}
		db.close();
	}

	/**
	 * Subthemes in this list have no parent theme set; callers needing it must use getSubtheme or
	 * keep parentTheme themselves.
	 */
	public ArrayList<Subtheme> getSubthemes(Theme parentTheme) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Subtheme> sousthemes = new ArrayList<Subtheme>();
		Cursor cursor = db.query("subtheme",
				new String[] { "id", "name", "description", "type", "parent_theme_id" },
				"parent_theme_id = ?",
				new String[]{parentTheme.getId().toString()},
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		while (!cursor.isAfterLast()) {
			Subtheme subtheme = new Subtheme();
			subtheme.setId(Long.valueOf(cursor.getString(0)));
			subtheme.setName(cursor.getString(1));
			subtheme.setDescription(cursor.getString(2));
			// valueOf throws if the stored name does not match a current SubthemeType constant,
			// for example after an enum rename.
			subtheme.setType(SubthemeType.valueOf(cursor.getString(3)));
			sousthemes.add(subtheme);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return sousthemes;
	}

	/**
	 * Besides its own row, this resolves the parent by calling getTheme with the stored parent id,
	 * so the result is null only when the subtheme is missing, while its parent may still be null
	 * if the theme row is gone.
	 */
	public Subtheme getSubtheme(Long id) {
		SQLiteDatabase db = getReadableDatabase();
		Subtheme sousTheme = null;
		Cursor cursor = db.query("subtheme",
				new String[] { "id", "name", "description", "type", "parent_theme_id" },
				"id = ?",
				new String[] { id.toString() },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			sousTheme = new Subtheme();
			sousTheme.setId(Long.valueOf(cursor.getString(0)));
			sousTheme.setName(cursor.getString(1));
			sousTheme.setDescription(cursor.getString(2));
			sousTheme.setType(SubthemeType.valueOf(cursor.getString(3)));
			sousTheme.setParentTheme(getTheme(cursor.getLong(4)));
		}
		cursor.close();
		db.close();
		return sousTheme;
	}

	/**
	 * Replaces every exercise set. The purchased and price columns are not written, so replaced
	 * rows read back as not purchased until setExerciseSetPurchased runs again.
	 */
	public void setExerciseSets(ArrayList<ExerciseSet> exerciseSets) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("exerciseset", null, null);
		for (ExerciseSet exerciseSet : exerciseSets) {
			ContentValues values = new ContentValues();
			values.put("id", exerciseSet.getId());
			values.put("name", exerciseSet.getName());
			values.put("description", exerciseSet.getDescription());
			// The boolean is stored as 1 or 0, which the getters turn back with getInt(...) > 0.
			values.put("charged", exerciseSet.isCharged());
			values.put("parent_subtheme_id", exerciseSet.getParentSubtheme().getId());
			db.insert("exerciseset", null, values);
		}
		db.close();
	}

	/**
	 * Same write as the overload above but limited to one subtheme: only that subtheme's rows are
	 * deleted first, while each row's parent id comes from the item's own parent subtheme.
	 */
	public void setExerciseSets(ArrayList<ExerciseSet> exerciseSets, Subtheme ofSubtheme) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("exerciseset", "parent_subtheme_id = ?", new String[]{ofSubtheme.getId().toString()});
		for (ExerciseSet exerciseSet : exerciseSets) {
			ContentValues values = new ContentValues();
			values.put("id", exerciseSet.getId());
			values.put("name", exerciseSet.getName());
			values.put("description", exerciseSet.getDescription());
			values.put("charged", exerciseSet.isCharged());
			values.put("parent_subtheme_id", exerciseSet.getParentSubtheme().getId());
			db.insert("exerciseset", null, values);
		}
		db.close();
	}

	/**
	 * Loads the set first so that an unknown id does nothing; when found, only the purchased flag
	 * and price are changed on every row with that id.
	 */
	public void setExerciseSetPurchased(Long setId, boolean purchased, String price) {
		ExerciseSet exerciseSet = getExerciseSet(setId);
		if (exerciseSet != null) {
			SQLiteDatabase db = getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put("purchased", purchased);
			values.put("price", price);
			db.update("exerciseset",
					values,
					"id = ?",
					new String[]{ exerciseSet.getId().toString() });
			db.close();
		}
	}

	/**
	 * Sets come back without a parent subtheme, and the price column is not read.
	 */
	public ArrayList<ExerciseSet> getExerciseSets(Subtheme parentSubtheme) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<ExerciseSet> exerciseSets = new ArrayList<ExerciseSet>();
		Cursor cursor = db.query("exerciseset",
				new String[] { "id", "name", "description", "charged", "purchased", "parent_subtheme_id" },
				"parent_subtheme_id = ?",
				new String[] { parentSubtheme.getId().toString() },
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		while (!cursor.isAfterLast()) {
			ExerciseSet exerciseSet = new ExerciseSet();
			exerciseSet.setId(Long.valueOf(cursor.getString(0)));
			exerciseSet.setName(cursor.getString(1));
			exerciseSet.setDescription(cursor.getString(2));
			// charged and purchased are read as integers; a null purchased column reads as 0 and
			// so as false.
			exerciseSet.setCharged(cursor.getInt(3) > 0);
			exerciseSet.setPurchased(cursor.getInt(4) > 0);
			exerciseSets.add(exerciseSet);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return exerciseSets;
	}

	/**
	 * Walks up the chain: the set's parent comes from getSubtheme, which in turn loads its theme,
	 * so one call issues three lookups.
	 */
	public ExerciseSet getExerciseSet(Long id) {
		SQLiteDatabase db = getReadableDatabase();
		ExerciseSet exerciseSet = null;
		Cursor cursor = db.query("exerciseset",
				new String[] { "id", "name", "description", "charged", "purchased", "parent_subtheme_id" },
				"id = ?",
				new String[] { id.toString() },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			exerciseSet = new ExerciseSet();
			exerciseSet.setId(Long.valueOf(cursor.getString(0)));
			exerciseSet.setName(cursor.getString(1));
			exerciseSet.setDescription(cursor.getString(2));
			exerciseSet.setCharged(cursor.getInt(3) > 0);
			exerciseSet.setPurchased(cursor.getInt(4) > 0);
			exerciseSet.setParentSubtheme(getSubtheme(cursor.getLong(5)));
		}
		cursor.close();
		db.close();
		return exerciseSet;
	}

	/**
	 * Replaces the exercises of one set. The parent id written is each exercise's own parent set,
	 * not ofExerciseSet, and the type is stored as its enum name for ExerciseType.valueOf on read.
	 */
	public void setExercises(List<Exercise> exercises, ExerciseSet ofExerciseSet) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("exercise", "parent_exercise_set_id = ?", new String[] { ofExerciseSet.getId().toString() });
		for (Exercise exercise : exercises) {
			ContentValues values = new ContentValues();
			values.put("id", exercise.getId());
			values.put("name", exercise.getName());
			values.put("type", exercise.getType().toString());
			values.put("difficulty", exercise.getDifficulty());
			values.put("trigger_ref_id", exercise.getTriggerRef());
			values.put("parent_exercise_set_id", exercise.getParentExerciseSet().getId());
			values.put("content", exercise.getContent());
			db.insert("exercise", null, values);
		}
		db.close();
	}

	/**
	 * Column 5 (the parent id) is selected but not read, so exercises in this list have no parent
	 * set; getExercise fills it in.
	 */
	public ArrayList<Exercise> getExercises(ExerciseSet parentExerciseSet) {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Exercise> exercises = new ArrayList<Exercise>();
		Cursor cursor = db.query("exercise",
				new String[] { "id", "name", "type", "difficulty", "trigger_ref_id", "parent_exercise_set_id", "content" },
				"parent_exercise_set_id = ?",
				new String[] { parentExerciseSet.getId().toString() },
				null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		while (!cursor.isAfterLast()) {
			Exercise exercise = new Exercise();
			exercise.setId(Long.valueOf(cursor.getString(0)));
			exercise.setName(cursor.getString(1));
			exercise.setType(ExerciseType.valueOf(cursor.getString(2)));
			exercise.setDifficulty(cursor.getInt(3));
			exercise.setTriggerRef(cursor.getString(4));
			exercise.setContent(cursor.getString(6));
			exercises.add(exercise);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return exercises;
	}

	/**
	 * Loads the exercise and then its full parent chain through getExerciseSet, getSubtheme and
	 * getTheme.
	 */
	public Exercise getExercise(long id) {
		SQLiteDatabase db = getReadableDatabase();
		Exercise exercise = null;
		Cursor cursor = db.query("exercise",
				new String[] { "id", "name", "type", "difficulty", "trigger_ref_id", "parent_exercise_set_id", "content" },
				"id = ?",
				new String[] { String.valueOf(id) },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			exercise = new Exercise();
			exercise.setId(Long.valueOf(cursor.getString(0)));
			exercise.setName(cursor.getString(1));
			exercise.setType(ExerciseType.valueOf(cursor.getString(2)));
			exercise.setDifficulty(cursor.getInt(3));
			exercise.setTriggerRef(cursor.getString(4));
			exercise.setContent(cursor.getString(6));
			exercise.setParentExerciseSet(getExerciseSet(cursor.getLong(5)));
		}
		cursor.close();
		db.close();
		return exercise;
	}

	/**
	 * Finds the exercise's position among its set's exercises and returns its neighbors: index 0
	 * is the previous one and index 1 the next one, each null at the ends. With no ORDER BY, the
	 * order is whatever SQLite returns. Example: set rows [10, 11, 12] and id 11 gives [10, 12];
	 * id 10 gives [null, 11]; id 12 gives [11, null].
	 */
	public Exercise[] getPreviousAndNextExercise(long id) {
		Exercise[] result = new Exercise[2];
		Exercise exercise = getExercise(id);
		List<Exercise> exercises = getExercises(getExercise(id).getParentExerciseSet());
		int index = -1;
		for (int i = 0; i < exercises.size(); i++) {
			// Ids are boxed Longs, so they are compared as long values rather than with ==.
			if (exercises.get(i).getId().longValue() == exercise.getId().longValue()) {
				index = i;
				break;
			}
		}
		if (index > 0) {
			result[0] = exercises.get(index - 1);
		}
		if (index < exercises.size() - 1) {
			result[1] = exercises.get(index + 1);
		}
		return result;
	}

	/**
	 * Only the content column changes; every row with this exercise id gets the new content.
	 */
	public void updateExerciseContent(Exercise exercise) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("content", exercise.getContent());
		db.update("exercise",
				values,
				"id = ?",
				new String[]{ exercise.getId().toString() });
		db.close();
	}

	/**
	 * Returns null when the exercise has no saved result.
	 */
	public Result getResult(Long id) {
		SQLiteDatabase db = getReadableDatabase();
		Result result = null;
		Cursor cursor = db.query("result",
				new String[] { "id", "success"},
				"id = ?",
				new String[] { String.valueOf(id) },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = new Result();
			result.setId(Long.valueOf(cursor.getString(0)));
			result.setSuccess(cursor.getInt(1) > 0);
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Succeeds only when the set has at least one exercise, the number of results equals the
	 * number of exercises, and every result is a success. Example: 3 exercises with 3 successful
	 * results gives true; 3 exercises with 2 results, or with one failure, gives false.
	 */
	public Boolean getGlobalResultFromSet(Long setId) {
		Boolean success = false;
		SQLiteDatabase db = getReadableDatabase();
		// SELECT * on result then exercise puts r.id at column 0 and r.success at column 1, which
		// the loop below relies on; reordering the FROM tables would shift those indexes.
		Cursor cursor = db.rawQuery("SELECT * FROM result r, exercise e WHERE r.id = e.id AND e.parent_exercise_set_id = ?",
				new String[] { setId.toString() });
		// A second count query is needed because the join only returns exercises that already have
		// a result.
		Cursor countCursor = db.rawQuery("SELECT count(*) FROM exercise WHERE parent_exercise_set_id = ?",
				new String[] { setId.toString() });
		List<Result> results = new ArrayList<Result>();
		if (cursor != null) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				Result result = new Result();
				result.setId(Long.valueOf(cursor.getString(0)));
				result.setSuccess(cursor.getInt(1) > 0);
				results.add(result);
				cursor.moveToNext();
			}
		}
		int exerciseCount = 0;
		if (countCursor != null) {
			countCursor.moveToFirst();
			exerciseCount = countCursor.getInt(0);
		}
		cursor.close();
		countCursor.close();
		db.close();
		// The set succeeds only if every exercise has a result and all results are successful
		if (results.size() != 0 && exerciseCount == results.size()) {
			success = true;
			for (Result result : results) {
				if (!result.isSuccess()) {
					success = false;
					break;
				}
			}
		}
		return success;
	}

	/**
	 * Percentage of successful results among the results saved for the set, truncated to an int.
	 * The denominator counts answered exercises, not all exercises. Example: 2 successes out of 3
	 * results gives (2 / 3.0) * 100 = 66.66, cast to 66; 2 of 2 answered in a set of 5 gives 100.
	 */
	public int getPercentageResult(Long setId) {
		int percentage = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM result r, exercise e WHERE r.id = e.id AND e.parent_exercise_set_id = ?",
				new String[] { setId.toString() });
		int totalExercice = 0;
		int totalGoodAnswer = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// Column 1 is r.success, as in getGlobalResultFromSet, because the result table
				// comes first in the join.
				totalGoodAnswer += cursor.getInt(1) > 0 ? 1: 0;
				totalExercice += 1;
				cursor.moveToNext();
			}
		}
		// With no successful result the percentage stays 0, which also avoids dividing by zero
		// when no result exists.
		if (totalGoodAnswer > 0) {
			percentage = (int) ((totalGoodAnswer/ (double) totalExercice) * 100);
		}
		cursor.close();
		db.close();
		return percentage;
	}

	/**
	 * Keeps one result per exercise id by removing any earlier result before inserting, so a retry
	 * overwrites the previous outcome.
	 */
	public void saveExerciseResult(Result result) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("result", "id = ?", new String[] { result.getId().toString() });
		ContentValues values = new ContentValues();
		values.put("id", result.getId());
		values.put("success", result.isSuccess());
		db.insert("result", null, values);
		db.close();
	}

	/**
	 * Removes every saved result; getGlobalResultFromSet then returns false and
	 * getPercentageResult returns 0 for every set.
	 */
	public void deleteResults() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("result", null, null);
		db.close();
	}

	/**
	 * Returns null when no resource has this id.
	 */
	public Resource getResource(Long id) {
		SQLiteDatabase db = getReadableDatabase();
		Resource resource = null;
		Cursor cursor = db.query("resource",
				new String[] { "id", "local_uri", "mime_type" },
				"id = ?",
				new String[] { String.valueOf(id) },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			resource = new Resource();
			resource.setId(Long.valueOf(cursor.getString(0)));
			resource.setLocalUri(cursor.getString(1));
			resource.setMimeType(cursor.getString(2));
		}
		cursor.close();
		db.close();
		return resource;
	}

	public List<Resource> getAllResources() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("resource",
				new String[] { "id", "local_uri", "mime_type" },
				null,
				null,
				null, null, null, null);
		List<Resource> resources = new ArrayList<Resource>();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Resource resource = new Resource();
				resource.setId(Long.valueOf(cursor.getString(0)));
				resource.setLocalUri(cursor.getString(1));
				resource.setMimeType(cursor.getString(2));
				resources.add(resource);
				cursor.moveToNext();
			}
		}
		cursor.close();
		db.close();
		return resources;
	}

	/**
	 * Delete-then-insert keeps one row per resource id, replacing its local URI and MIME type.
	 */
	public void saveResource(Resource resource) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("resource", "id = ?", new String[] { resource.getId().toString() });
		ContentValues values = new ContentValues();
		values.put("id", resource.getId());
		values.put("local_uri", resource.getLocalUri());
		values.put("mime_type", resource.getMimeType());
		db.insert("resource", null, values);
		db.close();
	}


	/**
	 * Sessions are deleted before centers, so no session is left pointing at a removed center.
	 */
	public void clearSouscriptionData(){

		SQLiteDatabase db = getWritableDatabase();
		db.delete("session", null, null);
		db.delete("center", null, null);
		db.close();

	}

	/**
	 * The center's id is its string form of the integer primary key, as set by
	 * getCenterFromCursor.
	 */
	public void deleteSessions(Center center){
		SQLiteDatabase db = getWritableDatabase();
		db.delete("session", " center_id = ?", new String[] { center.getId() });
		db.close();
	}

	/**
	 * Upserts by the center's ref: if getCenterByRef finds a row, that row is updated and keeps
	 * its autoincrement id; otherwise a new row is inserted and SQLite assigns the id. The lookup
	 * opens and closes its own connection before this method opens the writable one.
	 */
	public void addCenter(Center center) {
		Center existing = getCenterByRef(center.getRef());
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ref", center.getRef());
		values.put("centerid", center.getCenterID());
		values.put("name", center.getName());
		values.put("address", center.getAdress());
		values.put("postalcode", center.getPostalCode());
		values.put("city", center.getCity());
		values.put("country", center.getCountry());
		values.put("gps", center.getGps());
		values.put("phone", center.getPhone());
		values.put("email", center.getEmail());
		values.put("website", center.getWebsite());
		values.put("gamme", center.getGamme());
		values.put("online", center.getOnlineSubscription());
		values.put("testlist", center.getTestList());
		if (existing != null) {
			Log.d(TAG, "Update existing center");
			// Putting the existing id back into the values keeps the primary key unchanged by the
			// update.
			values.put("id", existing.getId());
			db.update("center", values, "id=?", new String[]{"" + existing.getId()});
		} else {
			Log.d(TAG, "Insert new center");
			db.insert("center", null, values);

		}
		db.close();
	}

	/**
	 * Reads columns by name rather than by position, so it works with both SELECT orders used
	 * here, including getCenterByRef, which lists name before centerid. The id is turned into a
	 * String because Center stores it that way.
	 */
	private Center getCenterFromCursor(Cursor cursor){
		Center center = new Center();
		center.setId("" + cursor.getInt(cursor.getColumnIndex("id")));
		center.setRef(cursor.getString(cursor.getColumnIndex("ref")));
		center.setCenterID(cursor.getString(cursor.getColumnIndex("centerid")));
		center.setName(cursor.getString(cursor.getColumnIndex("name")));
		center.setAdress(cursor.getString(cursor.getColumnIndex("address")));
		center.setCity(cursor.getString(cursor.getColumnIndex("city")));
		center.setPostalCode(cursor.getString(cursor.getColumnIndex("postalcode")));
		center.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		center.setGps(cursor.getString(cursor.getColumnIndex("gps")));
		center.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		center.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		center.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
		center.setOnlineSubscription(cursor.getInt(cursor.getColumnIndex("online")));
		center.setGamme(cursor.getString(cursor.getColumnIndex("gamme")));
		center.setTestList(cursor.getString(cursor.getColumnIndex("testlist")));
		return center;
	}

	/**
	 * With a non-blank search, the trimmed text is matched as a substring of name, city or ref,
	 * using SQLite LIKE, which ignores ASCII case. Example: "lyon" matches a center whose city is
	 * "Lyon". A null or blank search instead returns centers that have non-empty GPS coordinates.
	 */
	public List<Center> getCenters(String name){
	
		SQLiteDatabase db = getReadableDatabase();
		String query;
		String[] querySelection = null;
		List<Center> result = new ArrayList<Center>();
		if (name != null && name.trim().length() > 0) {
			Log.i(TAG, "search is :" + name.trim());
			query = "SELECT id,ref,centerid,name,address,city,postalcode,country,gps,phone,email,website,online,gamme,testlist FROM center "
					+ "WHERE  name  LIKE ? or city LIKE ? or ref LIKE ? ;";
			querySelection = new String[]{"%" + name.trim() + "%", "%" + name.trim() + "%", "%" + name.trim() + "%"};
		} else {
			// Without a search, only centers with GPS coordinates are returned
			query = "SELECT id,ref,centerid,name,address,city,postalcode,country,gps,phone,email,website,online,gamme,testlist FROM center "
			+ "WHERE ifnull(gps, '') != '' ";
		}

		Log.i(TAG, "getCenters() : " + query);
		Cursor cursor = db.rawQuery(query, querySelection);

		if (cursor != null) {
			// moveToFirst returns false on an empty result, which keeps the do/while from reading
			// a row that does not exist.
			if (cursor.moveToFirst()) {
				do
				{
					Center center=getCenterFromCursor(cursor);
					result.add(center);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return result;
	}


	/**
	 * Filters by country as a substring and, when name is non-empty, also by city as a substring;
	 * name is not trimmed here, unlike the one-argument overload.
	 */
	public List<Center> getCenters(String country, String name){

		SQLiteDatabase db = getReadableDatabase();
		List<Center> result = new ArrayList<Center>();
		String query = "SELECT id,ref,centerid,name,address,city,postalcode,country,gps,phone,email,website,online,gamme,testlist FROM center "
				+ " WHERE  country  LIKE ? ";
		String[] querySelection = {"%" + country + "%"};
		if (name != null && name.length() > 0) {
			query = query
					+ " AND  city  LIKE ? ";
			querySelection = new String[]{"%" + country + "%", "%" + name + "%"};
		}

		Log.i(TAG, "getCenters(" + country +"," + name+ ") : " + query);
		Cursor cursor = db.rawQuery(query, querySelection);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do
				{
					Center center=getCenterFromCursor(cursor);
					result.add(center);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return result;
	}


	/**
	 * Returns each distinct city in alphabetical order. When countryRef is given, it is used with
	 * LIKE but without wildcards, so it must match the whole country value, ignoring ASCII case;
	 * any % or _ in it still acts as a wildcard.
	 */
	public List<String> getCitysOfCountry(String countryRef){

		SQLiteDatabase db = getReadableDatabase();
		List<String> result = new ArrayList<String>();
		String query = "SELECT DISTINCT c.city   FROM center c";
		// An empty argument array is passed when there is no WHERE clause, so rawQuery binds
		// nothing.
		String[] querySelection = new String[]{};

		if (countryRef != null && countryRef.length() > 0) {
			query = query
					+ " WHERE  c.country LIKE ? ";
			querySelection = new String[]{countryRef};
		}
		query  = query+" ORDER BY city ASC";

		Log.i(TAG, "getCitysOfCountry() : " + query);
		Log.i(TAG,"getCitysOfCountry() : searching city for country " + countryRef);
		Cursor cursor = db.rawQuery(query, querySelection);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do
				{
					String city=cursor.getString(cursor.getColumnIndex("city"));
					Log.i(TAG,"city="+city);
					result.add(city);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return result;
	}


	/**
	 * Returns the first center whose ref equals the given value, or null when none matches; a
	 * matching row with a null ref is still returned, with a warning logged.
	 */
	public Center getCenterByRef(String ref){

		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT id,ref,name,centerid,address,city,postalcode,country,gps,phone,email,website,online,gamme,testlist FROM center "
				+ " WHERE  ref  = ? ";
		String[] querySelection = {ref};

		Log.d(TAG, "getCenterByRef(" + ref +") : " + query);
		Cursor cursor = db.rawQuery(query, querySelection);
		Center center = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				center=getCenterFromCursor(cursor);
				if(center.getRef()==null){
					Log.w(TAG,"Center contains null values "+center);
				}
			}
			cursor.close();
		}
		db.close();
		return center;
	}

	/**
	 * The caller supplies the center's integer id separately from the session; it is written to
	 * center_id, which references center(id).
	 */
	public void addSession(Session session,int centerId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ref", session.getRef());
		values.put("name", session.getName());
		// The date is stored as the text returned by getUTCDate; getSessions parses it back with
		// Session.iso8601Format, so the two formats must agree.
		values.put("date", session.getUTCDate());
		values.put("gamme", session.getGamme());
		values.put("testlist", session.getTestlist());
		values.put("center_id", centerId);
		db.insert("session", null, values);
		db.close();
	}

	/**
	 * Lists sessions joined to their center, optionally limited to one center and excluding TEF or
	 * DFP ranges when those flags are false. Example: testEnabled false and dfpEnabled true drops
	 * sessions whose gamme contains "TEF" but keeps those containing "DFP".
	 */
	public List<Session> getSessions(Center center, boolean testEnabled, boolean dfpEnabled) {
		List<Session> list = new ArrayList<Session>();
		SQLiteDatabase db = getReadableDatabase();

		// The center's name and ref are aliased so they do not clash with the session's own name
		// and ref columns read below.
		String query = "SELECT s.id,s.ref,s.name,s.date, s.gamme,s.testlist, c.name as center_name, c.ref as center_ref " +
				" FROM session s,center c  WHERE  s.center_id = c.id ";

		String[] querySelection = {};
		if (center != null) {
			query = query
					+ " AND  c.id = ? ";
			querySelection = new String[]{"" + center.getId()};
		}
		if(!testEnabled) {
			query =  query+" AND s.gamme NOT LIKE '%TEF%'";
		}

		if(!dfpEnabled) {
			query =  query+" AND s.gamme NOT LIKE '%DFP%'";
		}
		// Dates are ordered as text, which gives chronological order only if every stored date
		// uses the same fixed-width format.
		query  = query+" ORDER BY date ASC";

		Log.i(TAG, "getSessions() : " + query);
		Log.i(TAG,"getSessions() : selected center is "+ center);
		Cursor cursor = db.rawQuery(query, querySelection);
		Session session = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do
				{
					session = new Session();
					session.setId(cursor.getInt(cursor.getColumnIndex("id")));
					session.setRef(cursor.getString(cursor.getColumnIndex("ref")));
					session.setName(cursor.getString(cursor.getColumnIndex("name")));
					// A date that fails to parse is logged and set to null, and the session is
					// still included in the list.
					try {
						session.setDate(Session.iso8601Format.parse(cursor.getString(cursor.getColumnIndex("date"))));
					} catch (ParseException e) {
						e.printStackTrace();
						session.setDate(null);
					}
					session.setGamme(cursor.getString(cursor.getColumnIndex("gamme")));
					session.setTestlist(cursor.getString(cursor.getColumnIndex("testlist")));
					session.setCenterName(cursor.getString(cursor.getColumnIndex("center_name")));
					session.setCenterRef(cursor.getString(cursor.getColumnIndex("center_ref")));
					list.add(session);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return list;
	}

}
