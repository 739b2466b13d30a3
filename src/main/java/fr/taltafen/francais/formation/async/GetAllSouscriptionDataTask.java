package fr.taltafen.francais.formation.async;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dmax.dialog.SpotsDialog;

import fr.taltafen.francais.formation.connector.CenterConnector;
import fr.taltafen.francais.formation.connector.ConnectorNotifier;
import fr.taltafen.francais.formation.connector.DefaultConnector;
import fr.taltafen.francais.formation.connector.LoginConnector;
import fr.taltafen.francais.formation.connector.PasseportConnector;
import fr.taltafen.francais.formation.connector.SessionsConnector;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.domain.souscription.Session;
import fr.taltafen.francais.formation.domain.souscription.UserInfo;
import fr.taltafen.francais.formation.utils.UpdatableActivity;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task to get centers and sessions from the portal.
 * It displays a progress dialog
 */
public class GetAllSouscriptionDataTask implements ConnectorNotifier {

    private static final String TAG = "GetSouscrDataTask";

    /**
     * Single shared instance. Connectors call back into it, and getInstance redirects those
     * callbacks to the latest caller.
     */
    private static GetAllSouscriptionDataTask INSTANCE = null;

    // state constants
    private static final int CONNEXION_EN_COURS = 0;
    private static final int GETCENTERS_EN_COURS = 1;
    private static final int GETSESSIONS_EN_COURS = 2;
    private static final int ERROR = -1;

    /**
     * Notify the activity when souscription data are available. Class in charge of  notifying activity needing data
     */
    protected UpdatableActivity activityToNotify = null;

    private Context context;
    private DatabaseHandler db;
    private ContextWrapper cw;

    // WS interfaces
    private String baseApiPath; // Api path

    // Souscription data
    private UserInfo userInfo;
    private List<Center> centers;
    private Map<String, List<Session>> sessions;
    private ArrayList<String> centerRefList;
    private String locale;

    private SpotsDialog progress;

    // Tag to know that a full data sync has been requested
    private boolean syncAll;

    // Create singleton
    private GetAllSouscriptionDataTask(Context context, UpdatableActivity activityToNotify) {
        this.context = context;
        this.db = new DatabaseHandler(context);
        cw = new ContextWrapper(context);
        this.activityToNotify = activityToNotify;
        this.baseApiPath = context.getResources().getString(R.string.portail_base_path);
    }

    /**
     * Get the singleton instance, updated with the given context, activity and locale
     */
    public static GetAllSouscriptionDataTask getInstance(Context context, UpdatableActivity activityToNotify, String locale) {
        // Only the first caller's context builds db, cw and baseApiPath. Later calls replace just
        // context (dialogs, getString), activityToNotify and locale.
        if (INSTANCE == null) {
            INSTANCE = new GetAllSouscriptionDataTask(context, activityToNotify);
        }
        INSTANCE.context = context;
        INSTANCE.activityToNotify = activityToNotify;
        INSTANCE.locale = locale;
        return INSTANCE;
    }

    /**
     * @return the centers list.
     */
    public List<Center> getCenters() {
        return centers;
    }

    /**
     * @return the sessions of the given center ref.
     */
    public List<Session> getSessions(String centerId) {
        // sessions stays null until the first getSessionsDone, so an earlier call throws
        // NullPointerException. An unknown ref gives null.
        return sessions.get(centerId);
    }

    /**
     * Synch all souscriptions data in background
     */
    public void syncAllData() {

        showProgress(CONNEXION_EN_COURS, null);
        try {
            // Local data is cleared only once the new centers arrive (getCentersDone), so it stays
            // as it was if login or a later step fails.
            syncAll = true;
            // Login
            new LoginConnector(baseApiPath, this).login(context.getString(R.string.portail_login),
                    context.getString(R.string.portail_password), DefaultConnector.WS_VERSION);
        } catch (Exception e) {
            // log
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Hide the progress dialog
     */
    private void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Show progress according to a state constant. Hide any previous progress.
     *
     * @param state      One of the *_EN_COURS constants
     * @param errorDesc  not displayed
     */
    private void showProgress(int state, String errorDesc) {
        // hide previous
        hideProgress();

        // Used for ERROR and any unlisted state.
        String message = " Veuillez patientez ";
        switch (state) {
            case CONNEXION_EN_COURS: {
                message = "Connexion en cours";
                break;
            }
            case GETCENTERS_EN_COURS:
                message = "Synchronisation des centres (" + locale+")";
                break;
            case GETSESSIONS_EN_COURS:
                message = "Recherche des sessions (" + locale+")";
                break;

        }
        progress = new SpotsDialog(context, message, R.style.SpotDialogCustom);
        progress.show();

        // if we need to stop progress with an error message.
        if (state == ERROR) {
            try {
                Thread.sleep(5000);
                hideProgress();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronize centers from remote endpoint.
     *
     * @param locale
     */
    public void syncCenters(String locale) {
        this.locale = locale;
        showProgress(GETCENTERS_EN_COURS, null);
        // Needs userInfo from a successful loginDone; before that this throws
        // NullPointerException.
        new CenterConnector(baseApiPath, this, userInfo.getToken()).getCenters(locale);
    }

    /**
     * Synchronize sessions for each center from remote endpoint, using the current locale.
     *
     * @param locale        unused
     * @param centerRefList
     */
    public void syncSessionsOfCenters(String locale, List<String> centerRefList) {
        // Uses this.locale, the value last set by getInstance, syncCenters or syncSessions. The
        // locale argument is ignored.
        new SessionsConnector(baseApiPath, this, userInfo.getToken()).getSessions(this.locale, centerRefList);
        showProgress(GETSESSIONS_EN_COURS, null);
    }

    /**
     * Synchronize sessions from remote endpoint.
     *
     * @param locale
     * @param centerRef
     */
    public void syncSessions(String locale, String centerRef) {
        SessionsConnector c = new SessionsConnector(baseApiPath, this, userInfo.getToken());
        // Replaces the whole list with this single ref.
        centerRefList = new ArrayList<String>();
        centerRefList.add(centerRef);
        this.locale = locale;
        showProgress(GETSESSIONS_EN_COURS, null);
        c.getSessions(this.locale, centerRefList);
    }

    @Override
    public void loginDone(int statut, UserInfo user, String errorDesc) {
        // Status 0 is success in every callback; any other value goes to handleError.
        if (statut == PasseportConnector.RETOUR_OK) {
            // Store user
            this.userInfo = user;
            hideProgress();

            // synchro centers for locale
            syncCenters(locale);
        } else {
            Log.e(TAG, "Error from /connexion ws : ret = " + statut);
            handleError(statut, errorDesc);
        }
    }

    @Override
    public void getCentersDone(int statut, List<Center> centers) {
        // stop progress
        hideProgress();
        // Set center ref list
        if (statut == PasseportConnector.RETOUR_OK) {
            // Only a successful result replaces the previous list.
            this.centers = centers;
            // An empty or null result keeps the previous centerRefList. The activity is notified
            // in every case, errors included.
            if (this.centers != null && this.centers.size() > 0) {
                // A full sync replaces all stored centers and sessions with the ones arriving now.
                if (syncAll) db.clearSouscriptionData();
                centerRefList = new ArrayList<String>();
                Log.i(TAG, "Getting sessions for " + this.centers.size() + " centres");
                // Add centers in db
                for (Center c : centers) {
                    db.addCenter(c);
                    centerRefList.add(c.getRef());
                }
                if (syncAll) syncSessionsOfCenters(locale, centerRefList);
            }
        } else {
            handleError(statut, "");
        }
        // Notify activity for missing data if required.
        if (activityToNotify != null) {
            activityToNotify.getCentersDone();
        }
    }

    @Override
    public void getSessionsDone(int statut, Map<String, List<Session>> sessions) {
        this.sessions = sessions;
        // stop progress
        hideProgress();

        // clear previous sessions for these center refs and store new ones
        if (statut == PasseportConnector.RETOUR_OK) {
            // Old sessions of a center are deleted only when a new list arrives for it. Refs with
            // a null list, or with no center in the database, are left unchanged.
            if (sessions != null && sessions.size() > 0) {

                Set<String> centerRefs = sessions.keySet();

                // clear previous data
                for (String centerRef : centerRefs) {
                    List<Session> centerSessions = sessions.get(centerRef);
                    if (centerSessions != null) {
                        Center center = db.getCenterByRef(centerRef);
                        if (center != null) {
                            // remove old sessions
                            db.deleteSessions(center);
                            for (Session session : centerSessions) {
                                Log.i(TAG, "Adding Session " + session.toString() + " to center : id=" + center.getId() + " ref=" + center.getRef());
                                // The center id is a String; a non-numeric id throws
                                // NumberFormatException.
                                db.addSession(session, Integer.parseInt(center.getId()));
                            }
                        }
                    }
                }
            }
        } else {
            handleError(statut, "");
        }
        // Notify activity for missing data if required.
        if (activityToNotify != null) {
            activityToNotify.getSessionsDone();
        }
        // others updates done
        syncAll = false;

    }

    /**
     * Method to handle error from message
     *
     * @param statut   contain the statut of ws
     * @param errorMsg contain an error message
     */
    @Override
    public void handleError(final int statut, final String errorMsg) {
        // The sessions connector reports from its background thread; the screen is told on its
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleError(statut, errorMsg);
                }
            });
            return;
        }
        // Any status not listed below is only logged and hides the progress. Nothing is shown to
        // the user when activityToNotify is null.
        Log.i(TAG, " handleError with statut " + statut);
        hideProgress();
        // 99 and -4 also ask the activity for a new login.
        if (statut == PasseportConnector.INTERNAL_ERROR) {
            // Offline error
            if (activityToNotify != null) {
                activityToNotify.warnUser("Erreur serveur", "Serveur inacessible", true);
                // Notify that the token is obselete, displaying login
                activityToNotify.loginRequired( statut);
            }
        } else if (statut == PasseportConnector.SERVER_DIALOG_ERROR) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Erreur dialogue serveur", "Erreur dialogue serveur", false);
            }
        } else if (statut == PasseportConnector.RETOUR_ERR_ECRITURE ||
                statut == PasseportConnector.RETOUR_FICHIER_ATTENDU ||
                statut == PasseportConnector.RETOUR_FICHIER_INCORRECT) {
            // File sending errors
            if (activityToNotify != null) {
                activityToNotify.warnUser("Echec envoi de fichier", "Erreur lors de l'envoi de fichier", false);
            }
        } else if (statut == PasseportConnector.RETOUR_INTERVIEW_VERROUILLEE) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Attention", "L'enregistrement de ce candidat a déjà été initié sur une tablette", true);
            }
        } else if (statut == PasseportConnector.RETOUR_TOKEN_INCORRECT) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Echec authentification", "Session utilisateur expirée, merci de vous identifier à nouveau", false);
                // Notify that the token is obselete, displaying login
                activityToNotify.loginRequired( statut);
            }
        } else if (statut == PasseportConnector.RETOUR_AUCUN_CENTRE) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Aucun centre", "Aucun centre pour ce pays", false);
            }
        } else if (statut == PasseportConnector.RETOUR_SESSION_INCORRECTE) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Session incorrecte", "La session sélectionnée est inconnue ou cloturée.", false);
            }
        } else if (statut == PasseportConnector.RETOUR_CANDIDAT_INCORRECT) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Candidat incorrect", "Le candidat est incorrect ou inexistant", false);
            }
        } else if (statut == PasseportConnector.RETOUR_SESSION_INEXISTANTE){
            if (activityToNotify != null) {
                activityToNotify.warnUser("Session inexistante", "La session n'est plus valide", false);
            }
        }else if (statut == PasseportConnector.RETOUR_LOGIN_INCORRECT) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Echec", "Identifiants incorrects", true);
            }
        } else if (statut == PasseportConnector.RETOUR_LOGIN_COMPTE_BLOQUE || statut ==  PasseportConnector.RETOUR_LOGIN_IP_BLOQUEE) {
            // Account (-19) or device (-20) blocked
            if (activityToNotify != null) {
                // A message from the server takes precedence over the built-in text, as for -22.
                if (errorMsg != null && !errorMsg.isEmpty()) {
                    activityToNotify.warnUser("Echec", errorMsg, false);
                } else if(statut == PasseportConnector.RETOUR_LOGIN_COMPTE_BLOQUE) {
                    activityToNotify.warnUser("Echec", "Votre compte a été bloqué suite à trop grand nombre de tentatives en échec", false);
                } else {
                    activityToNotify.warnUser("Echec", "Votre tablette a été bloquée suite à trop grand nombre de tentatives en échec", false);
                }
            }
        } else if (statut == PasseportConnector.RETOUR_FICHIER_HASH) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Echec", "Fichier incomplet ou corrompu", false);
            }
        } else if (statut == PasseportConnector.RETOUR_VERSION_INCORRECTE) {
            // Incompatible app version
            if (activityToNotify != null) {
                if (errorMsg == null || errorMsg.isEmpty()) {
                    activityToNotify.displayVersionDialog("Echec", "Passeport n’est plus compatible avec la version actuelle du portail. Merci de mettre a jour Passeport");
                } else {
                    activityToNotify.displayVersionDialog("Echec", errorMsg);
                }
            }
        } else if (statut == PasseportConnector.RETOUR_EPREUVE_INCORRECTE) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Echec télétransmission", "Epreuve incorrecte", false);
            }
        } else if (statut == PasseportConnector.RETOUR_DATE_INCORRECTE) {
            if (activityToNotify != null) {
                activityToNotify.warnUser("Echec télétransmission", "Date incorrecte", false);
            }
        }
    }

    /**
     * Get souscription online site URL.
     * @param session
     * @return url
     */
    public String  getSouscriptionURL(Session session){
        // The user token travels as a query parameter; userInfo must be set by a successful login
        // first.
        String souscriptionURL =context.getString(R.string.online_souscription_website)+
                "?session_id="+
                session.getRef()+
                "&token="+userInfo.getToken();
        Log.i(TAG, " Souscription URL for session_id="+session.getRef());
        return souscriptionURL;
    }


    public String getToken(){
        return  userInfo.getToken();
    }



}
