/*
 * Settings screen with two buttons. One deletes the stored exercise results through
 * DatabaseHandler and confirms with a toast; the other closes the screen.
 */
package fr.taltafen.francais.formation.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.utils.UtilGUI;
import fr.taltafen.francais3.formation.R;

/**
 * Paramètres : effacer les résultats des exercices.
 */
public class SettingsActivity extends Francais3Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Button deleteResultsButton = (Button) findViewById(R.id.settings_delete_results_button);
        deleteResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new DatabaseHandler is built on each click, and the toast is shown right after
                // deleteResults returns, on the UI thread.
                new DatabaseHandler(SettingsActivity.this).deleteResults();
                UtilGUI.displayToast(SettingsActivity.this, "Les résultats ont été effacés");
            }
        });

        Button backButton = (Button) findViewById(R.id.theme_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever screen started this one.
                finish();
            }
        });
    }
}
