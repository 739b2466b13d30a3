/*
 * Only inflates the activity_video_view layout after the base activity's setup; nothing else is
 * configured here.
 */
package fr.taltafen.francais.formation.activity;

import android.os.Bundle;

import fr.taltafen.francais3.formation.R;

public class VideoViewActivity extends Francais3Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
	}
}
