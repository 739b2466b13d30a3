package fr.taltafen.francais.formation.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import fr.taltafen.francais.formation.MainActivity;
import fr.taltafen.francais.formation.domain.customization.Customization;
import fr.taltafen.francais.formation.utils.FontsOverride;
import fr.taltafen.francais3.formation.R;

/**
 * Shows the customization's preface as HTML. The enter button returns to MainActivity's main
 * buttons.
 */
public class PrefaceFragment extends Fragment {

    private Customization customization;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // The arguments must hold a Customization under "customization". Without arguments this
      // throws here, and without the key it throws when the preface is loaded.
      customization = (Customization)this.getArguments().getSerializable("customization");

        //Applique la police Calibri aux familles de polices par défaut
        FontsOverride.setDefaultFont(getActivity(), "DEFAULT", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "MONOSPACE", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "SERIF", "fonts/calibri.ttf");
        FontsOverride.setDefaultFont(getActivity(), "SANS_SERIF", "fonts/calibri.ttf");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_preface, container , false);
        WebView webview = (WebView)view.findViewById(R.id.preface_webview);
        webview.getSettings().setDefaultTextEncodingName("utf-8");

        // The preface is loaded as it is, in UTF-8: loadData would read it as percent-encoded,
        // cutting it at a '#' and garbling a '%'.
        webview.loadDataWithBaseURL(null, customization.getPreface(), "text/html", "UTF-8", null);

        Button go_to_main_buttons = (Button)view.findViewById(R.id.preface_enter_button) ;
        go_to_main_buttons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showMainButtons();
            }
        });
        return view;
    }
}
