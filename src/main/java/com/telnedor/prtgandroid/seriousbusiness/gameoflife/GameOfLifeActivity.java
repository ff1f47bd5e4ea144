/*
 * Hosts the Game of Life surface view from the game_of_life layout. It starts the view's drawing
 * thread in onResume and stops it in onPause, so the simulation runs only while the activity is
 * resumed.
 */
package com.telnedor.prtgandroid.seriousbusiness.gameoflife;

import android.app.Activity;
import android.os.Bundle;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

public class GameOfLifeActivity extends Activity {
	GameOfLifeSurfaceView mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_of_life);
		mView = (GameOfLifeSurfaceView) findViewById(R.id.golView);
		Utilities.sendAnalyticScreen("GameOfLife");
	}

	@Override
	public void onPause() {
		super.onPause();
		// stop blocks until the drawing thread leaves its loop.
		mView.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		mView.start();
	}

}
