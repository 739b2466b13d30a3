/*
 * Supplies grid cells that pair each title with an image. The title list sets how many cells there
 * are. The resource at the same index, when present, gives the image's local URI; otherwise a
 * built-in icon is shown. Each cell is inflated fresh from the theme choice layout.
 */
package fr.taltafen.francais.formation.fragment;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.taltafen.francais.formation.domain.resource.Resource;
import fr.taltafen.francais3.formation.R;

import java.util.ArrayList;

public class MyAdapterGridView extends BaseAdapter {

	private Context                              context   ;
	private ArrayList<String>                    titres    ;
	private ArrayList<Resource>                  resource ;

	public MyAdapterGridView(Context context, ArrayList<String> titresImages , ArrayList<Resource> resource) {

		this.context = context;
		this.titres    = titresImages   ;
		this.resource = resource ;

	}

	@Override
	public int getCount() {

		// The count comes only from the titles, so the resource list may be shorter and getView
		// must check its bounds.
		return titres.size() ;
	}

	@Override
	public Object getItem(int position) {

		// No item object is exposed, so callers must map the position back to their own lists.
		return null ;
	}

	@Override
	public long getItemId(int position) {

		return position ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// convertView is not reused, so every call inflates a new cell.
		View grid = inflater.inflate(R.layout.fragment_theme_list_choice, null);

		// Initialise le titre du theme
		TextView textView = (TextView) grid.findViewById(R.id.themeName) ;
		textView.setText(titres.get(position)) ;

		//Initialiser le logo du theme .

		ImageView logo    = (ImageView) grid.findViewById(R.id.themeLogo) ;
		logo.setScaleType(ImageView.ScaleType.CENTER);

		// With 5 titles and 3 resources, positions 0 to 2 load their resource URI, while positions
		// 3 and 4, or every position when the list is empty, fall to the icon.
		if (resource.size()!=0 && position<resource.size()){

            Log.i("list"," " + resource.size());
            logo.setImageURI(Uri.parse(resource.get(position).getLocalUri()));
			logo.destroyDrawingCache();

		}else{


            logo.setImageResource(R.drawable.appicon2);


            }




		return grid ;
	}
}
