package fr.taltafen.francais.formation.utils;

/**
 * Écran qui reçoit la réponse de l'utilisateur à une boîte de dialogue de UtilGUI.
 */
public interface AlertableActivity {

    /**
     * @param true_button true pour le bouton de confirmation, false pour l'autre
     * @param tag         le tag donné à l'ouverture de la boîte de dialogue
     */
    void userReplied(boolean true_button, String tag);
}
