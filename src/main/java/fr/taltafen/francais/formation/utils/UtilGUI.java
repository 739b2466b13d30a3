/*
 * Small UI helpers: a two-button dialog that reports the choice to an AlertableActivity with a
 * tag, a long toast, and a one-button information dialog. The dialogs show and return at once, and
 * the answer arrives later through userReplied.
 */
package fr.taltafen.francais.formation.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Boîtes de dialogue et messages courts.
 */
public class UtilGUI {

    /**
     * Boîte à deux boutons ; chacun rend la réponse à listener.userReplied avec le tag.
     */
    public static void displayAlertDialog(Activity activity, String title, String message,
                                          final AlertableActivity listener, final String tag,
                                          String yesLabel, String noLabel) {
        // Not cancelable, so Back or a touch outside cannot close it. It closes only through a
        // button, and each button calls the listener.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag lets one listener tell apart the several dialogs it opened.
                        listener.userReplied(true, tag);
                    }
                })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.userReplied(false, tag);
                    }
                })
                .show();
    }

    public static void displayToast(Context context, String message) {
        // LENGTH_LONG is used for every toast shown through this helper.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Boîte d'information à un seul bouton OK.
     */
    public static void displayAlertDialogNoCancel(Context context, String title, String message) {
        // Unlike displayAlertDialog, this one stays cancelable, and OK only closes it; no callback
        // reports how it was closed.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
