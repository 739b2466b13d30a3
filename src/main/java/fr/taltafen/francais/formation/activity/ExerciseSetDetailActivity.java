/*
 * Shows the exercises of one exercise set, whose id arrives as a Long extra, spread over the
 * columns of a grid, with each exercise's last recorded result. onCreate loads the set from the
 * database and wires the back button. onResume reloads the exercises and rebuilds the whole grid,
 * so results saved by an exercise screen appear on return. Tapping an exercise's name or button
 * opens the screen that matches its type and passes the exercise id.
 */
package fr.taltafen.francais.formation.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;

public class ExerciseSetDetailActivity extends Francais3Activity {

	/** Intent courant */
	private Intent intent;

	/** Constante référençant un sous-theme */
	private final String SUBTHEME = "subtheme";

	/**
	 * Extra key under which the set id arrives; ExerciseSetListActivity writes it with the same
	 * string.
	 */
	private final String EXERCISESET = "exerciseset";

	/**
	 * Extra key under which the chosen exercise id is handed to the exercise screen.
	 */
	private final String EXERCISE = "exercise";

	/** Handler vers la base de donnees */
	private DatabaseHandler db = new DatabaseHandler(this);

	/**
	 * Stays null when the activity has no intent, and onResume then builds nothing.
	 */
	private ExerciseSet exerciseSet = null;

	private ArrayList<Exercise> exercises;

	/**
	 * On Create De l'activite
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercice_set_detail);

		intent = getIntent();

		if (intent != null) {
			// The extra is cast straight to Long, so the sender must put a Long id, as
			// ExerciseSetListActivity does with getId().
			exerciseSet = db.getExerciseSet((Long) intent.getExtras().get(EXERCISESET));
		}
		
		addMenuButtonListener();

	}

	/**
	 * Lors de la reprise
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (exerciseSet != null) {
			exercises = db.getExercises(exerciseSet);
			// Rebuilt on every resume rather than once in onCreate, so result icons refresh after
			// an exercise is answered.
			constructExercisesList(exercises, exerciseSet);
		}
	}

	/**
	 * Construit l'ensemble des exercices à réaliser
	 * 
	 * @param exercises
	 * @param exerciseset
	 */
	@SuppressLint("NewApi")
	private void constructExercisesList(List<Exercise> exercises, ExerciseSet exerciseset) {
		ImageView imageThemeView;
		GridLayout exercisesGridView;
		CharSequence text;

		imageThemeView = (ImageView) findViewById(R.id.imageThemeView);

		// The logo is the parent theme's, reached through the parent subtheme; its reference
		// string is turned into a resource id, and the image is only set when that resource exists
		// locally.
		Resource res = db.getResource(Long.valueOf(exerciseset.getParentSubtheme().getParentTheme().getLogoRef()));
		if (res != null)
			imageThemeView.setImageURI(Uri.parse(res.getLocalUri()));

		Point size = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(size);
		float screenWidth = size.x;

		float margins = getResources().getDimension(R.dimen.activity_horizontal_margin);
		screenWidth -= margins;

		// Each column gets an equal share of the usable width, e.g. 1080 px minus a 32 px margin,
		// over 3 columns, gives (int)(1048 / 3) = 349 px.
		int itemWidth = (int) (screenWidth * ((float) 1 / getResources().getInteger(R.integer.grid_col_count)));

		TextView subThemeTextView = (TextView) (findViewById(R.id.exercise_set_text_view));
		subThemeTextView.setText(exerciseset.getName());
		subThemeTextView.setTextColor(getResources().getColor(R.color.white));

		// Sets under a TEST subtheme get a red bordered title; setBackground needs Jelly Bean, so
		// older devices use setBackgroundDrawable.
		if (exerciseset.getParentSubtheme().getType().equals(SubthemeType.TEST)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				subThemeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
			} else {
				subThemeTextView.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
			}
		}
		
		TextView instructionTextView = (TextView) (findViewById(R.id.instruction_text_view));
		text = "<b>Consigne</b> : " + exerciseset.getDescription();
		// Html.fromHtml renders the "Consigne" label in bold, and any markup in the description is
		// rendered too.
		instructionTextView.setText(Html.fromHtml(text.toString()));

		exercisesGridView = (GridLayout) findViewById(R.id.exercises_grid_view);
		// Cleared first because this runs on every resume; otherwise columns would pile up.
		exercisesGridView.removeAllViews();

		int nbExercisesLeft = exercises.size();
		int nbColsLeft = getResources().getInteger(R.integer.grid_col_count);

		// Repartition des exercices restants sur les colonnes restantes
		for (int col = 0; col < getResources().getInteger(R.integer.grid_col_count); col++) {

			// Exercises are split in order, with the extra ones going to the first columns. With 7
			// exercises and 3 columns, column 0 gets 7/3 = 2 plus 1 for the remainder (3), column
			// 1 gets 4/2 = 2, and the last column takes what remains (2).
			int nbExercises = (int) (Double.valueOf(nbExercisesLeft) / Double.valueOf(nbColsLeft));

			Double reste = (Double.valueOf(nbExercisesLeft) % Double.valueOf(nbColsLeft));
			int nbExercisesLeftTmp;
			if (nbColsLeft > 1) {
				if (reste > 0) {
					nbExercisesLeftTmp = nbExercisesLeft - (nbExercises + 1);
				} else {
					nbExercisesLeftTmp = nbExercisesLeft - nbExercises;
				}
			} else {
				// The last column always takes every remaining exercise, whatever the division
				// gives.
				nbExercisesLeftTmp = 0;
			}

			nbColsLeft--;

			GridLayout.Spec rowSpec = GridLayout.spec(0);
			GridLayout.Spec colSpec = GridLayout.spec(col);
			GridLayout.LayoutParams setGridLayoutParams = new GridLayout.LayoutParams(rowSpec, colSpec);

			// Every column except the last is 15 px narrower than its share, which leaves a gap
			// between columns.
			if (col == getResources().getInteger(R.integer.grid_col_count) - 1) {
				setGridLayoutParams.width = itemWidth;
			} else {
				setGridLayoutParams.width = itemWidth - 15;
			}

			LinearLayout buttonLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.exercises_layout, null);

			LinearLayout exercisesContainers = (LinearLayout) buttonLayout.findViewById(R.id.exercises_containers);
			exercisesContainers.removeAllViews();

			// Indices run from the first exercise not yet placed up to the count that must remain
			// for later columns; in the 7/3 example, column 0 covers 0 to 2.
			for (int i = exercises.size() - nbExercisesLeft; i < exercises.size() - nbExercisesLeftTmp; i++) {
				final Exercise exercise = exercises.get(i);
				LinearLayout exerciseLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.exercise_layout, null);

				TextView exercise_text_view = (TextView) exerciseLayout.findViewById(R.id.exercise_text_view);
				ImageView imageView = (ImageView) exerciseLayout.findViewById(R.id.imageThemeView);

				exercise_text_view.setText(exercise.getName());

				exerciseLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

				ImageButton imageButton = (ImageButton) exerciseLayout.findViewById(R.id.exercise_enter_button);

				// With no stored result, the icon is INVISIBLE rather than GONE, so rows keep the
				// same layout; otherwise it shows a right or wrong mark.
				Result result = db.getResult(exercise.getId());
				if (result == null) {
					imageView.setVisibility(View.INVISIBLE);
				} else {
					if (result.isSuccess()) {
						imageView.setImageResource(R.drawable.bonne_reponse);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setImageResource(R.drawable.mauvaise_reponse);
						imageView.setVisibility(View.VISIBLE);
					}
				}
				exerciseLayout.setPadding(0, 0, 0, 30);

				View.OnClickListener lClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = null;
						// Each exercise type opens its own screen, and the exercise id travels
						// under the EXERCISE key.
						switch (exercise.getType()) {
						case YES_NO:
							intent = new Intent(ExerciseSetDetailActivity.this, ExerciseYesNoActivity.class);
							break;
						case MULTIPLE_CHOICES:
							intent = new Intent(ExerciseSetDetailActivity.this, ExerciseQCMActivity.class);
							break;
						case DRAG_N_DROP:
							intent = new Intent(ExerciseSetDetailActivity.this, ExerciseDragNDropActivity.class);
							break;
						case LINK:
							intent = new Intent(ExerciseSetDetailActivity.this, ExerciseLinkActivity.class);
							break;
						}
						intent.putExtra(EXERCISE, exercise.getId());
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}

				};

				// The name and the button share one listener, so either one opens the exercise.
				exercise_text_view.setOnClickListener(lClickListener);
				imageButton.setOnClickListener(lClickListener);

				exercisesContainers.addView(exerciseLayout);

			}

			exercisesGridView.addView(buttonLayout, setGridLayoutParams);

			nbExercisesLeft = nbExercisesLeftTmp;
		}
	}

	/**
	 * Retour au theme
	 */
	private void addMenuButtonListener() {
		Button backButton = (Button) findViewById(R.id.theme_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * The system back key is ignored; leaving goes only through theme_back_button, which calls
	 * finish().
	 */
	@Override
	public void onBackPressed() {
		// Bouton retour du systeme desactive
	}

}
