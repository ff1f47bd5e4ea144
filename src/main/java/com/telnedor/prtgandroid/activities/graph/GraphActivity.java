/*
 * Shows a full-screen sensor graph with one checkbox per chart channel that hides or shows that
 * channel. onCreate restores the ids, titles and channel visibility from the intent or the saved
 * state, and attaches a retained GraphActivityFragment that performs the download. The first
 * global layout measures the centre area and starts a loader for the channel legend.
 * onLoadFinished builds the checkboxes and calls loadGraph, which assembles the graph URL and
 * hands it to the fragment. The fragment reports back through pictureLoaded or errorInLoading, and
 * both re-enable the checkboxes that loadGraph disabled.
 */
package com.telnedor.prtgandroid.activities.graph;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.BaseActivity;
import com.telnedor.prtgandroid.layouts.FlowLayout;
import com.telnedor.prtgandroid.loaders.JSONLoader;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.views.SVGView;
import com.telnedor.prtgandroid.wrappers.SparseBooleanArrayParcelable;

public class GraphActivity extends BaseActivity
	implements
		LoaderManager.LoaderCallbacks<JSONLoader.JSONLoaderResponse>,
		ViewTreeObserver.OnGlobalLayoutListener,
		OnItemClickListener,
		GraphActivityFragmentInterface
{
	public final static String BUNDLE_KEY_ID = "objid";
	public final static String BUNDLE_KEY_CHANNELS = "channels";
	public final static String BUNDLE_KEY_GRAPH_ID = "graph_id";
	public final static String BUNDLE_KEY_TITLE = "title";
	public final static String BUNDLE_KEY_SUBTITLE = "subtitle";
	private final static String TAG_FRAGMENT = "graph_activity_fragment";

	private String mTitle, mSubtitle;
	private int mId, mGraphId = 0;

	private ProgressBar mProgressBar;
	private SVGView mSVGView;
	private LinearLayout mCenterLayout;
	private FlowLayout mFlowLayout;
	/**
	 * Maps channel id to a visible flag; channels absent from the map count as visible, and only
	 * false entries are sent as hidden.
	 */
	private SparseBooleanArray mChannelsArray;
	private int mSVGWidth = 0;
	private int mSVGHeight = 0;
	protected CoreAPI mCoreAPI;

	private GraphActivityFragment mGraphFragment;

	private boolean mDarkTheme;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adjustFontScale( this.getResources().getConfiguration() );

		mCoreAPI = PRTGDroid.getInstance().getCoreAPI();

		Bundle bundle;

		// A fresh start reads the intent extras and a recreation reads the state written by
		// onSaveInstanceState; with neither, the activity closes.
		if(savedInstanceState == null)
		{
			Intent intent = getIntent();
			bundle = intent.getExtras();
		}
		else
		{
			bundle = savedInstanceState;
		}

		if(bundle == null)
		{
			this.finish();
			return;
		}
		
		mId = bundle.getInt(BUNDLE_KEY_ID);
		mTitle = bundle.getString(BUNDLE_KEY_TITLE);
		mSubtitle = bundle.getString(BUNDLE_KEY_SUBTITLE);
		mGraphId = bundle.getInt(BUNDLE_KEY_GRAPH_ID);
		// Saved state stores a SparseBooleanArrayParcelable, so this cast relies on that wrapper
		// being a SparseBooleanArray.
		mChannelsArray = (SparseBooleanArray) bundle.getParcelable(BUNDLE_KEY_CHANNELS);

		if(mChannelsArray == null)
		{
			mChannelsArray = new SparseBooleanArray();
		}

		setContentView(R.layout.graph_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The title is URL-decoded only for display; mTitle keeps the raw value so it is saved
		// unchanged.
		if (mTitle != null)
			getSupportActionBar().setTitle(Uri.decode(mTitle));
		if (mSubtitle != null)
			getSupportActionBar().setSubtitle(mSubtitle);

		FragmentManager fragmentManager =  getSupportFragmentManager();
		// Reusing the fragment found by its tag keeps the retained instance after recreation
		// instead of adding a second one.
		mGraphFragment = (GraphActivityFragment) fragmentManager.findFragmentByTag(TAG_FRAGMENT);
		if(mGraphFragment == null)
		{
			mGraphFragment = new GraphActivityFragment();
			fragmentManager.beginTransaction().add(mGraphFragment, TAG_FRAGMENT).commit();
		}

		mSVGView = findViewById(R.id.graphView);

		mCenterLayout = findViewById(R.id.centerLayout);
		// View sizes are known only after layout, so measuring and the first load wait for this
		// listener.
		mCenterLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mProgressBar = findViewById(R.id.progressBar);
		mFlowLayout = findViewById(R.id.channelCheckboxesLayout);

		// Night UI mode makes loadGraph request the dark variant of the graph.
		if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
		{
			mDarkTheme = true;
		}
	}

	private void setCheckboxesEnabled(boolean enabled)
	{
		int count = mFlowLayout.getChildCount();
		for(int i=0;i<count;i++)
		{
			View child = mFlowLayout.getChildAt(i);
			child.setEnabled(enabled);
		}
	}

	private void loadGraph()
	{
		// Checkboxes stay disabled while a load runs, so toggles cannot start overlapping loads
		// until pictureLoaded or errorInLoading re-enables them.
		setCheckboxesEnabled(false);

		mProgressBar.setVisibility(View.VISIBLE);
		String graphURI = mCoreAPI.getFullscreenGraph(mId, mSVGWidth, mSVGHeight, mDarkTheme);
		StringBuilder sb = new StringBuilder(graphURI);
		sb.append("&graphid=");
		sb.append(this.mGraphId);
		sb.append("&hide=");
		int size = mChannelsArray.size();
		// For example, channels {1:true, 3:false, 5:false} with graph id 0 append
		// "&graphid=0&hide=,3,5"; with nothing hidden the URL ends in "&hide=".
		for(int i=0;i<size;i++) // all channels that are disabled
		{
			if(!mChannelsArray.valueAt(i))
			{
				sb.append(",");
				sb.append(mChannelsArray.keyAt(i));
			}
		}

		mGraphFragment.loadGraph(mSVGWidth,mSVGHeight,sb.toString());
	}

	@Override
	public void pictureLoaded(Picture picture)
	{
		mProgressBar.setVisibility(View.INVISIBLE);
		mFlowLayout.setVisibility(View.VISIBLE);
		mSVGView.setPicture(picture);
		setCheckboxesEnabled(true);
	}

	@Override
	public void errorInLoading(String message)
	{
		mProgressBar.setVisibility(View.INVISIBLE);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		setCheckboxesEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.refresh, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == R.id.menu_refresh_button)
		{
			// Refresh reloads the graph at the current size with the current channel choices.
			loadGraph();
			return true;
		}
		else if(itemId == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(int position)
	{
	}

	@Override
	public void onLongClick(int position)
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt(BUNDLE_KEY_ID, mId);
		outState.putParcelable(BUNDLE_KEY_CHANNELS, new SparseBooleanArrayParcelable(mChannelsArray));
		outState.putString(BUNDLE_KEY_TITLE, mTitle);
		outState.putInt(BUNDLE_KEY_GRAPH_ID, mGraphId);
		outState.putString(BUNDLE_KEY_SUBTITLE, mSubtitle);
	}

	@Override
	public Loader<JSONLoader.JSONLoaderResponse> onCreateLoader(int id , Bundle args)
	{
		String url = mCoreAPI.getChartLegend(mId);
		return new JSONLoader(this, PRTGDroid.getInstance(), new String[]{url});
	}

	@Override
	public void onLoadFinished(Loader<JSONLoader.JSONLoaderResponse> loader, JSONLoader.JSONLoaderResponse data)
	{
		// If checkboxes already exist, for example when the loader delivers again, they are not
		// built a second time.
		if(mFlowLayout.getChildCount() != 0)
		{
			return;
		}

		if(data == null)
		{
			return;
		}

		if(data.hasException)
		{
			return;
		}

		// Only one URL was requested, so the legend is the first result.
		JsonObject json = data.results.get(0);
		if(json == null)
		{
			return;
		}

		JsonArray items = json.getAsJsonArray("items");

		int count = items.size();

    	for(int i=0;i<count;i++)
    	{
    		JsonObject obj = items.get(i).getAsJsonObject();
    		final int channelId = obj.get("channelid").getAsInt();
    		CheckBox cb = new CheckBox(this);

    		String color = obj.get("color").getAsString();
    		// Hex colours shorter than six digits are left-padded with zeros; for example, "ff00"
    		// becomes "00ff00" and is parsed as "#00ff00".
    		if(color.length() < 6)
			{
				color = "000000".substring(color.length()) + color;
			}
    		cb.setTextColor(Color.parseColor("#" + color ));
    		cb.setText(String.format("%s %s",obj.get("name").getAsString(), obj.get("unit").getAsString()));
    		// Channels missing from the map default to checked, so they start visible.
    		cb.setChecked(mChannelsArray.get(channelId,true));
    		cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Each toggle records the choice and redraws the graph with the new hide list.
                mChannelsArray.put(channelId, isChecked);
                loadGraph();
            });

    		mFlowLayout.addView(cb);
    	}
    	// The first graph load waits until the checkboxes exist, so the hide list already reflects
    	// restored choices.
    	loadGraph();
	}

	@Override
	public void onLoaderReset(Loader<JSONLoader.JSONLoaderResponse> loader)
	{
	}

	@Override
	public void onGlobalLayout()
	{
		ViewTreeObserver obs = mCenterLayout.getViewTreeObserver();
		if(obs != null && obs.isAlive())
		{
			// The listener removes itself, so measuring and the loader start run only once per
			// observer.
			obs.removeOnGlobalLayoutListener(this);
		}

		try
		{
			// The graph gets 70% of the centre height and the full width; for example, a height of
			// 1000 px gives 700.
			mSVGHeight = (int) (mCenterLayout.getHeight() * 0.7);
			mSVGWidth = mCenterLayout.getWidth();
			if(mFlowLayout.getChildCount() == 0)
			{
				// initLoader reuses an existing loader with id 0 instead of starting a new query.
				getSupportLoaderManager().initLoader(0,null,this).startLoading();
			}
		}
		catch (Exception e)
		{
		}
	}
}
