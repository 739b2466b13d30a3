package fr.taltafen.francais.formation.activity;

import android.app.Activity;

import fr.taltafen.francais.formation.utils.UpdatableActivity;
import fr.taltafen.francais.formation.utils.UtilGUI;

/**
 * Base des écrans de l'application. Les messages de la synchronisation s'affichent dans une boîte
 * de dialogue ; les écrans qui suivent la synchronisation redéfinissent le reste.
 */
public class Francais3Activity extends Activity implements UpdatableActivity {

    @Override
    public void getCentersDone() {
    }

    @Override
    public void getSessionsDone() {
    }

    @Override
    public void warnUser(String title, String message, boolean retryable) {
        UtilGUI.displayAlertDialogNoCancel(this, title, message);
    }

    @Override
    public void loginRequired(int requestCode) {
    }

    @Override
    public void displayVersionDialog(String title, String message) {
        UtilGUI.displayAlertDialogNoCancel(this, title, message);
    }
}
