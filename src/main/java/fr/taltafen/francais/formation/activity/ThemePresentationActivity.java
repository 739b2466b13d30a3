/*
 * Presents one theme before its subthemes. The Theme object passed under the "theme" extra
 * supplies the HTML description for the WebView and the logo reference that GetResourceAsyncTask
 * loads into the image view. The Go button passes only the theme id on to SubthemesListActivity
 * with a slide-left transition. The on-screen back button finishes this screen, and the hardware
 * back key is ignored.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import fr.taltafen.francais.formation.async.GetResourceAsyncTask;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais3.formation.R;

public class ThemePresentationActivity extends Francais3Activity
{

	private Intent intent;
    private Theme theme;
    private final String THEME = "theme";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        setContentView(R.layout.activity_theme_presentation);
        
        if(intent != null)
        {
			Bundle b = intent.getExtras();
			// The extra is cast to Theme, so the caller must put a Theme object in the extras
			// under "theme".
			theme = (Theme) b.get(THEME);
			
			WebView webView = (WebView) findViewById(R.id.theme_webview);
			// The description is rendered as HTML in UTF-8, loaded as it is (not percent-encoded).
			webView.loadDataWithBaseURL(null, theme.getDescription(), "text/html", "UTF-8", null);
			
			String url = getResources().getString(R.string.api_path)+"/resource/"+ theme.getLogoRef();
			new GetResourceAsyncTask(getApplicationContext(), (ImageView) findViewById(R.id.imageThemeView)).execute(url, theme.getLogoRef());
        }
		
        
        
        addGoButtonListener();
        addMenuButtonListener();

    }
    
    private void addGoButtonListener()
    {

		Button goButton = (Button) findViewById(R.id.theme_go_button);
		
		goButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ThemePresentationActivity.this, SubthemesListActivity.class);
				// SubthemesListActivity reads this same key as a Long id and reloads the theme
				// from the database.
				intent.putExtra(THEME, theme.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
    	
    }
    
    private void addMenuButtonListener()
    {

		Button menuBackBtn = (Button) findViewById(R.id.theme_back_button);
		
		menuBackBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finishing returns to whichever activity is below this one on the back stack.
				finish();
			}
		});
    	
    }

	@Override
    public void onBackPressed() {
	    //Empty - pour empêcher le bouton retour de fonctionner
	    return;
	}
}
