/*
 * Lists the subthemes of one theme as buttons. onCreate reads the theme id passed under the
 * "theme" extra and loads that theme and its subthemes from DatabaseHandler. It then builds one
 * button per subtheme below the theme logo, which GetResourceAsyncTask fetches. A subtheme button
 * opens ExerciseSetListActivity with the subtheme id under "subtheme". The on-screen back button
 * returns to MainActivity with a training-menu flag, while the hardware back key is ignored.
 */
package fr.taltafen.francais.formation.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.taltafen.francais.formation.MainActivity;
import fr.taltafen.francais.formation.async.GetResourceAsyncTask;
import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.theme.Subtheme;
import fr.taltafen.francais.formation.domain.theme.SubthemeType;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

public class SubthemesListActivity extends Francais3Activity
{
	private Intent intent;
    private Theme theme;
    private final String THEME = "theme";
    private final String SUBTHEME = "subtheme";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_subthemes_list);
        
        DatabaseHandler db = new DatabaseHandler(this);
        
        intent = getIntent();
        if(intent != null)
        {
			Bundle b = intent.getExtras();
			// The extra must be a Long id, as ThemePresentationActivity puts it; if no theme
			// matches, the list stays empty but the back button still works.
			Long themeId = (Long)b.get(THEME);
			theme = db.getTheme(themeId);
			if(theme != null)
			{
				ArrayList<Subtheme> subthemes = db.getSubthemes(theme);
				constructSubThemesList(theme, subthemes);
			}
        }
        addMenuButtonListener();

    }

    private void constructSubThemesList(Theme parentTheme, ArrayList<Subtheme> listsousTheme)
    {
        // The logo URL is the configured API path plus "/resource/" and the logo reference, which
        // is also passed as the second argument.
        String logoPath = getResources().getString(R.string.api_path)+"/resource/"+ parentTheme.getLogoRef();
        new GetResourceAsyncTask(getApplicationContext(), (ImageView) findViewById(R.id.imageThemeView)).execute(logoPath,parentTheme.getLogoRef());

        LinearLayout view = (LinearLayout) this.findViewById(R.id.liste_sous_themes_linear_view);
        for(Subtheme subtheme : listsousTheme)
        {
            // Each button comes from a fresh copy of the button_theme layout; with a null parent,
            // the layout_ attributes of its root are not applied. Its first child must be the
            // Button, and a copy without children is skipped.
            LinearLayout themeLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.button_theme, null);
            if(themeLayout.getChildCount() > 0)
            {
                Button b = (Button) themeLayout.getChildAt(0);
                b.setText(subtheme.getName());
                
                // TEST subthemes get the red button shape; setBackground exists only from API 16
                // (Jelly Bean), so older devices use setBackgroundDrawable.
                if(subtheme.getType().equals(SubthemeType.TEST))
                {
                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
                	{
                		b.setBackgroundDrawable( getResources().getDrawable(R.drawable.buttonshapered));
                	} 
                	else 
                	{
                		b.setBackground( getResources().getDrawable(R.drawable.buttonshapered));
            		}
                }
                
                addListenerOnSubthemeButton(b, subtheme);
                view.addView(themeLayout);
            }
        }
    }

    private void addListenerOnSubthemeButton(Button b, final Subtheme s)
    {
        b.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SubthemesListActivity.this, ExerciseSetListActivity.class);
                intent.putExtra(SUBTHEME, s.getId());
                startActivity(intent);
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
				// This screen is finished and MainActivity is started with the "menu_training"
				// extra set to true.
				finish();
				Intent intent = new Intent(SubthemesListActivity.this, MainActivity.class);
				intent.putExtra("menu_training", true);
				startActivity(intent);
			}
		});
    	
    }

	@Override
    public void onBackPressed() {
	    //Empty - pour empêcher le bouton retour de fonctionner
	    return;
	}
}
