package fr.taltafen.francais.formation.connector;

import fr.taltafen.francais.formation.domain.souscription.Center;
import fr.taltafen.francais.formation.domain.souscription.Session;
import fr.taltafen.francais.formation.domain.souscription.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * the interface used as callback by connectors
 */
public interface ConnectorNotifier {
	
	
	/**
	 * 
	 * @param status status returned by the login call
	 * @param userinfo user information, null if the login failed
	 * @param message message returned by the server
	 */
	 public void loginDone(int status, UserInfo userinfo, String message);
	
	 /**
	  * 
	  * @param status status returned by the centers call
	  * @param list_centers centers found
	  */
	 public void getCentersDone(int status,List<Center> list_centers );

	 /**
	  * Called with the status of the sessions call and the sessions grouped in lists under string
	  * keys.
	  */
	 public void getSessionsDone(int status, Map<String, List<Session>> sessionlist);

	 /**
	  * Receives a status together with the message describing the error.
	  */
	 public void handleError(int status,String message);

}
