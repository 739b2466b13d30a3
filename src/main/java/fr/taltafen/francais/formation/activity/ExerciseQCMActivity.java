/*
 * Shows one multiple-choice exercise loaded from the database, one question at a time, and moves
 * on when the last question is answered. onCreate reads the exercise id from the intent.
 * constructExerciseDetail draws the header and trigger resource and parses the JSON content into
 * questions. initExercise puts up the first question's radio buttons, and each click calls
 * nextExercice, which records the chosen index and either shows the next question or scores the
 * whole exercise. The question list, the answer list and the current index are the shared progress
 * state, so parsing must happen before initExercise runs.
 */
package fr.taltafen.francais.formation.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.MultipleChoiceQuestionAnswer;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais.formation.domain.exercise.YesNoChoice;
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

public class ExerciseQCMActivity extends Activity {

    private final static String TAG = "ExerciseQCMActivity";
    /**
     * Intent extra key holding the exercise id; read in onCreate and written whenever a
     * neighbouring exercise is opened.
     */
    private final String EXERCISE = "exercise";
	/**
	 * Extra key for the parent exercise set id, sent only when the finished exercise has no next
	 * exercise.
	 */
	private final String EXERCISESET = "exerciseset";
    /**
     * Questions in the order of the JSON array; position i here matches position i in
     * reponsesUtilisateur when scoring.
     */
    private List<MultipleChoiceQuestionAnswer> multipleChoiceQuestionAnswers;
    private TextView qcmTextView;
    /**
     * Chosen choice index for each answered question, one entry appended per call to nextExercice.
     */
    private ArrayList<Integer> reponsesUtilisateur = new ArrayList<Integer>();
    /**
     * Index of the question on screen; it equals the list size once every question has been
     * answered.
     */
    private int questionCourante = 0;
	private DatabaseHandler db;

	private Exercise exercise;
	private PopupWindow popupWindow;
	private RadioGroup radioGroup;
	/**
	 * Guards onStop so unregisterReceiver runs only while this flag is true.
	 */
	boolean isRegistered = false;
	private BroadcastReceiver receiver;
	private DownloadManager dm;
    /**
     * Cached text size in sp; 0 means getQCMTextSize has not computed it yet.
     */
    private int qcmTextSize = 0;
    private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_qcm);

        this.db = new DatabaseHandler(this);
		dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        radioGroup = (RadioGroup) this.findViewById(R.id.qcmRadioButtonGroup);

        this.intent = getIntent();
        if(this.intent != null) {
            // getExtras() is read without a null check, so the launching intent must carry the
            // exercise extra, stored as a Long for this cast.
            Long exerciseId = (Long) intent.getExtras().get(EXERCISE);
            exercise = db.getExercise(exerciseId);
            // Must run before initExercise, because it fills the question list that initExercise
            // reads.
            this.constructExerciseDetail(exercise);
            this.initExercise();
        }

        // Looks up neighbours by exercise id, so it relies on exercise having been loaded above.
        this.addButtonBarHandlers();
	}

	@Override
	protected void onStop() {
		if (isRegistered){
			unregisterReceiver(receiver);
			isRegistered = false;
		}
		super.onStop();
	}

    /**
     * Returns the text size in sp for the instruction text and the choices, computed once from the
     * screen width in dp and then served from qcmTextSize.
     */
    private int getQCMTextSize() {
        if (this.qcmTextSize > 0) {
            return this.qcmTextSize;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float scaleFactor = dm.density;

        Log.i(TAG, "widthPixels=" + widthPixels + " heightPixels=" + heightPixels + " scaleFactor=" + scaleFactor);

        // Pixels divided by density give dp; for example 1440 px at density 3.5 is about 411 dp,
        // which takes the fixed size of 16.
        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;

        Log.i(TAG, "widthDp=" + widthDp + " heightDp=" + heightDp);

        // Both bounds are exclusive. For example, 1080 px at density 3.0 gives 360 dp, so 16 is
        // used; exactly 320 dp falls through to the dimension resource, read back in sp as the
        // callers set it.
        if (widthDp > 320 && widthDp < 850) {
            this.qcmTextSize = 16;
        } else {
            // The dimension comes back in pixels, so dividing by scaledDensity turns it into sp;
            // for example 48 px at scaledDensity 3.0 rounds to 16.
            this.qcmTextSize = Math.round(getResources().getDimension(R.dimen.exercise_qcm_text_size) / dm.scaledDensity);
        }

        Log.i(TAG, "this.qcmTextSize=" + this.qcmTextSize);

        return this.qcmTextSize;
    }


    /**
     * Fills the header with the theme logo and the exercise name, appends the trigger resource to
     * the layout, and parses the exercise content into the question list.
     */
    private void constructExerciseDetail(Exercise exercise) {
        Theme theme = exercise
                .getParentExerciseSet()
                .getParentSubtheme()
                .getParentTheme();

        ImageView image = (ImageView) findViewById(R.id.imageThemeView);

        // The logo ref is parsed as a long id; when no resource matches, the image keeps its
        // layout default.
        Resource logo = db.getResource(Long.valueOf(theme.getLogoRef()));
        if (logo != null) {
            image.setImageURI(Uri.parse(logo.getLocalUri()));
        }

        TextView textView = (TextView) findViewById(R.id.subtheme_text_view);
        textView.setText(exercise.getName());
        textView.setTextColor(getResources().getColor(R.color.white));
        // Test subthemes get a red bordered title; setBackground exists only from API 16, so older
        // devices use setBackgroundDrawable.
        if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
            } else {
                textView.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
            }
        }

        LinearLayout layout= (LinearLayout)findViewById(R.id.layoutId);
        Resource resource = db.getResource(Long.valueOf(exercise.getTriggerRef()));
        updateResource(resource, layout);

        if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
            // Hide the Previous and Next buttons
            ((LinearLayout) findViewById(R.id.linearMenu)).setVisibility(View.GONE);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
            // With the menu bar gone, 40 px of bottom padding keeps the last content clear of the
            // screen edge.
            int bottomPaddingSafeguard = 40;
            scrollView.setPadding(0, 0, 0, bottomPaddingSafeguard);
        }

        // Exercise content
        multipleChoiceQuestionAnswers = new ArrayList<MultipleChoiceQuestionAnswer>();
        try{
            // Content is a JSON array of objects, each with id, question and a choices array whose
            // entries carry choice text and an answer flag.
            JSONArray exerciseArray = new JSONArray(exercise.getContent());

            // Loop through the qcm questions/answers
            for(int index = 0; index < exerciseArray.length(); index++){
                // Parse incoming JSON
                JSONObject exerciseObject = (JSONObject)exerciseArray.get(index);
                MultipleChoiceQuestionAnswer multipleChoiceQuestionAnswer = new MultipleChoiceQuestionAnswer();
                // Set the relation with the exercise and read the id from the JSON
                multipleChoiceQuestionAnswer.setExercise(exercise);
                multipleChoiceQuestionAnswer.setId(exerciseObject.getLong("id"));
                multipleChoiceQuestionAnswer.setQuestion(exerciseObject.getString("question"));

                JSONArray choices = exerciseObject.getJSONArray("choices");
                List<YesNoChoice> exerciceChoices=new ArrayList<YesNoChoice>();
                for(int index2 = 0;index2 < choices.length();index2++){
                    JSONObject choice = choices.getJSONObject(index2);
                    YesNoChoice exerciseChoice = new YesNoChoice();
                    exerciseChoice.setChoice(choice.get("choice").toString());
                    // The flag goes through toString, so a JSON boolean true and the string "true"
                    // both count, in any letter case; every other value is false.
                    boolean isTrue = Boolean.valueOf(choice.get("answer").toString());
                    exerciseChoice.setAnswer(isTrue);
                    // If several choices are marked true, the last one wins; if none is, the index
                    // keeps whatever default the model holds.
                    if(isTrue){
                        // Setting the QuestionAnswerIndex to reference the correct choice
                        //  in the choices list -> to know which one is the correct answer
                        multipleChoiceQuestionAnswer.setQuestionAnswerIndex(index2);
                    }
                    exerciceChoices.add(exerciseChoice);

                }
                multipleChoiceQuestionAnswer.setChoices(exerciceChoices);
                multipleChoiceQuestionAnswers.add(multipleChoiceQuestionAnswer);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * Picks a layout by MIME type prefix: text goes into a touchable instruction box, images into
	 * a tappable picture, and audio or video into a VideoView that starts at once. Any other type
	 * adds nothing.
	 */
	private void updateResource(final Resource resource, LinearLayout layout){
		if(resource.getMimeType().startsWith("text")) {
			LinearLayout activityExerciseQCMText = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_exercise_qcm_text, null);
			EditText instructionTextView = (EditText) activityExerciseQCMText.findViewById(R.id.instruction_text_view);

			// A double tap on the instruction opens the full-text popup; the detector only sees
			// the events the touch listener below forwards to it.
			final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(),
					new GestureDetector.SimpleOnGestureListener(){

						@Override
						public boolean onDoubleTap(MotionEvent e) {
							initiatePopupTextWindow(resource);
							return true;
						}
					});

			instructionTextView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (v.getId() == R.id.instruction_text_view) {
						// While a finger is down, the parent is told not to intercept, so the
						// instruction box can scroll itself instead of the outer ScrollView;
						// ACTION_UP lifts that lock.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {

							case MotionEvent.ACTION_UP:
								v.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}


						return gestureDetector.onTouchEvent(event);

					} else if (v.getId() == R.id.btn_close_popup_text){
						return true;
					}

					return false;
				}
			});

			instructionTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf"));
            instructionTextView.setTextSize(this.getQCMTextSize());
            // If the file can't be read, the error string is shown in place of the instruction.
            try {
				String instruction = FileUtils.getResource(this, resource.getLocalUri());
				instructionTextView.setText(instruction);
			} catch (Exception e) {
				instructionTextView.setText(getResources().getString(R.string.error_loading_ressource));
			}
			layout.addView(activityExerciseQCMText);
		}
		else if(resource.getMimeType().startsWith("image")) {
			LinearLayout activityExerciseQCMImage = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_exercise_qcm_image, null);
			ImageView imageView = (ImageView) activityExerciseQCMImage.findViewById(R.id.imageThemeView);

			imageView.setImageURI(Uri.parse(resource.getLocalUri()));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initiatePopupWindow(resource);
				}
			});
			layout.addView(activityExerciseQCMImage);
		}
		else if(resource.getMimeType().startsWith("video") || resource.getMimeType().startsWith("audio")) {
			LinearLayout activityExerciseQCMVideo = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_exercise_qcm_video, null);

			VideoView videoView =(VideoView)activityExerciseQCMVideo.findViewById(R.id.videoView);
			Uri uri= Uri.parse(resource.getLocalUri());
			videoView.setVideoURI(uri);
			videoView.setZOrderOnTop(true);
			videoView.setMediaController(new MediaController(this));
			videoView.requestFocus();
			videoView.start();
			layout.addView(activityExerciseQCMVideo);

			if(resource.getMimeType().startsWith("audio")) {
				// If audio ressource, dont display it in fullscreen
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activityExerciseQCMVideo.getLayoutParams();
				// 150 is in pixels, not dp, so the strip's physical height varies with screen
				// density.
				params.height = 150;
				activityExerciseQCMVideo.setLayoutParams(params);
			}

		}

	}

    /**
     * Builds one styled choice button; the caller attaches the click handler and adds it to
     * radioGroup.
     */
    private RadioButton getRadioButton(String choice) {
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(choice);
        radioButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf"));
        radioButton.setTextSize(this.getQCMTextSize());
        radioButton.setButtonDrawable(R.drawable.radio);
        // Vertical padding comes from a dimension truncated to whole pixels; the left padding is a
        // fixed 10 px.
        int qcmTextPadding = (int) getResources().getDimension(R.dimen.qcm_text_padding);
        radioButton.setTextColor(getResources().getColor(R.color.black));
        radioButton.setGravity(Gravity.CENTER_VERTICAL);
        radioButton.setPadding(10, qcmTextPadding, 0, qcmTextPadding);
        // setElegantTextHeight exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            radioButton.setElegantTextHeight(true);
        }
        return radioButton;
    }

	/**
	 * Shows question 0 and one radio button per choice. With no parsed questions, the screen keeps
	 * no question text and no choices.
	 */
	public void initExercise(){
		qcmTextView = (TextView) this.findViewById(R.id.questionYesNoTextView);

        if(multipleChoiceQuestionAnswers.size()>0){
            MultipleChoiceQuestionAnswer currentMultipleChoiceQuestionAnswer = multipleChoiceQuestionAnswers.get(0);
			qcmTextView.setText(currentMultipleChoiceQuestionAnswer.getQuestion());
            List<YesNoChoice> currentChoices = currentMultipleChoiceQuestionAnswer.getChoices();
            for (int index = 0; index < currentChoices.size(); index++) {
                RadioButton radioButton = this.getRadioButton(currentChoices.get(index).getChoice());
                // A final copy of the loop index is captured so each button passes its own
                // position, which nextExercice stores as the answer.
                final int indexRadioButton = index;
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextExercice(indexRadioButton);
                    }
                });
                radioGroup.addView(radioButton);
            }
		}
	}

	/**
	 * Each click answers at once, with no confirm step. It records choiceIndex for the current
	 * question, then shows the next question or, after the last one, scores the exercise, saves
	 * the result and opens the following screen.
	 */
	public void nextExercice(Integer choiceIndex) {
		// Invalidate all parent views to force a redraw
		LinearLayout answerViewLayout = (LinearLayout) findViewById(R.id.answer_view);
		answerViewLayout.postInvalidate();
		RelativeLayout themeLayout = (RelativeLayout) findViewById(R.id.relative);
		themeLayout.postInvalidate();
        ScrollView themeScrollView = (ScrollView) findViewById(R.id.scroll);
        themeScrollView.postInvalidate();
        RelativeLayout themeListLayout = (RelativeLayout) findViewById(R.id.linearThemelist);
        themeListLayout.postInvalidate();

        // Delete the generated radio buttons in answer_view
        radioGroup.removeAllViews();
        radioGroup.invalidate();
        radioGroup.requestLayout();
        LinearLayout radioGroupParent = (LinearLayout) radioGroup.getParent();
        radioGroupParent.invalidate();
        radioGroupParent.refreshDrawableState();
        radioGroupParent.requestLayout();

		// questionCourante always equals the list size here, so this insert is an append and
		// answers stay aligned with question indexes.
		reponsesUtilisateur.add(questionCourante, choiceIndex);
		questionCourante++;

		// Stop video/audio if next exercise
		LinearLayout activityExerciseQCMVideo = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_exercise_qcm_video, null);
		VideoView videoView =(VideoView) activityExerciseQCMVideo.findViewById(R.id.videoView);

		if(videoView != null)
			videoView.stopPlayback();
		if(this.questionCourante<multipleChoiceQuestionAnswers.size()) {
			MultipleChoiceQuestionAnswer nextMultipleChoiceQuestionAnswer = multipleChoiceQuestionAnswers.get(questionCourante);
			qcmTextView.setText(nextMultipleChoiceQuestionAnswer.getQuestion());
			List<YesNoChoice> currentChoices = nextMultipleChoiceQuestionAnswer.getChoices();
            for (int index = 0; index < currentChoices.size(); index++) {
                RadioButton radioButton = this.getRadioButton(currentChoices.get(index).getChoice());
                final int indexRadioButton = index;
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextExercice(indexRadioButton);
                    }
                });
                radioGroup.addView(radioButton);
            }
		}
		else{
			boolean score=true;
            // Loop until a wrong answer is found
			for(int index=0;index<multipleChoiceQuestionAnswers.size()&&score;index++) {
				MultipleChoiceQuestionAnswer multipleChoiceQuestionAnswer = multipleChoiceQuestionAnswers.get(index);

				if (multipleChoiceQuestionAnswer.getQuestionAnswerIndex() != reponsesUtilisateur.get(index)) {
					score = false;
				}
			}

            // Create instance of Result model to save it in the program database
			Result result = new Result(exercise.getId(), score);
			db.saveExerciseResult(result);

            // Get previous and next exercise and retrieve the next exercise
			Exercise[] precedentAndSuivant = db.getPreviousAndNextExercise(exercise.getId());
            Intent intent = null;
			// With no next exercise, a test subtheme goes to the test result screen and any other
			// to the exercise-set detail; both receive the set id.
			if (precedentAndSuivant[1] == null) {
                if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
                    intent = new Intent(ExerciseQCMActivity.this, ExerciseTestResultActivity.class);
                } else {
                    intent = new Intent(ExerciseQCMActivity.this,
                            ExerciseSetDetailActivity.class);

				   // Clear task to avoid multiple back
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // finish() is called only on this branch; in the other cases this activity
                    // stays on the back stack under the new screen.
                    finish();
                }
				intent.putExtra(EXERCISESET,
						exercise.getParentExerciseSet().getId());
			}
            else{
				// Otherwise the next exercise opens in the activity that matches its type, keyed
				// by its id.
				intent = ActivityUtils.getExerciseAppropriateIntent(this,
						precedentAndSuivant[1].getType());
				intent.putExtra(EXERCISE,
						precedentAndSuivant[1].getId());
				
			}
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
		}
	}

	/**
	 * Wires Restart, Menu, Previous and Next. The neighbour lookup runs once here, and its result
	 * is captured by the click handlers.
	 */
	private void addButtonBarHandlers() {
		Button themeRecommencerButton = (Button) this
				.findViewById(R.id.theme_recommencer_button);
		themeRecommencerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restart relaunches the same intent, so the new instance loads the same exercise
				// id and starts again at question 0 with no answers.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		});
		Button themeMenuButton = (Button) this
				.findViewById(R.id.theme_menu_button);
		themeMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                finish();
			}
		});
		final Exercise[] previousNextExercise = db
				.getPreviousAndNextExercise(exercise.getId());

		Button themePrecedentButton = (Button) this
				.findViewById(R.id.theme_precedent_button);
		TextView themePrecedentTextview = (TextView) this
				.findViewById(R.id.theme_precedent_textview);
		// Neither neighbour button finishes this activity, so it remains on the back stack.
		if (previousNextExercise[0] != null) {
			themePrecedentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = ActivityUtils.getExerciseAppropriateIntent(
							ExerciseQCMActivity.this,
							previousNextExercise[0].getType());
					intent.putExtra(EXERCISE,
							previousNextExercise[0].getId());
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the missing button's space, so the other controls
			// keep their positions.
			themePrecedentButton.setVisibility(Button.INVISIBLE);
			themePrecedentTextview.setVisibility(Button.INVISIBLE);
		}
		Button themeSuivantButton = (Button) this
				.findViewById(R.id.theme_suivant_button);
		TextView themeSuivantTextview=(TextView) this
				.findViewById(R.id.theme_suivant_textview);
		if (previousNextExercise[1] != null) {
			themeSuivantButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = ActivityUtils
							.getExerciseAppropriateIntent(
									ExerciseQCMActivity.this,
									previousNextExercise[1].getType());
					intent.putExtra(EXERCISE,
							previousNextExercise[1].getId());
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			});
		} else {
			themeSuivantButton.setVisibility(Button.INVISIBLE);
			themeSuivantTextview.setVisibility(Button.INVISIBLE);
		}
	}

    /**
     * Shared by both popups; it dismisses whatever window popupWindow refers to when the click
     * happens.
     */
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            popupWindow.dismiss();
        }
    };

	/**
	 * Opens the image full screen; a tap on the image or on the close button dismisses it. Any
	 * failure while inflating or showing is printed and ignored.
	 */
	private void initiatePopupWindow(Resource resource) {
		try {
			// We need to get the instance of the LayoutInflater
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup,
					(ViewGroup) findViewById(R.id.popup_element));
			// The popup fills the screen. The true argument makes it focusable, so it receives
			// touches and the back key.
			popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

			ImageView imgView = (ImageView) layout.findViewById(R.id.imgViewPopUp);
			imgView.setImageURI(Uri.parse(resource.getLocalUri()));
			imgView.setOnClickListener(cancel_button_click_listener);

			Button cancelButton = (Button) layout.findViewById(R.id.btn_close_popup);
			cancelButton.setOnClickListener(cancel_button_click_listener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the instruction's full text in a full-screen popup. The text is read again from the
	 * resource's local URI on each call, and a read failure is printed and ignored.
	 */
	private void initiatePopupTextWindow(Resource resource) {
		try {
			// We need to get the instance of the LayoutInflater
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.popup_text,
					(ViewGroup) findViewById(R.id.popup_element_text));

			if(popupWindow == null) {
				popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			}

			popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
			TextView title = (TextView) layout.findViewById(R.id.popup_textview);
			String instructionText = FileUtils.getResource(ExerciseQCMActivity.this, resource.getLocalUri());
			title.setText(instructionText);

			ImageButton cancelButton = (ImageButton) layout.findViewById(R.id.btn_close_popup_text);
			cancelButton.setOnClickListener(cancel_button_click_listener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Do nothing at all
		return;
	}
    
}
