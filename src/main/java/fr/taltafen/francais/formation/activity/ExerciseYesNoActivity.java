/*
 * Runs a true/false exercise. onCreate loads the exercise named by the "exercise" extra, and
 * constructExerciseDetail shows the theme logo, the title and a trigger resource (text, image, or
 * video/audio), then parses the exercise's JSON content into a list of statements. Each True or
 * False click goes through nextExercice, which stores the answer at the current index and shows
 * the next statement. After the last statement it scores the exercise all-or-nothing, saves the
 * result and opens the next exercise, the test result screen or the set detail screen. A button
 * bar lets the user restart, go back, or jump to the previous or next exercise; both navigation
 * paths read DatabaseHandler.getPreviousAndNextExercise as previous at index 0 and next at index
 * 1.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseType;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais.formation.domain.exercise.YesNoChoice;
import fr.taltafen.francais.formation.domain.exercise.YesNoQuestionAnswer;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.ActivityUtils;
import fr.taltafen.francais.formation.utils.FileUtils;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ExerciseYesNoActivity extends Francais3Activity {
	private TextView yesNoTextView;
	/**
	 * Extra keys shared with the other exercise activities and the result screen, which read the
	 * same ids.
	 */
	private final String EXERCISE = "exercise";
	private final String EXERCISESET = "exerciseset";
	private Intent intent;
	private Button boutonTrue;
	private Button boutonFalse;

	/**
	 * Statements in JSON array order; userAnswers is filled in parallel, index for index.
	 */
	private List<YesNoQuestionAnswer> yesNoQuestionAnswers;
	private List<Boolean> userAnswers;	
	/**
	 * Index of the statement on screen, which is also the number of answers given so far.
	 */
	private int currentChoice;
	boolean isRegistered;
	private DatabaseHandler db ;
	private Exercise exercice;
	private Button btnClosePopup;
	private PopupWindow popupWindow;

	public ExerciseYesNoActivity() {
		super();
		userAnswers = new ArrayList<Boolean>();
		currentChoice =  0;
		isRegistered = false;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exercise_yes_no);

		// Created here so it is ready before constructExerciseDetail and addButtonBarHandlers
		// query it.
		db = new DatabaseHandler(this);

		intent = getIntent();
		if (intent != null) {
			exercice = db.getExercise((Long) intent.getExtras().get(EXERCISE));
			constructExerciseDetail(exercice);
		}
		
		addButtonBarHandlers();
	}
	
	private void constructExerciseDetail(Exercise exercise) {
		Theme parentTheme = exercise.getParentExerciseSet().getParentSubtheme().getParentTheme();
		ImageView imageView = (ImageView) findViewById(R.id.imageThemeView);
		Resource themeLogo = db.getResource(Long.valueOf(parentTheme.getLogoRef()));
		if (themeLogo!=null) {
			Uri imageUri = Uri.parse(themeLogo.getLocalUri());
			imageView.setImageURI(imageUri);
		}
		TextView titleTextView = (TextView) findViewById(R.id.subtheme_text_view);
		titleTextView.setText(exercise.getName());
		titleTextView.setTextColor(getResources().getColor(R.color.white));
		// TEST subthemes get a red bordered title; setBackground only exists from API 16.
		if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				titleTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
			} else {
				titleTextView.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
			}
		}

		LinearLayout principalLayout = (LinearLayout)findViewById(R.id.layoutId);

		Resource triggerResource = db.getResource(Long.valueOf(exercise.getTriggerRef()));
		updateResource(triggerResource, principalLayout);

		// In a TEST subtheme the navigation bar is hidden; INVISIBLE keeps its space in the
		// layout, unlike GONE.
		if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
			LinearLayout buttonMenu = (LinearLayout)findViewById(R.id.linearMenu);
			buttonMenu.setVisibility(View.INVISIBLE);
		}
		
		// Content is read as a JSON array of objects shaped like {"id": 3, "choice": {"choice":
		// "text", "answer": "true"}}. Boolean.valueOf on the answer's string form gives true only
		// for "true" in any letter case; any other value counts as false.
		yesNoQuestionAnswers = new ArrayList<YesNoQuestionAnswer>();
		try {
			String content = exercise.getContent();

			JSONArray jArray = new JSONArray(content);

			JSONObject oneObject;	

			for (int i = 0; i < jArray.length(); i++) {
				oneObject = (JSONObject) jArray.get(i);

				// Pulling items from the array
				YesNoQuestionAnswer yesNoQuestionAnswer = new YesNoQuestionAnswer(); 
				yesNoQuestionAnswer.setExercise(exercise);
				yesNoQuestionAnswer.setId(oneObject.getLong("id"));

				JSONObject choices = (JSONObject) oneObject.get("choice");
				YesNoChoice yesNoChoice = new YesNoChoice(); 

				yesNoChoice.setChoice(choices.get("choice").toString());
				yesNoChoice.setAnswer(Boolean.valueOf(choices.get("answer").toString()));		
				yesNoQuestionAnswer.setChoice(yesNoChoice);

				yesNoQuestionAnswers.add(yesNoQuestionAnswer);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		addListenerOnButtonTrue();
		addListenerOnButtonFalse();

		// nextExercice writes to this view, so answers can only be handled after this method has
		// run.
		yesNoTextView = (TextView)findViewById(R.id.questionYesNoTextView);
		if (yesNoQuestionAnswers.size() > 0)
			yesNoTextView.setText(yesNoQuestionAnswers.get(0).getChoice().getChoice());
	}
	
	private void updateResource(final Resource resource, LinearLayout principalLayout) {
		// The layout is chosen by MIME prefix; a type starting with none of text, image, video or
		// audio adds nothing to the screen.
		if (resource.getMimeType().startsWith("text")) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout resourceLayout = (LinearLayout)inflater.inflate(R.layout.activity_exercise_qcm_text, null);

			final EditText textView = (EditText)resourceLayout.findViewById(R.id.instruction_text_view);
			final GestureDetector gestureDetector =new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {				

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					initiatePopupTextWindow(resource);
					return true;
				}
			});
			textView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() ==R.id.instruction_text_view) {
						// Stops the parent from intercepting, so a scrolling container does not
						// take over the gesture while the text is touched; the lock is released on
						// ACTION_UP.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						// ACTION_MASK drops the pointer index bits, so the check also
						// matches multi-touch events.
						if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) { 
							v.getParent().requestDisallowInterceptTouchEvent(false);
						}
						// Passing events to the detector lets a double tap open the full text
						// popup.
						return gestureDetector.onTouchEvent(event);
					} else if (v.getId() == R.id.btn_close_popup_text) {
						return true;
					}
					return false;
				}
			});
			textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf"));// Fonts selection
			try {
				// If the file cannot be read, an error string is shown in place of the text.
				textView.setText(FileUtils.getResource(this, resource.getLocalUri()));
			} catch (Exception e) {
				textView.setText(getResources().getString(R.string.error_loading_ressource));
			}

			principalLayout.addView(resourceLayout);
		} else if (resource.getMimeType().startsWith("image")) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout resourceLayout = (LinearLayout)inflater.inflate(R.layout.activity_exercise_qcm_image, null);

			final ImageView imageView = (ImageView)resourceLayout.findViewById(R.id.imageThemeView);

			Uri imageUri = Uri.parse(resource.getLocalUri());
			imageView.setImageURI(imageUri);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					initiatePopupWindow(resource);
				}
			});

			principalLayout.addView(resourceLayout);
		} else if (resource.getMimeType().startsWith("video") || resource.getMimeType().startsWith("audio")) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout resourceLayout = (LinearLayout)inflater.inflate(R.layout.activity_exercise_qcm_video, null);

			VideoView videoView = (VideoView)resourceLayout.findViewById(R.id.videoView);

			videoView.setVideoURI(Uri.parse(resource.getLocalUri()));
			// Puts the video surface above the window so the rest of the layout does not cover it.
			videoView.setZOrderOnTop(true);

			MediaController mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);				
			videoView.requestFocus();
			videoView.start();
			
			principalLayout.addView(resourceLayout);
			// The layout was inflated with a null root, so it only gets layout params from its
			// parent in addView; the audio height is therefore shrunk to 150 pixels after adding
			// it.
			if (resource.getMimeType().startsWith("audio")) {
				LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) resourceLayout.getLayoutParams();
				linearLayoutParams.height = 150;
				resourceLayout.setLayoutParams(linearLayoutParams);
			}
		
		}
	}

	public void nextExercice(boolean isTrue) {

		// Inserting at currentChoice keeps userAnswers aligned with yesNoQuestionAnswers.
		userAnswers.add(currentChoice, isTrue);

		currentChoice++;

		if (currentChoice < yesNoQuestionAnswers.size()) {
			yesNoTextView.setText(yesNoQuestionAnswers.get(currentChoice).getChoice().getChoice());
		}
		else {
			// Scoring is all-or-nothing and stops at the first mismatch. Example: expected [true,
			// false], given [true, true]: index 0 matches, index 1 does not, so allRight becomes
			// false and the loop ends. An empty statement list leaves allRight true.
			int i = 0;
			boolean allRight = true;
			while(i < yesNoQuestionAnswers.size() && allRight){
				if(yesNoQuestionAnswers.get(i).getChoice().isAnswer() == (userAnswers.get(i))){
					allRight = true;
				}else
					allRight = false;
				i++;
			}
			// The result is stored before the next screen is chosen.
			Result resultBean = new Result(exercice.getId(), allRight);
			db.saveExerciseResult(resultBean);

			Exercise[] nextAndPreviousExercises = db.getPreviousAndNextExercise(exercice.getId());

			Intent intent = null;
			// With no next exercise the set is over. A TEST goes to the score screen with the set
			// id; other sets return to the set detail screen with CLEAR_TOP, and this activity
			// finishes.
			if (nextAndPreviousExercises[1] == null) {
				if (exercice.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
					intent = new Intent(this, ExerciseTestResultActivity.class);
				} else {
					intent = new Intent(this, ExerciseSetDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					finish();
				}
				intent.putExtra(EXERCISESET, exercice.getParentExerciseSet().getId());
			} else {
				// Otherwise the next exercise opens in the activity matching its type, with its id
				// under the same extra key.
				intent = ActivityUtils.getExerciseAppropriateIntent(this, nextAndPreviousExercises[1].getType());
				intent.putExtra(EXERCISE, nextAndPreviousExercises[1].getId());
			}
			startActivity(intent);
			// Slide-left animation for the move to the next screen.
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

	}

	public void addListenerOnButtonTrue() {
		boutonTrue = (Button) findViewById(R.id.button_true);
		boutonTrue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextExercice(true);
			}
		});
	}

	public void addListenerOnButtonFalse() {
		boutonFalse = (Button) findViewById(R.id.button_false);
		boutonFalse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextExercice(false);
			}
		});
	}
	
	private void addButtonBarHandlers() {
		final Button repeatButton = (Button)findViewById(R.id.theme_recommencer_button);
		
		// Finishing and relaunching with the same intent rebuilds the screen with no answers and
		// index 0.
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = getIntent();
				ExerciseYesNoActivity.this.finish();
                startActivity(intent);
			}
		});
		
		Button backButton = (Button)findViewById(R.id.theme_menu_button);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Index 0 is the previous exercise and index 1 the next; a missing neighbour hides its
		// button and label.
		final Exercise[] nextAndPreviousExercises = db.getPreviousAndNextExercise(exercice.getId());
		final Button previousExerciseButton = (Button)findViewById(R.id.theme_precedent_button);
		final TextView textPreviousExerciseButton = (TextView)findViewById(R.id.theme_precedent_textview);
		if (nextAndPreviousExercises[0] != null) {
			previousExerciseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = getExerciseAppropriateIntent(nextAndPreviousExercises[0].getType());
					intent.putExtra(EXERCISE, nextAndPreviousExercises[0].getId());
					ExerciseYesNoActivity.this.startActivity(intent);
				}
			});
		} else {
			previousExerciseButton.setVisibility(View.INVISIBLE);
			textPreviousExerciseButton.setVisibility(View.INVISIBLE);
		}
		
		final Button nextExerciseButton = (Button)findViewById(R.id.theme_suivant_button);
		final TextView textNextExerciseButton = (TextView)findViewById(R.id.theme_suivant_textview);
		if (nextAndPreviousExercises[1] != null) {
			nextExerciseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = getExerciseAppropriateIntent(nextAndPreviousExercises[1].getType());
					intent.putExtra(EXERCISE, nextAndPreviousExercises[1].getId());
					ExerciseYesNoActivity.this.startActivity(intent);
				}
			});
		} else {
			nextExerciseButton.setVisibility(View.INVISIBLE);
			textNextExerciseButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Maps each exercise type to its activity; a type with no case here yields null.
	 */
	private Intent getExerciseAppropriateIntent(ExerciseType exerciseType) {
		Intent intent = null;
		switch (exerciseType) {
		case YES_NO:
			intent = new Intent(this, ExerciseYesNoActivity.class);
			break;
		case MULTIPLE_CHOICES:
			intent = new Intent(this, ExerciseQCMActivity.class);
			break;
		case DRAG_N_DROP:
			intent = new Intent(this, ExerciseDragNDropActivity.class);
			break;
		case LINK:
			intent = new Intent(this, ExerciseLinkActivity.class);
			break;
		}
		return intent;
	}
	
	private void initiatePopupWindow(Resource resource) {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup, (ViewGroup) findViewById(R.id.popup_element));
			// Full-screen and focusable (the last argument), so the popup takes input until it is
			// dismissed.
			popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

			ImageView imageView = (ImageView)layout.findViewById(R.id.imgViewPopUp);
			Uri imageUri = Uri.parse(resource.getLocalUri());
			imageView.setImageURI(imageUri);

			btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
			btnClosePopup.setOnClickListener(cancel_button_click_listener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Shared by both popups; it dismisses whatever popupWindow currently holds, meaning the one
	 * most recently assigned.
	 */
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
		}
	};

	private void initiatePopupTextWindow(Resource resource) {
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_text, (ViewGroup) findViewById(R.id.popup_element_text));
			// A new popup is created only when the field is still null; otherwise the one from an
			// earlier call is shown again.
			if (popupWindow == null)
				popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

			TextView textView = (TextView)layout.findViewById(R.id.popup_textview);
			// Reading the file can throw; the catch below only prints the exception, and the popup
			// is already on screen by then.
			textView.setText(FileUtils.getResource(this, resource.getLocalUri()));

			ImageButton btnCloseTextPopup = (ImageButton) layout.findViewById(R.id.btn_close_popup_text);
			btnCloseTextPopup.setOnClickListener(cancel_button_click_listener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The back key is ignored; the menu button in the bar finishes the activity instead.
	 */
	@Override
	public void onBackPressed() {
	}
}
