/*
 * Builds the home menu screen. It applies the font override, inflates the home buttons layout and
 * wires three buttons: one starts the settings screen, one asks the host activity to show the
 * theme list, and one starts the subscription screen. Two of the buttons start a new activity from
 * an explicit intent. The training button casts the host to MainActivity, so this fragment must be
 * attached to a MainActivity. Window transitions for the host activity are set again each time the
 * view is created.
 */
package fr.taltafen.francais.formation.fragment;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.taltafen.francais.formation.MainActivity;
import fr.taltafen.francais.formation.activity.SettingsActivity;
import fr.taltafen.francais.formation.activity.SouscriptionHomeActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.customization.Customization;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.FontsOverride;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

public class HomeButtonsFragment extends Fragment {

    private final String HOME                    = "home";

    private ArrayList<Theme> themes;
    private Customization customization          ;

    private DownloadManager  dm                   ;

    private BroadcastReceiver receiver            ;
    boolean                   isRegistered = false;
    private Dialog            dialog;
    private DatabaseHandler   db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        db = new DatabaseHandler(getActivity()) ;

        //Applique la police Calibri aux familles de polices par défaut
        FontsOverride.setDefaultFont(getActivity(), "DEFAULT", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "MONOSPACE", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "SERIF", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "SANS_SERIF", "fonts/calibri.ttf");

        /****************************************************************
         *
         *Récupère les dimensions de l'écran.
         */
        Display display    = getActivity().getWindowManager().getDefaultDisplay();
        Point   size       = new Point()                                            ;
        display.getSize(size)                                                       ;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_buttons, container, false);



        /***********************************************************
         * Le bouton des paramètres. Ouvre l'écran des préférences.
         */
        Button goToSettings = (Button) view.findViewById(R.id.home_go_to_settings_button);
        // Delegates to settings() so the intent for the preferences screen is built in one place.
        goToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings();
            }
        });

        /***********************************************************
         * Le bouton Entrainement. Va permettre de lancer le fragment
         * des thèmes.
         */
        Button buttonGoTraining = (Button) view.findViewById(R.id.button_go_training);
        // The cast means a click throws ClassCastException if the fragment is hosted by any
        // activity other than MainActivity.
        buttonGoTraining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showThemeList();
            }
        });

        /***********************************************************
         * Le bouton Souscription. Ouvre l'écran de souscription.
         */
        Button buttonGoSubscription = (Button) view.findViewById(R.id.button_go_subscriptiopn);
        buttonGoSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The explicit intent targets SouscriptionHomeActivity, which is pushed on top of
                // the current activity and left on the back stack.
                Intent i= new Intent(getActivity(), SouscriptionHomeActivity.class) ;
                startActivity(i);
            }
        });

        // Runs on every view creation, so the host window's transitions are reset each time this
        // fragment is shown.
        setupWindowAnimations();

        return view;
    }

    private void setupWindowAnimations() {
        // Fade, Slide and the Window transition setters exist only from API 21, so older devices
        // skip the block and keep their default animations.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            // Durations are in milliseconds, so 5000 makes each transition last five seconds.
            fade.setDuration(5000);
            // The transitions are set on the host activity's window, so they apply to activity
            // entry and return, not to fragment changes.
            getActivity().getWindow().setEnterTransition(fade);
            Slide slide = new Slide();
            slide.setDuration(5000);
            getActivity().getWindow().setReturnTransition(slide);

        }
    }

    /**
     * Méthode qui va appeler les préférences.
     */
    private void settings() {
        // getActivity() supplies the context, so this must only run while the fragment is
        // attached.
        Intent myIntent = new Intent(getActivity(), SettingsActivity.class) ;
        startActivity(myIntent);

    }











}
