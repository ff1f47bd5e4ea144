/*
 * An activity that hosts one network tool fragment at a time (ping, traceroute, DNS, raw HTTP or
 * the MAC database). It also offers a shared server field, a single go/cancel button and a news
 * ticker. Picking a drawer entry goes through setFragment(long), which stores a pending runnable
 * and closes the drawer; onDrawerClosed then posts that runnable, which swaps the fragment in
 * setFragment(ToolsFragment, String). The button's tag ("go" or "cancel") carries the run state
 * between onClick and finished(). News rows arrive through the loader into mNewsItems, and
 * mNewsUpdater rotates them every 30 seconds while the activity is resumed.
 */
package com.telnedor.prtgandroid.activities;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.format.Time;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter.NavigationDrawerItem;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter.NavigationDrawerItemType;
import com.telnedor.prtgandroid.provider.NewsContentProvider;
import com.telnedor.prtgandroid.provider.ToolsContentProvider;
import com.telnedor.prtgandroid.services.NewsFeedService;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.tools.DNSFragment;
import com.telnedor.prtgandroid.tools.MACDatabaseFragment;
import com.telnedor.prtgandroid.tools.PingFragment;
import com.telnedor.prtgandroid.tools.RawHTTPFragment;
import com.telnedor.prtgandroid.tools.ToolsFragment;
import com.telnedor.prtgandroid.tools.ToolsListener;
import com.telnedor.prtgandroid.tools.TracerouteFragment;
import com.telnedor.prtgandroid.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

public class ToolsActivity extends BaseActivity implements ToolsListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
	public static String PING_REGEX = "(\\d+) bytes from ([0-9\\.]+): icmp_seq=(\\d+) ttl=(\\d+) time=([0-9\\.]+) ms";

	public static int PING_REGEX_SIZE = 1;

	public static int PING_REGEX_IP = 2;

	public static int PING_REGEX_SEQ = 3;

	public static int PING_REGEX_TTL = 4;

	public static int PING_REGEX_TIME = 5;

	/**
	 * Matches the ping summary line for a run in which no reply arrived; group 1 is the
	 * transmitted count and group 2 the elapsed milliseconds.
	 */
	public static String PING_FAILURE_REGEX = "(\\d+) packets transmitted, 0 received, 100% packet loss, time (\\d+)ms";

	/**
	 * Matches only the TTL-exceeded reply for sequence 1, with group 1 being the replying hop
	 * address; the colon after the address is optional.
	 */
	public static String TRACEROUTE_REGEX = "From ([0-9\\.]+)(:)? icmp_seq=1 Time to live exceeded";

	public static int TRACEROUTE_REGEX_IP = 1;

	public static String TRACEROUTE_FAILURE_REGEX = "(\\d+) packets transmitted, 0 received, 100% packet loss, time (\\d+)ms";

	private static final boolean enableViewServer = false;

	/**
	 * The fragment that receives go and cancel; it is saved in onSaveInstanceState and read back
	 * in onCreate.
	 */
	private ToolsFragment mActiveFragment = null;

	private LinearLayout mAdditionalToolsLayout;

	private Button mToolsButton;

	private AutoCompleteTextView mServerEdit;

	private ArrayList<NewsItem> mNewsItems = new ArrayList<NewsItem>();

	/**
	 * Index of the next news item to show; mNewsUpdater wraps it to 0 once it reaches the list
	 * size.
	 */
	private int mNewsPosition = 0;

	private Handler mNewsHandler = new Handler();

	private TextView mNewsTitleText;

	private Animation mFadeInAnimation;

	private Animation mFadeOutAnimation;

	private LinearLayout mNewsLayout;

	private NavigationDrawerAdapter mNavDrawerAdapter;

	private ListView mDrawerList;

	private DrawerLayout mDrawerLayout;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Action queued by setFragment(long) and run once after the drawer has fully closed, then
	 * cleared.
	 */
	private Runnable mDrawerRunnable;

	/**
	 * Holds one row from the news cursor, filled in onLoadFinished; the private constructor leaves
	 * creation to the enclosing activity.
	 */
	public static final class NewsItem
	{
		public String title;

		public String description;

		public String url;

		private NewsItem()
		{
		}
	}

	/**
	 * Maps a drawer entry id to a deferred action, so the fragment swap or activity start happens
	 * only after closeDrawer finishes and onDrawerClosed posts it.
	 */
	private void setFragment(final long id)
	{
		Runnable runnable = null;
		if (id == R.id.item_tools_ping)
			runnable = () -> setFragment(new PingFragment(), getResources().getString(R.string.tools_ping));
		else if (id == R.id.item_tools_traceroute)
			runnable = () -> setFragment(new TracerouteFragment(), getResources().getString(R.string.tools_traceroute));
		else if (id == R.id.item_tools_dns)
			runnable = () -> setFragment(new DNSFragment(), getResources().getString(R.string.lookup));
		else if (id == R.id.item_tools_raw_http)
			runnable = () -> setFragment(new RawHTTPFragment(), getResources().getString(R.string.tools_button_raw_http));
		else if (id == R.id.item_tools_mac_db)
			runnable = () -> setFragment(new MACDatabaseFragment(), "macdatabase");
		else if (id == R.id.item_tools_prtg_monitor)
			runnable = () -> startActivity(new Intent(this, PRTGDroidActivity.class));

		// an unknown id keeps the pending runnable
		if (runnable != null)
			mDrawerRunnable = runnable;
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Adjusts the top layout first, then empties the back stack, then replaces the content frame.
	 * The title doubles as the fragment tag.
	 */
	private void setFragment(final ToolsFragment fragment, final String title)
	{
		toggleTopLayoutVisibility(fragment);

		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		mActiveFragment = fragment;
		mToolsButton.setText(title.toUpperCase());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// finished() reads this tag back to restore the button label, so the MAC database fragment
		// is tagged "macdatabase".
		ft.replace(R.id.toolsContentFrame, fragment, title);
		ft.commit();
	}

	private void toggleTopLayoutVisibility(final ToolsFragment fragment)
	{
		View topLayout = findViewById(R.id.toolsTopLayout);
		// The MAC database tool hides the server field and button row; every other tool shows
		// them.
		topLayout.setVisibility(fragment instanceof MACDatabaseFragment ? View.GONE : View.VISIBLE);
	}

	@Override
	public void attachView(View view)
	{
		// Views added here span the full width and size their height to their content.
		mAdditionalToolsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void detachView(View view)
	{
		mAdditionalToolsLayout.removeView(view);
	}

	@Override
	public void finished()
	{
		// Called when a run ends: restores the tool name on the button and resets the tag to "go"
		// so the next click starts a new run. Nothing happens if the active fragment has no tag.
		if (mActiveFragment != null && mToolsButton != null && mActiveFragment.getTag() != null)
		{
			mToolsButton.setText(mActiveFragment.getTag().toUpperCase());
			mToolsButton.setTag("go");
		}
	}

	@Override
	public void onBackPressed()
	{
		// The first back press with the drawer hidden opens it and tags it "opened". If the drawer
		// is visible and the tag is still "opened", or the tag is null, back falls through to the
		// default behaviour. onDrawerClosed sets the tag to "", and with that tag a visible drawer
		// is closed instead.
		if (!mDrawerLayout.isDrawerVisible(Gravity.LEFT))
		{
			mDrawerLayout.openDrawer(Gravity.LEFT);
			mDrawerLayout.setTag("opened");
		}
		else
		{
			String tag = (String) mDrawerLayout.getTag();

			if (mDrawerLayout.isDrawerVisible(Gravity.LEFT) && tag != null && !tag.equals("opened"))
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			else
				super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view)
	{
		// The button tag drives the action: "cancel" stops the running tool, and "go" starts it
		// and flips the tag to "cancel".
		if (view == mToolsButton)
		{
			if (mActiveFragment != null)
			{
				String server = mServerEdit.getText().toString();

				if ("cancel".equals(mToolsButton.getTag()))
					mActiveFragment.cancel();
				else if ("go".equals(mToolsButton.getTag()))
				{
					// With an empty server field the click is ignored and the button stays on
					// "go".
					if (Utilities.isEmpty(server))
						return;

					mToolsButton.setText(getResources().getText(R.string.cancel).toString().toUpperCase());
					mToolsButton.setTag("cancel");
					// Every host that is run is stored in the tools domains provider, which feeds
					// the autocomplete filter set up in onCreate.
					ContentValues cv = new ContentValues();
					cv.put("domain", server);
					getContentResolver().insert(ToolsContentProvider.TOOLS_DOMAINS, cv);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mActiveFragment.go(server);
				}
			}
		}
		else if (view instanceof TextView)
		{
			// Any other TextView click is treated as a drawer entry, using the view id as the item
			// id.
			long id = view.getId();
			setFragment(id);
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else if (view == mNewsLayout)
		{
			// mNewsUpdater stores the current item's URL as the title's tag.
			TextView newsTitle = (TextView) mNewsLayout.findViewById(R.id.newsTitle);
			String url = (String) newsTitle.getTag();
			if (url != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// The view intent is started only if some activity can handle it; otherwise a
				// toast is shown.
				if (intent.resolveActivity(getPackageManager()) != null)
					startActivity(intent);
				else
					Toast.makeText(this, "The web browser is not available in this environment!", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		adjustFontScale(getResources().getConfiguration());

		mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.text_fade_in);
		mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.text_fade_out);

		setContentView(R.layout.tools);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("PRTG Network Tools");
		mAdditionalToolsLayout = (LinearLayout) findViewById(R.id.additionalViewLayout);
		mNewsTitleText = (TextView) findViewById(R.id.newsTitle);
		mNewsLayout = (LinearLayout) findViewById(R.id.newsLayout);
		if (mNewsLayout != null)
			mNewsLayout.setOnClickListener(this);
		mToolsButton = (Button) findViewById(R.id.toolsButton);
		mToolsButton.setOnClickListener(this);
		mToolsButton.setTag("go");

		mServerEdit = (AutoCompleteTextView) findViewById(R.id.serverEditText);
		// The adapter starts with no cursor. It shows the "domain" column in text1, and the
		// converter puts the chosen domain into the field.
		String[] from = {"domain"};
		int[] to = {android.R.id.text1};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, from, to);
		adapter.setCursorToStringConverter(cursor -> cursor.getString(cursor.getColumnIndex("domain")));

		String[] columns = {"_id", "domain"};

		// Prefix search: typing "exa" queries domain LIKE 'exa%' in ascending order. A null
		// constraint becomes the text "null%".
		adapter.setFilterQueryProvider(constraint -> {
			String oldHost = String.valueOf(constraint) + "%";
			String[] args = {oldHost};
			return getContentResolver().query(ToolsContentProvider.TOOLS_DOMAINS, columns, "domain LIKE ?", args, "domain ASC");
		});
		mServerEdit.setAdapter(adapter);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.reopen, R.string.close)
		{

			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View view)
			{
				// Clearing the "opened" marker makes the next back press close the drawer instead
				// of leaving.
				mDrawerLayout.setTag("");

				if (mDrawerRunnable != null)
				{
					// The pending action is posted rather than run inline, and cleared so it runs
					// only once.
					Handler handler = new Handler();
					handler.post(mDrawerRunnable);
					mDrawerRunnable = null;
				}
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			@Override
			public void onDrawerOpened(View view)
			{
			}
		};
		mDrawerLayout.setFocusableInTouchMode(false);

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerToggle.setDrawerIndicatorEnabled(true);

		mDrawerLayout.setFocusableInTouchMode(false);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);

		// The ping and traceroute entries are added only when this binary is executable.
		File pingBin = new File("/system/bin/ping");
		mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);

		// Drawer order: Host Tools header, ping and traceroute when available, DNS, raw HTTP,
		// Utilities header, MAC database, then PRTG monitor.
		NavigationDrawerItem headerItem = new NavigationDrawerItem(NavigationDrawerItemType.HEADER, getString(R.string.host_tools), 0);
		mNavDrawerAdapter = new NavigationDrawerAdapter(getApplicationContext(), null, getResources().getColor(R.color.primary_action_base, null));
		mNavDrawerAdapter.addItem(headerItem);

		if (pingBin.canExecute())
		{
			NavigationDrawerItem pingItem = new NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.tools_ping), R.drawable.navdrawer_tools_ping);
			pingItem.id = R.id.item_tools_ping;
			mNavDrawerAdapter.addItem(pingItem);

			NavigationDrawerItem tracerouteItem = new NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.tools_traceroute), R.drawable.navdrawer_tools_traceroute);
			tracerouteItem.id = R.id.item_tools_traceroute;
			mNavDrawerAdapter.addItem(tracerouteItem);
		}

		NavigationDrawerItem dnsItem = new NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.tools_dns), R.drawable.navdrawer_tools_dns);
		dnsItem.id = R.id.item_tools_dns;
		mNavDrawerAdapter.addItem(dnsItem);

		NavigationDrawerItem rawHttpItem = new NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.tools_raw_http),
				R.drawable.navdrawer_tools_raw_http);
		rawHttpItem.id = R.id.item_tools_raw_http;
		mNavDrawerAdapter.addItem(rawHttpItem);

		NavigationDrawerItem utilsItem = new NavigationDrawerAdapter.NavigationDrawerItem(NavigationDrawerItemType.HEADER, getString(R.string.utilities), 0);
		mNavDrawerAdapter.addItem(utilsItem);

		NavigationDrawerItem macDatabaseItem = new NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.mac_database), R.drawable.navdrawer_tools_mac);
		macDatabaseItem.id = R.id.item_tools_mac_db;
		mNavDrawerAdapter.addItem(macDatabaseItem);

		NavigationDrawerItem monitorItem = new NavigationDrawerItem(NavigationDrawerAdapter.NavigationDrawerItemType.ITEM, getString(R.string.prtg_network_monitor),
				R.drawable.navdrawer_tools_prtg);
		monitorItem.id = R.id.item_tools_prtg_monitor;
		mNavDrawerAdapter.addItem(monitorItem);

		mDrawerList.setAdapter(mNavDrawerAdapter);
		mDrawerList.setOnItemClickListener(this);

		// On a fresh start the ping fragment is shown. A news refresh is queued if the stored
		// timestamp is more than 3,600,000 ms (60 × 60 × 1000, one hour) old.
		if (savedInstanceState == null)
		{
			setFragment(new PingFragment(), getResources().getString(R.string.tools_ping));
			Time now = new Time();
			now.setToNow();
			long newsUpdated = SettingsWrapper.getLong(this, "news_updated");
			if (newsUpdated < now.toMillis(false) - 60 * 60 * 1000)
			{
				Intent newsIntent = new Intent(this, NewsFeedService.class);
				JobIntentService.enqueueWork(this, NewsFeedService.class, NewsFeedService.JOB_ID, newsIntent);
			}
		}
		else
		{
			// Restores the fragment stored under the same key that onSaveInstanceState uses, then
			// reapplies its top layout visibility.
			mActiveFragment = (ToolsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "activeFragment");
			toggleTopLayoutVisibility(mActiveFragment);
		}
		// The drawer opens on every creation, including recreation after a state save.
		mDrawerLayout.openDrawer(Gravity.LEFT);
		// Restarting loader 0 always triggers a fresh news query, whose result reaches
		// onLoadFinished.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] columns = {"_id", "title", "description", "link"};
		// Asks for the rows with the lowest ids by carrying "LIMIT 5" inside the sort order
		// argument.
		CursorLoader cursorLoader = new CursorLoader(this, NewsContentProvider.NEWS_URI, columns, null, null, BaseColumns._ID + " ASC LIMIT 5");
		return cursorLoader;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The click position is mapped to the adapter item, whose id selects the tool in
		// setFragment(long).
		long itemId = ((NavigationDrawerItem) mNavDrawerAdapter.getItem(position)).id;
		setFragment(itemId);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Rebuilds the list from scratch. Column indexes 1 to 3 follow the projection order title,
		// description and link from onCreateLoader.
		mNewsItems.clear();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext())
		{
			NewsItem newsItem = new NewsItem();
			newsItem.title = cursor.getString(1);
			newsItem.description = cursor.getString(2);
			newsItem.url = cursor.getString(3);
			mNewsItems.add(newsItem);
		}

		// Removing the callback before posting keeps a single rotation cycle scheduled after each
		// reload.
		mNewsHandler.removeCallbacks(mNewsUpdater);
		mNewsHandler.post(mNewsUpdater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stops the ticker while paused; onResume posts it again.
		mNewsHandler.removeCallbacks(mNewsUpdater);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mToolsButton.setOnClickListener(this);
		mNewsHandler.post(mNewsUpdater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("instanceSaved", true);
		// Stored under the key that onCreate reads when savedInstanceState is present.
		getSupportFragmentManager().putFragment(outState, "activeFragment", mActiveFragment);
	}

	/**
	 * Each run shows the item at mNewsPosition, puts its URL in the title tag for onClick,
	 * advances the index and reschedules itself after 30,000 ms. With three items it shows 0, 1
	 * and 2, then resets to 0 when the index reaches 3. An empty list returns without
	 * rescheduling, so the ticker stops until onLoadFinished or onResume posts it again.
	 */
	private Runnable mNewsUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mNewsItems.isEmpty())
				return;

			if (mNewsPosition >= mNewsItems.size())
				mNewsPosition = 0;

			if (mNewsTitleText != null)
			{
				NewsItem item = mNewsItems.get(mNewsPosition);
				mNewsTitleText.startAnimation(mFadeOutAnimation);
				mNewsTitleText.setText(item.title);
				mNewsTitleText.setTag(item.url);
				mNewsTitleText.startAnimation(mFadeInAnimation);
			}

			mNewsPosition++;
			mNewsHandler.postDelayed(this, 30000);
		}
	};

	@Override
	public void setButtonText(String text)
	{
		// Button labels are always shown upper-cased, matching setFragment and finished().
		mToolsButton.setText(text.toUpperCase());
	}
}
