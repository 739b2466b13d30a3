/*
 * Runs a matching exercise in which the user pairs the items of a left column with items of a
 * right column. onCreate loads the exercise by the id in the intent and parses its JSON content
 * into (choice ref, answer ref) pairs. It then builds the left column in the parsed order, a
 * drawing strip in the middle, and a shuffled right column. A long press selects an item on each
 * side; once both sides have a selection, a line is drawn, the pair is stored in responses and
 * both items are locked. When there are as many pairs as choices, determineResult scores the
 * exercise, saves the result and opens the next screen.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseLinkActivity extends Francais3Activity {

    /**
     * Intent extra key for an exercise id. onCreate reads it, and it is written when opening the
     * previous, next or following exercise.
     */
    private final String EXERCISE = "exercise";
    /**
     * Intent extra key for the parent exercise-set id, sent when the last exercise of the sequence
     * is finished.
     */
    private final String EXERCISESET = "exerciseset";
    private DatabaseHandler db;
    private Intent intent;
    private DragNDropOrLinkQuestionAnswer dragNDropOrLinkQuestionAnswer;
    private Exercise exercise;
    /**
     * Border items of the left column, in build order. The long-press handler resets all of their
     * backgrounds before it highlights the pressed one.
     */
    private List<View> leftViews;
    private List<View> rightViews;
    /**
     * One third of the screen width after both horizontal margins are removed. The left column,
     * the drawing strip and the right column each get this width, and it is also the x end of
     * drawn lines.
     */
    private int dividedScreenWidth;
    private DrawView drawingView;
    /**
     * Each entry is {startX, startY, endX, endY} in the drawing view's coordinates. The same list
     * object is handed to DrawView, so adding an entry and invalidating the view shows a new line.
     * Entries are only ever added.
     */
    private List<Float[]> linesToDraw = new ArrayList<>();
    /**
     * Left border item chosen by a long press but not yet paired, or null when none is pending. A
     * pair is made as soon as this field and selectedRightView are both set.
     */
    private View selectedLeftView;
    private View selectedRightView;
    /**
     * Padding applied to left items. It is read from resources while the columns are built and
     * reused by the right-hand listener when it computes a line end.
     */
    private int padding_item_to_drag;
    /**
     * Pairs the user has linked, each built from the left item's tag (choice ref) and the right
     * item's tag (answer ref). When its size reaches the number of choices, the exercise is
     * scored.
     */
    private List<ResourceChoice> responses = new ArrayList<>();

    /**
     * The audio item currently playing, so that starting another item pauses
     * the previous one
     */
    private MediaPlayer currentMediaPlayer = null;
    /**
     * Icon of currentMediaPlayer. It is set back to the play image when that player is paused by
     * another item or by onPause.
     */
    private ImageView currentImagePlayer;
    /**
     * Every player the screen creates, released when it is destroyed.
     */
    private List<MediaPlayer> mediaPlayers = new ArrayList<>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_link);
        this.db = new DatabaseHandler(this.getApplicationContext());
        this.intent = getIntent();
        if (this.intent != null) {
            // The id arrives as a Long under the EXERCISE extra. If no exercise matches it,
            // nothing beyond the bare layout is built.
            Long exerciseId = (Long) this.intent.getExtras().get(EXERCISE);
            this.exercise = db.getExercise(exerciseId);
            if (exercise != null) {
                constructExerciseDetail(this.exercise);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only the item last started from this screen, and puts its icon back to "play";
        // other players are left as they are.
        if (currentMediaPlayer != null && currentMediaPlayer.isPlaying()) {
            currentMediaPlayer.pause();
            currentImagePlayer.setImageResource(R.drawable.play);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each player created for an audio item is released here and nowhere earlier, so every
        // player stays usable for the whole life of the screen.
        for (MediaPlayer mediaPlayer : mediaPlayers) {
            mediaPlayer.release();
        }
    }

    /**
     * Builds the screen in a fixed order: header, trigger resource, parsed choices, left column,
     * drawing strip, right column, then the button bar. The left column is built before the
     * shuffle, and both columns read the same list returned by getChoices().
     */
    @SuppressWarnings("deprecation")
    private void constructExerciseDetail(final Exercise exercise) {
        /** recuperation de la largeur en pixel de l'ecran **/
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int horizontalMargins = (int) getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;
        // Integer division drops the remainder, and the cast binds to getDimension before the
        // doubling. Example: a 1080-pixel screen with 16-pixel margins gives (1080 - 32) / 3 =
        // 349.
        dividedScreenWidth = (size.x - horizontalMargins) / 3;

        leftViews = new ArrayList<View>();
        rightViews = new ArrayList<View>();

        // The theme is reached through the exercise set and the subtheme. The same chain gives the
        // subtheme type that switches on the test-mode styling below.
        Theme theme = exercise.getParentExerciseSet().getParentSubtheme().getParentTheme();
        ImageView mImageView = (ImageView) findViewById(R.id.imageThemeView);

        Resource logoResource = db.getResource(Long.valueOf(theme.getLogoRef()));
        // The logo is optional. A missing resource leaves the image view as the layout defines it.
        if (logoResource != null) {
            mImageView.setImageURI(Uri.parse(logoResource.getLocalUri()));
        }

        TextView question = (TextView) findViewById(R.id.subtheme_text_view);
        question.setText(exercise.getName());
        question.setTextColor(this.getResources().getColor(R.color.white));

        if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
            // Test subthemes get a red bordered title. The API check uses setBackgroundDrawable
            // below Jelly Bean, where setBackground is not available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                question.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
            } else {
                question.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutId);
        // The trigger ref is looked up like the other refs, and updateResource adds it to the main
        // layout.
        Resource triggerResource = db.getResource(Long.valueOf(exercise.getTriggerRef()));
        /** ajouter le trigger a la layout principale **/
        updateResource(triggerResource, layout);

        // In test mode the bottom navigation menu is hidden, so the scroll view gets bottom
        // padding instead.
        if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearMenu);
            linearLayout.setVisibility(View.GONE);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
            scrollView.setPadding(0, 0, 0, 40);
        }

        /**
         * recuperation des ressources= contenu de mes deux colonnes
         */
        this.dragNDropOrLinkQuestionAnswer = new DragNDropOrLinkQuestionAnswer();

        this.dragNDropOrLinkQuestionAnswer.setExercise(exercise);
        // This local list is separate from the responses field that collects the user's links. It
        // holds the expected pairs parsed from the content.
        List<ResourceChoice> responses = new ArrayList<ResourceChoice>();
        try {
            // Parcours du JSON pour créer la question et donc les deux colonnes
            JSONArray array = new JSONArray(exercise.getContent());
            JSONObject jsonobj = (JSONObject) array.get(0);

            JSONArray jsonArray = (JSONArray) jsonobj.get("choices");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject ob = (JSONObject) jsonArray.get(i);
                ResourceChoice r = new ResourceChoice(ob.getString("choiceRef"), ob.getString("answerRef"));
                responses.add(r);
            }

            dragNDropOrLinkQuestionAnswer.setChoices(responses);

        } catch (JSONException e) {
            // A malformed content string is only logged. setChoices runs only after the loop, so
            // pairs parsed before the error are not stored.
            e.printStackTrace();
        }

        /** Creation Colonne de gauche **/
        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.left_elements);
        ViewGroup.LayoutParams paramsLeft = leftLayout.getLayoutParams();
        paramsLeft.width = dividedScreenWidth;
        leftLayout.setLayoutParams(paramsLeft);

        // Left items follow the parsed order. Each one is a fixed-size square border item holding
        // one text, audio or image view.
        for (final ResourceChoice choice : dragNDropOrLinkQuestionAnswer.getChoices()) {
            final LinearLayout borderItem = new LinearLayout(this);
            LayoutParams itemParams = new LayoutParams(((int) getResources().getDimension(R.dimen.item_link_height_size)),
                    (int) getResources().getDimension(R.dimen.item_link_height_size));
            // With no right margin and right gravity, the item sits against the drawing strip,
            // where lines start at x = 0.
            itemParams.setMargins(1, 1, 0, 1);
            itemParams.gravity = Gravity.RIGHT;
            borderItem.setLayoutParams(itemParams);
            borderItem.setBackground(getResources().getDrawable(R.drawable.shape));
            View resourceItem;

            // The choice ref is parsed as a number to fetch the resource. Its MIME-type prefix
            // (text, audio, anything else) decides which kind of inner view is built.
            Resource clickableResource = db.getResource(Long.valueOf(choice.getChoiceRef()));
            TextView text;
            if (clickableResource.getMimeType().startsWith("text")) {
                resourceItem = text = new TextView(this);
                try {
                    text.setText(FileUtils.getResource(this, clickableResource.getLocalUri()));
                    text.setTextColor(getResources().getColor(R.color.black_new_design));
                    // The text size is taken in raw pixels from a dimension resource, so it
                    // follows that resource value and not the user's font scale.
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.item_link_text_size));
                    Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
                    text.setTypeface(typeFace);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading the file or loading the font shows the error
                    // string in place of the content.
                    text.setText(getResources().getString(R.string.error_loading_ressource));
                }
            } else {
                resourceItem = new ImageView(this);
                if (clickableResource.getMimeType().startsWith("audio")) {
                    ((ImageView) resourceItem).setImageResource(R.drawable.play);
                    // One player is created per audio item and kept in mediaPlayers, so onDestroy
                    // can release it.
                    MediaPlayer mp = MediaPlayer.create(this, Uri.parse(clickableResource.getLocalUri()));
                    mediaPlayers.add(mp);
                    ((ImageView) resourceItem).setScaleType(ScaleType.CENTER);
                    // The icon carries both listeners: a tap toggles playback and a long press
                    // selects the item. The icon has no tag, so the long-press handler moves up to
                    // its parent border item.
                    final ImageView iv = (ImageView) resourceItem;
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            iv.setImageResource(R.drawable.play);
                        }
                    });
                    ((ImageView) resourceItem).setOnClickListener(new LeftAudioItemClickListener(mp, iv));
                    ((ImageView) resourceItem).setOnLongClickListener(new LeftItemLongClickListener());
                } else {
                    ((ImageView) resourceItem).setImageURI(Uri.parse(clickableResource.getLocalUri()));
                    ((ImageView) resourceItem).setScaleType(ScaleType.FIT_CENTER);
                }

            }
            // The inner view is the item size minus 10, with 5 on each side, so it exactly fills
            // the border item. Example: a 100-pixel item gives a 90-pixel child plus 5 + 5.
            LayoutParams childItemParams = new LayoutParams(((int) getResources()
                    .getDimension(R.dimen.item_link_height_size)) - 10, (int) getResources()
                    .getDimension(R.dimen.item_link_height_size) - 10);
            childItemParams.setMargins(5, 5, 5, 5);
            // This is assigned on every pass with the same resource value. The right-hand
            // long-press listener reads it later.
            padding_item_to_drag = (int) getResources().getDimension(R.dimen.padding_item_to_drag);
            resourceItem.setPadding(padding_item_to_drag, padding_item_to_drag, padding_item_to_drag, padding_item_to_drag);
            resourceItem.setLayoutParams(childItemParams);
            // The tag is the choice ref. It separates a border item from its tagless inner view,
            // and it becomes the first half of a response.
            borderItem.setTag(choice.getChoiceRef());
            borderItem.addView(resourceItem);

            leftLayout.addView(borderItem);
            borderItem.setOnLongClickListener(new LeftItemLongClickListener());

            // Only image items open the full-screen popup on a tap. Audio items use their tap for
            // playback, and text items have no tap action.
            if (clickableResource.getMimeType().startsWith("image")) {
                borderItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        initiatePopupWindow(clickableResource);
                    }
                });
            }
            leftViews.add(borderItem);

        }

        LinearLayout drawingLayout = (LinearLayout) findViewById(R.id.drawing_layout);
        LinearLayout.LayoutParams drawingParams = (LinearLayout.LayoutParams) drawingLayout.getLayoutParams();
        drawingParams.width = dividedScreenWidth;
        drawingLayout.setLayoutParams(drawingParams);
        // DrawView receives the linesToDraw list itself, so later additions appear after
        // invalidate().
        drawingView = new DrawView(linesToDraw, this);
        LinearLayout.LayoutParams drawingViewParams = new LinearLayout.LayoutParams(dividedScreenWidth, LayoutParams.MATCH_PARENT);
        drawingView.setLayoutParams(drawingViewParams);
        drawingLayout.addView(drawingView);

        /** Creation Colonne de droite **/
        List<ResourceChoice> rightList = dragNDropOrLinkQuestionAnswer.getChoices();
        // Shuffling keeps answers from lining up with their choices. It reorders the list returned
        // by getChoices, after the left column has already been built from it.
        Collections.shuffle(rightList);
        LinearLayout rightLayout = (LinearLayout) findViewById(R.id.right_elements);
        LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) rightLayout.getLayoutParams();
        paramsRight.width = dividedScreenWidth;
        rightLayout.setLayoutParams(paramsRight);
        for (int i = 0; i < rightList.size(); i++) {
            LinearLayout borderItem = new LinearLayout(this);
            LayoutParams itemParams = new LayoutParams(((int) getResources().getDimension(R.dimen.item_link_height_size)),
                    (int) getResources().getDimension(R.dimen.item_link_height_size));
            // Margins on every side and left gravity keep the item against the right edge of the
            // drawing strip.
            itemParams.setMargins(1, 1, 1, 1);
            itemParams.gravity = Gravity.LEFT;
            borderItem.setLayoutParams(itemParams);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                borderItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
            } else {
                borderItem.setBackground(getResources().getDrawable(R.drawable.shape));
            }

            final View resourceItem;
            // Each right item shows the answer half of a pair; its answer ref is looked up like a
            // choice ref.
            Resource clickableResource = db.getResource(Long.valueOf(rightList.get(i).getAnswerRef()));
            if (clickableResource.getMimeType().startsWith("text")) {
                // Right-hand text uses setTextSize(12), which is in scaled pixels, plus a fixed
                // padding. Left text uses a pixel dimension and the custom font instead.
                resourceItem = new TextView(this);
                try {
                    ((TextView) resourceItem).setText(FileUtils.getResource(this, clickableResource.getLocalUri()));
                    ((TextView) resourceItem).setTextColor(getResources().getColor(R.color.black_new_design));
                    ((TextView) resourceItem).setTextSize(12);
                    ((TextView) resourceItem).setPadding(5, 5, 5, 5);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((TextView) resourceItem).setText(getResources().getString(R.string.error_loading_ressource));
                }
            } else {
                resourceItem = new ImageView(this);
                if (clickableResource.getMimeType().startsWith("audio")) {
                    ((ImageView) resourceItem).setImageResource(R.drawable.play);
                    final MediaPlayer mp = MediaPlayer.create(this, Uri.parse(clickableResource.getLocalUri()));
                    mediaPlayers.add(mp);
                    // As on the left, the icon toggles playback on a tap and selects its parent
                    // border item on a long press.
                    final ImageView iv = (ImageView) resourceItem;
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            iv.setImageResource(R.drawable.play);
                        }
                    });
                    ((ImageView) resourceItem).setOnClickListener(new RightAudioItemClickListener(mp, iv));
                    ((ImageView) resourceItem).setOnLongClickListener(new RightItemLongClickListener());
                } else {
                    ((ImageView) resourceItem).setImageURI(Uri.parse(clickableResource.getLocalUri()));
                }
                ((ImageView) resourceItem).setScaleType(ScaleType.FIT_CENTER);
            }

            LayoutParams childItemParams = new LayoutParams(((int) getResources()
                    .getDimension(R.dimen.item_link_height_size)) - 10, (int) getResources()
                    .getDimension(R.dimen.item_link_height_size) - 10);
            childItemParams.setMargins(5, 5, 5, 5);
            resourceItem.setLayoutParams(childItemParams);
            // Tagged with the answer ref, which becomes the second half of a response pair.
            borderItem.setTag(rightList.get(i).getAnswerRef());
            borderItem.addView(resourceItem);
            rightLayout.addView(borderItem);
            borderItem.setOnLongClickListener(new RightItemLongClickListener());
            if (clickableResource.getMimeType().startsWith("image")) {
                borderItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initiatePopupWindow(clickableResource);
                    }
                });
            }
            rightViews.add(borderItem);
        }

        addValidateClickListener();
        addButtonBarHandlers();
    }

    /**
     * Wires the bottom bar. Previous and next come from one database lookup that returns a
     * two-element array: index 0 is the previous exercise, index 1 the next, and either may be
     * null.
     */
    private void addButtonBarHandlers() {
        Button recommencerButton = (Button) findViewById(R.id.theme_recommencer_button);
        recommencerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts by finishing this screen and relaunching the same intent. The exercise
                // is rebuilt, which clears lines and links and reshuffles the right column.
                Intent i = getIntent();
                finish();
                startActivity(i);
            }
        });
        Button retourMenuButton = (Button) findViewById(R.id.theme_menu_button);
        retourMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final Exercise[] previousNextExercises = db.getPreviousAndNextExercise(exercise.getId());
        Button precedentButton = (Button) findViewById(R.id.theme_precedent_button);
        TextView tv = (TextView) findViewById(R.id.theme_precedent_textview);
        if (previousNextExercises[0] != null) {
            precedentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The neighbour's type decides which activity opens, and its id is passed
                    // under EXERCISE so that screen loads it.
                    Intent i = getExerciseAppropriateIntent(previousNextExercises[0].getType());
                    i.putExtra(EXERCISE, previousNextExercises[0].getId());
                    startActivity(i);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        } else {
            // With no previous exercise, the button and its caption are hidden. INVISIBLE keeps
            // their space in the layout.
            precedentButton.setVisibility(View.INVISIBLE);
            tv.setVisibility(View.INVISIBLE);
        }
        Button suivantButton = (Button) findViewById(R.id.theme_suivant_button);
        TextView tv2 = (TextView) findViewById(R.id.theme_suivant_textview);
        // Next follows the same rule, using index 1.
        if (previousNextExercises[1] != null) {
            suivantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = getExerciseAppropriateIntent(previousNextExercises[1].getType());
                    i.putExtra(EXERCISE, previousNextExercises[1].getId());
                    startActivity(i);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        } else {
            suivantButton.setVisibility(View.INVISIBLE);
            tv2.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Maps an exercise type to the activity that shows it. Any type not listed leaves the intent
     * null.
     */
    private Intent getExerciseAppropriateIntent(ExerciseType type) {
        Intent intent = null;
        switch (type) {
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
            default:
                break;
        }
        return intent;
    }

    private void addValidateClickListener() {
    }

    /**
     * Adds the trigger resource to the main layout, using one of three inflated layouts chosen by
     * MIME-type prefix. Any other MIME type adds nothing.
     */
    @SuppressWarnings("deprecation")
    private void updateResource(final Resource resource, LinearLayout layout) {
        if (resource.getMimeType().startsWith("text")) {
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout resourceDetail = (LinearLayout) inflater.inflate(R.layout.activity_exercise_qcm_text, null);

            EditText resourceText = (EditText) resourceDetail.findViewById(R.id.instruction_text_view);
            // Touching the instruction text tells the parent not to intercept touches until the
            // finger lifts, so the text can scroll inside the outer scroll view. Returning false
            // lets the EditText still handle the touch itself.
            resourceText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    if (v.getId() == R.id.instruction_text_view) {

                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                };
            });
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/calibri.ttf");
            resourceText.setTypeface(typeFace);
            try {
                resourceText.setText(FileUtils.getResource(this, resource.getLocalUri()));
            } catch (Exception e) {
                // A read failure shows the error string; here nothing is logged.
                resourceText.setText(getResources().getString(R.string.error_loading_ressource));
            }
            layout.addView(resourceDetail);

        } else if (resource.getMimeType().startsWith("image")) {
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout resourceDetail = (LinearLayout) inflater.inflate(R.layout.activity_exercise_qcm_image, null);

            ImageView imageResource = (ImageView) resourceDetail.findViewById(R.id.imageThemeView);
            imageResource.setImageURI(Uri.parse(resource.getLocalUri()));

            // Tapping the trigger image opens it full screen in the popup.
            imageResource.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    initiatePopupWindow(resource);
                }
            });

            layout.addView(resourceDetail);

        } else if (resource.getMimeType().startsWith("video") || resource.getMimeType().startsWith("audio")) {
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout resourceDetail = (LinearLayout) inflater.inflate(R.layout.activity_exercise_qcm_video, null);
            VideoView videoView = (VideoView) resourceDetail.findViewById(R.id.videoView);
            videoView.setVideoURI(Uri.parse(resource.getLocalUri()));
            // Video and audio both use a VideoView with a media controller, and playback starts as
            // soon as the screen is built.
            videoView.setZOrderOnTop(true);
            videoView.setMediaController(new MediaController(this));
            videoView.requestFocus();
            videoView.start();
            layout.addView(resourceDetail);
            // For audio, the container is shrunk to a fixed height after it has been added.
            if (resource.getMimeType().startsWith("audio")) {

                LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) resourceDetail.getLayoutParams();
                videoParams.height = 150;
                resourceDetail.setLayoutParams(videoParams);
            }
        }
    }

    // Détermine si l'utilisateur a réussit où non l'exercice
    private void determineResult() {
        // Scores the exercise: every expected pair must equal some recorded response under
        // ResourceChoice.equals. The outer loop stops at the first expected pair with no match.
        // Example: expected A→1 and B→2 against responses A→2 and B→1 finds no match for A→1, so
        // the result is false after one pass.
        boolean allAnswerValid = true;
        for (int i = 0; i < dragNDropOrLinkQuestionAnswer.getChoices().size() && allAnswerValid; ++i) {
            boolean findMatching = false;
            for (ResourceChoice response : responses) {
                if (dragNDropOrLinkQuestionAnswer.getChoices().get(i).equals(response)) {
                    findMatching = true;
                    break;
                }
            }
            allAnswerValid = findMatching;
        }
        // The result is saved before any navigation, whether it passed or failed.
        this.db.saveExerciseResult(new Result(exercise.getId(), allAnswerValid));

        Intent i;
        Exercise[] previousNextExercises = db.getPreviousAndNextExercise(exercise.getId());
        // For the last exercise of the sequence, a test subtheme opens the test result screen.
        // Otherwise the set detail screen is brought back with CLEAR_TOP and this screen is
        // finished. Both receive the exercise-set id.
        if (previousNextExercises[1] == null) {
            if (exercise.getParentExerciseSet().getParentSubtheme().getType().equals(SubthemeType.TEST)) {
                i = new Intent(this, ExerciseTestResultActivity.class);
            } else {
                i = new Intent(this, ExerciseSetDetailActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
            }
            i.putExtra(EXERCISESET, exercise.getParentExerciseSet().getId());
        } else {
            // Otherwise the next exercise opens through the shared helper, with its id under
            // EXERCISE.
            i = ActivityUtils.getExerciseAppropriateIntent(this, previousNextExercises[1].getType());
            i.putExtra(EXERCISE, previousNextExercises[1].getId());
        }
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // déshabiliter le boutton retour
    }

    private PopupWindow popupWindow;
    private Button btnClosePopup;

    /**
     * Shows the resource's image in a full-screen, focusable popup. Its close button dismisses
     * through the popupWindow field, which holds the latest popup. Any failure is only logged.
     */
    private void initiatePopupWindow(Resource resource) {
        try {
            // We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup, (ViewGroup) findViewById(R.id.popup_element));
            popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
            ImageView imgView = (ImageView) layout.findViewById(R.id.imgViewPopUp);
            imgView.setImageURI(Uri.parse(resource.getLocalUri()));
            btnClosePopup = (Button) layout.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses whichever popup the field references at the moment of the click.
     */
    private OnClickListener cancel_button_click_listener = new OnClickListener() {
        public void onClick(View v) {
            popupWindow.dismiss();
        }
    };

    /**
     * Paints the lines that connect the two columns. It keeps no data of its own and draws from
     * the list it was given.
     */
    public class DrawView extends View {

        Paint paint = new Paint();
        public List<Float[]> lines;

        public DrawView(List<Float[]> linesToDrawIn, Context context) {
            super(context);
            lines = linesToDrawIn;
            paint.setStrokeWidth(12);
            paint.setColor(getResources().getColor(R.color.blue));
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (lines != null && lines.size() > 0) {
                for (Iterator<Float[]> iterator = lines.iterator(); iterator.hasNext(); ) {
                    Float[] pointsToDraw = iterator.next();
                    // Each entry is read as x1, y1, x2, y2 and drawn with the same 12-wide blue
                    // paint.
                    canvas.drawLine(pointsToDraw[0], pointsToDraw[1], pointsToDraw[2], pointsToDraw[3], paint);
                }
            }
        }
    }

    /**
     * Selects a left item on a long press. If a right item is already selected, it links the two.
     */
    private class LeftItemLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Only one left item is highlighted at a time, because every left item is reset before
            // the new one is marked.
            for (Iterator<View> iterator = leftViews.iterator(); iterator.hasNext(); ) {
                View tempLeftView = iterator.next();
                tempLeftView.setBackground(getResources().getDrawable(R.drawable.shape));
            }
            // A tagless view is the inner audio icon, so the selection becomes its border item. A
            // tagged view is the border item itself.
            if (v.getTag() == null) {
                selectedLeftView = (View) v.getParent();

            } else {
                selectedLeftView = v;
            }
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                selectedLeftView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_selected));
            } else {
                selectedLeftView.setBackground(getResources().getDrawable(R.drawable.shape_selected));
            }

            // Completing a pair: draw the line, record the response, then lock both items and
            // clear the selections.
            if (selectedRightView != null) {

                int lineLeftX = 0;
                // Line ends sit at the vertical centre of each item, and getY is measured from the
                // item's own column. Example: an item at y 120 with height 90 gives 120 + 90 / 2 =
                // 165.
                int lineLeftY = (int) (selectedLeftView.getY() + (selectedLeftView.getHeight() / 2));
                // The left end is at the strip's left edge and the right end at x =
                // dividedScreenWidth, the strip's full width.
                int lineRightX = dividedScreenWidth;
                int lineRightY = (int) (selectedRightView.getY() + (selectedRightView.getHeight() / 2));
                linesToDraw.add(new Float[]{(float) lineLeftX, (float) lineLeftY, (float) lineRightX, (float) lineRightY});

                drawingView.invalidate();

                // Stored as (choice ref, answer ref) taken from the border tags, the same shape as
                // the parsed pairs, so determineResult can compare them.
                responses.add(new ResourceChoice(selectedLeftView.getTag().toString(), selectedRightView.getTag().toString()));
                // The inner views lose their long-click listeners too: an audio icon carries its
                // own, whichever part of the item was pressed.
                ((LinearLayout) selectedLeftView).getChildAt(0).setOnLongClickListener(null);
                ((LinearLayout) selectedRightView).getChildAt(0).setOnLongClickListener(null);
                if (v.getTag() == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        ((View) v.getParent()).setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                    } else {
                        ((View) v.getParent()).setBackground(getResources().getDrawable(R.drawable.shape));
                    }
                }

                // With its border listeners removed, a linked item cannot be selected again, so
                // each item appears in at most one response.
                selectedLeftView.setOnClickListener(null);
                selectedLeftView.setOnLongClickListener(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    selectedLeftView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                } else {
                    selectedLeftView.setBackground(getResources().getDrawable(R.drawable.shape));
                }
                selectedLeftView = null;

                selectedRightView.setOnClickListener(null);
                selectedRightView.setOnLongClickListener(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    selectedRightView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                } else {
                    selectedRightView.setBackground(getResources().getDrawable(R.drawable.shape));
                }
                selectedRightView = null;

                // Scoring runs once the number of links equals the number of choices.
                if (dragNDropOrLinkQuestionAnswer.getChoices().size() == responses.size()) {
                    determineResult();
                }
            }

            return true;
        }
    }

    /**
     * Long press on a right item, mirroring LeftItemLongClickListener.
     */
    private class RightItemLongClickListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Every right item is reset before the pressed one is highlighted. The same tag rule
            // maps an inner audio icon to its border item.
            for (Iterator<View> iterator = rightViews.iterator(); iterator.hasNext(); ) {
                View tempRightView = iterator.next();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    tempRightView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                } else {
                    tempRightView.setBackground(getResources().getDrawable(R.drawable.shape));
                }
            }
            if (v.getTag() == null) {
                selectedRightView = (View) v.getParent();
            } else {
                selectedRightView = v;
            }
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                selectedRightView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_selected));
            } else {
                selectedRightView.setBackground(getResources().getDrawable(R.drawable.shape_selected));
            }

            if (selectedLeftView != null) {

                int lineLeftX = 0;
                int lineLeftY = (int) (selectedLeftView.getY() + (selectedLeftView.getHeight() / 2));
                // Here the right end is placed past the strip width by twice the left-item
                // padding.
                int lineRightX = dividedScreenWidth + padding_item_to_drag * 2;
                int lineRightY = (int) (selectedRightView.getY() + (selectedRightView.getHeight() / 2));

                linesToDraw.add(new Float[]{(float) lineLeftX, (float) lineLeftY, (float) lineRightX, (float) lineRightY});
                drawingView.invalidate();

                responses.add(new ResourceChoice(selectedLeftView.getTag().toString(), selectedRightView.getTag().toString()));
                // The inner views lose their long-click listeners too: an audio icon carries its
                // own, whichever part of the item was pressed.
                ((LinearLayout) selectedLeftView).getChildAt(0).setOnLongClickListener(null);
                ((LinearLayout) selectedRightView).getChildAt(0).setOnLongClickListener(null);

                selectedLeftView.setOnClickListener(null);
                selectedLeftView.setOnLongClickListener(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    selectedLeftView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                } else {
                    selectedLeftView.setBackground(getResources().getDrawable(R.drawable.shape));
                }
                selectedLeftView = null;

                selectedRightView.setOnClickListener(null);
                selectedRightView.setOnLongClickListener(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    selectedRightView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
                } else {
                    selectedRightView.setBackground(getResources().getDrawable(R.drawable.shape));
                }
                selectedRightView = null;

                if (dragNDropOrLinkQuestionAnswer.getChoices().size() == responses.size()) {
                    determineResult();
                }
            }

            return true;
        }
    }

    /**
     * Toggles playback of one item's player. Starting it pauses the player last started from this
     * screen, if that is a different one, and resets its icon, so at most one of these players
     * plays at a time.
     */
    private class LeftAudioItemClickListener implements OnClickListener {
        private MediaPlayer mp;
        private ImageView imageView;

        public LeftAudioItemClickListener(MediaPlayer mymp, ImageView myimageView) {
            mp = mymp;
            imageView = myimageView;
        }

        @Override
        public void onClick(View v) {
            if (mp.isPlaying()) {
                mp.pause();
                imageView.setImageResource(R.drawable.play);
            } else {
                // The identity check stops the player that is about to start from being paused and
                // re-iconed first.
                if (currentMediaPlayer != null && currentMediaPlayer != this.mp) {
                    currentMediaPlayer.pause();
                    currentImagePlayer.setImageResource(R.drawable.play);
                }
                mp.start();
                imageView.setImageResource(R.drawable.pause);
                currentMediaPlayer = this.mp;
                currentImagePlayer = this.imageView;
            }

        }
    }

    /**
     * Same toggle as the left variant, for right-column audio items. Both variants share
     * currentMediaPlayer, so starting an item on either side pauses the other side's player.
     */
    private class RightAudioItemClickListener implements OnClickListener {
        private MediaPlayer mp;
        private ImageView imageView;

        public RightAudioItemClickListener(MediaPlayer mymp, ImageView myimageView) {
            mp = mymp;
            imageView = myimageView;
        }

        @Override
        public void onClick(View v) {
            if (mp.isPlaying()) {
                mp.pause();
                imageView.setImageResource(R.drawable.play);
            } else {
                if (currentMediaPlayer != null && currentMediaPlayer != this.mp) {
                    currentMediaPlayer.pause();
                    currentImagePlayer.setImageResource(R.drawable.play);
                }
                mp.start();
                imageView.setImageResource(R.drawable.pause);
                currentMediaPlayer = this.mp;
                currentImagePlayer = this.imageView;
            }

        }
    }
}
