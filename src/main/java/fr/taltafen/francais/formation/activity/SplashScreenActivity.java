/*
 * Shows the splash layout and decides where the user goes next. With a network connection it
 * starts GetAllDescriptionDataAsyncTask, which refreshes the local database and then opens
 * MainActivity itself. Offline, it opens MainActivity directly when themes are already stored, or
 * else shows a dialog offering to quit or retry. The hardware back key is ignored, so the screen
 * is left only through these paths.
 */
package fr.taltafen.francais.formation.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import fr.taltafen.francais.formation.MainActivity;
import fr.taltafen.francais.formation.async.GetAllDescriptionDataAsyncTask;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.ConnexionUtils;
import fr.taltafen.francais.formation.utils.FontsOverride;
import fr.taltafen.francais3.formation.R;

import java.util.List;

public class SplashScreenActivity extends Francais3Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The same asset font is registered for the four default family names before the layout is
		// inflated.
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/calibri.ttf");
	    FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/calibri.ttf");
	    FontsOverride.setDefaultFont(this, "SERIF", "fonts/calibri.ttf");
	    FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/calibri.ttf");
		setContentView(R.layout.activity_splash_screen);
		
		
		getData();
		
	}
	
	/**
	 * Can run more than once: the retry button calls it again, which checks the connection again
	 * from the start.
	 */
	void getData()
	{
    	final Context context = getApplicationContext();
        if(ConnexionUtils.isConnectedToInternet(this))
        {
            // This activity is the task's context, so the task shows its progress dialog on it and
            // starts MainActivity from it when done.
            new GetAllDescriptionDataAsyncTask(this).execute();
        }
        else
        {
            // Si les données sous-thèmes, exercices, questions etc ont déjà été récupérées, l'utilisateur
            // arrive directement dans le menu principal
        	DatabaseHandler db = new DatabaseHandler(this);
            List<Theme> themes = db.getThemes();
            // A null or empty list leaves nothing to browse offline, so the dialog asks for a
            // connection instead.
            if(themes != null && themes.size() > 0 )
            {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);	
            }
            else //afficher un message pour dire qu'il faut une connexion internet
            {
                // Title and message are wrapped in a black font tag so the text is drawn black
                // whatever the dialog style.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.title_loading_dialog) + "</font>"))
                        .setMessage(Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.description_loading_dialog) + "</font>"))
                        .setCancelable(true)
                        .setNegativeButton("Quitter",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                        .setPositiveButton("Ré-essayer",
                                new DialogInterface.OnClickListener() {
                                	    @Override
	                                    public void onClick(DialogInterface dialog, int id) {
	                                        getData();
	                                    }
                                })
                        .create();
                // Cancelling with the back key or an outside touch only closes the dialog, without
                // quitting or retrying.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                
                
            }
        }
	}

	@Override
    public void onBackPressed() {
	    //Empty - pour empêcher le bouton retour de fonctionner
	    return;
	}
}
