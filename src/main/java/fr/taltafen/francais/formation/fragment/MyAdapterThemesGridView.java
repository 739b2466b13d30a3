/*
 * Feeds a grid with one cell per theme. Each cell shows the theme's name and the logo found in the
 * database under the theme's logo reference. Sizes and padding are read from dimension resources
 * in pixels and cast to int. The database handler is passed in by the caller and used for one
 * lookup per displayed cell.
 */
package fr.taltafen.francais.formation.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.taltafen.francais.formation.db.DatabaseHandler;
import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais.formation.domain.theme.Theme;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

public class MyAdapterThemesGridView extends BaseAdapter {

    private Context context   ;
    private ArrayList<Theme>          themes    ;

    private DatabaseHandler db ;

    public MyAdapterThemesGridView(Context context, DatabaseHandler db , ArrayList<Theme> themes ) {
        this.context = context;
        this.themes  = themes   ;
        this.db      = db       ;

    }

    @Override
    public int getCount() {

        // Cell positions match indexes in the themes list, which callers rely on to find the
        // clicked theme.
        return themes.size() ;
    }

    @Override
    public Object getItem(int position) {

        return null ;
    }

    @Override
    public long getItemId(int position) {

        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated on every call, and convertView is ignored.
        View grid = inflater.inflate(R.layout.fragment_theme_list_choice, null);
        TextView textView = (TextView) grid.findViewById(R.id.themeName) ;
        textView.setText(themes.get(position).getName());
        // getDimension returns pixels as a float, and the cast truncates it, so 120.7 becomes 120.
        textView.setMaxWidth((int) context.getResources().getDimension(R.dimen.theme_text_max_size));

        ImageView logo    = (ImageView) grid.findViewById(R.id.themeLogo) ;
        logo.setMaxWidth((int) context.getResources().getDimension(R.dimen.theme_max_size));
        logo.setMaxHeight((int) context.getResources().getDimension(R.dimen.theme_max_size));
        // The logo reference is converted with Long.valueOf and used as the resource key, so a
        // database query runs each time a cell is built.
        Resource res = db.getResource(Long.valueOf(themes.get(position).getLogoRef())) ;

        if (logo.getDrawable() != null) {
            ((BitmapDrawable) logo.getDrawable()).getBitmap().recycle();
        }

        // The resource's local URI string is parsed and loaded directly into the logo view.
        logo.setImageURI(Uri.parse(res.getLocalUri()));
        logo.invalidate();
        // Only top padding is added, which separates grid rows vertically.
        grid.setPadding(0, (int) context.getResources().getDimension(R.dimen.theme_top_padding), 0, 0);
        return grid ;
    }
}
