/*
 * Shows the themes passed in its arguments as a grid and opens a presentation screen for the one
 * tapped. onCreateView reads the theme list and a customization from the arguments, so both must
 * be set before the fragment is shown. It then puts the uppercased promotion text in the header
 * and fills the grid through MyAdapterThemesGridView. The adapter and the click listener share the
 * same themes list, so a clicked position indexes that list directly. A menu button sends the host
 * MainActivity back to its main buttons, and window transitions are set as on the home screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import fr.taltafen.francais.formation.MainActivity;
import fr.taltafen.francais.formation.activity.ThemePresentationActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.customization.Customization;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.FontsOverride;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

public class ThemeListFragment extends Fragment {

    /**
     * One key serves both for reading the themes from the arguments and for the extra passed to
     * ThemePresentationActivity.
     */
    private final String THEME                   = "theme";

    private ArrayList<Theme> themes;
    private Customization customization          ;

    private DownloadManager  dm                   ;

    private BroadcastReceiver receiver            ;
    boolean                   isRegistered = false;
    private Dialog            dialog;
    private DatabaseHandler   db;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        db = new DatabaseHandler(getActivity()) ;

        //Applique la police Calibri aux familles de polices par défaut
        FontsOverride.setDefaultFont(getActivity(), "DEFAULT", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "MONOSPACE", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "SERIF", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "SANS_SERIF", "fonts/calibri.ttf");

        /****************************************************************
         *
         *Récupère les dimensions de l'écran et la marge horizontale.
         */
        Display display    = getActivity().getWindowManager().getDefaultDisplay();
        Point   size       = new Point()                                            ;
        display.getSize(size)                                                       ;
        int    screenWidth = size.x                                                 ;
        // The margin is doubled to cover both sides, so a 16px margin gives 32.0.
        double horizontalMargins = getResources().getDimension(R.dimen.activity_horizontal_margin)*2 ;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_theme_list, container, false);

        /***********************************************************
         * Le bouton menu principal. Permet de revenir au menu
         * principal.
         */
        Button goToGeneralMenu = (Button) view.findViewById(R.id.menuPrincipaleFragment_theme_list);
        goToGeneralMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackToHome();
            }
        });

        // The cast assumes the "theme" argument holds an ArrayList of Theme. A missing argument
        // bundle throws here.
        themes          = (ArrayList<Theme>) this.getArguments().getSerializable(THEME)        ;
        customization   =             (Customization) this.getArguments().getSerializable("customization")      ;

        TextView promotion_text_view =  (TextView) view.findViewById(R.id.promotion_text_view);
        // toUpperCase uses the device's default locale, which can change letters in some locales.
        promotion_text_view.setText(customization.getPromotion().toUpperCase());

        GridView themes_layout =  (GridView) view.findViewById(R.id.themes_grid_layout) ;
        // The column count comes from an integer resource, so it can vary by device configuration.
        themes_layout.setNumColumns(getResources().getInteger(R.integer.themes_grid_col_count));



        int themeCount = 0 ;

        ArrayList<String> themesNames = new ArrayList<String>() ;
        ArrayList<String> logos       = new ArrayList<String>() ;

        for (Theme t : themes) {

            // themeCount climbs from 1 up to the column count and then restarts. With 3 columns
            // and 5 themes it goes 1, 2, 3, 1, 2.
            if (themeCount == getResources().getInteger(R.integer.themes_grid_col_count)) {

                themeCount= 0 ;
            }
            themesNames.add(t.getName()) ;
            themeCount++;
        }
        // The adapter gets its own database handler reference for the logo lookups.
        themes_layout.setAdapter(new MyAdapterThemesGridView(getActivity(),db,themes));




        themes_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // container is declared final so this listener can use it for the intent's
                // context.
                Intent myIntent = new Intent(container.getContext(), ThemePresentationActivity.class) ;
                // The theme is passed as a Serializable extra under "theme".
                myIntent.putExtra(THEME, themes.get(position)) ;
                startActivity(myIntent);
                // overridePendingTransition only takes effect when called right after
                // startActivity, which is why it follows that call here.
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);


            }
        });










        // Sets the same five-second fade and slide on the host window that the home screen uses.
        setupWindowAnimations();

        return view;
    }

    private void setupWindowAnimations() {
        // These transition classes and window setters exist only from API 21, so the check keeps
        // older devices off this path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            fade.setDuration(5000);
            getActivity().getWindow().setEnterTransition(fade);
            Slide slide = new Slide();
            slide.setDuration(5000);
            getActivity().getWindow().setReturnTransition(slide);

        }
    }



    /**
     * Méthode qui revient aux boutons principaux de l'accueil.
     */
    private void goBackToHome() {
        ((MainActivity)getActivity()).showMainButtons();

    }











}
