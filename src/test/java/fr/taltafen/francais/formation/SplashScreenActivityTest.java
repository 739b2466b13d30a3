/*
 * Runs the splash screen with no active network, set before each test through the
 * ConnectivityManager shadow. With an empty database it must show a dialog offering Ré-essayer or
 * Quitter, and Quitter finishes the splash. With a customization and one theme stored, it must
 * start MainActivity, which then loads the stored preface into its WebView.
 */
package fr.taltafen.francais.formation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;


import fr.taltafen.francais.formation.activity.SplashScreenActivity;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.customization.Customization;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The offline start: with nothing stored the app asks for a connection, else it opens the menu. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Set in goOffline, before any test body runs.
     */
    private Context context;

    @Before
    public void goOffline() {
        context = RuntimeEnvironment.getApplication();
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void offlineWithoutStoredThemeAsksToRetryOrQuit() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quitter", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Ré-essayer", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The button's effect is delivered through the main looper, so idling the looper runs it
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineWithStoredThemeOpensMainActivityOnThePreface() {
        // The customization and the theme are written before the splash is built, since the splash
        // decides what to open while starting.
        DatabaseHandler db = new DatabaseHandler(context);
        Customization customization = new Customization();
        customization.setPreface("<p>Préface enregistrée</p>");
        customization.setPromotion("promotion");
        db.setCustomization(customization);
        Theme theme = new Theme();
        theme.setId(1L);
        theme.setName("Vie quotidienne");
        theme.setDescription("<p>Thème</p>");
        theme.setLogoRef("101");
        ArrayList<Theme> themes = new ArrayList<>();
        themes.add(theme);
        db.setThemes(themes);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash starts MainActivity itself, which is read from the splash's own shadow.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView preface = main.findViewById(R.id.preface_webview);
        // The preface reaches the WebView unchanged, through loadDataWithBaseURL.
        assertEquals("<p>Préface enregistrée</p>", shadowOf(preface).getLastLoadDataWithBaseURL().data);
    }
}
