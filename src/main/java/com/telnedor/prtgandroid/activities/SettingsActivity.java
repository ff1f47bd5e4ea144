/*
 * Builds and drives the settings screen: a list of stored accounts followed by app-wide preference
 * entries or, when no account is stored, a header with entries for adding your own server, trying
 * the demo server or scanning a QR code. The list is rebuilt from an accounts cursor loader that
 * is restarted on every resume and after a language change, and each rebuild also recomputes the
 * summary strings. Tapping an entry opens a sub-screen, the account editor, the QR scanner or a
 * language dialog, or starts demo-account verification, whose outcome arrives through a local
 * broadcast or an EventBus event. Results from the editor and scanner come back through
 * onActivityResult. onBackPressed then uses the shared account fields to decide whether to return
 * a result to the caller, reopen the main activity or close the whole task.
 */
package com.telnedor.prtgandroid.activities;

import android.app.LoaderManager.LoaderCallbacks;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.settings.AlarmNotifications;
import com.telnedor.prtgandroid.activities.settings.Dashboard;
import com.telnedor.prtgandroid.activities.settings.NetworkAndPower;
import com.telnedor.prtgandroid.activities.settings.PushNotifications;
import com.telnedor.prtgandroid.activities.settings.TicketNotifications;
import com.telnedor.prtgandroid.activities.settings.Widgets;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.adapters.SettingsAdapter.SettingsAdapterItem;
import com.telnedor.prtgandroid.adapters.SettingsAdapter.SettingsAdapterItemType;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.events.AccountAddedOrUpdatedEvent;
import com.telnedor.prtgandroid.gcm.GCMUtilities;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.services.AccountVerificationService;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.PermissionsUtilities;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.VersionedFeatures;

import de.greenrobot.event.EventBus;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jsoup.helper.StringUtil;

/* Overview
 * Presents the application preferences and settings. The user can add/remove accounts and change application wide settings.
 */
public class SettingsActivity extends BaseActivity implements LoaderCallbacks<Cursor>,
OnItemClickListener
{
	private static final String TAG = SettingsActivity.class.getSimpleName();
	/**
	 * Request code for the QR scanner; its result bundle is handed to parseQRUrl.
	 */
	private static final int QR_SCAN_ACTIVITY_REQUEST_CODE = 3;

	public static final int ACCOUNT_EDIT_REQUEST_CODE = 1;
	public static final int ALARM_RINGTONE_REQUEST_CODE = 4;
	public static final int TICKET_RINGTONE_REQUEST_CODE = 5;
	public static final int CLOUD_RINGTONE_REQUEST_CODE = 6;

	/**
	 * Entry identifiers: each ordinal serves as a list item id and, for sub-screens and the
	 * account editor, as the request code given to startActivityForResult. Stored accounts use ids
	 * above ACCOUNT_ID_START, so they never collide with these ordinals, which run from 0 to 9.
	 */
	public enum ItemIds
	{
		NETWORK_AND_POWER,
		ALARM_NOTIFICATIONS,
		PUSH_NOTIFICATIONS,
		TICKET_NOTIFICATIONS,

		DASHBOARD,
		WIDGETS,
		NEW_ACCOUNT,
		SCAN_QR,
		DEMO_SERVER,
		LANGUAGE
	}

	/**
	 * Data object attached to the no-accounts header view, which is added as not selectable.
	 */
	private static final String HEADER = "header";
	/**
	 * Decides whether the scan-QR entry is offered; set in onCreate from the camera permission
	 * check.
	 */
	private boolean mHasCamera = false;

	private boolean mShowDashboardSettings = false;
	private boolean mShowWidgetSettings = false;

	private View mNoAccountsHeaderView = null;
	/**
	 * Kept in step with the cursor in onLoadFinished and read by onBackPressed to choose how the
	 * screen is left.
	 */
	private boolean mHasAnAccount = false;
	/**
	 * Id of the account to treat as active; it starts from the stored active_account setting and
	 * is replaced when an account is added or the stored one is no longer in the cursor.
	 */
	private long mActiveId;
	/**
	 * Sent back to the caller so it knows the active account changed.
	 */
	private boolean mReloadAccount;
	/**
	 * Set from the relaunch extra; when true, onBackPressed never takes the return-a-result
	 * branch.
	 */
	private boolean mReloadPRTG;
	private boolean mLanguageChanged = false;
	/**
	 * Entry from the language_choice_values array that is currently applied; compared against the
	 * dialog choice.
	 */
	private String mCurrentLanguage;

	private ProgressDialog mProgressDialog;
	private ListView mListView;
	private SettingsAdapter mAdapter;
	/**
	 * Offset added to database account ids to form list item ids, so account 7 becomes item 1007;
	 * the context menu treats any id above this as an account row.
	 */
	private static final int ACCOUNT_ID_START = 1000;
	private String mAlarmSummary;
	private String mTicketSummary;
	private String mCloudSummary;
	private String mNetworkSummary;
	private String mWidgetSummary;

	/**
	 * Value of the command extra that makes onCreate open the account editor at once with the
	 * supplied account_settings bundle.
	 */
	public static final int COMMAND_LAUNCH_ACCOUNT_SETTINGS = 1;

	/**
	 * Starts background verification of the built-in demo account and shows an indeterminate,
	 * cancellable progress dialog. mMessageReceiver or onEventMainThread dismisses it when the
	 * service reports back.
	 */
	private void addDemoAccount()
	{
		// Ignore repeated taps while the verification is running
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			return;
		}

		Utilities.sendAnalyticScreen("Demo account chosen");

		// Assemble account
		Bundle demoAccount = new Bundle ();
		demoAccount.putString("name", "PRTG Demo Account");
		demoAccount.putString("server", "monitoring-sample.example");
		demoAccount.putString("protocol", "HTTPS");
		demoAccount.putString("username", "demo-user");
		demoAccount.putString("password", "DEMO_PASSWORD_PLACEHOLDER");

		// The service gets the account fields as intent extras; nothing here waits for it.
		Intent intent = new Intent(SettingsActivity.this, AccountVerificationService.class);
		intent.putExtras(demoAccount);
		startService(intent);

		mProgressDialog = new ProgressDialog(SettingsActivity.this);
		mProgressDialog.setCancelable(true);
		// Cancelling only hides the dialog; the verification service keeps running and its result
		// is still handled.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel (DialogInterface dialogInterface)
			{
				// nothing to do
			}
		});
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setIndeterminateDrawable(new CircularProgressBar(SettingsActivity.this).getIndeterminateDrawable());
		mProgressDialog.setMessage(getString(R.string.checking_server));
		mProgressDialog.show();
	}

	/**
	 * Handles the account_verification local broadcast: it closes the progress dialog and shows
	 * the service's error text when the result is marked invalid. A broadcast without the valid
	 * extra counts as success and shows nothing.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.cancel();
			}

			Bundle extras = intent.getExtras();
			boolean success = extras.getBoolean("valid", true);

			if (!success)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(R.string.dialog_error_title);
				builder.setMessage(extras.getString("error"));
				builder.setPositiveButton(R.string.ok, null).show();
			}
		}
	};

	/**
	 * Persists the chosen language, applies it through Utilities.setLanguage, retitles the toolbar
	 * in the new language and reloads the list so every label and summary is rebuilt. The flag
	 * makes onBackPressed report the change to the caller.
	 */
	private void languageChanged()
	{
		SettingsWrapper.Editor.newEditor(this).writeString("display_language", mCurrentLanguage).commit();
		Utilities.setLanguage(this);
		this.getSupportActionBar().setTitle(R.string.title_activity_settings);
		mLanguageChanged = true;

		getLoaderManager().restartLoader(0, null, this);
	}
	/**
	 * Opens the account editor prefilled from a scanned or passed-in bundle, with id -1 in place
	 * of a stored account id and account_type falling back to 5 when absent. The SCAN_QR request
	 * code routes the editor's result to the account branch of onActivityResult.
	 */
	private void launchAccountSettings (Bundle extras)
	{
		Intent intent = new Intent(this, AccountSettingsActivity.class);
		intent.putExtra("id", -1L);
		intent.putExtra("name", extras.getString("name"));
		intent.putExtra("server", extras.getString("server"));
		intent.putExtra("username", extras.getString("username"));
		intent.putExtra("passhash", extras.getString("passhash"));
		intent.putExtra("use_https", extras.getBoolean("use_https"));
		intent.putExtra("account_type", extras.getInt("account_type", 5));
		intent.putExtra("account_scanned", extras.getBoolean("account_scanned", false));

		startActivityForResult(intent, ItemIds.SCAN_QR.ordinal());
	}

	/**
	 * Rebuilds the summary texts shown under the settings entries and refreshes mCurrentLanguage.
	 * It must run before onLoadFinished builds its items, because those items read these fields.
	 */
	private void loadSummaries ()
	{
		SettingsWrapper sw = new SettingsWrapper (this);
		boolean alarmSummary = sw.getBoolean("notify", false);
		boolean cloudSummary = sw.getBoolean("cloud_notifications", false);
		boolean ticketSummary = sw.getBoolean("ticket_notifications", false);

		mCurrentLanguage = Utilities.getDefaultLanguage(this);

		mAlarmSummary = getString(R.string.settings_alert_summary,
								(alarmSummary)? getString(R.string.enabled): getString(R.string.disabled));

		mTicketSummary = getString(R.string.settings_ticket_summary,
									(ticketSummary)? getString(R.string.enabled): getString(R.string.disabled));

		long millisDelay = SettingsWrapper.getUpdateMillis(this);
		long widgetMillisDelay = SettingsWrapper.getWidgetUpdateMillis(this);

		mCloudSummary = getString(R.string.settings_cloud_summary,
								(cloudSummary)? getString(R.string.enabled): getString(R.string.disabled));

		// Splits the interval into whole hours and leftover minutes: 5,400,000 ms gives hours 1
		// and minutes 90 - 60 = 30, joined as an hours part and a minutes part with a comma
		// between them. Zero parts are dropped and seconds are ignored, so an interval under a
		// minute joins to an empty string.
		long hours = TimeUnit.MILLISECONDS.toHours(millisDelay);
		long minutes =  TimeUnit.MILLISECONDS.toMinutes(millisDelay) - TimeUnit.HOURS.toMinutes(hours);
		long widgetHours = TimeUnit.MILLISECONDS.toHours(widgetMillisDelay);
		long widgetMinutes =  TimeUnit.MILLISECONDS.toMinutes(widgetMillisDelay) - TimeUnit.HOURS.toMinutes(widgetHours);

		List<String> delays = new ArrayList<String>(2);
		List<String> widgetDelays = new ArrayList<String>(2);

		 // Plural forms are chosen from the counts cast to int; they are looked up even when that
		 // part is later skipped.
		 String hoursString = this.getResources().getQuantityString(R.plurals.hours, (int) hours);
		 String minutesString = this.getResources().getQuantityString(R.plurals.minutes, (int) minutes);

		if (hours > 0)
			delays.add(hours + " " + hoursString);

		if (minutes > 0)
			delays.add(minutes + " " + minutesString);

		if (widgetHours > 0)
			widgetDelays.add(widgetHours + " " + this.getResources().getQuantityString(R.plurals.hours, (int) widgetHours));

		if (widgetMinutes > 0)
			widgetDelays.add(widgetMinutes + " " + this.getResources().getQuantityString(R.plurals.minutes, (int) widgetMinutes));

		mNetworkSummary = getString(R.string.settings_network_summary, StringUtil.join(delays, ", "));
		mWidgetSummary = this.getString(R.string.settings_widget_summary, StringUtil.join(widgetDelays, ", "));
	}

	/**
	 * Handles the scanner's result bundle. Nothing happens when the bundle is null or its type is
	 * missing or -1. Type 0 marks the account as scanned, and any other type still opens the
	 * editor, unmarked.
	 */
	private void parseQRUrl (Bundle extras)
	{
		if (extras == null)
			return;

		Utilities.sendAnalyticScreen("Account QR Code Scanned");

		int type = extras.getInt("type", -1);

		if (type == -1)
			return;

		extras.putBoolean("account_scanned", (type == 0));

		launchAccountSettings(extras);
	}

	/**
	 * Replaces the list with the first-run choices under a single inflated header: add your own
	 * server, use the demo server and, if a camera is usable, scan a QR code.
	 */
	private void setEmptyListFragment()
	{
		if (mNoAccountsHeaderView == null)
		{
			mNoAccountsHeaderView = getLayoutInflater().inflate(R.layout.settings_no_accounts_header, null);
		}

		ArrayList<SettingsAdapterItem> items = new ArrayList<SettingsAdapterItem>();

		items.add(new SettingsAdapterItem (ItemIds.NEW_ACCOUNT.ordinal(), R.drawable.settings_no_accounts_user_server_icon,
				getString(R.string.settings_no_accounts_user_server_title),
				getString(R.string.settings_no_accounts_user_server_message), SettingsAdapterItemType.STANDARD));

		items.add(new SettingsAdapterItem(ItemIds.DEMO_SERVER.ordinal(), R.drawable.settings_no_accounts_demo_server_icon,
				getString(R.string.settings_no_accounts_demo_server_title),
				getString(R.string.settings_no_accounts_demo_server_message), SettingsAdapterItemType.STANDARD));

		if (mHasCamera)
		{
			items.add(new SettingsAdapterItem(ItemIds.SCAN_QR.ordinal(), R.drawable.settings_icon_scan_qr,
					getString(R.string.settings_no_accounts_qr_code_title),
					getString(R.string.settings_no_accounts_qr_code_message), SettingsAdapterItemType.STANDARD));
		}

		// Detaching the adapter first means the header is added while no adapter is set, as older
		// ListView versions require. The count check keeps the header from being added twice
		// across reloads.
		mListView.setAdapter(null);
		mAdapter = new SettingsAdapter(this, items);

		if (mListView.getHeaderViewsCount() == 0)
		{
			mListView.addHeaderView(mNoAccountsHeaderView, HEADER, false);
		}

		mListView.setAdapter(mAdapter);
	}

	private void showAccountsRemovedWarning ()
	{
		// Show it once.
		SettingsWrapper.Editor.newEditor(this).writeBoolean("show_accounts_removed_dialog", false).commit();

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.accounts_removed_title);
		builder.setMessage(R.string.accounts_removed_message);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.accounts_removed_help_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// The help button passes a fixed web address to whichever app handles ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://knowledgebase.example/article"));
				startActivity(intent);
			}
		});

		builder.show();
	}

	/**
	 * Shows a single-choice list of languages with the current one checked, or none checked when
	 * mCurrentLanguage is not in the values array. The display and value arrays are matched by
	 * index, so they must keep the same length and order.
	 */
	private void showLanguageDialog ()
	{
		int defaultSelected = -1;
		OnClickListener listener = null;

		Resources res = this.getResources();
		final String[] languageValues = res.getStringArray(R.array.language_choice_values);
		int count = languageValues.length;

		// Look for the current language
		for (int i = 0; i < count; i++)
		{
			if (languageValues[i].equals(mCurrentLanguage))
			{
				defaultSelected = i;
				break;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_language);
		// With a null listener, tapping a row only moves the check mark; the choice is read when
		// OK is pressed.
		builder.setSingleChoiceItems(R.array.language_display_values, defaultSelected, listener);
		builder.setPositiveButton(R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AlertDialog alertDialog = (AlertDialog) dialog;

				if (alertDialog != null)
				{
					int selected = alertDialog.getListView().getCheckedItemPosition();

					// Only a real change triggers languageChanged; pressing OK with no row checked
					// (-1) or with the same language does nothing.
					if (selected >= 0 && !languageValues[selected].equals(mCurrentLanguage))
					{
						mCurrentLanguage = languageValues[selected];
						languageChanged();
					}
				}
			}
		});

		builder.show();
	}

	/**
	 * Starts the activity for a result 200 ms later, through a Handler on the current thread's
	 * looper. The request code is the item id, so onActivityResult receives the entry's ordinal.
	 */
	private void startDelayedActivity (final Intent intent, final int requestCode)
	{
		Runnable delayedAction = new Runnable ()
		{
			@Override
			public void run()
			{
				startActivityForResult(intent, requestCode);
			}
		};

		new Handler().postDelayed(delayedAction, 200);
	}

	/**
	 * Two flows return here: the scanner, whose bundle is parsed and may open the editor, and the
	 * account editor, started either for a new account or after a scan.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == QR_SCAN_ACTIVITY_REQUEST_CODE)
		{
			if (data != null)
			{
				parseQRUrl(data.getBundleExtra("result"));
			}
		}
		else if ((requestCode == ItemIds.NEW_ACCOUNT.ordinal()) || (requestCode == ItemIds.SCAN_QR.ordinal()))
		{
			if (data != null)
			{
				Account account = data.getParcelableExtra("account");

				if (account != null)
				{
					// Only a different account replaces the active one. It is pushed to the app
					// singleton and its core API, and mReloadAccount tells the caller to reload.
					if ((mActiveId != account.mId))
					{
						mReloadAccount = true;
						mHasAnAccount = true;
						mActiveId = account.mId;

						PRTGDroid droid = PRTGDroid.getInstance();
						droid.setActiveAccount(account);
						droid.getCoreAPI().setAccount(account);
					}
				}

				// Any editor result that carries data leaves the settings screen, even when no
				// account came back.
				onBackPressed();
			}
		}
	}

	/**
	 * There are three exits. With an account and no relaunch request, a result with the active id
	 * and flags goes back to the caller. With no account or a negative active id, finishAffinity
	 * closes every activity in the task. Otherwise the active id is saved and the main activity is
	 * started before this one finishes.
	 */
	@Override
	public void onBackPressed()
	{
		if (mHasAnAccount && !mReloadPRTG)
		{
			// if account was added
			Intent resultIntent = new Intent();
			resultIntent.putExtra("active_id", mActiveId);
			resultIntent.putExtra("reload_account", mReloadAccount);
			resultIntent.putExtra("prevent_phone_from_sleeping", SettingsWrapper.getBoolean(this, "prevent_phone_from_sleeping", false));
			resultIntent.putExtra("language_changed", mLanguageChanged);
			// The result code is RESULT_CANCELED in every case; the outcome travels only in the
			// extras.
			setResult(RESULT_CANCELED, resultIntent);
			super.onBackPressed();
		}
		else
		{
			if (!mHasAnAccount || mActiveId < 0)
			{
				finishAffinity();
			}
			else
			{
				// Writing the id makes it the stored active_account, the same setting onCreate
				// reads into mActiveId.
				SettingsWrapper.Editor.newEditor(this)
						.writeLong("active_account", mActiveId).commit();

				Intent intent = new Intent(this, PRTGDroidActivity.class);
				startActivity(intent);

				// Short pause before finishing
				try { Thread.sleep(1000); } catch (InterruptedException e) { throw new RuntimeException(e); }
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adjustFontScale(getResources().getConfiguration());
		setContentView(R.layout.settings_activity_without_switch);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_button);

		// Stored active account; onLoadFinished compares it with each cursor row.
		mActiveId = SettingsWrapper.getLong(this, "active_account");

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// The relaunch extra picks onBackPressed's branch, and the command extra can open the
			// editor before the list has loaded.
			mReloadPRTG = extras.getBoolean("com.telnedor.prtgandroid.relaunch_prtgdroid", false);
			int command = extras.getInt("command", -1);

			if (command == COMMAND_LAUNCH_ACCOUNT_SETTINGS)
			{
				launchAccountSettings(extras.getBundle("account_settings"));
			}
		}

		// Widget settings are listed only when the is_not_a_blackberry resource is true, and
		// dashboard settings only when is_a_tablet is true.
		if (getResources().getBoolean(R.bool.is_not_a_blackberry))
		{
			mShowWidgetSettings = true;
		}

		if (getResources().getBoolean(R.bool.is_a_tablet))
		{
			mShowDashboardSettings = true;
		}

		// The camera counts as usable unless canAccessCamera returns 1.
		mHasCamera = (PermissionsUtilities.canAccessCamera(this) == 1) ? false:true;
		mListView = (ListView) findViewById(R.id.listView);
		// Registering the list for context menus enables the long-press delete on account rows.
		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(this);

		if (SettingsWrapper.getBoolean(this, "show_accounts_removed_dialog", false))
		{
			showAccountsRemovedWarning();
		}
	}

	/**
	 * Only account rows, whose ids are above ACCOUNT_ID_START, get a Delete entry; other rows add
	 * no menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		SettingsAdapterItem item = (SettingsAdapterItem) mListView.getItemAtPosition(info.position);

		if (item.id > ACCOUNT_ID_START)
		{
			final Account tag = (Account) item.tag;

			MenuItem deleteMenu = menu.add(getString(R.string.delete));
			deleteMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					// Deregister push notifications, then remove the account from the device.
					GCMUtilities.deregisterAccount(SettingsActivity.this, tag.getId());
					// The row is deleted through the content provider by account id and the
					// singleton drops it too; the visible list changes on the next load.
					getContentResolver().delete(ContentUris.withAppendedId(PRTGContentProvider.ACCOUNTS_URI, tag.getId()), null, null);
					PRTGDroid.getInstance().removeAccount(tag.getId());
					return true;
				}
			});
		}
	}

	/**
	 * Loads every stored account sorted by name. That order sets both the list order and the
	 * fallback account that onLoadFinished picks.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(SettingsActivity.this,
								PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, "name ASC");
	}

	/**
	 * EventBus delivers verification results here on the main thread, but only between onResume
	 * and onPause. An invalid account shows its HTML error with clickable links and keeps the
	 * screen open. A valid one becomes active only when the app has no account yet, and then the
	 * screen is left.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread (AccountAddedOrUpdatedEvent eventArgs)
	{
		if (mProgressDialog != null)
			mProgressDialog.cancel();

		if (!eventArgs.account.mIsValid)
		{
			AlertDialog.Builder builder  = new AlertDialog.Builder (this);

			builder.setTitle(R.string.dialog_error_title);
			builder.setMessage(Html.fromHtml (eventArgs.account.mErrorMessage));
			builder.setPositiveButton(R.string.ok, null);

			AlertDialog dialog = builder.create();
			dialog.show();

			// The message view exists only after show(), so the link movement method is set
			// afterwards.
			TextView message = ((TextView)dialog.findViewById(android.R.id.message));
			message.setMovementMethod(LinkMovementMethod.getInstance());
			return;
		}
		else
		{
			PRTGDroid prtgdroid = PRTGDroid.getInstance();

			if ((prtgdroid.getAccount() == null) && (eventArgs.account != null))
			{
				prtgdroid.setActiveAccount(eventArgs.account);
			}
		}

		// Leaves the screen after a valid verification result.
		onBackPressed();
	}

	/**
	 * Maps the tapped row to an action by item id. Subheader and help rows are ignored, which
	 * matters because subheaders use id 0, the same as NETWORK_AND_POWER's ordinal.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// When the no-accounts header is present it takes position 0, so position 1 maps to
		// adapter item 0.
		int page = (mListView.getHeaderViewsCount() > 0) ? position - 1: position;
		SettingsAdapterItem item = mAdapter.getItem(page);
		SettingsAdapterItemType type = item.type;

		if ((type != SettingsAdapterItemType.HELP) && (type != SettingsAdapterItemType.SUBHEADER))
		{
			if (item.id == ItemIds.LANGUAGE.ordinal())
			{
				showLanguageDialog();
			}
			else
			{
				Intent intent = null;

				if (item.id == ItemIds.NETWORK_AND_POWER.ordinal())
				{
					intent = new Intent(SettingsActivity.this, NetworkAndPower.class);
				}
				else if (item.id == ItemIds.ALARM_NOTIFICATIONS.ordinal())
				{
					intent = new Intent(SettingsActivity.this, AlarmNotifications.class);
				}
				else if (item.id == ItemIds.PUSH_NOTIFICATIONS.ordinal())
				{
					intent = new Intent(SettingsActivity.this, PushNotifications.class);
				}
				else if (item.id == ItemIds.TICKET_NOTIFICATIONS.ordinal())
				{
					intent = new Intent(SettingsActivity.this, TicketNotifications.class);
				}
				else if (item.id == ItemIds.DASHBOARD.ordinal())
				{
					intent = new Intent(SettingsActivity.this, Dashboard.class);
				}
				else if (item.id == ItemIds.WIDGETS.ordinal())
				{
					intent = new Intent(SettingsActivity.this, Widgets.class);
				}
				else if (item.id == ItemIds.SCAN_QR.ordinal())
				{
					// The scanner starts at once with its own request code, not through
					// startDelayedActivity.
					Intent qrIntent = new Intent(this, QRScannerActivity.class);
					startActivityForResult(qrIntent, QR_SCAN_ACTIVITY_REQUEST_CODE);
					return;
				}
				else if (item.id == ItemIds.NEW_ACCOUNT.ordinal())
				{
					intent = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
				}
				else if (item.id == ItemIds.DEMO_SERVER.ordinal())
				{
					addDemoAccount();
					return;
				}
				else
				{
					// Any other id is an account row, and its stored fields prefill the editor.
					// Rows with no tag, or with a tag that is not an Account, are ignored through
					// the early returns.
					if (item.tag != null)
					{
						try
						{
							Account account = (Account) item.tag;

							intent = new Intent(SettingsActivity.this, AccountSettingsActivity.class);
							intent.putExtra("id", account.mId);
							intent.putExtra("name", account.mName);
							intent.putExtra("server", account.mServer);
							intent.putExtra("username", account.mUsername);
							intent.putExtra("password", account.mPassword);
							intent.putExtra("home_screen", account.mHomePage);
							intent.putExtra("home_screen_id", account.mHomePageId);
							intent.putExtra("passhash", account.mPasshash);
							intent.putExtra("use_https", account.mUseHttps);
							intent.putExtra("notifications_enabled", account.mNotificationsEnabled);
							intent.putExtra("account_type", account.mAccountType);
							new StringBuilder().append("Editing account of type ").append(account.mAccountType);
						}
						catch (Exception e)
						{
							return;
						}
					}
					else
					{
						return;
					}
				}
				startDelayedActivity(intent, item.id);
			}
		}
	}

	/**
	 * Rebuilds the whole list from the accounts cursor. With no rows it shows the first-run list.
	 * Otherwise it drops that header and lists the accounts, then the add and scan entries, then
	 * the settings entries.
	 */
	@Override
	public void onLoadFinished (Loader<Cursor> loader, Cursor cursor)
	{
		loadSummaries();

		if ((cursor == null) || (cursor.getCount() == 0))
		{
			mHasAnAccount = false;
			setEmptyListFragment();
		}
		else
		{
			if (mNoAccountsHeaderView != null)
			{
				mListView.removeHeaderView(mNoAccountsHeaderView);
				mNoAccountsHeaderView = null;
			}

			mHasAnAccount = true;

			boolean hasActiveId = false;
			ArrayList<SettingsAdapterItem> items = new ArrayList<SettingsAdapterItem>();
			items.add(new SettingsAdapterItem(0, 0, getString(R.string.accounts), null, SettingsAdapterItemType.SUBHEADER));
			long nextAccountId = -1;
			boolean hasGroups = false;
			boolean hasFirebase = false;

			// Each row becomes a STANDARD item tagged with its Account, so clicks and the context
			// menu can reach the account.
			while (cursor.moveToNext())
			{
				Account account = new Account();
				account.readCursor(cursor);

				// nextAccountId ends as the last non-active account in name order. When the active
				// id matches no row, every row assigns it, so the fallback below always names a
				// real account.
				if (account.mId == mActiveId)
				{
					hasActiveId = true;
				}
				else
				{
					nextAccountId = account.mId;
				}

				// The ticket and push entries appear if at least one account passes its version
				// check; the push entry also needs a non-empty mPrtgGuid and Firebase being
				// available.
				if (VersionedFeatures.isVersionHigher("14.1.8.1016", account.mVersion))
				{
					hasGroups = true;
				}

				if (VersionedFeatures.isVersionHigher("14.3.13.2501", account.mVersion))
				{
					if (!Utilities.isEmpty(account.mPrtgGuid))
					{
						if (GCMUtilities.isFirebaseAvailable(SettingsActivity.this))
						{
							hasFirebase = true;
						}
					}
				}

				int iconId = R.drawable.settings_icon_account_active;
				String summary = null;

				// The server is shown as summary only when it differs from the account name.
				if (!account.mName.equals(account.mServer))
				{
					summary = account.mServer;
				}

	    		SettingsAdapterItem item = new SettingsAdapterItem ((int) (ACCOUNT_ID_START + account.mId), iconId, account.getName(),
	    				summary, SettingsAdapterItemType.STANDARD);
	    		item.tag = account;
	    		items.add(item);
			}

	        items.add(new SettingsAdapterItem(ItemIds.NEW_ACCOUNT.ordinal(),	R.drawable.settings_icon_add_account,
	        		 getString(R.string.add_account), null, SettingsAdapterItemType.STANDARD));

    		if (mHasCamera)
    		{
    			items.add(new SettingsAdapterItem(ItemIds.SCAN_QR.ordinal(), R.drawable.settings_icon_scan_qr,
    					getString(R.string.scan_account_qr_code), null, SettingsAdapterItemType.STANDARD));
    		}

			items.add(new SettingsAdapterItem(0, 0, getString(R.string.title_activity_settings), null, SettingsAdapterItemType.SUBHEADER));
    		items.add(new SettingsAdapterItem(ItemIds.NETWORK_AND_POWER.ordinal(), R.drawable.settings_icon_background_data,
					getString(R.string.settings_background_data), mNetworkSummary, SettingsAdapterItemType.STANDARD));
			items.add(new SettingsAdapterItem(ItemIds.ALARM_NOTIFICATIONS.ordinal(), R.drawable.settings_icon_alert_notifications,
					getString(R.string.settings_title_alarm_notifications), mAlarmSummary, SettingsAdapterItemType.STANDARD));

			if (hasFirebase)
			{
				items.add(new SettingsAdapterItem(ItemIds.PUSH_NOTIFICATIONS.ordinal(), R.drawable.settings_icon_push_notifications,
						getString(R.string.settings_title_cloud_notifications), mCloudSummary, SettingsAdapterItemType.STANDARD));
			}

			if (hasGroups)
			{
				items.add(new SettingsAdapterItem(ItemIds.TICKET_NOTIFICATIONS.ordinal(), R.drawable.settings_icon_ticket_notifications,
						getString(R.string.settings_title_ticket_notifications), mTicketSummary, SettingsAdapterItemType.STANDARD));
			}

			if (mShowDashboardSettings)
			{
	    		items.add(new SettingsAdapterItem(ItemIds.DASHBOARD.ordinal(), R.drawable.settings_icon_dashboard,
	    				getString(R.string.settings_title_dashboard), null, SettingsAdapterItemType.STANDARD));
			}

			if (mShowWidgetSettings)
			{
	    		items.add(new SettingsAdapterItem(ItemIds.WIDGETS.ordinal(), R.drawable.settings_icon_widgets,
	    				getString(R.string.settings_title_widgets), mWidgetSummary, SettingsAdapterItemType.STANDARD));
			}

			// The language entry's summary is the default locale's language name.
			items.add(new SettingsAdapterItem(ItemIds.LANGUAGE.ordinal(), R.drawable.settings_icon_language,
					getString(R.string.settings_language), Locale.getDefault().getDisplayLanguage(), SettingsAdapterItemType.STANDARD));

    		mAdapter = new SettingsAdapter(this, items);
    		mListView.setAdapter(mAdapter);

			// When the stored active account is gone, for example after a delete, the fallback
			// account becomes active and mReloadAccount asks the caller to reload.
			if (!hasActiveId)
			{
				mActiveId = nextAccountId;
				mReloadAccount = true;
			}
		}
	}

	/**
	 * The cursor is not kept beyond onLoadFinished, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset (Loader<Cursor> loader)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's up arrow follows the same exit logic as the back button.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Once unregistered, EventBus events posted while the screen is paused are not delivered
		// to this activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onPostCreate (Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	    // The local broadcast receiver stays registered from post-create until onDestroy, so it
	    // also handles results while the screen is in the background.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("account_verification"));
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		EventBus.getDefault().register(this, AccountAddedOrUpdatedEvent.class);
		// Restarting the loader on each resume rebuilds the list and summaries after returning
		// from a sub-screen or the editor.
		getLoaderManager().restartLoader(0, null, this);
	}
}
