package fr.taltafen.francais.formation.utils;

/**
 * Écran prévenu par GetAllSouscriptionDataTask de l'avancement de la synchronisation.
 */
public interface UpdatableActivity {

    void getCentersDone();

    void getSessionsDone();

    void warnUser(String title, String message, boolean retryable);

    void loginRequired(int requestCode);

    void displayVersionDialog(String title, String message);
}
