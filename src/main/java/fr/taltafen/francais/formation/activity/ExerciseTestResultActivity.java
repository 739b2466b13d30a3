/*
 * Shows the outcome of a finished exercise set. onCreate loads the set named by the "exerciseset"
 * extra from DatabaseHandler, along with its exercises. constructExercisesList then fills the
 * screen with the theme logo, the set's name and the stored percentage score. The score drives
 * both a disabled VerticalProgressBar and an arrow whose vertical position is computed once, after
 * the first layout pass has given the views their heights. The back key is ignored, so the menu
 * button, which finishes the activity, is the way out.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais3.formation.R;
import fr.matelli.components.VerticalProgressBar;

import java.util.ArrayList;
import java.util.List;

public class ExerciseTestResultActivity extends Francais3Activity {
	/**
	 * Extra key under which the caller passes the exercise set id as a Long; ExerciseYesNoActivity
	 * writes the same key when it opens this screen.
	 */
	private final String EXERCISESET = "exerciseset";
	private final String EXERCISE = "exercise";
	private Intent intent;
	/**
	 * Built during field initialisation with the activity as context, before onCreate runs.
	 */
	private DatabaseHandler db = new DatabaseHandler(this);
	private ArrayList<Exercise> exercises;
	private ExerciseSet exerciseSet = null;

	public ExerciseTestResultActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_test_result);
		intent = getIntent();
		if (intent != null) {
			exerciseSet = db.getExerciseSet((Long) intent.getExtras().get(EXERCISESET));
			if (exerciseSet != null)
				exercises = db.getExercises(exerciseSet);
			constructExercisesList(exercises, exerciseSet);
		}
        addMenuButtonListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Empty body: the back key does nothing, so the user leaves through the button wired in
	 * addMenuButtonListener.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void constructExercisesList(List<Exercise> exerciseList, ExerciseSet _exerciseSet) {
		ImageView imageView = (ImageView) findViewById(R.id.imageThemeView);
		// The logo is reached through set, then parent subtheme, then parent theme; if no resource
		// matches, the image view keeps whatever the layout gave it.
		Resource imageResource = db.getResource(Long.valueOf(_exerciseSet.getParentSubtheme().getParentTheme().getLogoRef()));
		if (imageResource!=null) {
			Uri imageUri = Uri.parse(imageResource.getLocalUri());
			imageView.setImageURI(imageUri);
		}
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		float activity_horizontal_margin = getResources().getDimension(R.dimen.activity_horizontal_margin);
		int colCount = getResources().getInteger(R.integer.grid_col_count);
		TextView titleTextView = (TextView) findViewById(R.id.exercise_set_text_view);
		titleTextView.setText(_exerciseSet.getName());
		// Sets in a TEST subtheme get the red bordered title; setBackground exists only from API
		// 16, so older devices use setBackgroundDrawable.
		if (_exerciseSet.getParentSubtheme().getType().equals(SubthemeType.TEST)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				titleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
			} else {
				titleTextView.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
			}
		}
		final int exerciseNbre = exerciseList.size();
		final float gridSpace = getResources().getInteger(R.integer.grid_col_count);

		// Stored percentage for this set; the bar is disabled so it only displays the value.
		int progress = db.getPercentageResult(_exerciseSet.getId());
		VerticalProgressBar progressBar = (VerticalProgressBar) findViewById(R.id.verticalRatingBar1);
		progressBar.setProgress(progress); 
		progressBar.setEnabled(false);
		progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.progress, null));

		final LinearLayout arrowZone = (LinearLayout) findViewById(R.id.arrow_zone);
		// View heights are zero until layout has run, so the arrow is placed in a global-layout
		// callback rather than here.
		arrowZone.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Position the arrow vertically according to the score
				LinearLayout arrow = (LinearLayout) findViewById(R.id.arrow);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
				// Example: zone height 400, arrow height 40, so available is 360; with progress 75
				// the top margin is 360 - 360*75/100 = 90, so a higher score moves the arrow
				// toward the top. Multiplying before dividing keeps integer precision.
				int available = arrowZone.getHeight() - arrow.getHeight();
				layoutParams.setMargins(0, available - available*progress / 100, 0, 0);
				arrow.setLayoutParams(layoutParams);

		        TextView scoreValue = (TextView) findViewById(R.id.score_description);
				scoreValue.setText(String.format(getResources().getString(R.string.score_description), progress));
		        // Removed after the first run so the placement happens once; setLayoutParams
		        // requests another layout, which would otherwise call this again on each pass. The
		        // removal method was renamed in API 16, hence the version check.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		            arrowZone.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		         } else {
		            arrowZone.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		         }
		    }
		});

	}

	private void addMenuButtonListener() {
		final Button returnMenuButton = (Button)findViewById(R.id.theme_back_button);
		
		returnMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
