/*
 * Runs a drag-and-drop matching exercise. The exercise's JSON content lists pairs of choice and
 * answer resources. Each choice becomes a draggable tile in one row, and each answer becomes a
 * drop zone in a second row, in shuffled order. A long press starts a drag through
 * MyLongClickListener. MyDragListener moves the tile into the zone it lands on and records the
 * pair in tags. Once there have been as many accepted drops as choices, endExercise checks the
 * pairs, saves the result and opens the next screen. Tiles and zones may show text, images or
 * audio, and only one clip plays at a time through the shared currentMediaPlayer.
 */
package fr.taltafen.francais.formation.activity;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.DragNDropOrLinkQuestionAnswer;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseType;
import fr.taltafen.francais.formation.domain.exercise.ResourceChoice;
import fr.taltafen.francais.formation.domain.exercise.Result;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.ActivityUtils;
import fr.taltafen.francais.formation.utils.FileUtils;
import fr.taltafen.francais.formation.utils.UtilGUI;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseDragNDropActivity extends Francais3Activity {
	private static final String TAG = "ExerciseDragNDropAct";
	private static final String EXERCISE = "exercise";
	private static final String EXERCISESET = "exerciseset";
	private Intent intent;
	private Exercise exercise;
	private DatabaseHandler db;
	private DragNDropOrLinkQuestionAnswer dragNDropOrLinkQuestionAnswer;
	/**
	 * Pairs made by the user so far: the choiceRef of the dropped tile with the answerRef of its
	 * zone. There is one entry per accepted drop, read by endExercise and by the drop handler to
	 * refuse a second item on the same zone.
	 */
	private List<ResourceChoice> tags = new ArrayList<ResourceChoice>();
	/**
	 * Count of accepted drops; when it equals the number of choices, the exercise ends.
	 */
	private int nbItemsDropped = 0;
	/**
	 * Last clip started from a tile or a zone, shared by every audio click handler so that
	 * starting one stops another, and paused by onPause.
	 */
	private MediaPlayer currentMediaPlayer = null;
	// Every player the screen creates, released when it is destroyed.
	private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Cached text size in sp; zero means getDynamicTextSize has not computed it yet.
	 */
	private int dynamicTextSize;
	private LinearLayout myImage;
	private PopupWindow popupWindow;
	private Button btnClosePopup;
	/**
	 * Shared by the close button and the image of every popup; it dismisses whichever popup
	 * initiatePopupWindow opened last.
	 */
	private OnClickListener cancel_button_click_listener = new OnClickListener() {
		public void onClick(View v) {
			popupWindow.dismiss();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_drag_n_drop);    
        db = new DatabaseHandler(getApplicationContext());
        intent = this.getIntent();
        if (intent != null) {
        	// The exercise id extra is unboxed from a Long; the screen is built only when the
        	// database returns an exercise.
        	exercise = db.getExercise((Long) intent.getExtras().get(EXERCISE));
        	if (exercise != null) {
            	constructExerciseDetail(exercise);        		
        	}
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Audio stops when the screen is left; paused and rewound, so a tap on return plays the
		// clip again from its start.
		if (currentMediaPlayer != null && currentMediaPlayer.isPlaying()) {
			currentMediaPlayer.pause();
			currentMediaPlayer.seekTo(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (MediaPlayer mediaPlayer : mediaPlayers) {
			mediaPlayer.release();
		}
	}

	/**
	 * Fills the layout in order: header, instruction resource, parsed choices, one tile per choice
	 * in JSON order, one zone per choice in shuffled order, then the button bar. Tiles and zones
	 * share one cell width.
	 */
	private void constructExerciseDetail(Exercise exercise) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The usable width is the screen width minus the horizontal margin on both sides.
		int nPadding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;
		int widthScreen = size.x - nPadding;
		
		Theme theme = exercise.getParentExerciseSet().getParentSubtheme().getParentTheme();
		ImageView img = (ImageView)findViewById(R.id.imageThemeView);
		Resource resourceLogo = db.getResource(Long.valueOf(theme.getLogoRef()));
		if(resourceLogo!=null){
				img.setImageURI(Uri.parse(resourceLogo.getLocalUri()));
		}
		TextView tvThemeTopBar = (TextView) findViewById(R.id.subtheme_text_view);
		tvThemeTopBar.setText(exercise.getName());
		tvThemeTopBar.setTextColor(getResources().getColor(R.color.white));
		
			SubthemeType type =  exercise.getParentExerciseSet().getParentSubtheme().getType();
			// Test subthemes get a red-bordered title. setBackground exists only from Jelly Bean,
			// so older releases use the older setter; the same split recurs for every background
			// below.
			if(type.equals(SubthemeType.TEST)){
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					tvThemeTopBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
				}else{
					tvThemeTopBar.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
				}
			}
		
		LinearLayout resourceParent = (LinearLayout) findViewById(R.id.layoutId);
		// Resource ids are stored as strings, so they are parsed to longs for the lookup; the
		// instruction goes into the top layout.
		Resource exerciseTriggerResource = db.getResource(Long.valueOf(exercise.getTriggerRef()));
		updateResource(exerciseTriggerResource, resourceParent);
		
		SubthemeType subthemeType = exercise.getParentExerciseSet().getParentSubtheme().getType();
        // In a test the navigation menu is hidden, so the exercise cannot be restarted or skipped,
        // and the scroll view gets bottom padding instead.
        if(subthemeType.equals(SubthemeType.TEST)){
            LinearLayout linearMenu = (LinearLayout) findViewById(R.id.linearMenu);
            linearMenu.setVisibility(LinearLayout.GONE);
            
            ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
            if(scroll!=null){
                scroll.setPadding(0,0,0,40);
            }
        }
		
		dragNDropOrLinkQuestionAnswer = new DragNDropOrLinkQuestionAnswer(); 
		dragNDropOrLinkQuestionAnswer.setExercise(exercise);
		List<ResourceChoice> choices = new ArrayList<ResourceChoice>();
		JSONArray jsonArray, jsonAnswers;
		JSONObject jsonChoice;
		try {
			jsonArray = new JSONArray(exercise.getContent()); 
			String choiceRef;
			String answerRef;
			// The content is a JSON array whose first object holds a "choices" array of objects
			// with choiceRef and answerRef. On a parse error the stack trace is printed and
			// setChoices is not reached.
			jsonAnswers = (JSONArray) ((JSONObject) jsonArray.get(0)).get("choices");
			for (int nCntr = 0; nCntr < jsonAnswers.length(); nCntr++) {
				jsonChoice = (JSONObject) jsonAnswers.get(nCntr); 
				choiceRef = jsonChoice.getString("choiceRef");
				answerRef = jsonChoice.getString("answerRef");
				choices.add(new ResourceChoice(choiceRef, answerRef));
			}
			dragNDropOrLinkQuestionAnswer.setChoices(choices);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // Each cell gets an equal share of the width. With 1000 px and 4 choices each cell is 250
        // px, and the views below are 248 px wide plus 1 px margins on each side. With no choices
        // the division is skipped.
        if (dragNDropOrLinkQuestionAnswer.getChoices().size() > 0) {
            widthScreen = (int) (widthScreen * (1f / dragNDropOrLinkQuestionAnswer.getChoices().size()));				
        }
        
        final LinearLayout layoutDragable = (LinearLayout) findViewById(R.id.draggableZone);
        for (ResourceChoice resourceChoice : dragNDropOrLinkQuestionAnswer.getChoices()) {
            LinearLayout itemLayout = new LinearLayout(this);
            LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                    widthScreen - 2,
                    (int) getResources().getDimension(R.dimen.item_height_size));
            imgLayoutParams.setMargins(1, 1, 1, 1);
            itemLayout.setLayoutParams(imgLayoutParams);
            Drawable shapeDrawable = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shapeDrawable = getResources().getDrawable(R.drawable.shape);
                itemLayout.setBackgroundDrawable(shapeDrawable);	
            } else {
                shapeDrawable = getResources().getDrawable(R.drawable.shape);
                itemLayout.setBackground(shapeDrawable);
            }
            // The tile looks up its resource by the choiceRef parsed to a long; the MIME type
            // prefix then decides whether it shows text, an audio button or an image.
            final Resource itemResource = db.getResource(Long.valueOf(resourceChoice.getChoiceRef()));
            View itemView = null;
            if (itemResource.getMimeType().startsWith("text")) {
                itemView = new TextView(this);
                try {
                    ((TextView)itemView).setText(FileUtils.getResource(this, itemResource.getLocalUri()));
                    Typeface normalFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
                    ((TextView)itemView).setTypeface(normalFont);	
                } catch (Exception e) {
                    e.printStackTrace();
                    ((TextView)itemView).setText(getResources().getString(R.string.error_loading_ressource));
                }
            } else {
                itemView = new ImageView(this);
                // An audio tile shows a play button backed by its own MediaPlayer. The player goes
                // into mediaPlayers so onDestroy releases it.
                if (itemResource.getMimeType().startsWith("audio")) {
                    Options opts = new Options();
                    opts.inSampleSize = 1;
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.play, opts);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), b);
                    final ImageView imgPlayer = (ImageView)itemView;
                    imgPlayer.setImageDrawable(bitmapDrawable);
                    imgPlayer.setMaxWidth((int) getResources().getDimension(R.dimen.button_width));
                    imgPlayer.setMaxHeight((int) getResources().getDimension(R.dimen.button_height));
                    imgPlayer.setScaleType(ScaleType.CENTER);
                    final MediaPlayer mp = MediaPlayer.create(this, Uri.parse(itemResource.getLocalUri()));
                    mediaPlayers.add(mp);
                    // When the clip ends, the icon goes back to play.
                    mp.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            imgPlayer.setImageResource(R.drawable.play);
                        }
                    });
                    // The inner image has no tag, so MyLongClickListener drags its parent tile;
                    // without this, a long press on the button would not start a drag.
                    imgPlayer.setOnLongClickListener(new MyLongClickListener());
                    imgPlayer.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (mp.isPlaying()) {
                                mp.pause();
                                imgPlayer.setImageResource(R.drawable.play);
                            } else {
                                // Only one clip plays at a time: any other playing clip is stopped
                                // (paused and rewound, so it can play again) before this one starts.
                                if (currentMediaPlayer != null && currentMediaPlayer.isPlaying()) {
                                    currentMediaPlayer.pause();
                                    currentMediaPlayer.seekTo(0);
                                }
                                currentMediaPlayer = mp;
                                mp.start();
                                imgPlayer.setImageResource(R.drawable.pause);
                            }
                        }
                    });
                } else {
                    ((ImageView)itemView).setImageURI(Uri.parse(itemResource.getLocalUri()));
                    ((ImageView)itemView).setScaleType(ScaleType.FIT_CENTER);
                }
                // Padding and the cell-sized params apply only to image and audio tiles.
                itemView.setPadding(10, 10, 10, 10);
                itemView.setLayoutParams(imgLayoutParams);  
            }
            // The tile's tag is its choiceRef. The drop handler reads it to build the pair and to
            // look the resource up again.
            itemLayout.setTag(resourceChoice.getChoiceRef());
            itemLayout.addView(itemView);
            layoutDragable.addView(itemLayout);
            // A long press on the tile itself starts a drag of the whole tile.
            itemLayout.setOnLongClickListener(new MyLongClickListener());
            // Tapping an image tile opens it full screen.
            if (itemResource.getMimeType().startsWith("image")) {
                itemLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        initiatePopupWindow(itemResource);
                    }
                });
            }
        }
        
        List<ResourceChoice> listDroppableZones = dragNDropOrLinkQuestionAnswer.getChoices();
        // Zones are built from the same choices in random order, so an answer does not sit under
        // its own tile by position.
        Collections.shuffle(listDroppableZones);
        final LinearLayout layoutTarget = (LinearLayout) findViewById(R.id.droppableZone);
        for (int nCntr = 0; nCntr < listDroppableZones.size(); nCntr++) {
            LinearLayout linearlayout = new LinearLayout(this);
            linearlayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout droppableZone = new LinearLayout(this);
            Drawable shapeDrawable = null;
            // Every zone has the same id, which the drop handler checks before accepting an item.
            droppableZone.setId(R.id.droppableItemZone);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                shapeDrawable = getResources().getDrawable(R.drawable.shape);
                droppableZone.setBackgroundDrawable(shapeDrawable);	
            } else {
                shapeDrawable = getResources().getDrawable(R.drawable.shape);
                droppableZone.setBackground(shapeDrawable);
            }
            LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                    widthScreen - 2,
                    (int) getResources().getDimension(R.dimen.item_height_size));
            imgLayoutParams.setMargins(1, 1, 1, 1);
            droppableZone.setLayoutParams(imgLayoutParams);
            droppableZone.setOnDragListener(new MyDragListener());
            // The zone's tag is its answerRef; an accepted drop pairs it with the tile's
            // choiceRef.
            droppableZone.setTag(listDroppableZones.get(nCntr).getAnswerRef());

            final Resource answerResource =  db.getResource(Long.valueOf(listDroppableZones.get(nCntr).getAnswerRef()));
            // The answer resource is shown below its zone in a square of the cell width less 16
            // px, for example 234 px when the cell is 250 px.
            View resourceView = createResourceView(answerResource);
            LayoutParams layoutParams = new LinearLayout.LayoutParams(
                         widthScreen - 16,
                         widthScreen - 16);
            layoutParams.gravity = Gravity.BOTTOM;
            resourceView.setLayoutParams(layoutParams);

            // Image answers open in a popup and text answers open in a dialog, so long text stays
            // readable beyond the ten lines the view shows.
            if (answerResource.getMimeType().startsWith("image")) {
                resourceView.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        initiatePopupWindow(answerResource);
                    }
                });
            }
            if (answerResource.getMimeType().startsWith("text")) {
                resourceView.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        initiatePopupTextWindow(answerResource);
                    }
                });
            }
            // The zone goes at index 0 and the answer at index 1, so each zone sits above its
            // answer.
            linearlayout.addView(droppableZone, 0);
            linearlayout.addView(resourceView, 1);
            layoutTarget.addView(linearlayout);
        }
        addButtonBarHandlers();
	}

	private void endExercise() {
		// Every expected choice must be found among the dropped pairs
		boolean result = true;
		// A count mismatch fails at once. Otherwise, for each expected choice, the inner loop
		// scans tags and stops on the first equal pair with result true. If no tag matches, result
		// stays false and the outer loop stops. Example: expected (A,1),(B,2) and tags
		// (B,2),(A,1). For (A,1), the scan sees (B,2) as false, then (A,1) as true; for (B,2), the
		// first tag matches.
		if (dragNDropOrLinkQuestionAnswer.getChoices().size() != tags.size()) {
			result = false;
		} else {
			for (int nChoice = 0; nChoice < dragNDropOrLinkQuestionAnswer.getChoices().size() 
					&& result; nChoice++) {
				for (ResourceChoice tag : tags) {
					result = dragNDropOrLinkQuestionAnswer.getChoices().get(nChoice).equals(tag);
					if (result) {
						break;	
					} 
				}
			}
		}						
		db.saveExerciseResult(new Result(exercise.getId(), result));
		// Index 1 is the next exercise; null means this is the last exercise of its set.
		Exercise[] adjacentExercises = db.getPreviousAndNextExercise(
				exercise.getId());
		Intent intent = null;
		// At the end of a test the result screen opens. At the end of practice, the set detail
		// screen is brought back with CLEAR_TOP and this screen finishes; it finishes only in that
		// branch. Both screens receive the set id.
		if (adjacentExercises[1] == null) {
			if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(
					SubthemeType.TEST)) {
				intent = new Intent(ExerciseDragNDropActivity.this, ExerciseTestResultActivity.class);	
			} else {
				intent = new Intent(ExerciseDragNDropActivity.this, ExerciseSetDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
			}
			intent.putExtra(EXERCISESET, exercise.getParentExerciseSet().getId());
		} else {
			// Otherwise the next exercise opens in the screen that matches its type, with its id
			// as extra.
			intent = ActivityUtils.getExerciseAppropriateIntent(ExerciseDragNDropActivity.this, 
					adjacentExercises[1].getType());
			intent.putExtra(EXERCISE, adjacentExercises[1].getId());
		}
		startActivity(intent);
	}
	
	/**
	 * Attached to every drop zone. It highlights the zone while a drag hovers, accepts or refuses
	 * the dropped tile, and restores a tile dropped outside every zone. Returning true for every
	 * event, DRAG_STARTED included, keeps the zone receiving the rest of the drag.
	 */
	class MyDragListener implements OnDragListener {
		Drawable targetShape = getResources().getDrawable(R.drawable.shape_droptarget);
		Drawable normalShape =getResources().getDrawable(R.drawable.shape);
		
		public boolean onDrag(View v, DragEvent event) {
			
			Context context = getApplicationContext();
			
		    final int action = event.getAction();
		    
		    switch (action) {
		        case DragEvent.ACTION_DRAG_STARTED:
		        	break;
		        case DragEvent.ACTION_DRAG_ENTERED:
		        	if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		                v.setBackgroundDrawable(targetShape);	
		            } else {
		                v.setBackground(targetShape);
		            }
		            break;
		        case DragEvent.ACTION_DRAG_EXITED:    
					if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		                v.setBackgroundDrawable(normalShape);
		            } else {
		                v.setBackground(normalShape);
		            }
		            break;
		        case DragEvent.ACTION_DROP:
					// The local state is the tile view that MyLongClickListener passed to
					// startDrag and hid.
					if (v.getId() == R.id.droppableItemZone) {
						View view = (View) event.getLocalState();
						boolean sameTag = false;
						// A zone already present in tags holds an item. The tile reappears in its
						// original row and a toast says the drop is refused.
						for (ResourceChoice tag : tags) {
							if (tag.getAnswerRef().equals(v.getTag())) {
								sameTag = true;
								view.setVisibility(View.VISIBLE);
								Toast toast = Toast.makeText(context, getResources().getText(
										R.string.wrong_drag_drop), 
										Toast.LENGTH_SHORT);
								toast.show();
									break;
							}
						}
						
						if (!sameTag) {
								// Accepting moves the tile from its row into the zone, removes its
								// long press so it cannot be dragged out again, and records the
								// pair (choiceRef, answerRef).
								ViewGroup owner = (ViewGroup)view.getParent();
								owner.removeView(view);
								LinearLayout dropTarget = (LinearLayout) v;
								dropTarget.addView(view);
								view.setVisibility(View.VISIBLE);
								view.setOnLongClickListener(null);
								tags.add(new ResourceChoice(view.getTag().toString(), v.getTag().toString()));
								Resource itemResource = db.getResource(Long.valueOf(view.getTag().toString()));
								// An audio tile also carries a long press on its inner image, so
								// that one is removed as well.
								if (itemResource.getMimeType().startsWith("audio")) {
									((LinearLayout) view).getChildAt(0).setOnLongClickListener(null);
								}
								// With 3 choices, for example, the third accepted drop calls
								// endExercise.
								nbItemsDropped++;
								if (nbItemsDropped == dragNDropOrLinkQuestionAnswer.getChoices().size()) {
									endExercise();
								}
						}
		}
		else {
			// The drop landed on a view without the zone id; the tile is shown again with the
			// refusal toast.
			View view = (View) event.getLocalState();
			view.setVisibility(View.VISIBLE);
			Toast toast = Toast.makeText(context, getResources().getText(
					R.string.wrong_drag_drop), 
					Toast.LENGTH_SHORT);
			toast.show();
			
		}
		            break;
		        // Every zone receives DRAG_ENDED, so each one clears its own highlight here.
		        case DragEvent.ACTION_DRAG_ENDED:
					if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		                v.setBackgroundDrawable(normalShape);	
		            } else {
		                v.setBackground(normalShape);
		            }
		            // Only false when no listener accepted the drop, for example when the item was
		            // released outside every zone. Every zone is told; the first one makes the hidden
		            // item visible again and shows the toast once.
		            if (!event.getResult() && ((View) event.getLocalState()).getVisibility() != View.VISIBLE) {
	                    View view = (View) event.getLocalState();
	                    view.setVisibility(View.VISIBLE);
	                    Toast toast = Toast.makeText(context, getResources().getText(
	                            R.string.wrong_drag_drop), 
	                            Toast.LENGTH_SHORT);
	                    toast.show();
	                }
		            break;
		        default:
		            break;
		    }
		    return true;
		}
	}
	
	/**
	 * Wires up restart, menu, previous and next. Restart finishes this screen and relaunches it
	 * with its own intent. Previous and next get a handler only when that neighbour exists.
	 * Otherwise the button and its label become invisible but keep their space.
	 */
	private void addButtonBarHandlers() {
		Button btnRecommencer = (Button) findViewById(R.id.theme_recommencer_button);
		btnRecommencer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		});
		Button btnThemeMenu = (Button) findViewById(R.id.theme_menu_button);
		btnThemeMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Index 0 is the previous exercise and index 1 the next, each null when absent.
		final Exercise[] adjacentExercises = db.getPreviousAndNextExercise(
				exercise.getId());
		Button btnPrecedent = (Button) findViewById(R.id.theme_precedent_button);
		TextView tvPrecedent = (TextView) findViewById(R.id.theme_precedent_textview);		
		if (adjacentExercises[0] != null) {
			btnPrecedent.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// The neighbour opens in the screen for its type and slides in from the left;
					// this screen is not finished.
					Intent intent = getExerciseAppropriateIntent(adjacentExercises[0].getType());
					intent.putExtra(EXERCISE, adjacentExercises[0].getId());
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		} else {
			btnPrecedent.setVisibility(View.INVISIBLE);
			tvPrecedent.setVisibility(View.INVISIBLE);
		}
		Button btnSuivant = (Button) findViewById(R.id.theme_suivant_button);
		TextView tvSuivant = (TextView) findViewById(R.id.theme_suivant_textview);
		if (adjacentExercises[1] != null) {
			btnSuivant.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = getExerciseAppropriateIntent(adjacentExercises[1].getType());
					intent.putExtra(EXERCISE, adjacentExercises[1].getId());
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
		} else {
			btnSuivant.setVisibility(View.INVISIBLE);
			tvSuivant.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Maps each of the four exercise types to its screen; any other value leaves the result null.
	 */
	private Intent getExerciseAppropriateIntent(ExerciseType type) {
		Intent intent = null;
		switch (type) {
		case YES_NO:
			intent = new Intent(ExerciseDragNDropActivity.this, ExerciseYesNoActivity.class);
			break;
		case MULTIPLE_CHOICES:
			intent = new Intent(ExerciseDragNDropActivity.this, ExerciseQCMActivity.class);
			break;
		case DRAG_N_DROP:
			intent = new Intent(ExerciseDragNDropActivity.this, ExerciseDragNDropActivity.class);
			break;
		case LINK:
			intent = new Intent(ExerciseDragNDropActivity.this, ExerciseLinkActivity.class);
			break;
		}
		return intent;
	}
	
	/**
	 * Adds the instruction resource to the parent. Text goes in an EditText, images open a popup
	 * on tap, and video or audio play in a VideoView that starts at once. Any other MIME type adds
	 * nothing.
	 */
	private void updateResource(final Resource resource, LinearLayout resourceParent) {
		if (resource.getMimeType().startsWith("text")) {
			LinearLayout resourceView = (LinearLayout) getLayoutInflater().inflate(
					R.layout.activity_exercise_qcm_text,null);
			EditText txtView = (EditText) resourceView.findViewById(R.id.instruction_text_view);
			// The text field sits inside a scroll view. While a finger is down, the parent is told
			// not to intercept, so the text itself scrolls; on release, touch handling goes back
			// to the parent. Returning false still lets the field handle the event.
			txtView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        if (v.getId() == R.id.instruction_text_view) {
			            v.getParent().requestDisallowInterceptTouchEvent(true);
			            int action = event.getAction();
			            switch (action & MotionEvent.ACTION_MASK) {
			                case MotionEvent.ACTION_UP:
			                    v.getParent().requestDisallowInterceptTouchEvent(false);
			                    break;
			            }
			        }
			        return false;
			    }
			});			
			Typeface normalFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
			txtView.setTextSize(getDynamicTextSize());
			try {
				txtView.setText(FileUtils.getResource(this, resource.getLocalUri()));
			} catch (Exception e) {
				txtView.setText(getResources().getString(R.string.error_loading_ressource));
			}
			resourceParent.addView(resourceView);
		} else if (resource.getMimeType().startsWith("image")) {
			LinearLayout resourceView = (LinearLayout) getLayoutInflater().inflate(
					R.layout.activity_exercise_qcm_image,null);
			ImageView img = (ImageView) resourceView.findViewById(R.id.imageThemeView);  
			img.setImageURI(Uri.parse(resource.getLocalUri()));
			img.setScaleType(ScaleType.FIT_CENTER);
			img.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					initiatePopupWindow(resource);
				}
			});
			resourceParent.addView(resourceView);
		} else if (resource.getMimeType().startsWith("video") || resource.getMimeType().startsWith("audio")) {
			LinearLayout resourceView = (LinearLayout) getLayoutInflater().inflate(
					R.layout.activity_exercise_qcm_video, null);
			VideoView vidView = (VideoView) resourceView.findViewById(R.id.videoView);
			vidView.setVideoURI(Uri.parse(resource.getLocalUri()));
			vidView.setZOrderOnTop(true);
			vidView.setMediaController(new MediaController(this));
			vidView.requestFocus();
			vidView.start();
			resourceParent.addView(resourceView);
			// Audio uses the same VideoView but with zero height, so only sound remains. The cast
			// relies on params the parent assigns in addView, so this step must come after it.
			if (resource.getMimeType().startsWith("audio")) {
				LinearLayout.LayoutParams linearParams =  (LinearLayout.LayoutParams) resourceView.getLayoutParams();
				linearParams.height = 0;
				resourceView.setLayoutParams(linearParams);
			}
		}
	}
	
	/**
	 * Computed once, then returned from the cache on later calls.
	 */
	private int getDynamicTextSize() {
		if (dynamicTextSize > 0) {
			return dynamicTextSize;
		}			
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;
		Log.i(TAG, "widthPixels=" + widthPixels + " heightPixels=" + heightPixels + " scaleFactor=" + scaleFactor);
		// Pixels divided by density give dp: 1080 px at density 3 is 360 dp.
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		Log.i(TAG, "widthDp=" + widthDp + " heightDp=" + heightDp);
		// Example: 1440 px at density 2 is 720 dp, which is not above 720, so the dimension
		// resource is used, in sp like the 16 above, clamped to the range 11 to 16.
		if (widthDp > 720) {
			dynamicTextSize = 16;
		} else {
			// A pixel dimension divided by scaledDensity gives sp: 42 px at scaledDensity 3 is 14
			// sp, inside the range, while 60 px gives 20 and is clamped to 16.
			dynamicTextSize = Math.round(getResources().getDimension(R.dimen.drag_and_drop_box_text_size) / metrics.scaledDensity);
			if (dynamicTextSize > 16) {
				dynamicTextSize = 16;
			} else if (dynamicTextSize < 11) {
				dynamicTextSize = 11;
			}
		}
		Log.i(TAG, "this.dynamicTextSize=" + this.dynamicTextSize);
		return dynamicTextSize;
	}
	
	/**
	 * Builds the view under a drop zone: text 2 sp smaller than the instruction size (14 when that
	 * size is 16) with at most ten lines, fitted images, or a play button with its own player.
	 * Returns null for any other MIME type.
	 */
	private View createResourceView(Resource drawableResource) {
		View itemView = null;
		if (drawableResource.getMimeType().startsWith("text")) {
			itemView = new TextView(this);
			try {
				((TextView)itemView).setText(FileUtils.getResource(this, drawableResource.getLocalUri()));
			} catch (Exception e) {
				((TextView)itemView).setText(getResources().getString(R.string.error_loading_ressource));
			}
			Typeface normalFont = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
			((TextView)itemView).setTextSize(getDynamicTextSize() - 2);
			((TextView)itemView).setMaxLines(10);
			((TextView)itemView).setTextColor(getResources().getColor(R.color.black));
			return itemView;
		} else if (drawableResource.getMimeType().startsWith("image")) {
			itemView = new ImageView(this);
			((ImageView)itemView).setImageURI(Uri.parse(drawableResource.getLocalUri()));
			((ImageView)itemView).setScaleType(ScaleType.FIT_CENTER);
			return itemView;
		} else if (drawableResource.getMimeType().startsWith("audio")) {
			final ImageView audioView = new ImageView(this);
			audioView.setImageResource(R.drawable.play);
			audioView.setScaleType(ScaleType.FIT_XY);
            final MediaPlayer mp = MediaPlayer.create(this, Uri.parse(drawableResource.getLocalUri()));
            mediaPlayers.add(mp);
            mp.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    audioView.setImageResource(R.drawable.play);
                }
            });
			// Same toggle as the audio tiles, and it shares currentMediaPlayer with them, so a
			// zone clip and a tile clip never play together.
			audioView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
	                if (mp.isPlaying()) {
	                	mp.pause();
	                	audioView.setImageResource(R.drawable.play);
	                } else {
	                	if (currentMediaPlayer != null && currentMediaPlayer.isPlaying()) {
	                		currentMediaPlayer.pause();
	                		currentMediaPlayer.seekTo(0);
	                	}
	                	currentMediaPlayer = mp;
	                	mp.start();
	                	audioView.setImageResource(R.drawable.pause);
	                }
				}
			});
			return audioView;
		} 

		return null;
	}
	
	/**
	 * Shows the image full screen. The field is replaced on each call, so the shared close
	 * listener acts on the newest popup. Any failure is only printed.
	 */
	private void initiatePopupWindow(final Resource resource) {
        try {
            LayoutInflater inflater = (LayoutInflater) ExerciseDragNDropActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup, (ViewGroup) findViewById(R.id.popup_element));
            // The popup is focusable, so it takes touches and key events before the screen below.
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
            ImageView imageResource = (ImageView) layout.findViewById(R.id.imgViewPopUp);
            imageResource.setImageURI(Uri.parse(resource.getLocalUri()));
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            imageResource.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Shows the text resource in an alert dialog with an empty title; a read failure is only
	 * printed.
	 */
	private void initiatePopupTextWindow(final Resource resource) {
	    try {
	        UtilGUI.displayAlertDialogNoCancel(this, "", FileUtils.getResource(this, resource.getLocalUri()));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	 }
	
	/**
	 * Back does nothing, so the screen is left only through its buttons or when the exercise ends.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Starts a drag on long press. A tile carries its choiceRef as tag; an inner audio image has
	 * none, so its parent tile is dragged instead. The dragged view is passed as local state for
	 * the drop handler and stays hidden until a drop places or restores it.
	 */
	private final class MyLongClickListener implements OnLongClickListener {
	
	  public boolean onLongClick(View view) {
	    ClipData.Item item = new ClipData.Item((CharSequence)view.getTag());

	    String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
	    final View actualView;
	    if (view.getTag() == null) { 
	      actualView = (View) view.getParent();
	    } else {
	      actualView = view;
	    }
	    // The ClipData label is the choiceRef, and its single item is typed as plain text.
	    ClipData data = new ClipData(actualView.getTag().toString(), clipDescription, item);
	    // The shadow is drawn from the pressed view, so an audio tile's shadow shows only its
	    // button.
	    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
	    actualView.startDrag(data, shadowBuilder, actualView, 0);
	    
	    actualView.setVisibility(View.INVISIBLE);
	    
	    return true;
	  }
	}
}
