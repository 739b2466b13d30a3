package fr.taltafen.francais.formation.connector;

import android.util.Base64;
import android.util.Log;

import fr.taltafen.francais.formation.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Passeport server. After a response is parsed, statut holds the server code: 0 for
 * success, or a negative code from the table below.
 */
public class PasseportConnector extends DefaultConnector {

    /*
    -1	Erreur
	    -2	Aucun centre n’a été trouvé
	    -3	Email / mot de passe non valide
	    -4	Token invalide
	    -5	Aucune session n’a été trouvée
	    -6	Candidat incorrect
	    -7	Fichier incorrect
	    -8	Erreur d’écriture sur le serveur
	    -9	Fichier attendu
	    -10	Jeu incorrect
	    -11	Animateur attendu
	    -12	Entretien verrouillé ou candidat non présent
	    -13	Interview introuvable
	    -14	Entretien incorrect
	    -15	Session non trouvée
	    -16	Numéro de fichier manquant
	    -17	Votre candidat n’a pas cette épreuve
	    -18	Date incorrecte (dans le login de la classe)
	    -19	Votre compte est temporairement bloqué
	    -20	Votre adresse IP est temporairement bloquée
	    -21	Fichier altéré (checksum incorrecte)
	    -22	Version du logiciel incorrecte (dans le login)
     */

	public static final int RETOUR_OK = 0;
	public static final int RETOUR_ERR = -1;
	public static final int RETOUR_AUCUN_CENTRE = -2;
	public static final int RETOUR_LOGIN_INCORRECT = -3;
	public static final int RETOUR_TOKEN_INCORRECT = -4;
	public static final int RETOUR_SESSION_INCORRECTE = -5;
	public static final int RETOUR_CANDIDAT_INCORRECT = -6;
	public static final int RETOUR_FICHIER_INCORRECT = -7;
	public static final int RETOUR_ERR_ECRITURE = -8;
	public static final int RETOUR_FICHIER_ATTENDU = -9;
	public static final int RETOUR_JEU_INCORRECT = -10;
	public static final int RETOUR_ANIMATEUR_ATTENDU = -11;
	public static final int RETOUR_INTERVIEW_VERROUILLEE = -12;
	public static final int RETOUR_INTERVIEW_INEXISTANTE = -13;
	public static final int RETOUR_INTERVIEW_INCORRECTE = -14;
	public static final int RETOUR_SESSION_INEXISTANTE = -15;
	public static final int RETOUR_NUM_FICHIER_ATTENDU = -16;
	public static final int RETOUR_EPREUVE_INCORRECTE = -17;
	public static final int RETOUR_DATE_INCORRECTE = -18; // dans le login de la classe
	public static final int RETOUR_LOGIN_COMPTE_BLOQUE = -19;
	public static final int RETOUR_LOGIN_IP_BLOQUEE = -20;
	public static final int RETOUR_FICHIER_HASH = -21;
	public static final int RETOUR_VERSION_INCORRECTE = -22; // dans le login!

	// TODO prendre ou pas ces codes de retour?
	public static final int NO_CANDIDATE_UPLOAD_DONE = 97;
	public static final int SERVER_DIALOG_ERROR = 98;
	public static final int INTERNAL_ERROR = 99;


	private final String TAG = "PasseportConnector";
	// Json field names
	protected final String TAG_STATUS = "status";

	// Parsed values
	protected int statut = 0;

	// Request parameters
	protected String token = null;
	
	protected ConnectorNotifier notifier;

	public PasseportConnector(final String servPath, final String file, final String method, final String token) {
		super(servPath, file, method);
		this.token = token;
	}

	/**
	 * @return the statut
	 */
	public int getStatut() {
		return statut;
	}

	/**
	 * Check status field in Json result
	 * 
	 * @param result
	 * @return Returns false in case of connector failure.
	 *         True in case of success or no error in dialog.
	 */
	public boolean parseResponse(final JSONObject result) {
		// If result is null, getInt throws an uncaught NullPointerException and statut stays
		// INTERNAL_ERROR. Otherwise this preset is always overwritten below.
		statut = INTERNAL_ERROR;
		// Set status field
		try {
			statut = result.getInt(TAG_STATUS);
		} catch (JSONException e) {
			Log.e(TAG, "Unable to get Json field " + e.getMessage());
			statut = SERVER_DIALOG_ERROR;
			return false;
		}
		Log.d(TAG, "Decoded status=" + statut);
		// True only means the status field was read. Callers must still compare statut with
		// RETOUR_OK.
		return true;
	}

	// TODO rename and extract generic separable methods!!
	public void addCommonParams() {
		// The token is sent only when it is non-null and non-empty.
		if (token!=null && token.length()>0) addParam("token", token);
	}

	/**
	 * Read the given file, encode it in Base64 and add it as parameter name,
	 * together with its SHA1 hash.
	 * 
	 * @param name
	 * @param filename
	 */
	protected void addFile(final String name, final String filename){
		File file = new File(filename);
		byte[] buffer = new byte[(int) file.length()];
		try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(file))) {
			f.read(buffer, 0, buffer.length);
		} catch (final FileNotFoundException fnfe) {
			Log.e(TAG, "file is null => Unable to read the file " + filename);
			Log.e(TAG, fnfe.getLocalizedMessage());
			return;
		} catch (final IOException ioe) {
			Log.e(TAG, "IO Execotion : " + ioe.getLocalizedMessage());
			return;
		}

		String encoded = Base64.encodeToString(buffer, Base64.DEFAULT);
		Log.d(TAG, "Encoded : " + encoded);
		addParam(name, encoded);
		// The hash is taken over the Base64 text, not over the raw file bytes.
		addParam("hash", FileUtils.SHA1(encoded));

	}

	/**
	 * Sends the file as text together with its SHA1 hash. If reading fails, nothing is added.
	 */
	protected void addTextFile(final String name, final String filename){
		
		File file = new File(filename);
		
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;

            while ((line = br.readLine()) != null) {
                // Line endings are normalised to '\n', and a '\n' is added after the last line as
                // well. For example, "a\r\nb" is sent as "a\nb\n", and the hash covers exactly
                // that text.
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e) {
        	Log.e(TAG, "Enable to read file error is : " + e.getMessage());
        	return ;
        }

        addParam(name, text.toString());
        Log.d(TAG, name+"="+text.toString());
        addParam("hash", FileUtils.SHA1(text.toString()));
        Log.d(TAG, "hash="+FileUtils.SHA1(text.toString()));
	}

	@Override
	protected void onPostExecute(final JSONObject result) {
		super.onPostExecute(result);
		// Only a null result is handled here. A non-null result is left to parseResponse.
		if (result == null){
			statut = INTERNAL_ERROR;
			if (notifier != null )
				notifier.handleError(statut,null);
		}
		return;
	}
	
	public void handleStatutField(int statut) {
		// Only non-zero codes are reported, and always with a null message.
		if (statut != RETOUR_OK && notifier!=null){
			this.notifier.handleError(statut,null);
		}
	}
}
