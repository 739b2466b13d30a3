/*
 * Swaps the menu screens in and out of main_container, one fragment at a time, and gives each one
 * its data as Serializable arguments read from the DatabaseHandler built in onCreate.
 * showMainButtons and showThemeList are public, so code holding this activity can switch screens
 * later.
 */
package fr.taltafen.francais.formation;

import android.app.Fragment;
import android.os.Bundle;

import fr.taltafen.francais.formation.activity.Francais3Activity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.fragment.HomeButtonsFragment;
import fr.taltafen.francais.formation.fragment.PrefaceFragment;
import fr.taltafen.francais.formation.fragment.ThemeListFragment;
import fr.taltafen.francais3.formation.R;

/**
 * Menu principal : la préface, puis les boutons d'accueil et la liste des thèmes, dans un même
 * conteneur. L'extra "menu_training" ouvre directement la liste des thèmes.
 */
public class MainActivity extends Francais3Activity {

    /**
     * Set in onCreate; showThemeList reads it, so neither public method may run before onCreate.
     */
    private DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = new DatabaseHandler(this);

        // A missing extra counts as false, so a plain launch shows the preface.
        if (getIntent().getBooleanExtra("menu_training", false)) {
            showThemeList();
        } else {
            Bundle args = new Bundle();
            args.putSerializable("customization", db.getCustomization());
            show(new PrefaceFragment(), args);
        }
    }

    public void showMainButtons() {
        show(new HomeButtonsFragment(), null);
    }

    public void showThemeList() {
        Bundle args = new Bundle();
        args.putSerializable("theme", db.getThemes());
        args.putSerializable("customization", db.getCustomization());
        show(new ThemeListFragment(), args);
    }

    private void show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // replace removes the fragment already in the container. The transaction is not added to
        // the back stack, so Back leaves the activity instead of returning to the previous
        // fragment.
        getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
