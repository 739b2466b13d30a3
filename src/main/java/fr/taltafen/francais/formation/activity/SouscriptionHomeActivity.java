/*
 * Home screen of the subscription section: it sets the app fonts and offers buttons to go back,
 * list sessions or find a centre. On every resume it starts a full data sync for the device's
 * country. A retryable sync failure opens a dialog whose reply, through userReplied, retries the
 * sync or closes the screen. Any other failure shows a toast and closes the screen.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import fr.taltafen.francais.formation.async.GetAllSouscriptionDataTask;
import fr.taltafen.francais.formation.utils.AlertableActivity;
import fr.taltafen.francais.formation.utils.FontsOverride;
import fr.taltafen.francais.formation.utils.UtilGUI;
import fr.taltafen.francais3.formation.R;

public class SouscriptionHomeActivity extends Francais3Activity implements AlertableActivity {
	private static final String TAG_RETRY_SYNC = "RETRY_SYNC";
	private String locale;
	private String countryCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Done before setContentView, so the fonts are set before the layout's views are created.
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/calibri.ttf");
		FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/calibri.ttf");
		FontsOverride.setDefaultFont(this, "SERIF", "fonts/calibri.ttf");
		FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/calibri.ttf");
		setContentView(R.layout.activity_souscription_home);
		locale = getResources().getConfiguration().locale.getCountry();

		Button goBackButton = (Button) findViewById(R.id.go_back_home_button);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SouscriptionHomeActivity.this.finish();
			}
		});

		Button gotoSessionButton = (Button) findViewById(R.id.button_go_sessions);
		gotoSessionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SouscriptionHomeActivity.this, FindSessionActivity.class);
				// The device locale travels as the "country" extra, which FindSessionActivity
				// needs to pick its country and sync task.
				intent.putExtra("country", getResources().getConfiguration().locale);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			}
		});

		Button gotoCenterButton = (Button) findViewById(R.id.button_find_center);
		gotoCenterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SouscriptionHomeActivity.this, FindCenterActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on each resume, so the sync follows the device's current country.
		countryCode = getResources().getConfiguration().locale.getCountry();
		startSync();
	}


	private void startSync() {
		GetAllSouscriptionDataTask synchroTask = GetAllSouscriptionDataTask.getInstance(
				SouscriptionHomeActivity.this, SouscriptionHomeActivity.this, countryCode);
		synchroTask.syncAllData();
	}



	@Override
	public void warnUser(String errorTitle, String errorMessage, boolean retryable) {

		if (retryable) {
			UtilGUI.displayAlertDialog(this, errorTitle, errorMessage, this, TAG_RETRY_SYNC,
					"Réessayer", "Retour");
		} else {
			UtilGUI.displayToast(this, errorMessage);
			SouscriptionHomeActivity.this.finish();
		}
	}

	@Override
	public void userReplied(boolean true_button, String tag) {
		// The check passes when tag is contained in TAG_RETRY_SYNC, which holds for the tag given
		// to the dialog above.
		if (TAG_RETRY_SYNC.contains(tag)) {
			if (true_button) {
				startSync();
			} else {
				SouscriptionHomeActivity.this.finish();
			}
		}
	}

}
