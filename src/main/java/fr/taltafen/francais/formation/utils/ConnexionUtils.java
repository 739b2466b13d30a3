/*
 * Tells whether the active network is connected. It returns false when no ConnectivityManager or
 * no active network is found, and it does not test whether a given server can be reached.
 */
package fr.taltafen.francais.formation.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * État de la connexion réseau.
 */
public class ConnexionUtils {

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
