package fr.taltafen.francais.formation.domain.souscription;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cette classe représente les informations utilisateur
 */

public class UserInfo {

    /**
     * Values for connected. isUserConnected() treats only USER_CONNECTED as logged in; any other
     * int means not connected.
     */
    public static int USER_NOT_CONNECTED = 0;
    public static int USER_CONNECTED = 1;

    private static final String TAG = "UserInfo";

    private static final double USER_SESSION_DURATION = 12;
    /**
     * Held per instance. The constructor parses and getStrLogonDate() formats with this same
     * 14-digit pattern, so a logon date round-trips to the second in the same time zone.
     */
    private SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.FRANCE);
    private String center;
    private String login;
    private String token;
    private int connected = USER_NOT_CONNECTED;
    private Date logonDate ;
    private String username;
    private String versionWS ;

    /**
     * strLogonDate must follow iso8601Format. If it is null, empty or unparsable, logonDate is left
     * null and the case is logged.
     */
    public UserInfo(String login, String token, String center, String username, int connected, String strLogonDate, String versionWS, int userRole) {
        this.login = login;
        this.token = token;
        this.center = center;
        this.username = username;
        this.versionWS = versionWS;
        this.connected = connected;
        this.userRole = userRole ;
        if ((strLogonDate != null) && (strLogonDate.length()!=0)) {
            try {
                this.logonDate = iso8601Format.parse(strLogonDate);
            } catch (ParseException e) {
                Log.e(TAG, " Error while parsing date " + strLogonDate);
                Log.e(TAG, " ParseException : " + e.getMessage());
                logonDate = null;
            }
        } else {
            Log.w(TAG, "UserInfo(): no strdate provided");
            setLogonDate(null);
        }

    }

    /**
     * @return the login
     */
    public String getLogin() {
        return login;
    }
    /**
     * @param login the login to set
     */
    public void setLogin(String login) {
        this.login = login;
    }
    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }
    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }
    /**
     * @return the center
     */
    public String getCenter() {
        return center;
    }
    /**
     * @param center the center to set
     */
    public void setCenter(String center) {
        this.center = center;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param userName the username to set
     */
    public void setUsername(String userName) {
        this.username = userName;
    }


    /**
     * @return the connected
     */
    public int getConnected() {
        return connected;
    }

    /**
     * @param connected the connected to set
     */
    public void setConnected(int connected) {
        this.connected = connected;
    }

    /**
     * Y a t il un utilisateur loggué sur la tablette ?
     */
    public boolean isUserConnected() {
        return (connected == USER_CONNECTED);
    }

    @Override
    public String toString() {
        return "UserInfo [login=" + login + ", token=" + token + ", center=" + center + ", username=" + username +
                " connected=" + connected + " logonDate="+logonDate+"]";
    }

    public Date getLogonDate() {
        return logonDate;
    }

    public void setLogonDate(Date logonDate) {
        this.logonDate = logonDate;
    }

    public String getVersionWS() {
        return versionWS;
    }

    public void setVersionWS(String versionWS) {
        this.versionWS = versionWS;
    }

    /*
     * Retourne la date de connexion au format String
     */
    public String getStrLogonDate() {
        // Returns null rather than an empty string when no logon date is known.
        if (logonDate==null) {
            return null ;
        }
        String logonDateStr = iso8601Format.format(logonDate);
        Log.d(TAG, "getStrLogonDate():"+logonDateStr);
        return logonDateStr;
    }

    private int userRole ;

    /**
     * Role values. isExaminateur() and isCorrecteur() compare userRole against them, so any other
     * int is neither role.
     */
    public static int USER_EXAMINATEUR = 0 ;
    public static int USER_CORRECTEUR = 1;

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public boolean isExaminateur() {
        return (userRole == USER_EXAMINATEUR);
    }

    public boolean isCorrecteur() {
        return (userRole == USER_CORRECTEUR);
    }


}
