/*
 * Lists the exercise sets of one subtheme as buttons in columns and ties paid sets to the Google
 * Play in-app billing service. onCreate reads the subtheme id and binds to the billing service;
 * onResume draws the list at once from stored state. When the service connects, owned items and
 * prices are fetched, each set's purchased flag and price are saved, and the list is redrawn. A
 * click on an unpaid charged set starts the buy flow, whose result returns to onActivityResult
 * with request code 1001, marks the set purchased and redraws. Any other set starts a download
 * when online, or opens ExerciseSetDetailActivity from stored exercises when offline. mService is
 * non-null only between connection and disconnection, and the buy flow and unbinding depend on it.
 */
package fr.taltafen.francais.formation.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import fr.taltafen.francais.formation.async.GetAllExercisesFromSetAsyncTask;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.exercise.Exercise;
import fr.taltafen.francais.formation.domain.exercise.ExerciseSet;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.Subtheme;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais.formation.utils.ConnexionUtils;
import fr.taltafen.francais.formation.utils.UtilGUI;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseSetListActivity extends Francais3Activity {

	/** Constante referencant un sous-theme */
	private final String SUBTHEME = "subtheme";
	/**
	 * Extra key read back by ExerciseSetDetailActivity to load the chosen set.
	 */
	private final String EXERCISESET = "exerciseset";

	/** Sous-theme a afficher */
	private Subtheme subtheme = null;

	/** Intent courant */
	private Intent intent;

	/** Handler vers la base de donnees */
	private DatabaseHandler db;

	/** Contexte de l'application */
	private Context context;

	/** Service de facturation Google Play */
	private IInAppBillingService mService;
	/**
	 * Billing results arrive through this connection; the list shown before it connects relies on
	 * the purchase flags stored earlier.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so onDestroy knows not to unbind a service that is no longer connected.
			mService = null;
		}

		public static final int BILLING_RESPONSE_RESULT_OK = 0;
		public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
		public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
		public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested
																				// product
																				// is
																				// not
																				// available
																				// for
																				// purchase
		public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid
																				// arguments
																				// provided
																				// to
																				// the
																				// API
		public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal
																	// error
																	// during
																	// the API
																	// action
		public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
		public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Sets are reloaded from the database at connection time, so the flags written below
			// apply to fresh objects that are then drawn.
			ArrayList<ExerciseSet> sets = db.getExerciseSets(subtheme);
			mService = IInAppBillingService.Stub.asInterface(service);
			String packageName = getPackageName();

			// Product ids are the set ids as decimal strings; only charged sets are asked about.
			ArrayList<String> idList = new ArrayList<String>();

			for (ExerciseSet exerciseSet : sets) {
				if (exerciseSet.isCharged()) {
					idList.add(exerciseSet.getId().toString());
				}
			}

			try {
				int response = mService.isBillingSupported(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, packageName,
						"inapp");
				// Any non-zero reply stops here, leaving the list as drawn from stored flags and
				// prices.
				if (response != 0) {
					UtilGUI.displayToast(ExerciseSetListActivity.this, "Service d'achats indisponible");
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return;
			}

			// Owned products become InApp entries with an empty price, since only their ids are
			// compared later.
			List<InApp> itemsPurchased = new ArrayList();
			Bundle ownedItems;
			try {
				ownedItems = mService.getPurchases(3, packageName, "inapp", null);
				if (ownedItems != null) {
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {

						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
						String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

						for (int i = 0; i < purchaseDataList.size(); ++i) {

							String sku = ownedSkus.get(i);
							// Each owned product id is parsed back into a set id, so ids must be
							// numeric strings.
							InApp inapp = new InApp(Long.valueOf(sku), "");
							itemsPurchased.add(inapp);
						}
					}
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
				return;
			}

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", idList);
			Bundle skuDetails;
			try {
				// Asks for price details of every charged set found above.
				skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

				List<InApp> itemsPurchaseList = new ArrayList<ExerciseSetListActivity.InApp>();

				if (skuDetails != null) {
					int response = skuDetails.getInt("RESPONSE_CODE");

					if (response == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

						// Each detail entry is a JSON string from which productId and the
						// formatted price are read.
						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String price = object.getString("price");
							itemsPurchaseList.add(new InApp(Long.valueOf(sku), price));
						}
					}
				}

				// Each charged set is purchased if its id is among the owned products; otherwise
				// it takes the listed price, if one came back. Uncharged sets are always stored as
				// not purchased with an empty price.
				for (ExerciseSet exerciseSet : sets) {
					String price = "";
					boolean purchased = false;
					if (exerciseSet.isCharged()) {
						for (InApp bought : itemsPurchased) {
							if (bought.getId().longValue() == exerciseSet.getId().longValue()) {
								purchased = true;
								break;
							}
						}
						if (!purchased) {
							for (InApp itemPurchase : itemsPurchaseList) {
								if (itemPurchase.getId().longValue() == exerciseSet.getId().longValue()) {
									price = itemPurchase.getPrice();
									exerciseSet.setPrice(price);
									break;
								}
							}
						}
					}
					exerciseSet.setPurchased(purchased);
					db.setExerciseSetPurchased(exerciseSet.getId(), purchased, price);
				}

				// Redraws with the updated flags and prices; a RemoteException or bad JSON skips
				// this redraw.
				constructExerciseSetsList(sets, subtheme);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_set_list);

		db = new DatabaseHandler(this);

		context = this;

		// Recuperation du sous-theme a presenter
		intent = getIntent();

		// Without extras, getExtras() throws NullPointerException, which is caught here. subtheme
		// then stays null, the billing service is not bound and onResume draws nothing.
		try {
			subtheme = db.getSubtheme((Long) intent.getExtras().get(SUBTHEME));
			if (subtheme != null) {
				// The bind intent names the Play Store package explicitly.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			}
		} catch (NullPointerException npe) {
			subtheme = null;
		}

		addMenuButtonListener();

	}

	/**
	 * Lors de la reprise
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Construction de la liste d'ensembles d'exercices a afficher
		if (subtheme != null) {
			// Drawn straight from the database; the billing connection may redraw moments later
			// with fresher data.
			constructExerciseSetsList(db.getExerciseSets(subtheme), subtheme);
		}
	}

	/**
	 * Construit la liste d'ensembles d'exercices a realiser
	 * 
	 * @param exerciseset
	 * @param subtheme
	 */
	@SuppressWarnings("deprecation")
	private void constructExerciseSetsList(final ArrayList<ExerciseSet> exerciseset, final Subtheme subtheme) {
		/** Taille de l'écran (en px) */
		float windowWidth;
		float windowHeight;

		int nbExerciseSetCols;

		Point size = new Point();
		this.getWindowManager().getDefaultDisplay().getSize(size);
		windowWidth = size.x;
		windowHeight = size.y;

		nbExerciseSetCols = getResources().getInteger(R.integer.exerciseset_grid_col_count);

		Theme theme = subtheme.getParentTheme();

		ImageView imageThemeView = (ImageView) findViewById(R.id.imageThemeView);

		Resource res = db.getResource(Long.valueOf(theme.getLogoRef()));
		if (res != null)
			imageThemeView.setImageURI(Uri.parse(res.getLocalUri()));

		TextView subThemeTextView = (TextView) (findViewById(R.id.subtheme_text_view));
		subThemeTextView.setText(subtheme.getName());
		subThemeTextView.setTextColor(getResources().getColor(R.color.white));

		if (subtheme.getType().equals(SubthemeType.TEST)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				subThemeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bordered_background_rouge));
			} else {
				subThemeTextView.setBackground(getResources().getDrawable(R.drawable.bordered_background_rouge));
			}
		}

		TextView instructionTextView = (TextView) (findViewById(R.id.instruction_text_view));
		instructionTextView.setText(subtheme.getDescription());

		/** Layout contenant les colonnes d'ensembles d'exercices */
		LinearLayout exerciseSetsGridView = (LinearLayout) findViewById(R.id.exerciseset_grid_view);

		// Each column is emptied before refilling, since this method runs on every resume and
		// after each billing reply.
		cleanExerciseSetsList(exerciseSetsGridView);

		// Sets are dealt round-robin across the columns. With 5 sets and 2 columns, column 0 gets
		// sets 0, 2 and 4, and column 1 gets 1 and 3. The grid must hold at least
		// exerciseset_grid_col_count LinearLayout children.
		int cpt = 0;

		for (final ExerciseSet exerciseSet : exerciseset) {

			if (cpt == getResources().getInteger(R.integer.exerciseset_grid_col_count)) {
				cpt = 0;
			}

			LinearLayout buttonLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.button_exerciseset, null);
			Button button = (Button) buttonLayout.findViewById(R.id.btn_exerciseset);
			ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.themeLogoItem);
			TextView textview_exerciceset = (TextView) buttonLayout.findViewById(R.id.textview_exerciceset);

			// An unpaid charged set shows the buy state. Every other set shows finished or in
			// progress, depending on the stored overall result of the set.
			if (exerciseSet.isCharged() && !exerciseSet.isPurchased()) {
				imageView.setImageResource(R.drawable.lot_test_acheter);
				textview_exerciceset.setText(R.string.ACHETER);
			} else {
				Boolean result = db.getGlobalResultFromSet(exerciseSet.getId());
				if (result) {
					imageView.setImageResource(R.drawable.terminebis);
					textview_exerciceset.setText(R.string.TERMINE);
				} else {
					imageView.setImageResource(R.drawable.lot_test_en_cours);
					textview_exerciceset.setText(R.string.ENCOURS);
				}
			}
			button.setText(exerciseSet.getName());

			// The whole tile and its button both react, each with its own listener on the same
			// set.
			buttonLayout.setOnClickListener(new ExerciseSetClickListener(exerciseSet));
			button.setOnClickListener(new ExerciseSetClickListener(exerciseSet));

			((LinearLayout) exerciseSetsGridView.getChildAt(cpt)).addView(buttonLayout);

			cpt++;

		}

	}

	/**
	 * Holds the set its tile stands for and picks one of three paths on click: buy, download, or
	 * open offline.
	 */
	private class ExerciseSetClickListener implements View.OnClickListener {

		private ExerciseSet exerciseSet;

		public ExerciseSetClickListener(ExerciseSet set) {
			exerciseSet = set;
		}

		@Override
		public void onClick(View v) {
			// Stays true only when the set is free or already bought, the device is offline and no
			// exercises are stored for it; the loading dialog is then shown.
			boolean shouldDisplayDialog = true;
			if (exerciseSet.isCharged() && !exerciseSet.isPurchased()) {
				shouldDisplayDialog = false;
				Bundle buyIntentBundle;
				try {
					// Relies on mService having been set by onServiceConnected. The product id is
					// the set id as a string, and the payload is empty.
					buyIntentBundle = mService.getBuyIntent(3, getPackageName(), exerciseSet.getId().toString(), "inapp",
							"");

					if (buyIntentBundle != null) {
						int response = buyIntentBundle.getInt("RESPONSE_CODE");
						if (response != 0) {
							// A duration of 1 equals Toast.LENGTH_LONG.
							Toast.makeText(getApplicationContext(),
									"Impossible d'acheter cet élément. Veuillez réessayer ultérieurement !", 1).show();
						} else {
							Intent serviceIntent = new Intent();

							PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

							// Request code 1001 is the one onActivityResult checks for to record
							// the purchase.
							startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, serviceIntent,
									Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}

			} else {

				if (ConnexionUtils.isConnectedToInternet(context)) {
					// The set id is passed as a string parameter to the task; online, this path is
					// always taken, even if exercises are already stored.
					GetAllExercisesFromSetAsyncTask downloadRes = new GetAllExercisesFromSetAsyncTask(context);
					downloadRes.execute(new String[] { exerciseSet.getId().toString() });
					shouldDisplayDialog = false;
				} else {
					List<Exercise> exercises = db.getExercises(exerciseSet);
					if (exercises != null && exercises.size() > 0) {
						// Offline, the detail screen opens only if exercises for the set are
						// already in the database.
						Intent intent = new Intent(ExerciseSetListActivity.this, ExerciseSetDetailActivity.class);
						intent.putExtra(EXERCISESET, exerciseSet.getId());
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						shouldDisplayDialog = false;
					}
				}
			}
			if (shouldDisplayDialog) {
				// Titles are wrapped in a black font tag through Html.fromHtml; OK only closes the
				// dialog.
				AlertDialog dialog = new AlertDialog.Builder(context).setTitle(
						Html.fromHtml("<font color='#000000'>" + getResources().getString(R.string.title_loading_dialog)
								+ "</font>")).setMessage(
						Html.fromHtml("<font color='#000000'>"
								+ getResources().getString(R.string.description_exercises_loading_dialog) + "</font>"))
						.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}

	}

	/**
	 * Effacement des boutons
	 * 
	 * @param exerciseSetsGridView
	 *            Layout contenant les colonnes de boutons
	 */
	private void cleanExerciseSetsList(LinearLayout exerciseSetsGridView) {
		// Nombre d'éléments enfants du layout
		int nbChildCount = exerciseSetsGridView.getChildCount();

		// Only the column layouts' contents are removed; the columns themselves stay for the next
		// fill.
		for (int i = 0; i < nbChildCount; i++) {
			((LinearLayout) exerciseSetsGridView.getChildAt(i)).removeAllViewsInLayout();
		}
	}

	/**
	 * Retour a la liste des themes
	 */
	private void addMenuButtonListener() {
		Button backButton = (Button) findViewById(R.id.theme_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only purchase results are handled; other request codes are ignored.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Toast.makeText(this, "Achat réussi !", Toast.LENGTH_LONG).show();

					// The bought product id is the set id. Marking it purchased, with an empty
					// price, lets the onResume redraw show it as available.
					db.setExerciseSetPurchased(Long.valueOf(sku), true, "");
					onResume();
				} catch (JSONException e) {
					Toast.makeText(this, "Tentative d'achat échoué. Veuillez rééssayer plus tard.", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when the service is still connected, since mService is set on connection
		// and cleared on disconnection.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
	
	/**
	 * The system back key is ignored; theme_back_button is the only way out.
	 */
	@Override
	public void onBackPressed() {
		// Bouton retour du systeme desactive
	}

	/**
	 * Pairs a set id with a price string. Entries built from owned purchases carry an empty price,
	 * and entries built from product details carry the listed price.
	 */
	private class InApp {

		Long id;
		String price;

		public InApp(Long id, String price) {
			this.id = id;
			this.price = price;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

	}
}
